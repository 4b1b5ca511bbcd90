// Part of a small working replacement of the overscroll decorator library
// (me.everything.android.ui.overscroll), written from the app's calls (WorkActivity), not from
// the library's source. Only pulling a vertical list down past its top is supported.
package me.everything.android.ui.overscroll;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Attaches an over-scroll effect to a list.
 */
public class OverScrollDecoratorHelper {

    public static final int ORIENTATION_VERTICAL = 0;

    private OverScrollDecoratorHelper() {
    }

    /**
     * Pulling the list down while it is at its top moves it down and reports the offset; on
     * release it bounces back to 0. The list's OnTouchListener is taken for this.
     *
     * @throws IllegalArgumentException for any orientation but ORIENTATION_VERTICAL
     */
    public static IOverScrollDecor setUpOverScroll(RecyclerView recyclerView, int orientation) {
        if (orientation != ORIENTATION_VERTICAL) {
            throw new IllegalArgumentException("Unsupported orientation: " + orientation);
        }
        return new VerticalOverScrollDecor(recyclerView);
    }
}
