/*
 * Holds the warm-up timer state and keeps it in step with a Bluetooth device or, in demo mode,
 * with the demo service. On a device, loadWarmUp requests the timer parameter, and sendMessage
 * parses the reply and forwards it to the activity's handler, which calls onLoadWarmUp. setWarmUp
 * writes the timer followed by check and write-setting commands, and the write acknowledgement is
 * forwarded so the screen reloads. In demo mode the same calls read and write the demo service and
 * call the view directly. Times are kept in seconds, and the view gets minutes and arc progress
 * derived from them.
 */
package com.ub.gan.ui.warmup.presenters;

import android.os.Handler;
import android.os.Message;

import com.ub.gan.ui.base.models.BluetoothCommandModel;
import com.ub.gan.ui.base.models.BluetoothCommandType;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.base.presenters.BasePresenter;
import com.ub.gan.ui.warmup.views.WarmUpView;
import com.ub.gan.utils.api.callbacks.BaseCallback;
import com.ub.gan.utils.api.models.request.UserActionsRequest;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WarmUpPresenter extends BasePresenter<WarmUpView> {

    private static final String TAG = "WarmUpPresenter";

    /**
     * Set warm-up length in seconds.
     */
    private Integer mFullTime = 0;
    private Integer mLeftTime = 0;
    /**
     * Seconds already elapsed; in demo mode this is derived from the stored end date.
     */
    private Integer mCurrentTime = 0;
    private int mCountLaunch = 0;
    /**
     * Whether the timer is switched on, from the device start flag or the demo start state.
     */
    private boolean mIsButtonClick;
    /**
     * Set only from device replies, where run state 2 means running; it stays false in demo mode.
     */
    private boolean mIsWarmUpRun;
    /**
     * Wall-clock milliseconds at the last device reply plus the full time, used for the
     * remaining-time estimate.
     */
    private long mEndTime = 0;

    public WarmUpPresenter(WarmUpView view, Handler activityHandler) {
        super(view, activityHandler);
        super.setListener(this);
    }

    public void loadWarmUp() {
        if (!getIsDemo()) {
            // The progress bar stays up until onLoadWarmUp hides it after the reply arrives.
            mView.onShowProgressBar(true);

            getParamsData(CommandEnum.RS_ID_TIMER);
        } else {
            mFullTime = mDemoService.getWarmUpNative();
            mLeftTime = mDemoService.getWarmUpLeftTime();
            mIsButtonClick = mDemoService.getIsStartWarmUp();
            long now = System.currentTimeMillis();
            // A future end date means a demo warm-up is still running: with 300 s set and 120 s to
            // go, elapsed becomes 180. A past or unset end date turns the demo timer off.
            if (mDemoService.getEndWarmUpDate() > 0 && mDemoService.getEndWarmUpDate() > now) {
                mCurrentTime = mFullTime - (int) ((mDemoService.getEndWarmUpDate() - now) / 1000);
                mDemoService.setCurrentTime(mCurrentTime);
            } else {
                mIsButtonClick = false;
                mDemoService.setIsStartWarmUp(false);
                mCurrentTime = mFullTime;
            }

            mView.onLoadWarmUp();
        }
    }

    public void startAnimation() {
        if (mIsButtonClick) {
            // Draws after 100 ms on the activity's thread, passing elapsed seconds and the
            // full-time progress; nothing happens while the timer is off.
            mActivityHandler.postDelayed(() -> mView.onStartAnimation(mCurrentTime, getProgress()), 100);
        }
    }

    public String getFullTime() {
        // Whole minutes as two digits: 300 s gives "05", 90 s gives "01".
        return new DecimalFormat("00").format(mFullTime / 60);
    }

    public void setWarmUp(Integer time, boolean isStart) {
        // A second start while already on is ignored, but a stop always goes through.
        if (isStart && mIsButtonClick) {
            return;
        }
        if (!getIsDemo()) {
            // seconds as big-endian 16-bit value followed by the start flag
            byte array[] = new byte[3];
            // A start sends the chosen minutes as seconds (5 minutes is 300, bytes 0x01 0x2C); a
            // stop sends the current full time again, which is already in seconds.
            if (isStart) {
                array[0] = (byte) (time * 60 >> 8 & 0xFF);
                array[1] = (byte) (time * 60 & 0xFF);
            } else {
                array[0] = (byte) (mFullTime >> 8 & 0xFF);
                array[1] = (byte) (mFullTime & 0xFF);
            }
            array[2] = (byte) (isStart ? 1 : 0);

            // Of these three commands, only the write-setting acknowledgement is passed on to the
            // activity.
            List<BluetoothCommandModel> commands = new ArrayList<>();
            commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_TIMER,
                    BluetoothCommandType.WRITE_PARAM, array));
            commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_CHECK_SETTING,
                    BluetoothCommandType.DEFAULT, null));
            commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_WRITE_SETTING,
                    BluetoothCommandType.DEFAULT, null));

            sendCommand(commands);
        } else {
            int value = time * 60;

            if (isStart) {
                // The stored length changes only when a start asks for a different value and no
                // demo warm-up is already running.
                if (mDemoService.getWarmUpNative() != value && !mDemoService.getIsStartWarmUp()) {
                    mDemoService.setWarmUpNative(value);
                }

                mDemoService.setWarmUpLeftTime(value);
                // The end date drives later loads and the remaining-time readout: a 5-minute start
                // ends 300000 ms from now.
                mDemoService.setEndWarmUpDate(System.currentTimeMillis() + (value * 1000));
                mCurrentTime = (int) mDemoService.getCurrentTime();
            } else {
                mCurrentTime = 0;
                mLeftTime = mDemoService.getWarmUpNative();
            }

            mDemoService.setIsStartWarmUp(isStart);

            mFullTime = mDemoService.getWarmUpNative();
            mIsButtonClick = mDemoService.getIsStartWarmUp();

            startAnimation();
        }
    }

    /**
     * Rebuilds the local state from the demo service's stored length and start flag and zeroes
     * elapsed time, whatever the mode.
     */
    public void resetWarmUp() {
        mCurrentTime = 0;
        mLeftTime = mDemoService.getWarmUpNative();
        mFullTime = mDemoService.getWarmUpNative();
        mIsButtonClick = mDemoService.getIsStartWarmUp();

        mDemoService.setCurrentTime(0);
    }

    public int getCountLaunch() {
        return mCountLaunch;
    }

    public void setCountLaunch(int countLaunch) {
        mCountLaunch = countLaunch;
    }

    public Integer getProgress() {
        // Arc progress from whole minutes: 300 s is 5 minutes, and 5*100/20 = 25; seconds under a
        // full minute are dropped.
        return ((mFullTime / 60) * 100) / 20;
    }

    public Integer getCurrentProgress() {
        // Elapsed time sets the arc only when the timer is on and the device reports it running;
        // in demo mode this is always the full time, because mIsWarmUpRun stays false there.
        if (mIsButtonClick) {
            if (mIsWarmUpRun) {
                return ((mCurrentTime / 60) * 100) / 20;
            } else {
                return ((mFullTime / 60) * 100) / 20;
            }
        } else {
            return ((mFullTime / 60) * 100) / 20;
        }
    }

    public Long getPresenterCurrentTime() {
        if (getIsDemo()) {
            // Demo: milliseconds until the stored end date, negative once it has passed.
            return mDemoService.getEndWarmUpDate() - System.currentTimeMillis();
        }

        // Device: 300 s set, 60 s elapsed at the reply and 10 s since then gives 300000 - 70000 =
        // 230000 ms.
        return mEndTime - ((mCurrentTime * 1000L) + System.currentTimeMillis());
    }

    public boolean isButtonEnable() {
        return mIsButtonClick;
    }

    public boolean isIsWarmUpRun() {
        return mIsWarmUpRun;
    }

    @Override
    public void sendMessage(int msgWhat, int command, Object value) {
        switch (msgWhat) {
            // command result
            case 2:
                switch (CommandEnum.getCommandByCode(command)) {
                    case RS_ID_TIMER:
                        long now = System.currentTimeMillis();
                        byte[] values = (byte[]) value;

                        // full time, start flag, run state, elapsed time
                        mFullTime = ((values[1] & 0xff) << 8) | (values[2] & 0xff);
                        mIsButtonClick = (values[3] & 0xff) == 1;
                        mIsWarmUpRun = (values[4] & 0xff) == 2;
                        mCurrentTime = ((values[5] & 0xff) << 8) | (values[6] & 0xff);
                        mEndTime = now + mFullTime * 1000L;

                        // The raw reply goes to the activity's handler, whose what-2 case calls
                        // onLoadWarmUp, so the parsed fields must be set before it is sent.
                        Message message = mActivityHandler.obtainMessage(msgWhat);
                        message.arg1 = command;
                        message.obj = value;
                        mActivityHandler.sendMessage(message);

                        // Only a running timer reports its raw reply to the API as a user action;
                        // userActionsCallback leaves the state untouched whatever the result.
                        if (mIsWarmUpRun) {
                            UserActionsRequest actionsRequest = new UserActionsRequest();
                            actionsRequest.getActions().add(CommandEnum.RS_ID_TIMER + " = " + Arrays.toString(values));
                            mApiService.getApi().sendActions(actionsRequest).enqueue(userActionsCallback);
                        }

                        break;
                }
                break;

            // put command result
            case 4:
                // Of the three acknowledgements from setWarmUp, only write-setting is forwarded,
                // so the activity reloads once per write.
                if (command == CommandEnum.RS_ID_WRITE_SETTING.getCode()) {
                    Message message = mActivityHandler.obtainMessage(msgWhat);
                    message.arg1 = command;
                    message.obj = value;
                    mActivityHandler.sendMessage(message);
                }
                break;

            default:
                super.sendDefaultMessage(msgWhat, command, value);
                break;
        }
    }

    private BaseCallback<Long> userActionsCallback = new BaseCallback<Long>(TAG) {
        @Override
        public void onGetResponse(Long id) {
        }

        @Override
        public void onShowErrorAlert(String error) {
        }

        @Override
        public void onHideProgressBar() {

        }
    };
}
