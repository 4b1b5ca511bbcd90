/*
 * Splash view contract that adds one callback for launching a given activity class.
 */
package com.ub.gan.ui.splash.views;

import com.ub.gan.ui.base.views.BaseView;

public interface SplashView extends BaseView {

    void startNextScreen(Class activity);

}
