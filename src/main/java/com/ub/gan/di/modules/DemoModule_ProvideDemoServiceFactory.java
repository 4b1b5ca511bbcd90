/*
 * Adapts DemoModule to Provider<DemoService>; get() delegates to the static method, which calls
 * the module each time.
 */
package com.ub.gan.di.modules;

import com.ub.gan.di.services.DemoService;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DemoModule_ProvideDemoServiceFactory implements Provider<DemoService> {
	private final DemoModule module;

	public DemoModule_ProvideDemoServiceFactory(DemoModule module) {
		this.module = module;
	}

	@Override
	public DemoService get() {
		return provideDemoService(module);
	}

	public static DemoModule_ProvideDemoServiceFactory create(DemoModule module) {
		return new DemoModule_ProvideDemoServiceFactory(module);
	}

	/**
	 * checkNotNullFromProvides turns a null from provideDemoService into a NullPointerException.
	 */
	public static DemoService provideDemoService(DemoModule instance) {
		return Preconditions.checkNotNullFromProvides(instance.provideDemoService());
	}
}
