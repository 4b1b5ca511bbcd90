/*
 * Shows the engine speed that EngineSpeedPresenter reads, with one text line below it that says
 * the engine is not running or reports an error. The activity builds the presenter with its own
 * handler, and the presenter posts messages back through it. The handler reacts by asking the
 * presenter again, by reading the speed and firmware the presenter has stored, or by showing an
 * error. Each onStart registers the presenter as listener again and starts a new request, first
 * for the firmware and then for the speed.
 */
package com.ub.gan.ui.enginespeed.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.ub.gan.R;
import com.ub.gan.ui.base.activities.BaseActivity;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.enginespeed.presenters.EngineSpeedPresenter;
import com.ub.gan.ui.enginespeed.views.EngineSpeedView;

public class EngineSpeedActivity extends BaseActivity<EngineSpeedPresenter> implements EngineSpeedView {

    private TextView tvEngineSpeed;
    private TextView tvEngineIsNotRunning;

    /**
     * Every branch ends by returning true, so every message counts as handled. Code 1 restarts the
     * request, while codes 3, 8 and any unlisted code set the speed to 0 before showing a message
     * or passing on to defaultHandler.
     */
    private Handler handler = new Handler(message -> {
        switch (message.what) {
            case 1:
                mPresenter.getInfoFromChip();
                defaultHandler(message.what, message.arg1, message.obj);
                return true;
            case 2:

                break;
            // Reached when the presenter forwards its message 4, with the command code in arg1.
            case 4:
                CommandEnum msgCmd = CommandEnum.getCommandByCode(message.arg1);
                if (msgCmd != null) switch (msgCmd) {
                    case RS_ID_FW:
                        // engine speed readout needs firmware 3 or newer
                        if (mPresenter.getFirmware() < 3) {
                            showProgressBar(false);
                            showMessage(R.string.activity_engine_speed_dialog_message_wrong_firmware);
                        }
                        break;
                    case RS_ID_RPM:
                        updateEngineSpeed();
                        showProgressBar(false);
                        break;
                }
                break;
            // Sets the shown speed to 0 so a stale reading is not left on screen beside the device
            // error.
            case 3:
                showProgressBar(false);
                mPresenter.setEngineSpeed(0);
                updateEngineSpeed();
                showMessage(R.string.activity_about_dialog_error_device);
                break;
            default:
                mPresenter.setEngineSpeed(0);
                updateEngineSpeed();
                // Code 8 shows error_not_authorize and skips defaultHandler; every other unlisted
                // code still goes to defaultHandler after the reset.
                if (message.what == 8) {
                    showProgressBar(false);
                    showMessage(R.string.error_not_authorize);
                } else defaultHandler(message.what, message.arg1, message.obj);
        }

        return true;
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_engine_speed);

        // Built here, before onStart runs, because onStart calls into mPresenter.
        mPresenter = new EngineSpeedPresenter(this, handler);

        tvEngineSpeed = findViewById(R.id.tv_engine_speed);
        tvEngineIsNotRunning = findViewById(R.id.tv_engine_is_not_running);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        super.hideToolbarIconInfo(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        mPresenter.updateListener();
        mPresenter.getInfoFromChip();
    }

    @Override
    public void onShowErrorAlert(int resId) {
        super.showErrorAlert(resId);
    }

    @Override
    public void onShowProgressBar(boolean isShow) {
        super.showProgressBar(isShow);
    }

    @Override
    public void updateEngineSpeed() {
        // The label text is reset each time because showMessage may have put an error there. The
        // label shows only when the speed is 0 or less, so 0 shows it and 1500 hides it.
        tvEngineSpeed.setText(String.valueOf(mPresenter.getEngineSpeed()));

        tvEngineIsNotRunning.setText(R.string.activity_engine_speed_tv_engine_is_not_running);

        tvEngineIsNotRunning.setVisibility(mPresenter.getEngineSpeed() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Reuses the not-running label as the error line and forces it visible; the next
     * updateEngineSpeed puts the normal text back.
     */
    private void showMessage(int resId) {
        tvEngineIsNotRunning.setText(resId);
        tvEngineIsNotRunning.setVisibility(View.VISIBLE);
    }
}
