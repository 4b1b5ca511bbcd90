/*
 * Adapts BluetoothApiModule to Provider<BluetoothBLEApi>. get() calls provideBluetoothBLEApi every
 * time, building a new object each time unless an outer wrapper caches it.
 */
package com.ub.gan.di.modules;

import com.ub.gan.di.services.BluetoothBLEApi;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BluetoothApiModule_ProvideBluetoothBLEApiFactory implements Provider<BluetoothBLEApi> {
	private final BluetoothApiModule module;

	public BluetoothApiModule_ProvideBluetoothBLEApiFactory(BluetoothApiModule module) {
		this.module = module;
	}

	@Override
	public BluetoothBLEApi get() {
		return provideBluetoothBLEApi(module);
	}

	public static BluetoothApiModule_ProvideBluetoothBLEApiFactory create(
			BluetoothApiModule module) {
		return new BluetoothApiModule_ProvideBluetoothBLEApiFactory(module);
	}

	/**
	 * A null from the module becomes a NullPointerException through checkNotNullFromProvides
	 * rather than a null return.
	 */
	public static BluetoothBLEApi provideBluetoothBLEApi(BluetoothApiModule instance) {
		return Preconditions.checkNotNullFromProvides(instance.provideBluetoothBLEApi());
	}
}
