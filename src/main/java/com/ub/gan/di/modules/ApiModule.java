/*
 * Supplies ApiService by constructing a new instance on each call.
 */
package com.ub.gan.di.modules;

import com.ub.gan.utils.api.ApiService;

public class ApiModule {
	public ApiService provideApiService() {
		return new ApiService();
	}
}
