/*
 * Start screen with two entry points: connecting to a real device, which clears the demo flag and
 * opens device search, and demo mode, which opens chip selection. The presenter is built with a
 * handler that passes every message to base default handling. onStart registers the presenter as
 * listener again on every start, and an accepted Bluetooth-enable request also opens device
 * search.
 */
package com.ub.gan.ui.start.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.ub.gan.R;
import com.ub.gan.ui.base.activities.BaseActivity;
import com.ub.gan.ui.demo.activities.DemoSelectChipActivity;
import com.ub.gan.ui.device.activities.SearchDevicesActivity;
import com.ub.gan.ui.start.presenters.StartPresenter;
import com.ub.gan.ui.start.views.StartView;

public class StartActivity extends BaseActivity<StartPresenter> implements StartView {

    /**
     * Every message goes to the base default handler; returning true marks it as handled.
     */
    private Handler mHandler = new Handler(msg -> {
        defaultHandler(msg.what, msg.arg1, msg.obj);
        return true;
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_screen);
        mPresenter = new StartPresenter(this, mHandler);

        findViewById(R.id.btn_connect).setOnClickListener(this);
        findViewById(R.id.btn_demo_mode).setOnClickListener(this);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        super.hideToolbarIconInfo(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, not only on create, so the registration is repeated after coming
        // back from another screen.
        mPresenter.updateListener();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an approved Bluetooth-enable request goes on to device search; a refusal or any
        // other request code does nothing here.
        if (requestCode == REQUEST_ENABLE_BLUETOOTH && resultCode == RESULT_OK) {
            connect();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_connect:
                mPresenter.setIsDemo(false);
                startActivity(new Intent(this, SearchDevicesActivity.class));
                break;

            case R.id.btn_demo_mode:
                // Unlike the connect button, this path leaves the demo flag as it is.
                startActivity(new Intent(this, DemoSelectChipActivity.class));
                break;

            case R.id.iv_toolbar_demo:
            case R.id.tv_toolbar_demo:
                // The toolbar demo icon and text both leave demo mode: they clear the flag, call
                // showDemo(false) and then refresh the drawer.
                mPresenter.setIsDemo(false);
                showDemo(false);
                updateDrawer();
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    private void connect() {
        startActivity(new Intent(this, SearchDevicesActivity.class));
    }

    @Override
    public void onShowErrorAlert(int messageResId) {
        super.showErrorAlert(messageResId);
    }
}
