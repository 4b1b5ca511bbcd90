/*
 * Wires the modules into one component. The Builder collects module instances, build() checks or
 * defaults them, and the component wraps each module's factory in a caching provider. Injecting a
 * CorePresenter pulls one value from each provider, so every presenter injected by the same
 * component gets the same ApiService, Bluetooth, demo and database objects. The Context provider
 * feeds the database provider, which is why the Context provider is set up first.
 */
package com.ub.gan.di.components;

import android.content.Context;

import com.ub.gan.di.modules.ApiModule;
import com.ub.gan.di.modules.ApiModule_ProvideApiServiceFactory;
import com.ub.gan.di.modules.BluetoothApiModule;
import com.ub.gan.di.modules.BluetoothApiModule_ProvideBluetoothApiFactory;
import com.ub.gan.di.modules.BluetoothApiModule_ProvideBluetoothBLEApiFactory;
import com.ub.gan.di.modules.ContextModule;
import com.ub.gan.di.modules.ContextModule_ProvideContextFactory;
import com.ub.gan.di.modules.DatabaseModule;
import com.ub.gan.di.modules.DatabaseModule_ProvideDatabaseServiceFactory;
import com.ub.gan.di.modules.DemoModule;
import com.ub.gan.di.modules.DemoModule_ProvideDemoServiceFactory;
import com.ub.gan.di.services.BluetoothApi;
import com.ub.gan.di.services.BluetoothBLEApi;
import com.ub.gan.di.services.DemoService;
import com.ub.gan.di.services.database.DatabaseService;
import com.ub.gan.ui.base.presenters.CorePresenter;
import com.ub.gan.ui.base.presenters.CorePresenter_MembersInjector;
import com.ub.gan.utils.api.ApiService;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerAppComponent {
	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private ContextModule contextModule;
		private ApiModule apiModule;
		private BluetoothApiModule bluetoothApiModule;
		private DemoModule demoModule;
		private DatabaseModule databaseModule;

		private Builder() {
		}

		/**
		 * Each setter throws NullPointerException from checkNotNull on a null argument, so a null
		 * module fails here rather than in build.
		 */
		public Builder contextModule(ContextModule contextModule) {
			this.contextModule = Preconditions.checkNotNull(contextModule);
			return this;
		}

		public Builder apiModule(ApiModule apiModule) {
			this.apiModule = Preconditions.checkNotNull(apiModule);
			return this;
		}

		public Builder bluetoothApiModule(BluetoothApiModule bluetoothApiModule) {
			this.bluetoothApiModule = Preconditions.checkNotNull(bluetoothApiModule);
			return this;
		}

		public Builder demoModule(DemoModule demoModule) {
			this.demoModule = Preconditions.checkNotNull(demoModule);
			return this;
		}

		public Builder databaseModule(DatabaseModule databaseModule) {
			this.databaseModule = Preconditions.checkNotNull(databaseModule);
			return this;
		}

		/**
		 * ContextModule, BluetoothApiModule and DatabaseModule take constructor arguments and must
		 * be set, or checkBuilderRequirement throws IllegalStateException. ApiModule and
		 * DemoModule have no-arg constructors and are created here when not set.
		 */
		public AppComponent build() {
			Preconditions.checkBuilderRequirement(contextModule, ContextModule.class);
			if (this.apiModule == null) {
				this.apiModule = new ApiModule();
			}
			Preconditions.checkBuilderRequirement(bluetoothApiModule, BluetoothApiModule.class);
			if (this.demoModule == null) {
				this.demoModule = new DemoModule();
			}
			Preconditions.checkBuilderRequirement(databaseModule, DatabaseModule.class);
			return new AppComponentImpl(contextModule, apiModule, bluetoothApiModule, demoModule, databaseModule);
		}
	}

	private static final class AppComponentImpl implements AppComponent {
		private Provider<Context> provideContextProvider;

		private Provider<ApiService> provideApiServiceProvider;

		private Provider<BluetoothApi> provideBluetoothApiProvider;

		private Provider<BluetoothBLEApi> provideBluetoothBLEApiProvider;

		private Provider<DemoService> provideDemoServiceProvider;

		private Provider<DatabaseService> provideDatabaseServiceProvider;

		private final AppComponentImpl appComponentImpl = this;

		private AppComponentImpl(ContextModule contextModuleParam, ApiModule apiModuleParam,
				BluetoothApiModule bluetoothApiModuleParam, DemoModule demoModuleParam,
				DatabaseModule databaseModuleParam) {

			initialize(contextModuleParam, apiModuleParam, bluetoothApiModuleParam,
					demoModuleParam, databaseModuleParam);
		}

		/**
		 * DoubleCheck.provider caches the first value the wrapped factory returns. Each module
		 * method therefore runs at most once per component, and later get() calls return that same
		 * instance; the check is thread-safe.
		 */
		private void initialize(final ContextModule contextModuleParam, final ApiModule apiModuleParam,
				final BluetoothApiModule bluetoothApiModuleParam, final DemoModule demoModuleParam,
				final DatabaseModule databaseModuleParam) {
			this.provideContextProvider = DoubleCheck.provider(ContextModule_ProvideContextFactory.create(contextModuleParam));
			this.provideApiServiceProvider = DoubleCheck.provider(ApiModule_ProvideApiServiceFactory.create(apiModuleParam));
			this.provideBluetoothApiProvider = DoubleCheck.provider(BluetoothApiModule_ProvideBluetoothApiFactory.create(bluetoothApiModuleParam));
			// Both Bluetooth providers share one BluetoothApiModule, so the BLE API receives the
			// Context that module was built with.
			this.provideBluetoothBLEApiProvider = DoubleCheck.provider(BluetoothApiModule_ProvideBluetoothBLEApiFactory.create(bluetoothApiModuleParam));
			this.provideDemoServiceProvider = DoubleCheck.provider(DemoModule_ProvideDemoServiceFactory.create(demoModuleParam));
			// Takes provideContextProvider as an argument, so this line must follow the one
			// assigning it. If the two were swapped, the factory would hold null and its get()
			// would throw NullPointerException.
			this.provideDatabaseServiceProvider = DoubleCheck.provider(DatabaseModule_ProvideDatabaseServiceFactory.create(databaseModuleParam, provideContextProvider));
		}

		@Override
		public Context getContext() {
			// Returns the cached Context from ContextModule, the same object on every call.
			return provideContextProvider.get();
		}

		@Override
		public void inject(CorePresenter corePresenter) {
			injectCorePresenter(corePresenter);
		}

		/**
		 * Sets the presenter's five service fields through CorePresenter_MembersInjector. The
		 * first get() on each provider creates its service, so the first injected presenter pays
		 * the construction cost.
		 */
		private CorePresenter injectCorePresenter(CorePresenter instance) {
			CorePresenter_MembersInjector.injectMApiService(instance, provideApiServiceProvider.get());
			CorePresenter_MembersInjector.injectMBluetoothApi(instance, provideBluetoothApiProvider.get());
			CorePresenter_MembersInjector.injectMBluetoothBLEApi(instance, provideBluetoothBLEApiProvider.get());
			CorePresenter_MembersInjector.injectMDemoService(instance, provideDemoServiceProvider.get());
			CorePresenter_MembersInjector.injectMDatabaseService(instance, provideDatabaseServiceProvider.get());
			return instance;
		}
	}
}
