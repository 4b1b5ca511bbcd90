package com.ub.gan.ui.enginespeed.views;

import com.ub.gan.ui.base.views.BaseView;

/**
 * The presenter calls this after it changes the engine speed.
 */
public interface EngineSpeedView extends BaseView {

    void updateEngineSpeed();
}
