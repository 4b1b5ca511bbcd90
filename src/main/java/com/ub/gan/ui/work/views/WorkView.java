/*
 * Contract for the work screen to refresh its car name, smart-mode button and car mode.
 */
package com.ub.gan.ui.work.views;

import com.ub.gan.ui.base.views.BaseView;

public interface WorkView extends BaseView {
    void setCarName();

    void updateSmartButton();

    void setCarMode();
}
