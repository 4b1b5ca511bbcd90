/*
 * Supplies the two Bluetooth services: the classic one needs no arguments, and the BLE one
 * receives the Context given at construction.
 */
package com.ub.gan.di.modules;

import android.content.Context;

import com.ub.gan.di.services.BluetoothApi;
import com.ub.gan.di.services.BluetoothBLEApi;

public class BluetoothApiModule {
	private Context mContext;

	public BluetoothApiModule(Context context) {
		mContext = context;
	}

	public BluetoothApi provideBluetoothApi() {
		return new BluetoothApi();
	}

	public BluetoothBLEApi provideBluetoothBLEApi() {
		return new BluetoothBLEApi(mContext);
	}
}
