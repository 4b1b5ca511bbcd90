/*
 * Shows a modal dialog with a circular progress animation and the current progress value as text,
 * and cancels itself when the progress bar reports that it has finished. The duration may be set
 * before or after the dialog is created. Before creation it is only stored and then used in
 * onStart. After creation it also restarts the animation at once.
 */
package com.ub.gan.ui.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ub.gan.R;
import com.ub.gan.utils.commons.CircleProgressBar;

public class CalibrationDialog extends Dialog
	implements CircleProgressBar.IEndProgressCallback
{
	private TextView mTVProgressValue;
	private CircleProgressBar mCPBProgress;

	private int mDuration;

	public CalibrationDialog(@NonNull Context context, int themeResId) {
		super(context, themeResId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_calibration);

		this.mCPBProgress = findViewById(R.id.cpb_progress);
		this.mCPBProgress.addProgressCallback(this);

		this.mTVProgressValue = findViewById(R.id.tv_progress_value);
	}

	@Override
	public void onBackPressed() {}

	@Override
	public void onStart() {
		super.onStart();

		// Every start of the dialog runs the animation again with the last stored duration.
		this.mCPBProgress.setProgressWithAnimation(this.mDuration);
	}

	@Override
	public void onStopProgress() {
		cancel();
	}

	@Override
	public void onChangeProgress(int progress) {
		this.mTVProgressValue.setText(String.valueOf(progress));
	}

	public void setDuration(int duration) {
		// The progress bar exists only after onCreate; before that, the duration is only stored.
		if (this.mCPBProgress != null) {
			this.mCPBProgress.clearAnimation();
			this.mCPBProgress.setProgressWithAnimation(duration);
		}

		this.mDuration = duration;
	}
}
