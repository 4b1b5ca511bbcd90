/*
 * Empty view contract that adds nothing to BaseView.
 */
package com.ub.gan.ui.demo.views;

import com.ub.gan.ui.base.views.BaseView;

public interface DemoSelectChipView extends BaseView {
}
