/*
 * Adapts ApiModule to Provider: get() asks the module for an ApiService and rejects a null result.
 */
package com.ub.gan.di.modules;

import com.ub.gan.utils.api.ApiService;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApiModule_ProvideApiServiceFactory implements Provider<ApiService> {
	private final ApiModule module;

	public ApiModule_ProvideApiServiceFactory(ApiModule module) {
		this.module = module;
	}

	@Override
	public ApiService get() {
		return provideApiService(module);
	}

	public static ApiModule_ProvideApiServiceFactory create(ApiModule module) {
		return new ApiModule_ProvideApiServiceFactory(module);
	}

	/**
	 * checkNotNullFromProvides throws NullPointerException when the module returns null; the
	 * instance is not cached here.
	 */
	public static ApiService provideApiService(ApiModule instance) {
		return Preconditions.checkNotNullFromProvides(instance.provideApiService());
	}
}
