/*
 * A menu of five buttons, each starting its screen on top of this one so that back returns here.
 * The presenter is made the link listener again on every onStart, and all handler messages go to
 * default handling.
 */
package com.ub.gan.ui.settings.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.ub.gan.R;
import com.ub.gan.ui.about.activities.AboutActivity;
import com.ub.gan.ui.base.activities.BaseActivity;
import com.ub.gan.ui.car.activities.SelectCarActivity;
import com.ub.gan.ui.engineering.activities.GeneralEngineeringActivity;
import com.ub.gan.ui.error.activities.ErrorActivity;
import com.ub.gan.ui.settings.presenters.SettingsPresenter;
import com.ub.gan.ui.settings.views.SettingsView;
import com.ub.gan.ui.warmup.activities.WarmUpActivity;

/**
 * The drawer's Settings entry: opens the car change, warm-up, engineering, errors and about
 * screens, which nothing else starts.
 */
public class SettingsActivity extends BaseActivity<SettingsPresenter> implements SettingsView {

    /**
     * This screen handles no message itself, so each one goes to the base activity's
     * defaultHandler.
     */
    private final Handler mHandler = new Handler(msg -> {
        defaultHandler(msg.what, msg.arg1, msg.obj);
        return true;
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Created right after the layout and before onStart, which calls updateListener on it.
        mPresenter = new SettingsPresenter(this, mHandler);

        findViewById(R.id.bt_settings_change_car).setOnClickListener(this);
        findViewById(R.id.bt_settings_warm_up).setOnClickListener(this);
        findViewById(R.id.bt_settings_engineering).setOnClickListener(this);
        findViewById(R.id.bt_settings_errors).setOnClickListener(this);
        findViewById(R.id.bt_settings_about).setOnClickListener(this);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        super.hideToolbarIconInfo(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // While a screen opened from here is on top, it takes the link events. Registering again
        // on each start, including the return from one of those screens, sends the events back to
        // this presenter.
        mPresenter.updateListener();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_settings_change_car:
                // Without the isFromSearchActivity extra Select car shows its change-car layout.
                startActivity(new Intent(this, SelectCarActivity.class));
                break;
            case R.id.bt_settings_warm_up:
                startActivity(new Intent(this, WarmUpActivity.class));
                break;
            case R.id.bt_settings_engineering:
                startActivity(new Intent(this, GeneralEngineeringActivity.class));
                break;
            case R.id.bt_settings_errors:
                startActivity(new Intent(this, ErrorActivity.class));
                break;
            case R.id.bt_settings_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            default:
                // Any other id is left to BaseActivity's click handling.
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onShowErrorAlert(int resId) {
        // Shows the base activity's error alert for the given string resource.
        super.showErrorAlert(resId);
    }
}
