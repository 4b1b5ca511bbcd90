/*
 * Adapts DatabaseModule to Provider<DatabaseService> with a Context dependency. get() first
 * fetches a Context from contextProvider, then passes it to the module and rejects a null result.
 */
package com.ub.gan.di.modules;

import android.content.Context;

import com.ub.gan.di.services.database.DatabaseService;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DatabaseModule_ProvideDatabaseServiceFactory implements Provider<DatabaseService> {
	private final DatabaseModule module;

	/**
	 * Read on every get(), so a null provider here fails only when get() is first called.
	 */
	private final Provider<Context> contextProvider;

	public DatabaseModule_ProvideDatabaseServiceFactory(DatabaseModule module,
			Provider<Context> contextProvider) {
		this.module = module;
		this.contextProvider = contextProvider;
	}

	@Override
	public DatabaseService get() {
		return provideDatabaseService(module, contextProvider.get());
	}

	public static DatabaseModule_ProvideDatabaseServiceFactory create(DatabaseModule module,
			Provider<Context> contextProvider) {
		return new DatabaseModule_ProvideDatabaseServiceFactory(module, contextProvider);
	}

	/**
	 * Usable without a factory instance when a Context is already at hand; a null from the module
	 * throws NullPointerException.
	 */
	public static DatabaseService provideDatabaseService(DatabaseModule instance, Context context) {
		return Preconditions.checkNotNullFromProvides(instance.provideDatabaseService(context));
	}
}
