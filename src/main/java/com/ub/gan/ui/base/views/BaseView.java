/*
 * Callbacks a presenter uses to show progress, error alerts and lost-connection errors.
 */
package com.ub.gan.ui.base.views;

public interface BaseView {

    void onShowProgressBar(final boolean visible);

    void onShowErrorAlert(final String error);

    void onShowErrorAlert(final int resId);


    void onShowDisconnectedError(final boolean showAlert);

}
