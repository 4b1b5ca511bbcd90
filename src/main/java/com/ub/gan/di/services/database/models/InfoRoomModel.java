package com.ub.gan.di.services.database.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Cached info entry (table `info`). An id of 0 lets SQLite assign a new row id on insert.
 */
@Entity(tableName = "info")
public class InfoRoomModel {

	@PrimaryKey(autoGenerate = true)
	private int id;
	private String title;
	private String content;

	public InfoRoomModel() {}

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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
