// Part of a small working replacement of the overscroll decorator library
// (me.everything.android.ui.overscroll), written from the app's calls (WorkActivity), not from
// the library's source.
package me.everything.android.ui.overscroll;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Over-scroll at the top of a vertical list, driven by the list's touch events. While the list
 * cannot scroll up and the finger moves down, the list is translated down by a third of the
 * finger's travel and the listener gets that offset; on release it animates back to 0.
 */
class VerticalOverScrollDecor implements IOverScrollDecor, View.OnTouchListener {

    static final int STATE_IDLE = 0;
    static final int STATE_DRAG_START_SIDE = 1;
    static final int STATE_BOUNCE_BACK = 3;

    /**
     * The list moves by a third of the finger's travel, so a pull feels resisted.
     */
    private static final float DRAG_RATIO = 1f / 3;
    private static final long BOUNCE_BACK_DURATION_MS = 200;

    private final RecyclerView mRecyclerView;
    private IOverScrollUpdateListener mListener;
    private ValueAnimator mBounceBack;

    private boolean mDragging;
    /**
     * Raw (screen) y, not view y: translating the list would otherwise shift the coordinates of
     * its own events. NaN when no event of the current gesture has been seen.
     */
    private float mLastRawY = Float.NaN;
    private float mDragStartRawY;

    VerticalOverScrollDecor(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mRecyclerView.setOnTouchListener(this);
    }

    @Override
    public void setOverScrollUpdateListener(IOverScrollUpdateListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float rawY = event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastRawY = rawY;
                // Catching the list while it bounces back continues the pull from where it is.
                if (mBounceBack != null && mBounceBack.isRunning()) {
                    float offset = mRecyclerView.getTranslationY();
                    // Without its end listener, so the cancel does not reset the offset to 0.
                    mBounceBack.removeAllListeners();
                    mBounceBack.cancel();
                    if (offset > 0) {
                        mDragging = true;
                        mDragStartRawY = rawY - offset / DRAG_RATIO;
                        setOffset(STATE_DRAG_START_SIDE, offset);
                        return true;
                    }
                    setOffset(STATE_IDLE, 0);
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                // A list that took the gesture over from a child sees no DOWN, so the first MOVE
                // only gives the starting point.
                if (!mDragging) {
                    boolean pullingDown = !Float.isNaN(mLastRawY) && rawY > mLastRawY;
                    if (pullingDown && !mRecyclerView.canScrollVertically(-1)) {
                        mDragging = true;
                        mDragStartRawY = mLastRawY;
                    }
                }
                mLastRawY = rawY;
                if (!mDragging) {
                    return false;
                }
                float offset = (rawY - mDragStartRawY) * DRAG_RATIO;
                if (offset <= 0) {
                    // Pushed back up past the start: the list scrolls normally again.
                    mDragging = false;
                    setOffset(STATE_IDLE, 0);
                    return false;
                }
                setOffset(STATE_DRAG_START_SIDE, offset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastRawY = Float.NaN;
                if (!mDragging) {
                    return false;
                }
                mDragging = false;
                bounceBack();
                return true;
            default:
                return mDragging;
        }
    }

    private void bounceBack() {
        mBounceBack = ValueAnimator.ofFloat(mRecyclerView.getTranslationY(), 0);
        mBounceBack.setDuration(BOUNCE_BACK_DURATION_MS);
        mBounceBack.setInterpolator(new DecelerateInterpolator());
        mBounceBack.addUpdateListener(animation ->
                setOffset(STATE_BOUNCE_BACK, (float) animation.getAnimatedValue()));
        mBounceBack.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setOffset(STATE_IDLE, 0);
            }
        });
        mBounceBack.start();
    }

    private void setOffset(int state, float offset) {
        mRecyclerView.setTranslationY(offset);
        if (mListener != null) {
            mListener.onOverScrollUpdate(this, state, offset);
        }
    }
}
