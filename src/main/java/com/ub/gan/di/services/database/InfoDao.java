/*
 * Room DAO for the info table: read all rows, insert rows that replace any row with a conflicting
 * key, and delete all rows.
 */
package com.ub.gan.di.services.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.ub.gan.di.services.database.models.InfoRoomModel;

import java.util.List;

import static androidx.room.OnConflictStrategy.REPLACE;

@Dao
public interface InfoDao {
    @Query("SELECT * FROM info")
    List<InfoRoomModel> getAll();

    @Insert(onConflict = REPLACE)
    Long[] insertAll(InfoRoomModel... infos);
    @Query("DELETE FROM info")
    public int deleteAll();
}
