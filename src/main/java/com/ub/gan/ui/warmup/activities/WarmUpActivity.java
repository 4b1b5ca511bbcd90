/*
 * Screen for setting and running a warm-up timer with a circular seek bar, an on button and an off
 * button. The presenter holds the timer state and reports back both through this view and through
 * the handler: what 2 redraws from presenter state, what 4 asks the presenter to reload, and
 * anything else goes to base handling. Dragging the arc sets minutes (progress 0 to 100 maps to 0
 * to 20), while a running countdown replaces the label with the time left. onResume reloads the
 * state each time the screen comes back.
 */
package com.ub.gan.ui.warmup.activities;

import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ub.gan.R;
import com.ub.gan.ui.base.activities.BaseActivity;
import com.ub.gan.ui.warmup.presenters.WarmUpPresenter;
import com.ub.gan.ui.warmup.views.WarmUpView;
import com.ub.gan.utils.commons.CircleSeekBar;

import java.text.DecimalFormat;

public class WarmUpActivity extends BaseActivity<WarmUpPresenter>
        implements WarmUpView, CircleSeekBar.OnSeekArcChangeListener {

    private Button mBtnOn;
    private Button mBtnOff;
    private CircleSeekBar mCSBProgress;
    private TextView mTVMinute;
    private TextView mTVTimeUnit;

    private Handler mHandler = new Handler(msg -> {
        switch (msg.what) {
            // command result
            case 2:
                onLoadWarmUp();
                break;

            // put command result
            case 4:
                // The presenter forwards only the write-setting acknowledgement, so each timer
                // write is followed by one fresh read.
                mPresenter.loadWarmUp();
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
        setContentView(R.layout.activity_warmup);
        mPresenter = new WarmUpPresenter(this, mHandler);

        mInfoResId = R.layout.dialog_info_warm_up;

        mBtnOn = findViewById(R.id.btn_warm_up_on);
        mBtnOff = findViewById(R.id.btn_warm_up_off);
        mTVMinute = findViewById(R.id.tv_minute);
        mTVTimeUnit = findViewById(R.id.tv_time_unit);

        mCSBProgress = findViewById(R.id.csb_progress);
        mCSBProgress.setOnSeekArcChangeListener(this);
        mBtnOn.setOnClickListener(this);
        mBtnOff.setOnClickListener(this);
        // Off starts selected; onLoadWarmUp sets both buttons once the state arrives.
        mBtnOff.setSelected(true);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        super.showBackPressedButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresenter.loadWarmUp();
        // The launch counter grows on every resume, so it counts returns to this screen as well as
        // the first opening.
        mPresenter.setCountLaunch(mPresenter.getCountLaunch() + 1);
    }


    @Override
    public void onDestroy() {
        onStopAnimation();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_warm_up_on:
                // While counting down the label holds the time left as MM:SS; the set minutes are
                // the presenter's.
                Integer time = Integer.valueOf(mCSBProgress.isStartAnimation()
                        ? mPresenter.getFullTime() : mTVMinute.getText().toString());
                // A zero label such as "00" sends nothing and leaves the buttons unchanged; the
                // presenter also ignores a start while the timer is already on.
                if (time > 0) {
                    mPresenter.setWarmUp(time, true);
                    mBtnOn.setSelected(true);
                    mBtnOff.setSelected(false);
                }
                break;

            case R.id.btn_warm_up_off:
                // Off stops the countdown, sends a stop, then rebuilds the presenter's fields from
                // the demo service's stored time.
                onStopAnimation();
                mPresenter.setWarmUp(0, false);
                mPresenter.resetWarmUp();
                mBtnOn.setSelected(false);
                mBtnOff.setSelected(true);
                break;

            default:
                super.onClick(v);
                break;
        }
    }


    @Override
    public void onShowErrorAlert(int messageResId) {
        super.showErrorAlert(messageResId);
    }

    @Override
    public void onShowProgressBar(boolean value) {
        super.showProgressBar(value);
    }

    @Override
    public void onLoadWarmUp() {
        super.showProgressBar(false);
        // The arc shows elapsed time only when the timer is on and the device reports it running;
        // otherwise it shows the set full time.
        mCSBProgress.setProgress(mPresenter.getCurrentProgress());

        // Set minutes as two digits, e.g. 300 seconds shows as "05".
        mTVMinute.setText(mPresenter.getFullTime());

        if (mPresenter.isButtonEnable()) {
            mTVMinute.setSelected(true);
        }

        if (mPresenter.isButtonEnable()) {
            mBtnOn.setSelected(true);
            mBtnOff.setSelected(false);
        } else {
            mBtnOn.setSelected(false);
            mBtnOff.setSelected(true);
        }

        // The countdown restarts in demo mode or when the device reports the timer running;
        // startAnimation still requires the on flag.
        if (mPresenter.isIsWarmUpRun() || mPresenter.getIsDemo()) {
            mPresenter.startAnimation();
        }
    }

    @Override
    public void onStartAnimation(int elapsedSeconds, int fullProgress) {
        mCSBProgress.startCounter(elapsedSeconds, fullProgress);
    }

    /**
     * Stops the arc counter and snaps it back to the set time, e.g. progress 25 for a 300-second
     * warm-up.
     */
    public void onStopAnimation() {
        mCSBProgress.stopCounter();
        mCSBProgress.setProgress(mPresenter.getProgress());
    }

    @Override
    public void onProgressChanged(CircleSeekBar seekArc, int progress, long time, boolean fromUser) {
        // Ticks that carry no time during a countdown are dropped so they don't overwrite the
        // remaining-time label.
        if (seekArc.isStartAnimation() && time == 0) {
            return;
        }

        DecimalFormat df = new DecimalFormat("00");
        // Integer mapping from arc progress to minutes: progress 37 gives 37*20/100 = 7.
        int minutes = progress * 20 / 100;

        if (seekArc.isStartAnimation()) {
            int fullTime = Integer.parseInt(mPresenter.getFullTime());
            Long millisLeft = mPresenter.getPresenterCurrentTime();
            // Seconds elapsed: with "05" set and 120000 ms left, this is 300 - 120 = 180, and the
            // label becomes "02:00"; the label waits until some time has elapsed.
            int count = (int) ((fullTime * 60) - (millisLeft / 1000));
            if (count > 0) {
                mTVMinute.setText(DateUtils.formatElapsedTime(millisLeft / 1000));
                mTVTimeUnit.setVisibility(View.GONE);
            }
        } else {
            mTVTimeUnit.setVisibility(View.VISIBLE);
            mTVTimeUnit.setText(R.string.activity_warmup_minute);
            if (minutes != 0 && progress > 0) {
                mTVMinute.setText(df.format(minutes));
                mTVTimeUnit.setText(R.string.activity_warmup_minute);

                // Moving the arc while the timer is on turns it off by sending the current full
                // time with a stop flag.
                if (mPresenter.isButtonEnable() && fromUser) {
                    mPresenter.setWarmUp(Integer.parseInt(mPresenter.getFullTime()), false);
                    mPresenter.resetWarmUp();
                    mBtnOn.setSelected(false);
                    mBtnOff.setSelected(true);
                }

            } else {
                // Under one minute the label shows seconds: progress 2 gives 0 minutes and 0.4*60
                // = 24 seconds. Changes not made by the user leave the label as it is.
                double secondsFromSeek = 0;
                if (fromUser) {
                    secondsFromSeek = ((double) progress * 20 / 100) * 60;
                }
                if (secondsFromSeek > 0) {
                    mTVMinute.setText(df.format(secondsFromSeek));
                    mTVTimeUnit.setText(R.string.activity_warmup_second);
                } else {
                    if (fromUser) {
                        mTVMinute.setText("00");
                        mTVTimeUnit.setText(R.string.activity_warmup_minute);
                    }
                }
            }
        }
        // The label is highlighted during a countdown, or otherwise whenever the arc is off zero.
        if (seekArc.isStartAnimation()) {
            mTVMinute.setSelected(true);
        } else {
            if (progress == 0) {
                mTVMinute.setSelected(false);
            } else {
                mTVMinute.setSelected(true);
            }
        }
    }

    @Override
    public void onCancelCount() {
        // Only in demo mode does a cancelled count switch the buttons back to off; in either mode
        // the label returns to the set minutes.
        if (mPresenter.getIsDemo()) {
            mBtnOn.setSelected(false);
            mBtnOff.setSelected(true);
        }
        mTVMinute.setText(mPresenter.getFullTime());
        mTVTimeUnit.setVisibility(View.VISIBLE);
        mTVTimeUnit.setText(R.string.activity_warmup_minute);
    }
}
