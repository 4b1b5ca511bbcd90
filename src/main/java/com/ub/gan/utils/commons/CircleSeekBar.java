package com.ub.gan.utils.commons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ub.gan.R;

/**
 * A draggable arc for the warm-up time, progress 0..100, where the full arc stands for 20 minutes
 * (the scale of WarmUpPresenter.getProgress). The arc runs clockwise from mStartAngle and leaves a
 * gap at the bottom. startCounter turns it into a countdown: the arc shrinks with the remaining
 * time, and the listener gets that time in milliseconds once a second.
 */
public class CircleSeekBar extends View {

	private static final int MAX = 100;
	/** The time the full arc stands for: 20 minutes. */
	private static final long FULL_ARC_MILLIS = 20 * 60 * 1000L;
	private static final long TICK_MILLIS = 1000;
	private static final float STROKE_WIDTH_DP = 6f;
	private static final float THUMB_RADIUS_DP = 9f;

	private final int mStartAngle = 135;
	private final int mSweepAngle = 270;
	private int mProgress = 0;

	private Paint mBackgroundPaint;
	private Paint mProgressPaint;
	private Paint mThumbPaint;
	private final RectF mArcRect = new RectF();
	private float mThumbRadius;

	private OnSeekArcChangeListener mListener;

	// The main looper, so the countdown runs on the UI thread (and on Robolectric's paused main
	// looper in tests).
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mIsStartAnimation = false;
	/** SystemClock.uptimeMillis at which the running countdown reaches zero. */
	private long mCounterEndTime;

	private final Runnable mCounterTick = this::tick;

	public CircleSeekBar(Context context) {
		super(context);
		init(context);
	}

	public CircleSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CircleSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		final float density = getResources().getDisplayMetrics().density;
		final float strokeWidth = STROKE_WIDTH_DP * density;
		mThumbRadius = THUMB_RADIUS_DP * density;

		mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBackgroundPaint.setColor(ContextCompat.getColor(context, R.color.black));
		mBackgroundPaint.setStyle(Paint.Style.STROKE);
		mBackgroundPaint.setStrokeCap(Paint.Cap.ROUND);
		mBackgroundPaint.setStrokeWidth(strokeWidth);

		mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mProgressPaint.setColor(ContextCompat.getColor(context, R.color.sunflower_yellow_two));
		mProgressPaint.setStyle(Paint.Style.STROKE);
		mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
		mProgressPaint.setStrokeWidth(strokeWidth);

		mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mThumbPaint.setColor(ContextCompat.getColor(context, R.color.sunflower_yellow_two));
		mThumbPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		final int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

		// Keep the view square
		final int size = Math.min(w, h);
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Inset by the thumb radius, which is larger than half the stroke, so neither the stroke
		// nor the thumb is clipped at the view edges.
		final int size = Math.min(w, h);
		mArcRect.set(mThumbRadius, mThumbRadius, size - mThumbRadius, size - mThumbRadius);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final float progressSweep = (float) mSweepAngle * mProgress / MAX;

		canvas.drawArc(mArcRect, mStartAngle, mSweepAngle, false, mBackgroundPaint);
		canvas.drawArc(mArcRect, mStartAngle, progressSweep, false, mProgressPaint);

