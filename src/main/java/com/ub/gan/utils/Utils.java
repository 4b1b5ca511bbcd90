package com.ub.gan.utils;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static helpers shared by the screens and the Bluetooth links: the login hash, the protocol log,
 * keyboard hiding and unit conversion.
 */
public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    private Utils() {
    }

    /**
     * MD5 digest of the given bytes.
     *
     * @param data bytes to hash
     * @return the 16-byte digest
     */
    public static byte[] hashMd5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this cannot happen at run time.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sink for the Bluetooth protocol log.
     *
     * @param text log line
     */
    public static void appendLog(String text) {
        LogUtils.d(TAG, text);
    }

    /**
     * Hides the soft keyboard when the user touches any view other than an EditText.
     *
     * @param view     root of the view tree to watch
     * @param activity activity whose window holds the keyboard
     */
    public static void addHideKeyboardListeners(View view, Activity activity) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener((v, event) -> {
                hideKeyboard(activity);
                // Not consumed, so the touched view still handles the event itself.
                return false;
            });
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                addHideKeyboardListeners(group.getChildAt(i), activity);
            }
        }
    }

    private static void hideKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        if (focused == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    /**
     * Converts density-independent pixels to pixels for the context's display.
     *
     * @param context context whose display metrics are used
     * @param dp      value in dp
     * @return value in px
     */
    public static float convertDpToPx(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
