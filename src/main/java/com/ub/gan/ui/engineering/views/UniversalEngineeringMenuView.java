/*
 * Extends the base view with calls to update the adapter, update the view and close.
 */
package com.ub.gan.ui.engineering.views;

import com.ub.gan.ui.base.views.BaseView;

public interface UniversalEngineeringMenuView extends BaseView {

    void updateAdapter();

    void updateView();

    void closeScreen();
}
