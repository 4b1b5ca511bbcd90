package com.ub.gan.utils.commons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A label placed over one value of a seek bar, such as the sport and dynamic preset markers over
 * the turbo seek bars (values 0..18). The seek bar is expected to span the same parent; the label
 * moves by translationX, centred over the value's share of the parent's content width, so the
 * layout keeps the position the XML gives it.
 */
public class PositionTextView extends AppCompatTextView {

	/** Same range as the seek bars in TurboEngineeringMenuActivity (setMax(18)). */
	private static final int MAX_POSITION = 18;

	private int mValuePosition = 0;

	public PositionTextView(Context context) {
		super(context);
	}

	public PositionTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PositionTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Moves the label over the given seek-bar value; values outside 0..18 are clamped.
	 */
	public void setValuePosition(int position) {
		mValuePosition = Math.max(0, Math.min(position, MAX_POSITION));
		updateTranslation();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Before the first layout the widths are 0 and setValuePosition only stores the value. It
		// is applied here once they are known, and again when the text or the parent resizes.
		updateTranslation();
	}

	private void updateTranslation() {
		if (!(getParent() instanceof View)) {
			return;
		}

		final View parent = (View) getParent();
		final int contentLeft = parent.getPaddingLeft();
		final int contentWidth = parent.getWidth() - contentLeft - parent.getPaddingRight();
		if (contentWidth <= 0 || getWidth() <= 0) {
			return;
		}

		final float center = contentLeft + contentWidth * mValuePosition / (float) MAX_POSITION;
		// Kept inside the parent, so the labels of the end values are not cut off.
		final float target = Math.max(contentLeft, Math.min(center - getWidth() / 2f, contentLeft + contentWidth - getWidth()));

		// Relative to where the layout put the view, whatever its gravity or margins.
		setTranslationX(target - getLeft());
	}
}
