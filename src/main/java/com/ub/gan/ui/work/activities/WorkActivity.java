/*
 * Shows the connected car's picture, name and selectable modes in a list, and drives a smart-mode
 * button. The activity builds a WorkPresenter with its own Handler, so the presenter reports back
 * through messages whose code picks what to redraw, which dialog to show or what request to send
 * next. A WorkAdapter reads its rows from the same presenter, and the activity tells it to redraw
 * after mode changes. In onStart the presenter's listener is updated before updates start, and
 * onStop cancels the adapter's warm-up animation.
 */
package com.ub.gan.ui.work.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ub.gan.R;
import com.ub.gan.ui.base.activities.BaseActivity;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.work.adapters.WorkAdapter;
import com.ub.gan.ui.work.models.CarModeEnum;
import com.ub.gan.ui.work.presenters.WorkPresenter;
import com.ub.gan.ui.work.views.WorkView;
import com.ub.gan.utils.PreferenceUtils;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

public class WorkActivity extends BaseActivity<WorkPresenter> implements WorkView {

    /**
     * Messages carry a code in what, a command code in arg1 and a payload in obj. Every branch
     * ends by returning true, so each message counts as handled here even when it is also passed
     * on to defaultHandler.
     */
    private Handler mHandler = new Handler(msg -> {
        switch (msg.what) {
            case 1:
                // Code 1 asks the presenter for the car mode again before the base handling runs.
                mPresenter.receiveCarMode();
                defaultHandler(msg.what, msg.arg1, msg.obj);
                return true;

            case 2:
                CommandEnum command = CommandEnum.getCommandByCode(msg.arg1);
                if (command == null) return true;
                switch (command) {
                    case RS_ID_MODE:
                        // The turbo flag comes from the demo key when the demo setting is on and
                        // from the regular key otherwise; both default to false.
                        boolean isDemo = PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_is_demo), false);
                        boolean chipIsTurbo = isDemo ?
                                PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_chip_demo_is_turbo), false) :
                                PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_chip_is_turbo), false);
                        // A non-turbo chip hides the progress bar and redraws the list now. A
                        // turbo chip only pushes a new mode when the presenter reports a change,
                        // and this branch leaves the progress bar as it is.
                        if (!chipIsTurbo) {
                            showProgressBar(false);
                            setCarMode();
                        } else {
                            if (mPresenter.isCarModeChanged()) mPresenter.setNewCarMode();
                        }
                        updateSmartButton();
                        break;
                    case RS_ID_FW:
                        // Firmware info decides whether the smart button is shown at all; GONE
                        // also frees its space in the layout.
                        this.ivSmart.setVisibility(mPresenter.isSmartButtonVisible() ?
                                View.VISIBLE : View.GONE);
                        break;
                    case RS_ID_TIMER:
                        showProgressBar(false);
                        setCarMode();
                        break;
                    case RS_ID_CAR_MODIFICATION:
                        setCarName();
                        break;
                }
                return true;
            case 4:
                CommandEnum commandEnum = CommandEnum.getCommandByCode(msg.arg1);
                // Code 4 always clears the progress bar and redraws the list; only an RPM reply
                // goes on to the smart-mode check.
                showProgressBar(false);
                setCarMode();
                if (commandEnum != null && commandEnum.getCode() == CommandEnum.RS_ID_RPM.getCode()) {
                    // An engine speed of 150 or less counts as not running and shows a warning.
                    // For example 800 passes, and then smart mode is requested unless the current
                    // mode is one of the two custom modes, which get their own dialog instead.
                    if (mPresenter.getEngineSpeed() <= 150) {
                        engineIsNotRun();
                    } else {
                        if (mPresenter.getCarMode().getCode() != CarModeEnum.CUSTOM_BY_GAN.getCode() &&
                                mPresenter.getCarMode().getCode() != CarModeEnum.CUSTOM_BY_USER.getCode()) {
                            mPresenter.switchCarModeToSmart(true);
                        } else {
                            smartNotAllowedForCustomByMode();
                        }
                    }
                }
                return true;
            case 3:
                // Only classic units get the base handling for code 3; others see a fixed error
                // text.
                if (mPresenter.isClassic()) {
                    defaultHandler(msg.what, msg.arg1, msg.obj);
                } else {
                    showProgressBar(false);
                    showErrorAlert(R.string.error_anyway_without_code);
                }
                return true;
            case 5:
            case 7:
            case 8:
                // These codes pass -1 to the presenter's setCarMode and redraw the list before the
                // base handling runs.
                mPresenter.setCarMode(-1);
                setCarMode();
                defaultHandler(msg.what, msg.arg1, msg.obj);
                break;
            default:
                defaultHandler(msg.what, msg.arg1, msg.obj);
        }
        return true;
    });
    private ImageView ivSmart;
    private WorkAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work);
        // The handler is passed in here, and the handler itself reads mPresenter, which is only
        // assigned from this line on.
        mPresenter = new WorkPresenter(this, mHandler);
        ivSmart = findViewById(R.id.iv_smart);
        // The button starts selected, which onClick treats as the state that requests engine
        // speed.
        ivSmart.setSelected(true);
        ivSmart.setOnClickListener(this);

        // Chooses the base class's info dialog layout by chip type.
        if (mPresenter.isTurbo()) mInfoResId = R.layout.dialog_info_work_turbo;
        else mInfoResId = R.layout.dialog_info_work_general;
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mAdapter = new WorkAdapter(this, mPresenter);
        RecyclerView rvList = findViewById(R.id.rv_results);
        rvList.setLayoutManager(layoutManager);
        rvList.setAdapter(mAdapter);
        // With no item animator, the frequent full redraws and header rescales update rows without
        // change animations.
        rvList.setItemAnimator(null);
        OverScrollDecoratorHelper.setUpOverScroll(rvList, OverScrollDecoratorHelper.ORIENTATION_VERTICAL)
                .setOverScrollUpdateListener((decor, state, offset) -> {
                    // Pulling down far enough re-requests the car mode after an error
                    if (offset > 135 && !mPresenter.isIsManualUpdated()) {
                        // The manual flag limits each pull to one request, sent only while the
                        // mode is ERROR. The flag is cleared once the list settles back to an
                        // offset of 0 or less.
                        if (CarModeEnum.ERROR.equals(mPresenter.getCarMode())) {
                            mPresenter.setIsManualUpdated(true);
                            mPresenter.receiveCarMode();
                        }
                    } else if (offset <= 0 && mPresenter.isIsManualUpdated()) {
                        mPresenter.setIsManualUpdated(false);
                    }
                    // Every overscroll update, including those past the threshold, rescales the
                    // header picture.
                    mAdapter.changeScale(offset);
                });
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is updated first, then updates are started.
        mPresenter.updateListener();
        mPresenter.startUpdates();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the warm-up progress animation when the activity is no longer visible.
        mAdapter.stopAnimation();
    }

    @Override
    public void onShowDisconnectedError(boolean back) {
        super.showDisconnectedError(back);
    }

    @Override
    public void onShowErrorAlert(int resId) {
        super.showErrorAlert(resId);
    }

    @Override
    public void onShowErrorAlert(String msg) {
        super.showErrorAlert(msg);
    }

    @Override
    public void onShowProgressBar(boolean show) {
        super.showProgressBar(show);
    }

    /**
     * Name and mode are shown in the header and rows, so both methods just redraw the whole list.
     */
    @Override
    public void setCarName() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void setCarMode() {
        mAdapter.notifyDataSetChanged();
    }

    public void engineIsNotRun() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.activity_engine_speed_tv_engine_is_not_running)
                .setTitle(R.string.common_warning)
                .setNegativeButton(R.string.activity_select_device_error_timeout_ok, null)
                .create().show();
    }

    public void smartNotAllowedForCustomByMode() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.activity_work_dialog_msg_smart_not_allowed_for_custom_by_mode,
                        getString(mPresenter.getCarMode().getTitleResId())))
                .setTitle(R.string.common_warning)
                .setNegativeButton(R.string.activity_select_device_error_timeout_ok, null)
                .create().show();
    }

    @Override
    public void updateSmartButton() {
        // Selected means the button is shown as off; whether it can be tapped also comes from the
        // presenter.
        ivSmart.setSelected(mPresenter.isSmartButtonOff());
        ivSmart.setClickable(mPresenter.isSmartButtonClickable());
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_smart: {
                // Taps do nothing while the mode is ERROR. A selected button requests engine
                // speed, a smart mode switches back to usual, and any other mode toggles the items
                // to usual and redraws the list.
                if(mPresenter.getCarMode().getCode() == CarModeEnum.ERROR.getCode()) return;
                if (ivSmart.isSelected()) mPresenter.requestRPM();
                else if (mPresenter.isModeSmart(mPresenter.getCarMode())) mPresenter.switchCarModeToUsual(true);
                else {
                    mPresenter.toggleItemsToUsual(true);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }


}
