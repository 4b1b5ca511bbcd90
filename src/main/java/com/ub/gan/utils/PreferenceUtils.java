/*
 * Gives static access to the app context's string resources and to three private SharedPreferences
 * files: general settings, device names and chip passwords. Each file's name is itself a string
 * resource. Every call reaches the context through BaseApplication's app component, so that
 * component must be set up before these methods are used.
 */
package com.ub.gan.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ub.gan.BaseApplication;
import com.ub.gan.R;

public class PreferenceUtils {
    public static SharedPreferences getPref() {
        return BaseApplication.getAppComponent().getContext().getSharedPreferences(getString(R.string.key_settings), Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor edit() {
        return getPref().edit();
    }

    /**
     * args are passed to Context.getString as format arguments. With none, the plain resource
     * string is returned.
     */
    public static String getString(int stringId, Object... args) {
        return BaseApplication.getAppComponent().getContext().getString(stringId, args);
    }

    public static SharedPreferences getDevicePreferences() {
        return BaseApplication.getAppComponent().getContext()
                .getSharedPreferences(getString(R.string.key_device_names), Context.MODE_PRIVATE);
    }

    public static SharedPreferences getChipPreferences() {
        return BaseApplication.getAppComponent().getContext()
                .getSharedPreferences(getString(R.string.key_chip_passwords), Context.MODE_PRIVATE);
    }


}