		// Thumb sits at the end of the progress arc
		final double angle = Math.toRadians(mStartAngle + progressSweep);
		final float radius = mArcRect.width() / 2f;
		canvas.drawCircle((float) (mArcRect.centerX() + radius * Math.cos(angle)),
				(float) (mArcRect.centerY() + radius * Math.sin(angle)), mThumbRadius, mThumbPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While counting down the arc shows the remaining time, so a drag would fight the counter.
		if (!isEnabled() || mIsStartAnimation) {
			return false;
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Keeps a scrolling parent from taking over the drag.
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				setProgressFromTouch(event.getX(), event.getY());
				return true;
			case MotionEvent.ACTION_MOVE:
				setProgressFromTouch(event.getX(), event.getY());
				return true;
			case MotionEvent.ACTION_UP:
				setProgressFromTouch(event.getX(), event.getY());
				performClick();
				return true;
			default:
				return true;
		}
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	private void setProgressFromTouch(float x, float y) {
		// Screen angles grow clockwise, the same direction as the arc.
		final double angle = Math.toDegrees(Math.atan2(y - mArcRect.centerY(), x - mArcRect.centerX()));
		final double fromStart = ((angle - mStartAngle) % 360 + 360) % 360;

		final int progress;
		if (fromStart <= mSweepAngle) {
			progress = (int) Math.round(fromStart * MAX / mSweepAngle);
		} else {
			// In the gap at the bottom: snap to the nearer end of the arc.
			progress = fromStart < mSweepAngle + (360 - mSweepAngle) / 2.0 ? MAX : 0;
		}

		// Every move event lands here; the listener hears only real changes, because
		// WarmUpActivity sends a command to the device on a user change.
		if (progress != mProgress) {
			updateProgress(progress, true);
		}
	}

	public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Sets the arc from code; the listener is called with fromUser false.
	 */
	public void setProgress(int progress) {
		updateProgress(progress, false);
	}

	private void updateProgress(int progress, boolean fromUser) {
		mProgress = Math.max(0, Math.min(progress, MAX));
		invalidate();

		if (mListener != null) {
			// Outside a countdown the time is what the arc stands for, e.g. 50 gives 600000 ms.
			mListener.onProgressChanged(this, mProgress, mProgress * FULL_ARC_MILLIS / MAX, fromUser);
		}
	}

	/**
	 * Starts counting down a warm-up of fullProgress (0..100 of the 20-minute arc) of which
	 * elapsedSeconds have already run. The arc starts at the remaining time and empties over it;
	 * each second the listener gets the progress and the remaining milliseconds with fromUser
	 * false, the last call with 0 ms, then onCancelCount. A running count is restarted.
	 */
	public void startCounter(int elapsedSeconds, int fullProgress) {
		mHandler.removeCallbacks(mCounterTick);

		final long fullMillis = fullProgress * FULL_ARC_MILLIS / MAX;
		final long remaining = Math.max(0, fullMillis - elapsedSeconds * 1000L);

		mCounterEndTime = SystemClock.uptimeMillis() + remaining;
		mIsStartAnimation = true;
		tick();
	}

	/**
	 * Stops a running countdown and calls onCancelCount; the arc stays where it was. Does nothing
	 * when no count is running.
	 */
	public void stopCounter() {
		if (!mIsStartAnimation) {
			return;
		}

		mHandler.removeCallbacks(mCounterTick);
		finishCounter();
	}

	public boolean isStartAnimation() {
		return mIsStartAnimation;
	}

	private void tick() {
		final long remaining = Math.max(0, mCounterEndTime - SystemClock.uptimeMillis());

		// Rounded up, so the arc empties only when the count reaches zero.
		mProgress = (int) ((remaining * MAX + FULL_ARC_MILLIS - 1) / FULL_ARC_MILLIS);
		invalidate();

		if (mListener != null) {
			mListener.onProgressChanged(this, mProgress, remaining, false);
		}

		// The listener may have stopped the count.
		if (!mIsStartAnimation) {
			return;
		}

		if (remaining == 0) {
			finishCounter();
		} else {
			mHandler.postDelayed(mCounterTick, Math.min(TICK_MILLIS, remaining));
		}
	}

	private void finishCounter() {
		// Cleared before the callback, so the listener already sees the count as over.
		mIsStartAnimation = false;

		if (mListener != null) {
			mListener.onCancelCount();
		}
	}

	public interface OnSeekArcChangeListener {

		/**
		 * @param progress 0..100 of the 20-minute arc
		 * @param time     during a countdown the milliseconds left; otherwise the time the
		 *                 progress stands for, in milliseconds
		 * @param fromUser true when the user dragged the arc
		 */
		void onProgressChanged(CircleSeekBar seekBar, int progress, long time, boolean fromUser);

		/**
		 * The countdown ended or was stopped.
		 */
		void onCancelCount();
	}
}
