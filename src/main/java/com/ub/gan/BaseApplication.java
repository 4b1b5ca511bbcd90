/*
 * Builds the app-wide dependency graph when the process starts and keeps it in a static field for
 * other code to fetch. It registers a notification channel on Android 8 and later, and starts the
 * push registration service when no push token is stored.
 */
package com.ub.gan;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.ub.gan.di.components.AppComponent;
import com.ub.gan.di.components.DaggerAppComponent;
import com.ub.gan.di.modules.ApiModule;
import com.ub.gan.di.modules.BluetoothApiModule;
import com.ub.gan.di.modules.ContextModule;
import com.ub.gan.di.modules.DatabaseModule;
import com.ub.gan.di.modules.DemoModule;
import com.ub.gan.utils.LogUtils;
import com.ub.gan.utils.PreferenceUtils;
import com.ub.gan.utils.services.RegistrationPushNotificationsIntentService;

public class BaseApplication extends Application {
	private static final String TAG = "BaseApplication";
	/**
	 * Null until onCreate runs; getAppComponent called earlier returns null.
	 */
	private static AppComponent mAppComponent;

	public static AppComponent getAppComponent() {
		return mAppComponent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every module is passed explicitly. The builder would create ApiModule and DemoModule
		// itself, but it throws if the context, Bluetooth or database module is missing.
		mAppComponent = DaggerAppComponent.builder()
				.contextModule(new ContextModule(getApplicationContext()))
				.databaseModule(new DatabaseModule(getApplicationContext()))
				.apiModule(new ApiModule())
				.bluetoothApiModule(new BluetoothApiModule(getApplicationContext()))
				.demoModule(new DemoModule())
				.build();

		// GcmIntentService posts to this channel; from Android 8 a notification needs one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
					"default_channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}

		// The empty-string default makes an absent key and a stored empty token look alike, so
		// both trigger registration.
		SharedPreferences settings = PreferenceUtils.getPref();
		String regId = settings.getString(getString(R.string.key_settings_push_token),
				"");

		LogUtils.d(TAG, "Push token present: " + !regId.isEmpty());
		if(regId.isEmpty()) {
			Intent intentPushService = new Intent(getApplicationContext(),
					RegistrationPushNotificationsIntentService.class);
			startService(intentPushService);
		}
	}
}
