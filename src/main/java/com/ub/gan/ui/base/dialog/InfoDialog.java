/*
 * Shows a dialog whose layout the caller chooses with setResId, on a transparent window
 * background. If the layout contains a close button, a tap on it cancels the dialog.
 */
package com.ub.gan.ui.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.ub.gan.R;

public class InfoDialog extends Dialog
	implements View.OnClickListener
{
	private int mResId;

	public InfoDialog(@NonNull Context context, int themeResId) {
		super(context, themeResId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// setResId must be called before the dialog is first shown, because the layout is inflated
		// here from mResId.
		setContentView(this.mResId);

		View view = (ImageView) findViewById(R.id.btn_close);
		// Layouts without btn_close are allowed; they simply get no close handler.
		if (view != null) {
			view.setOnClickListener(this);
		}
	}

	public void setResId(int resId) {
		this.mResId = resId;
	}

	@Override
	public void onClick(View v) {
		cancel();
	}
}
