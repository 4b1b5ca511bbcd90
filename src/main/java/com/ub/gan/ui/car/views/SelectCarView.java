/*
 * View contract through which a presenter pushes vendor, model and modification names and asks for
 * the next screen.
 */
package com.ub.gan.ui.car.views;

import com.ub.gan.ui.base.views.BaseView;

public interface SelectCarView extends BaseView {
    void showNextActivity();

    void setVendor(String name);

    void setModel(String name);

    void setModification(String name);
}
