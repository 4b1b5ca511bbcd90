/*
 * Extends the base view contract with a single callback for loaded data.
 */
package com.ub.gan.ui.about.views;

import com.ub.gan.ui.base.views.BaseView;

public interface AboutView extends BaseView {
    void onLoadedData();
}
