package com.ub.gan.ui.splash.activities;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.ub.gan.R;
import com.ub.gan.ui.base.activities.BaseActivity;
import com.ub.gan.ui.splash.presenters.SplashPresenter;
import com.ub.gan.ui.splash.views.SplashView;
import com.ub.gan.ui.start.activities.StartActivity;
import com.ub.gan.utils.PreferenceUtils;

/**
 * The launcher: refreshes the info and instruction caches, reconnects the saved chip and hands
 * over to the screen SplashPresenter picks. Without a saved chip it opens StartActivity at once.
 */
public class SplashActivity extends BaseActivity<SplashPresenter> implements SplashView {

    /**
     * 1 (connected) starts the chip reads; a failed, dropped or refused link gives up and opens
     * StartActivity. Values (2) and finished reads (4) are the presenter's business.
     */
    private final Handler mHandler = new Handler(msg -> {
        switch (msg.what) {
            case 1:
                mPresenter.getDataFromChip();
                break;
            case 2:
            case 4:
                break;
            case 3:
            case 5:
            case 8:
                startNextScreen(StartActivity.class);
                break;
            default:
                defaultHandler(msg.what, msg.arg1, msg.obj);
                break;
        }
        return true;
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mPresenter = new SplashPresenter(this, mHandler);
        mPresenter.loadInfoList();

        final String lastDevice = PreferenceUtils.getPref().getString(PreferenceUtils.getString(R.string.key_settings_last_device_address), "");
        // A saved address the adapter does not know (no name) or a radio that is off cannot be
        // reconnected, so the user starts over.
        if (lastDevice.isEmpty() || mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            startNextScreen(StartActivity.class);
            return;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(lastDevice);
        if (device.getName() == null) {
            startNextScreen(StartActivity.class);
        } else {
            mPresenter.connect(device);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresenter.setIsResumed(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        mPresenter.setIsResumed(false);
    }

    @Override
    public void startNextScreen(Class activity) {
        if (isFinishing()) {
            return;
        }
        startActivity(new Intent(this, activity));
        finish();
    }

    @Override
    public void onShowErrorAlert(int resId) {
        super.showErrorAlert(resId);
    }
}
