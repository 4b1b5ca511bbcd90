// Part of a small working replacement of the overscroll decorator library
// (me.everything.android.ui.overscroll), written from the app's calls (WorkActivity), not from
// the library's source.
package me.everything.android.ui.overscroll;

/**
 * An over-scroll effect attached to a view, as returned by OverScrollDecoratorHelper.
 */
public interface IOverScrollDecor {

    void setOverScrollUpdateListener(IOverScrollUpdateListener listener);
}
