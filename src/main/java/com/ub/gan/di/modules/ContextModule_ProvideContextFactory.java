package com.ub.gan.di.modules;

import android.content.Context;

import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Uncached provider; every get() asks the module for its context, and a null result throws
 * NullPointerException.
 */
public final class ContextModule_ProvideContextFactory implements Provider<Context> {
	private final ContextModule module;

	public ContextModule_ProvideContextFactory(ContextModule module) {
		this.module = module;
	}

	@Override
	public Context get() {
		return provideContext(module);
	}

	public static ContextModule_ProvideContextFactory create(ContextModule module) {
		return new ContextModule_ProvideContextFactory(module);
	}

	public static Context provideContext(ContextModule instance) {
		return Preconditions.checkNotNullFromProvides(instance.provideContext());
	}
}
