/*
 * Start screen view contract; it adds nothing to the base view.
 */
package com.ub.gan.ui.start.views;

import com.ub.gan.ui.base.views.BaseView;

public interface StartView extends BaseView {

}
