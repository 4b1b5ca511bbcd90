package com.ub.gan.ui.engineering.views;

import com.ub.gan.ui.base.views.BaseView;

public interface TurboEngineeringMenuView extends BaseView {

    void updateAdapter();

    void updateChannel();

    /**
     * isBack is passed through so the implementation can pick which screen opens next.
     */
    void nextActivity(boolean isBack);
}
