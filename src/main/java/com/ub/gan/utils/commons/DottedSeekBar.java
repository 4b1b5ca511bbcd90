package com.ub.gan.utils.commons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.ub.gan.R;

/**
 * A SeekBar that marks some progress values with small dots on its track. The turbo menu uses
 * them for the preset channel values, so they stay visible while the user drags the thumb.
 */
public class DottedSeekBar extends AppCompatSeekBar {

	private static final float DOT_RADIUS_DP = 3f;

	private int[] mDots = new int[0];
	private Paint mDotPaint;
	private float mDotRadius;

	public DottedSeekBar(Context context) {
		super(context);
		init(context);
	}

	public DottedSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DottedSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		mDotRadius = DOT_RADIUS_DP * getResources().getDisplayMetrics().density;

		mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mDotPaint.setColor(ContextCompat.getColor(context, R.color.black));
		mDotPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Progress values to mark, in the same units as setProgress. Values outside 0..max are drawn
	 * at the nearest end of the track.
	 */
	public void setDots(int[] dots) {
		// Copied so a caller changing its array later does not move the dots without a redraw.
		mDots = dots == null ? new int[0] : dots.clone();
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final int max = getMax();
		if (max <= 0 || mDots.length == 0) {
			return;
		}

		// The track runs between the paddings (AbsSeekBar pads by the thumb offset), so a dot at
		// value v sits where the thumb centre would be at progress v. Drawn after the SeekBar
		// itself so the dots stay visible over the progress part of the track.
		final float trackWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		final float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

		for (int dot : mDots) {
			final float fraction = Math.max(0, Math.min(dot, max)) / (float) max;
			canvas.drawCircle(getPaddingLeft() + trackWidth * fraction, centerY, mDotRadius, mDotPaint);
		}
	}
}
