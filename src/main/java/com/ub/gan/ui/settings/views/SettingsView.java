package com.ub.gan.ui.settings.views;

import com.ub.gan.ui.base.views.BaseView;

/**
 * Adds nothing to BaseView; this screen only opens other screens.
 */
public interface SettingsView extends BaseView {

}
