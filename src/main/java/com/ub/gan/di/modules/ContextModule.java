package com.ub.gan.di.modules;

import android.content.Context;

/**
 * Supplies the application context given at construction to everything the component builds.
 */
public class ContextModule {
	private Context mContext;

	public ContextModule(Context context) {
		mContext = context;
	}

	public Context provideContext() {
		return mContext;
	}
}
