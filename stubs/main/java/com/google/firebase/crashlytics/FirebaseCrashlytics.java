// Stand-in for FirebaseCrashlytics of Firebase, written from the app's calls (LogUtils), not
// from the library's source. Nothing is sent anywhere: messages and exceptions go to logcat.
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Writes what the app would report to Crashlytics to android.util.Log instead.
 */
public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    public void log(String msg) {
        // Log refuses a null message, and callers pass through whatever message they were given.
        Log.d(TAG, String.valueOf(msg));
    }

    public void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "recordException called with a null throwable");
            return;
        }
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
