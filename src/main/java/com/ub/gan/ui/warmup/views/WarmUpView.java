package com.ub.gan.ui.warmup.views;

import com.ub.gan.ui.base.views.BaseView;

/**
 * Callbacks for the warmup screen; both time values are whole seconds.
 */
public interface WarmUpView extends BaseView {

    /**
     * Animate warmup process
     *
     * @param timeInSeconds  Current time of the warmup process in seconds
     * @param fullwarmUpTime the time of the warmup cycle for the car in seconds
     */
    void onStartAnimation(int timeInSeconds, int fullwarmUpTime);

    /**
     * Load warmup information
     */
    void onLoadWarmUp();

}
