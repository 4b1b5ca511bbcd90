package com.ub.gan.utils.commons;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A toolbar icon (Bluetooth status, info, demo exit). BaseActivity marks the status icon
 * selected while the device is disconnected and clears it once connected; the icon picks its
 * look from the android:state_selected item of its drawable selector, which the inherited
 * setSelected already refreshes, so no member is overridden here.
 */
public class IconImageView extends AppCompatImageView {

	public IconImageView(Context context) {
		super(context);
	}

	public IconImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IconImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
