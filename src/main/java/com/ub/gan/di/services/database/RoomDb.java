/*
 * Declares the Room database holding the info and instruction tables at schema version 1 and hands
 * out one shared instance.
 */
package com.ub.gan.di.services.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.ub.gan.di.services.database.models.InfoRoomModel;
import com.ub.gan.di.services.database.models.InstructionRoomModel;

@Database(entities = {InfoRoomModel.class, InstructionRoomModel.class}, version = 1, exportSchema = false)
public abstract class RoomDb extends RoomDatabase {
    static private RoomDb INSTANCE;
    public abstract InfoDao infoDao();
    public abstract InstructionDao instructionDao();

    static RoomDb getRoomDb(Context context) {
        // Built on the first call and cached, so later calls reuse it and ignore their context. A
        // version change with no migration drops and recreates the tables, losing the stored rows.
        if (INSTANCE == null) {
            INSTANCE = Room.databaseBuilder(context,
                    RoomDb.class, "chip_info")
                    .fallbackToDestructiveMigration()
                    .build();
        }
        return INSTANCE;
    }
}
