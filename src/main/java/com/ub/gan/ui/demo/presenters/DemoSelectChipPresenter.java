/*
 * Presenter for the demo chip screen. It stores the chosen chip variant and the demo settings in
 * preferences, and it sends messages through the base presenter's default sender.
 */
package com.ub.gan.ui.demo.presenters;

import android.os.Handler;

import com.ub.gan.R;
import com.ub.gan.ui.base.presenters.BasePresenter;
import com.ub.gan.ui.demo.views.DemoSelectChipView;
import com.ub.gan.utils.PreferenceUtils;

public class DemoSelectChipPresenter extends BasePresenter<DemoSelectChipView> {

    public DemoSelectChipPresenter(DemoSelectChipView view, Handler handler) {
        super(view, handler);
    }

    /**
     * Clears mDemoService, then in one editor batch stores isTurbo and sets the demo flag to true.
     * It also stores one of two fixed token strings, picked by isTurbo.
     */
    public void setTurbo(boolean isTurbo) {
        mDemoService.clear();
        PreferenceUtils.edit()
                .putBoolean(PreferenceUtils.getString(R.string.key_settings_chip_demo_is_turbo), isTurbo)
                .putBoolean(PreferenceUtils.getString(R.string.key_settings_is_demo), true)
                .putString(PreferenceUtils.getString(R.string.key_settings_demo_auth_token), isTurbo ? "210116000212" : "110116000112")
                .apply();
    }

    @Override
    public void sendMessage(int what, int arg1, Object obj) {
        super.sendDefaultMessage(what, arg1, obj);
    }
}
