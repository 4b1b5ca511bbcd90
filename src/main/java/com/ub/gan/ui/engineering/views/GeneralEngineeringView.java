/*
 * Extends the base view with a single call that moves to the work activity.
 */
package com.ub.gan.ui.engineering.views;

import com.ub.gan.ui.base.views.BaseView;

public interface GeneralEngineeringView extends BaseView {

    void toWorkActivity();
}
