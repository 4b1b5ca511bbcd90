/*
 * Adapts BluetoothApiModule to Provider<BluetoothApi>. Each get() calls the module again, so any
 * caching comes from the wrapper that holds this factory.
 */
package com.ub.gan.di.modules;

import com.ub.gan.di.services.BluetoothApi;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BluetoothApiModule_ProvideBluetoothApiFactory implements Provider<BluetoothApi> {
	private final BluetoothApiModule module;

	public BluetoothApiModule_ProvideBluetoothApiFactory(BluetoothApiModule module) {
		this.module = module;
	}

	@Override
	public BluetoothApi get() {
		return provideBluetoothApi(module);
	}

	public static BluetoothApiModule_ProvideBluetoothApiFactory create(BluetoothApiModule module) {
		return new BluetoothApiModule_ProvideBluetoothApiFactory(module);
	}

	/**
	 * Throws NullPointerException via checkNotNullFromProvides if the module method returns null.
	 */
	public static BluetoothApi provideBluetoothApi(BluetoothApiModule instance) {
		return Preconditions.checkNotNullFromProvides(instance.provideBluetoothApi());
	}
}
