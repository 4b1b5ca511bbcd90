/*
 * View callback telling the screen its info data changed.
 */
package com.ub.gan.ui.info.views;

import com.ub.gan.ui.base.views.BaseView;

public interface InfoView extends BaseView {

  void onLoadData();
}
