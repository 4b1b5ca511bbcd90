// Part of a small working replacement of the overscroll decorator library
// (me.everything.android.ui.overscroll), written from the app's calls (WorkActivity), not from
// the library's source.
package me.everything.android.ui.overscroll;

/**
 * Told of every change of the over-scroll offset.
 */
public interface IOverScrollUpdateListener {

    /**
     * @param decor  the decor whose offset changed
     * @param state  what moves the view: 0 idle, 1 dragged past its start side, 3 bouncing back
     * @param offset the view's pull distance in pixels, 0 when at rest
     */
    void onOverScrollUpdate(IOverScrollDecor decor, int state, float offset);
}
