/*
 * Supplies DemoService, creating a new instance on each call.
 */
package com.ub.gan.di.modules;

import com.ub.gan.di.services.DemoService;

public class DemoModule {
	public DemoService provideDemoService() {
		return new DemoService();
	}
}
