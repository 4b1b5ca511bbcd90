/*
 * Declares the graph's entry points: field injection into CorePresenter and the shared Context.
 */
package com.ub.gan.di.components;

import android.content.Context;

import com.ub.gan.ui.base.presenters.CorePresenter;

public interface AppComponent {
	void inject(CorePresenter corePresenter);
	Context getContext();
}
