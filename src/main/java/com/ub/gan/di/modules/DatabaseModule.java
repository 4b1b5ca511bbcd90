/*
 * Supplies DatabaseService built from the Context argument of provideDatabaseService, not from the
 * Context kept by the constructor.
 */
package com.ub.gan.di.modules;

import android.content.Context;

import com.ub.gan.di.services.database.DatabaseService;

public class DatabaseModule {
	private Context mContext;
	public DatabaseModule(Context context) {
		mContext = context;
	}

	public DatabaseService provideDatabaseService(Context context) {
		return new DatabaseService(context);
	}
}
