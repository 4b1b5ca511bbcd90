package com.ub.gan.ui.password.views;

import com.ub.gan.ui.base.views.BaseView;

/**
 * Adds nothing to BaseView; the screen closes itself once the password is stored.
 */
public interface PasswordView extends BaseView {

}
