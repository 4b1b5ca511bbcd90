/*
 * Edits the power, start and end values of each channel in the user's custom mode, reading the
 * sport and dynamic channels alongside. loadChannels asks the device for all three mode settings.
 * Each reply reaches sendMessage with code 2, where it is split into channel triples, filed into a
 * list by its mode byte, and the selection resets to the first custom channel. The change methods
 * edit the selected channel and, while sync is on, copy its values to every custom channel.
 * saveChanges writes the custom frame, and the settings-write completion logs the mode selection.
 */
package com.ub.gan.ui.engineering.presenters;

import android.os.Handler;
import android.os.Message;

import com.ub.gan.ui.base.models.BluetoothCommandModel;
import com.ub.gan.ui.base.models.BluetoothCommandType;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.base.presenters.BasePresenter;
import com.ub.gan.ui.engineering.models.ChannelModel;
import com.ub.gan.ui.engineering.views.TurboEngineeringMenuView;
import com.ub.gan.ui.work.models.CarModeEnum;
import com.ub.gan.utils.api.callbacks.BaseCallback;
import com.ub.gan.utils.api.models.request.UserActionsRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TurboEngineeringMenuPresenter extends BasePresenter<TurboEngineeringMenuView> {
    private static final String TAG = TurboEngineeringMenuPresenter.class.getSimpleName();
    /**
     * Sync flag, loaded from the custom-mode reply or the demo service and written as byte 1 of
     * the saved frame.
     */
    private boolean mIsSync = false;
    private boolean mIsEdit = false;
    /**
     * Custom-mode channels being edited, sorted by channel number so index i lines up with the
     * same index in the sport and dynamic lists.
     */
    private List<ChannelModel> mChannels = new ArrayList<>();
    private List<ChannelModel> mSportChannels = new ArrayList<>();
    private List<ChannelModel> mDynamicChannels = new ArrayList<>();
    /**
     * Taken from mChannels; its index there picks the matching sport and dynamic channels.
     */
    private ChannelModel mSelectedChannel;
    /**
     * Receives the reply to the mode-selection log posted after a settings write; it only hides
     * the progress bar and ignores the result and errors.
     */
    private BaseCallback<Long> mUserActionsCallback = new BaseCallback<Long>(TAG) {
        @Override
        public void onHideProgressBar() {
            if (mView != null) {
                mView.onShowProgressBar(false);
            }
        }

        @Override
        public void onGetResponse(Long aLong) {

        }

        @Override
        public void onShowErrorAlert(String message) {

        }
    };
    /**
     * Receives the reply to the frame log posted by saveChanges; every result is ignored.
     */
    private BaseCallback<Long> userActionsCallback = new BaseCallback<Long>(TAG) {
        @Override
        public void onHideProgressBar() {

        }

        @Override
        public void onShowErrorAlert(String message) {

        }

        @Override
        public void onGetResponse(Long aLong) {

        }
    };

    public TurboEngineeringMenuPresenter(TurboEngineeringMenuView view, Handler handler) {
        super(view, handler);
        super.setListener(this);
    }

    /**
     * The lists are cleared before reading so each reply is appended to an empty list, and each
     * read sends the mode code and a zero. Demo mode copies the lists and sync flag from the demo
     * service and selects the first channel only if there is one.
     */
    public void loadChannels() {
        if (!getIsDemo()) {
            mView.onShowProgressBar(true);
            mChannels.clear();
            mSportChannels.clear();
            mDynamicChannels.clear();
            List<BluetoothCommandModel> commandsList = new ArrayList<>();
            commandsList.add(new BluetoothCommandModel(CommandEnum.RS_ID_MODE_SETTING,
                    BluetoothCommandType.READ_PARAM,
                    new byte[]{(byte) (CarModeEnum.CUSTOM_BY_USER.getCode() & 0xFF), 0}));
            commandsList.add(new BluetoothCommandModel(CommandEnum.RS_ID_MODE_SETTING,
                    BluetoothCommandType.READ_PARAM,
                    new byte[]{(byte) (CarModeEnum.SPORT.getCode() & 0xFF), 0}));
            commandsList.add(new BluetoothCommandModel(CommandEnum.RS_ID_MODE_SETTING,
                    BluetoothCommandType.READ_PARAM,
                    new byte[]{(byte) (CarModeEnum.DYNAMIC.getCode() & 0xFF), 0}));
            sendCommand(commandsList);
        } else {
            mChannels = mDemoService.getChannels();
            mSportChannels = mDemoService.getSportChannels();
            mDynamicChannels = mDemoService.getDynamicChannels();
            mIsSync = mDemoService.getIsChannelSync();
            if (!mDemoService.getChannels().isEmpty()) {
                mSelectedChannel = mChannels.get(0);
            }
            mView.updateAdapter();
            mView.updateChannel();
        }
    }

    public void saveChanges() {
        if (getIsDemo()) {
            mDemoService.setChannels(mChannels);
            mDemoService.setIsChannelSync(mIsSync);
            mDemoService.setCarMode(CarModeEnum.CUSTOM_BY_USER.getCode());
            mView.nextActivity(false);
        } else {
            mView.onShowProgressBar(true);
            List<BluetoothCommandModel> commandsList = new ArrayList<>();
            byte[] sendCustomByte = new byte[20];
            // Same order as a read reply's channel data: power, end, start per channel after the
            // mode and sync bytes, so at most six channels fit.
            sendCustomByte[0] = 4;
            sendCustomByte[1] = (byte) (mIsSync ? 1 : 0);
            int customIndex = 2;
            for (ChannelModel channel : mChannels) {
                sendCustomByte[customIndex++] = (byte) (channel.getPower());
                sendCustomByte[customIndex++] = (byte) (channel.getEnd());
                sendCustomByte[customIndex++] = (byte) (channel.getStart());
            }
            // Zeroes any bytes after the last channel; four channels leave index 14 to 19.
            if (mChannels.size() * 3 < 18) {
                for (int i = mChannels.size() * 3 + 2; i < 20; i++) {
                    sendCustomByte[i] = 0;
                }
            }
            byte[] modeCustomByteArray = new byte[1];
            modeCustomByteArray[0] = (byte) (CarModeEnum.CUSTOM_BY_USER.getCode() & 0xFF);

            commandsList.add(new BluetoothCommandModel(CommandEnum.RS_ID_MODE_SETTING,
                    BluetoothCommandType.WRITE_PARAM, sendCustomByte));
            commandsList.add(new BluetoothCommandModel(CommandEnum.RS_ID_MODE,
                    BluetoothCommandType.WRITE_PARAM, modeCustomByteArray));
            commandsList.add(new BluetoothCommandModel(CommandEnum.RS_ID_CHECK_SETTING,
                    BluetoothCommandType.DEFAULT, null));
            commandsList.add(new BluetoothCommandModel(CommandEnum.RS_ID_WRITE_SETTING,
                    BluetoothCommandType.DEFAULT, null));
            sendCommand(commandsList);
            // This log is posted as soon as the commands are queued, without waiting for the
            // device; the mode log waits for the write completion in sendMessage.
            UserActionsRequest userActionsRequest = new UserActionsRequest();
            userActionsRequest.getActions().add(CommandEnum.RS_ID_MODE_SETTING + " = " + Arrays.toString(sendCustomByte));
            mApiService.getApi().sendActions(userActionsRequest).enqueue(userActionsCallback);
        }
    }

    /**
     * Moves the selection with wrap-around: with six channels, next from index 5 goes to 0 and
     * previous from 0 goes to 5. If the selection is not in the list, indexOf gives -1, so next
     * picks 0 and previous the last channel.
     */
    public void changeChannel(boolean isNext) {
        if (mChannels.isEmpty()) {
            return;
        }
        int index = mChannels.indexOf(mSelectedChannel);
        if (isNext) {
            index++;
            if (index == mChannels.size()) {
                index = 0;
            }
        } else {
            index--;
            if (index < 0) {
                index = mChannels.size() - 1;
            }
        }
        mSelectedChannel = mChannels.get(index);
        mView.updateChannel();
    }

    public ChannelModel getSelectedChannel() {
        return mSelectedChannel;

    }

    /**
     * Each change method marks the screen as edited and sets one value on the selected channel,
     * which must not be null. With sync on, it then copies all three values to every channel.
     */
    public void changePower(int value) {
        mIsEdit = true;
        mSelectedChannel.setPower(value);
        syncOtherChannel(mIsSync);
        mView.updateChannel();
    }

    public void changeStart(int value) {
        mIsEdit = true;
        mSelectedChannel.setStart(value);
        syncOtherChannel(mIsSync);
        mView.updateChannel();
    }

    public void changeEnd(int value) {
        mIsEdit = true;
        mSelectedChannel.setEnd(value);
        syncOtherChannel(mIsSync);
        mView.updateChannel();
    }

    private void syncOtherChannel(boolean isSync) {
        if (isSync) {
            for (ChannelModel channel : mChannels) {
                channel.setPower(mSelectedChannel.getPower());
                channel.setStart(mSelectedChannel.getStart());
                channel.setEnd(mSelectedChannel.getEnd());
            }
        }
    }

    /**
     * Returns the sport channel at the selected channel's position, so the sport list must be at
     * least as long as the custom list; getDynamicChannel works the same way.
     */
    public ChannelModel getSportChannel() {
        if (mSelectedChannel != null) {
            int index = mChannels.indexOf(mSelectedChannel);
            return mSportChannels.get(index);
        }
        return null;
    }

    public ChannelModel getDynamicChannel() {
        if (mSelectedChannel != null) {
            int index = mChannels.indexOf(mSelectedChannel);
            return mDynamicChannels.get(index);
        }
        return null;
    }

    public List<ChannelModel> getChannels() {
        return mChannels;
    }

    /**
     * Turning sync on copies the selected channel's values to all channels at once; turning it off
     * leaves each channel as it is.
     */
    public void changeSync(boolean isSync) {
        mIsEdit = true;
        mIsSync = isSync;
        if (isSync) {
            for (ChannelModel channel : mChannels) {
                channel.setPower(mSelectedChannel.getPower());
                channel.setStart(mSelectedChannel.getStart());
                channel.setEnd(mSelectedChannel.getEnd());
            }
        }
        mView.updateChannel();
    }

    public boolean getIsSync() {
        return mIsSync;
    }


    @Override
    public void sendMessage(int what, int arg1, Object obj) {
        Message message = mActivityHandler.obtainMessage(what);
        message.arg1 = arg1;
        message.obj = obj;
        switch (what) {
            case 2:
                // Read replies are not forwarded to the activity. Byte 0 is the sync flag, byte 1
                // the mode code, and channel triples of power, end and start begin at index 3.
                byte[] result = (byte[]) obj;
                // The sync flag is taken from the custom mode's reply.
                if (result[1] == CarModeEnum.CUSTOM_BY_USER.getCode()) {
                    mIsSync = result[0] != 0;
                }

                // The triple at i becomes channel (i-3)/3+1, so i=3 is channel 1 and i=6 channel
                // 2; a 21-byte reply yields channels 1 to 6. Mode byte 2 fills the dynamic list, 3
                // the sport list and 4 the custom list; any other value is dropped.
                for (int i = 3; i < result.length; i += 3) {
                    ChannelModel channel = new ChannelModel();
                    channel.setChannel((i - 3) / 3 + 1);
                    channel.setPower(result[i]);
                    channel.setEnd(result[i + 1]);
                    channel.setStart(result[i + 2]);
                    switch (result[1]) {
                        case 2:
                            mDynamicChannels.add(channel);
                            break;
                        case 3:
                            mSportChannels.add(channel);
                            break;
                        case 4:
                            mChannels.add(channel);
                            break;
                    }
                }
                Comparator<ChannelModel> comparator = (ChannelModel channel1, ChannelModel channel2) -> channel1.getChannel() - channel2.getChannel();
                Collections.sort(mChannels, comparator);
                Collections.sort(mSportChannels, comparator);
                Collections.sort(mDynamicChannels, comparator);
                // The selection resets to the lowest custom channel after every reply, which needs
                // the custom list to be non-empty by then.
                mSelectedChannel = mChannels.get(0);
                break;
            case 4:
                // Completions go to the activity first; only the settings-write completion also
                // logs the custom mode selection.
                mActivityHandler.sendMessage(message);
                if (arg1 == CommandEnum.RS_ID_WRITE_SETTING.getCode()) {
                    UserActionsRequest userActionsRequest = new UserActionsRequest();
                    userActionsRequest.getActions().add(CommandEnum.RS_ID_MODE + " " + CarModeEnum.CUSTOM_BY_USER.toString());
                    mApiService.getApi().sendActions(userActionsRequest).enqueue(mUserActionsCallback);
                }
                break;
            default:
                sendDefaultMessage(what, arg1, obj);
                break;
        }
    }
}
