/*
 * Each static method writes one of the five injected CorePresenter fields directly, with no check
 * or copy. This works because the fields are protected and this class sits in the same package. It
 * lets an injector set the fields on an existing instance.
 */
package com.ub.gan.ui.base.presenters;

import com.ub.gan.di.services.BluetoothApi;
import com.ub.gan.di.services.BluetoothBLEApi;
import com.ub.gan.di.services.DemoService;
import com.ub.gan.di.services.database.DatabaseService;
import com.ub.gan.utils.api.ApiService;

public final class CorePresenter_MembersInjector {
  public static void injectMApiService(CorePresenter instance, ApiService mApiService) {
    instance.mApiService = mApiService;
  }

  public static void injectMBluetoothApi(CorePresenter instance, BluetoothApi mBluetoothApi) {
    instance.mBluetoothApi = mBluetoothApi;
  }

  public static void injectMBluetoothBLEApi(
      CorePresenter instance, BluetoothBLEApi mBluetoothBLEApi) {
    instance.mBluetoothBLEApi = mBluetoothBLEApi;
  }

  public static void injectMDemoService(CorePresenter instance, DemoService mDemoService) {
    instance.mDemoService = mDemoService;
  }

  public static void injectMDatabaseService(
      CorePresenter instance, DatabaseService mDatabaseService) {
    instance.mDatabaseService = mDatabaseService;
  }
}
