/*
 * Callbacks the error screen implements: redraw the list, and confirm that the upload succeeded.
 */
package com.ub.gan.ui.error.views;

import com.ub.gan.ui.base.views.BaseView;

public interface ErrorView extends BaseView
{
    void onLoadData();
    void onSuccessSendErrors();
}
