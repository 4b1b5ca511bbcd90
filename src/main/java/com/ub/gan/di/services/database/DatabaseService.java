/*
 * Wraps the info and instruction DAOs of the shared RoomDb in RxJava Observables for reading,
 * inserting and clearing each table. Each method uses Observable.defer, so the DAO call runs only
 * on subscription, on the subscribing thread, and runs again for every new subscription.
 */
package com.ub.gan.di.services.database;

import android.content.Context;

import com.ub.gan.di.services.database.models.InfoRoomModel;
import com.ub.gan.di.services.database.models.InstructionRoomModel;

import io.reactivex.Observable;

import java.util.List;

public class DatabaseService {

    private RoomDb mDb;
    public DatabaseService(Context context) {
        mDb = RoomDb.getRoomDb(context);
    }


    /**
     * Room rejects DAO calls on the main thread unless the builder allows them, and RoomDb's
     * builder does not, so subscribe on a background scheduler.
     */
    public Observable<List<InfoRoomModel>> getInfo() {
        return Observable.defer(() -> Observable.just(mDb.infoDao().getAll()));
    }

    public Observable<Integer> deleteAllInfo() {
        return Observable.defer(() -> Observable.just(mDb.infoDao().deleteAll()));
    }

    public Observable<Long[]> insertInfo(InfoRoomModel... infoRoom) {
        return Observable.defer(() -> Observable.just(mDb.infoDao().insertAll(infoRoom)));
    }

    public Observable<List<InstructionRoomModel>> getInstruction() {
        return Observable.defer(() -> Observable.just(mDb.instructionDao().getAll()));
    }

    public Observable<Integer> deleteAllInstruction() {
        return Observable.defer(() -> Observable.just(mDb.instructionDao().deleteAll()));
    }

    public Observable<Long[]> insertInstruction(InstructionRoomModel... instructionRoom) {
        return Observable.defer(() -> Observable.just(mDb.instructionDao().insertAll(instructionRoom)));
    }
}
