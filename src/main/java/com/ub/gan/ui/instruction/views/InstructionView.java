package com.ub.gan.ui.instruction.views;

import com.ub.gan.ui.base.views.BaseView;

/**
 * Instruction screen; onLoadData redraws the list from the presenter.
 */
public interface InstructionView extends BaseView {

  void onLoadData();
}
