/*
 * Draws a circular progress gauge as an open arc: a background arc over the full sweep, a
 * foreground arc proportional to progress, and a thumb drawable at the foreground's end. init
 * reads stroke, colours, range and starting progress from XML attributes; onMeasure squares the
 * view and derives the arc rectangle, centre and thumb radius that onDraw reads.
 * setProgressWithAnimation animates progress to 100 and reports each step and the end through the
 * callback, which must be registered before it runs.
 */
package com.ub.gan.utils.commons;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.ub.gan.R;

public class CircleProgressBar extends View implements Animator.AnimatorListener {

	private float mStrokeWidth = 4;
	private float mProgress = 0;
	private int mMin = 0;
	private int mMax = 100;
	/**
	 * Angles are in degrees, clockwise from the positive x-axis as Canvas measures them; start 150
	 * and end 90 leave a 60-degree gap between 90 and 150.
	 */
	private int mStartAngle = 150;
	private int mEndAngle = 90;
	private int mColor = Color.DKGRAY;
	private int mBackgroundColor = Color.DKGRAY;
	private boolean mIsTouchable = false;

	private Paint mBackgroundPaint;
	private Paint mForegroundPaint;
	private Paint mPointPaint;
	private RectF mRectF;
	private float mCenterXY;
	private float mPointRadius;
	private Drawable mThumb;

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// With the defaults the full sweep is 360 - (150 - 90) = 300 degrees, and progress 50 of
		// max 100 sweeps 150 degrees. Progress is scaled by mMax alone, so mMin does not shift the
		// arc.
		float fullSweep = 360 - (mStartAngle - mEndAngle);
		float progressSweep = fullSweep * mProgress / mMax;

		canvas.drawArc(mRectF, mStartAngle, fullSweep, false, mBackgroundPaint);
		canvas.drawArc(mRectF, mStartAngle, progressSweep, false, mForegroundPaint);

		// Thumb sits at the end of the progress arc
		final float posX = (float) (mCenterXY + mPointRadius * Math.cos(Math.toRadians(mStartAngle + progressSweep)));
		final float posY = (float) (mCenterXY + mPointRadius * Math.sin(Math.toRadians(mStartAngle + progressSweep)));

		canvas.translate(posX, posY);
		mThumb.draw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

		int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

		// Keep the view square
		int size = Math.min(w, h);
		setMeasuredDimension(size, size);
		// Inset by the stroke width so the stroke, drawn centred on the arc path, is not clipped
		// at the view's edges.
		mRectF.set(mStrokeWidth, mStrokeWidth, size - mStrokeWidth, size - mStrokeWidth);

		// size / 2 is integer division, so a 201-pixel view gives a centre of 100; mPointRadius
		// equals the arc's radius, which keeps the thumb on the arc.
		mCenterXY = size / 2;
		mPointRadius = mCenterXY - mStrokeWidth;
	}

	private void init(Context context, AttributeSet attrs) {
		mRectF = new RectF();

		// Unset attributes fall back to the field defaults passed as each getter's second
		// argument; recycle in finally releases the array even if a read throws.
		TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircleProgressBar, 0, 0);
		try {
			mStrokeWidth = attributes.getDimension(R.styleable.CircleProgressBar_cpb_stroke_width, mStrokeWidth);
			mProgress = attributes.getFloat(R.styleable.CircleProgressBar_cpb_progress, mProgress);
			mColor = attributes.getInt(R.styleable.CircleProgressBar_cpb_color, mColor);
			mBackgroundColor = attributes.getInt(R.styleable.CircleProgressBar_cpb_background_color, mBackgroundColor);
			mMin = attributes.getInt(R.styleable.CircleProgressBar_cpb_min, mMin);
			mMax = attributes.getInt(R.styleable.CircleProgressBar_cpb_max, mMax);
			mIsTouchable = attributes.getBoolean(R.styleable.CircleProgressBar_cpb_touchable, mIsTouchable);

		} finally {
			attributes.recycle();
		}

		mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBackgroundPaint.setColor(mBackgroundColor);
		mBackgroundPaint.setStyle(Paint.Style.STROKE);
		mBackgroundPaint.setStrokeWidth(mStrokeWidth);

		mForegroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mForegroundPaint.setColor(mColor);
		mForegroundPaint.setStyle(Paint.Style.STROKE);
		mForegroundPaint.setStrokeWidth(mStrokeWidth);

		mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPointPaint.setColor(mColor);
		mPointPaint.setStyle(Paint.Style.FILL);

		mThumb = getResources().getDrawable(R.drawable.shape_seekbar_round_2);
		// Centred on the point onDraw moves the canvas to.
		mThumb.setBounds(-mThumb.getIntrinsicWidth() / 2, -mThumb.getIntrinsicHeight() / 2, mThumb.getIntrinsicWidth() / 2, mThumb.getIntrinsicHeight() / 2);
	}

	private IEndProgressCallback mCallback;

	/**
	 * duration is in seconds: 90 starts progress at 50, and the animator then moves it linearly to
	 * 100 over 90000 ms, reporting each frame's value truncated to an int.
	 */
	public void setProgressWithAnimation(int duration) {

		// Start from the share of a 180-second span that is already used up
		setProgress(100 - duration / 180f * 100f);

		// ObjectAnimator finds setProgress through the property name "progress", so renaming that
		// setter breaks the animation; each step redraws through invalidate.
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "progress", 100);
		objectAnimator.setDuration(duration * 1000);
		objectAnimator.setInterpolator(new LinearInterpolator());
		objectAnimator.addUpdateListener(animation -> {
			Float value = (Float) animation.getAnimatedValue();
			mCallback.onChangeProgress(value.intValue());
		});
		objectAnimator.addListener(this);
		objectAnimator.start();
	}

	public void addProgressCallback(IEndProgressCallback callback) {

		// Only one callback is held; a later call replaces the earlier one.
		this.mCallback = callback;
	}

	public float getStrokeWidth() {
		return mStrokeWidth;
	}

	public void setStrokeWidth(float width) {
		mStrokeWidth = width;
		mBackgroundPaint.setStrokeWidth(width);
		mForegroundPaint.setStrokeWidth(width);
		invalidate();
		requestLayout(); //Because it should recalculate its bounds
	}

	public float getProgress() {
		return mProgress;
	}

	public void setProgress(float progress) {
		mProgress = progress;
		invalidate();
	}

	public int getMin() {
		return mMin;
	}

	public void setMin(int min) {
		mMin = min;
		invalidate();
	}

	public int getMax() {
		return mMax;
	}

	public void setMax(int max) {
		mMax = max;
		invalidate();
	}

	public int getColor() {
		return mColor;
	}

	/**
	 * Only the foreground paint changes; the background arc keeps the colour read from the
	 * attributes.
	 */
	public void setColor(int color) {
		mColor = color;
		mForegroundPaint.setColor(color);
		invalidate();
		requestLayout();
	}

	@Override
	public void onAnimationStart(Animator animation) {

	}

	@Override
	public void onAnimationEnd(Animator animation) {
		mCallback.onStopProgress();
	}

	@Override
	public void onAnimationCancel(Animator animation) {

	}

	@Override
	public void onAnimationRepeat(Animator animation) {

	}

	/**
	 * Receives the animated progress as a whole number on each frame and one call when the
	 * animation ends.
	 */
	public interface IEndProgressCallback{

		void onChangeProgress(int progress);
		void onStopProgress();
	}

}
