package com.ub.gan.utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Utility class for logs
 */
public class LogUtils {
    /**
     * Log error
     *
     * @param tag Log tag
     * @param msg Log message
     * @param tr  Log throwable
     */
    public static void e(String tag, String msg, Throwable tr) {
        // Sends the throwable to Crashlytics as a non-fatal report. Nothing is written to logcat.
        FirebaseCrashlytics.getInstance().recordException(tr);
    }

    /**
     * Log error
     *
     * @param tag Log tag
     * @param msg Log message
     */
    public static void e(String tag, String msg) {
        // Adds the message to the Crashlytics log, which is attached to the next report sent.
        FirebaseCrashlytics.getInstance().log(msg);
    }

    /**
     * Log debug
     *
     * @param tag Log tag
     * @param msg Log message
     */
    public static void d(String tag, String msg) {
        FirebaseCrashlytics.getInstance().log(msg);
    }

    /**
     * Log info
     *
     * @param tag Log tag
     * @param msg Log message
     */
    public static void i(String tag, String msg) {
        FirebaseCrashlytics.getInstance().log(msg);
    }
}
