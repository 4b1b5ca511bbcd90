/*
 * Declares the screen contract a device-search view adds to the base view: opening the next
 * screen.
 */
package com.ub.gan.ui.device.views;

import com.ub.gan.ui.base.views.BaseView;

public interface SearchDeviceView extends BaseView {

    void startNextScreen(Class cls);
}
