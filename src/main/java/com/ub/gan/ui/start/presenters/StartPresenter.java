/*
 * Start screen presenter that registers itself as the base listener only when asked, and passes
 * every incoming message to the base default handling.
 */
package com.ub.gan.ui.start.presenters;

import android.os.Handler;

import com.ub.gan.ui.base.presenters.BasePresenter;
import com.ub.gan.ui.start.views.StartView;

public class StartPresenter extends BasePresenter<StartView> {

    public StartPresenter(StartView view, Handler activityHandler) {
        super(view, activityHandler);
    }

    public void updateListener() {
        // The activity calls this from onStart rather than relying on the constructor.
        super.setListener(this);
    }

    @Override
    public void sendMessage(int msgWhat, int command, Object value) {
        super.sendDefaultMessage(msgWhat, command, value);
    }
}
