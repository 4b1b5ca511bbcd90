package com.ub.gan.ui.settings.presenters;

import android.os.Handler;

import com.ub.gan.ui.base.presenters.BasePresenter;
import com.ub.gan.ui.settings.views.SettingsView;

public class SettingsPresenter extends BasePresenter<SettingsView> {

    public SettingsPresenter(SettingsView view, Handler handler) {
        super(view, handler);
    }

    /**
     * Called from the activity's onStart, so link events reach this screen after returning to it.
     */
    public void updateListener() {
        super.setListener(this);
    }

    /**
     * This screen has no messages of its own, so all go to the default handling.
     */
    @Override
    public void sendMessage(int what, int arg1, Object obj) {
        super.sendDefaultMessage(what, arg1, obj);
    }
}
