/*
 * Shows the engineering mode choices, using a turbo flag that decides which sections are visible
 * and what the mode buttons do. The flag comes from preferences: the demo flag picks whether the
 * demo or the real chip turbo key is read. Actions go through GeneralEngineeringPresenter, which
 * is built with mHandler. Its results come back as handler messages. A write-setting success hides
 * the progress bar and runs toWorkActivity. That method opens WorkActivity for turbo chips and
 * shows a success alert otherwise. onStart asks the presenter to update its listener each time the
 * screen becomes visible.
 */
package com.ub.gan.ui.engineering.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.ub.gan.R;
import com.ub.gan.ui.base.activities.BaseActivity;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.engineering.presenters.GeneralEngineeringPresenter;
import com.ub.gan.ui.engineering.views.GeneralEngineeringView;
import com.ub.gan.ui.enginespeed.activities.EngineSpeedActivity;
import com.ub.gan.ui.work.activities.WorkActivity;
import com.ub.gan.utils.PreferenceUtils;

public class GeneralEngineeringActivity extends BaseActivity<GeneralEngineeringPresenter> implements GeneralEngineeringView {

    /**
     * Every case returns true, so each message is consumed here; codes not listed fall through to
     * the base activity's defaultHandler.
     */
    private Handler mHandler = new Handler(msg-> {
        switch (msg.what) {
            case 4:
                // Code 4 is consumed even when arg1 names another command, so such replies do
                // nothing here.
                if (msg.arg1 == CommandEnum.RS_ID_WRITE_SETTING.getCode()) {
                    showProgressBar(false);
                    toWorkActivity();
                }
                return true;
            case 3:
                showProgressBar(false);
                showErrorAlert(R.string.error_anyway_without_code);
                return true;
            case 6:
                showProgressBar(false);
                // The cast requires the sender to put an Integer in msg.obj; any other type throws
                // ClassCastException on the handler thread.
                showCalibrationDialog((Integer) msg.obj);
                return true;
            default:
                defaultHandler(msg.what, msg.arg1, msg.obj);
                return true;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_engineering);

        mPresenter = new GeneralEngineeringPresenter(this, mHandler);

        //Data
        boolean isDemo = PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_is_demo), false);
        // Missing keys read as false. For example, with demo on and the demo turbo key unset,
        // isTurbo is false whatever the real chip key holds.
        boolean isTurbo = isDemo ?
                (PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_chip_demo_is_turbo), false)) :
                (PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_chip_is_turbo), false));

        // For non-turbo chips mInfoResId is left at whatever value the base activity gives it.
        if (isTurbo)
            mInfoResId = R.layout.dialog_info_engineering;

        //Views
        findViewById(R.id.fl_custom_by_gan).setVisibility(isTurbo ? View.VISIBLE : View.GONE);
        findViewById(R.id.fl_engine_speed).setVisibility(isTurbo ? View.VISIBLE : View.GONE);

        findViewById(R.id.btn_engine_speed).setOnClickListener(this);
        findViewById(R.id.btn_custom_by_gan_mode).setOnClickListener(this);
        findViewById(R.id.btn_custom_by_user_mode).setOnClickListener(this);
    }

    @Override
    public void  onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        hideToolbarIconInfo(true);
        showBackPressedButton();
    }

    @Override
    public void onStart() {
        super.onStart();

        // This runs on every start, so it repeats after returning from EngineSpeedActivity or
        // either menu activity.
        mPresenter.updateListener();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_custom_by_gan_mode:
                // The flag is re-read on each click rather than taken from onCreate, so the action
                // follows the current preferences even if the visible sections do not.
                boolean isDemo = PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_is_demo), false);
                boolean isTurbo = isDemo ?
                        (PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_chip_demo_is_turbo), false)) :
                        (PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_chip_is_turbo), false));

                // Non-turbo chips get the default activation request; turbo chips get the custom
                // request. Both answer through mHandler.
                if (!isTurbo)
                    mPresenter.setDefaultActivation();
                else
                    mPresenter.setCustomByGan();
                break;
            case R.id.btn_engine_speed:
                startActivity(new Intent(GeneralEngineeringActivity.this, EngineSpeedActivity.class));
                break;
            case R.id.btn_custom_by_user_mode:
                boolean isDemo2 = PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_is_demo), false);
                boolean isTurbo2 = isDemo2 ?
                        (PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_chip_demo_is_turbo), false)) :
                        (PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_chip_is_turbo), false));

                // Non-turbo chips open the universal menu and turbo chips open
                // TurboEngineeringMenuActivity.
                if (!isTurbo2)
                    startActivity(new Intent(GeneralEngineeringActivity.this, UniversalEngineeringMenuActivity.class));
                else
                    startActivity(new Intent(GeneralEngineeringActivity.this, TurboEngineeringMenuActivity.class));

                break;
            default:
                super.onClick(view);
                break;
        }
    }

    @Override
    public void onShowErrorAlert(int resources) {
        super.showErrorAlert(resources);
    }

    @Override
    public void onShowErrorAlert(String message) {
        super.showErrorAlert(message);
    }

    @Override
    public void onShowProgressBar(boolean show) {
        super.showProgressBar(show);
    }

    @Override
    public void toWorkActivity() {
        boolean isDemo = PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_is_demo), false);
        boolean isTurbo = isDemo ?
                (PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_chip_demo_is_turbo), false)) :
                (PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_chip_is_turbo), false));

        // Non-turbo chips stay on this screen, and the success message is shown through the error
        // alert dialog.
        if (isTurbo)
            startActivity(new Intent(GeneralEngineeringActivity.this, WorkActivity.class));
        else
            showErrorAlert(R.string.activity_general_engineering_success_update);
    }
}
