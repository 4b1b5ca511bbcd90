package com.ub.gan.di.services.database.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Cached instruction entry (table `instruction`). The instruction's text is kept in description.
 * An id of 0 lets SQLite assign a new row id on insert.
 */
@Entity(tableName = "instruction")
public class InstructionRoomModel {

	@PrimaryKey(autoGenerate = true)
	private int id;
	private String title;
	private String description;

	public InstructionRoomModel() {}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
