/*
 * Room DAO for the instruction table, with the same three operations as the info DAO: read all
 * rows, insert-or-replace, and delete all rows, returning the count removed.
 */
package com.ub.gan.di.services.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.ub.gan.di.services.database.models.InstructionRoomModel;

import java.util.List;

import static androidx.room.OnConflictStrategy.REPLACE;

@Dao
public interface InstructionDao {
    @Query("SELECT * FROM instruction")
    List<InstructionRoomModel> getAll();

    @Insert(onConflict = REPLACE)
    Long[] insertAll(InstructionRoomModel... instructions);
    @Query("DELETE FROM instruction")
    public int deleteAll();
}
