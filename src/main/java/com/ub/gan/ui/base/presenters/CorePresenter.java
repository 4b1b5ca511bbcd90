/*
 * Holds the injected API, Bluetooth, demo and database services. Its constructor asks the
 * application component to fill the fields, so they are ready before any subclass constructor body
 * runs. setListener gives the same listener to both the classic and the BLE API, so callbacks
 * arrive whichever transport is active.
 */
package com.ub.gan.ui.base.presenters;

import com.ub.gan.BaseApplication;
import com.ub.gan.di.services.BluetoothApi;
import com.ub.gan.di.services.BluetoothApiListener;
import com.ub.gan.di.services.BluetoothBLEApi;
import com.ub.gan.di.services.DemoService;
import com.ub.gan.di.services.database.DatabaseService;
import com.ub.gan.utils.api.ApiService;

import javax.inject.Inject;

public class CorePresenter {


    @Inject
    protected ApiService mApiService;

    @Inject
    protected BluetoothApi mBluetoothApi;

    @Inject
    protected BluetoothBLEApi mBluetoothBLEApi;

    @Inject
    protected DemoService mDemoService;
    @Inject
    protected DatabaseService mDatabaseService;

    public CorePresenter() {
        BaseApplication.getAppComponent().inject(this);
    }

    public DatabaseService getDatabaseService() {
        return mDatabaseService;
    }

    public void setListener(final BluetoothApiListener listener) {
        this.mBluetoothApi.setBluetoothApiListener(listener);
        this.mBluetoothBLEApi.setBluetoothApiListener(listener);
    }





}
