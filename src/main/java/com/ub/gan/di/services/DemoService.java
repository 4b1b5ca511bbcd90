/*
 * Holds an in-memory demo car: its descriptions, per-mode channel lists, warm-up timing, packed
 * activation and interface settings, and fixed strings returned as hardware details.
 * setCarSettings or updateActivation fill it from a CarSettingsResponse, and getters read it back.
 * getStby and getProtocol turn the packed mActivation digits and mInterface into display text, so
 * the digit layout written by the two setters must match what the two readers expect. Turning demo
 * off with setIsDemoRun(false) stores false under the demo preference key and resets the car
 * through clear().
 */
package com.ub.gan.di.services;

import androidx.annotation.NonNull;

import com.ub.gan.R;
import com.ub.gan.ui.engineering.models.ChannelModel;
import com.ub.gan.ui.engineering.models.ProtocolEnum;
import com.ub.gan.utils.PreferenceUtils;
import com.ub.gan.utils.api.models.response.CarSettingsResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DemoService {
    private boolean mIsDemoRun = false;
    /**
     * Four binary digits read left to right: the interface-auto flag (read by getProtocol), the
     * activation-auto flag, activation index 1 selected, and activation index 0 selected (the last
     * three read by getStby).
     */
    private int mActivation;
    /**
     * Ordinal of a ProtocolEnum constant, HS_CAN by default; getProtocol indexes
     * ProtocolEnum.values() with it.
     */
    private int mInterface;

    private String mVendor;
    private String mModel;
    private String mModification;
    private String mCarId;
    private String mPower;
    private String mTorque;
    private String mPicture;
    /**
     * Both timestamps are stored as callers pass them, and nothing here derives or checks them;
     * clear() sets both to 0.
     */
    private long mCurrentTime;
    private long mEndWarmUpDate;
    private boolean mIsStartWarmUp = false;
    private int mWarmUpNativeTime;
    private int mWarmUpLeftTime;

    private boolean mIndication = false;

    /**
     * Set only from the GAN mode's sync flag in setCarSettings.
     */
    private boolean mIsChannelSync = false;
    /**
     * GAN mode channels; the next two lists hold SPORT and DYNAMIC channels, each sorted by
     * channel number in setCarSettings.
     */
    private List<ChannelModel> mChannels = new ArrayList<>();
    private List<ChannelModel> mSportChannels = new ArrayList<>();
    private List<ChannelModel> mDynamicChannels = new ArrayList<>();

    private int mCarMode;

    /**
     * Fixed values returned unchanged by getHW, getFW, getChipId, getCfgCount and getSVCarName; no
     * method here changes them.
     */
    private String mHW = "1.0.0.0.0";
    private String mFW = "1.0.0.0.0";
    private String mChipId = "210116000212";
    private String mCfgCount = "99";
    private String mRSSVCarName = "90000000";

    private String mStby = "auto";
    private String mProtocol = "auto";

    /**
     * Private with no setter, so getEngineSpeed always returns this value.
     */
    private String engineSpeed = "3000";

    public DemoService() {
        mVendor = "";
        mModel = "";
        mModification = "";
        mCarId = "";

        mInterface = ProtocolEnum.HS_CAN.ordinal();
    }

    /**
     * Resets the descriptions to empty strings and the warm-up state to zero; channel lists, car
     * mode, activation, interface, and the sync and indication flags keep their values.
     */
    public void clear() {
        mVendor = "";
        mModel = "";
        mModification = "";
        mPicture = "";
        mTorque = "";
        mPower = "";
        mCarId = "";
        mIsStartWarmUp = false;
        mWarmUpNativeTime = 0;
        mWarmUpLeftTime = 0;
        mEndWarmUpDate = 0;
        mCurrentTime = 0;
    }

    public int getCarMode() {
        return mCarMode;
    }

    public void setCarMode(int carMode) {
        this.mCarMode = carMode;
    }

    /**
     * Builds mActivation by prepending digits, so the last insert ends up leftmost. AUTO gives
     * "100"; otherwise the loop writes the index bits (i=1 lands left of i=0), then a 0 auto
     * digit. A 1 is prepended last, so manual with index 0 goes "01" → "001" → "1001" = 9, and
     * AUTO gives "1100" = 12.
     */
    public void updateActivation(CarSettingsResponse currentSettings) {
        StringBuilder mode = new StringBuilder();

        if (CarSettingsResponse.SettingsEnum.AUTO.equals(currentSettings.getActivationType()))
            mode.insert(0, "100");
        else {
            for (int i = 0; i < 2; i++) {
                // A null index, or one outside 0..1, leaves both index digits 0, which getStby
                // shows as NOT SELECTED.
                if (currentSettings.getActivationIndex() != null && i == currentSettings.getActivationIndex()) {
                    mode.insert(0, "1");
                } else {
                    mode.insert(0, "0");
                }
            }
            mode.insert(0, "0");
        }

        if (CarSettingsResponse.SettingsEnum.AUTO.equals(currentSettings.getInterfaceType()))
            mode.insert(0, "1");
        else
            mode.insert(0, "1");

        this.mActivation = Integer.parseInt(mode.toString(), 2);
        // A null interface index falls back to ordinal 0.
        if (currentSettings.getInterfaceIndex() != null)
            this.mInterface = currentSettings.getInterfaceIndex();
        else
            this.mInterface = 0;
    }

    /**
     * Copies the car data and this car's channels per mode, in place of the previous car's.
     */
    public void setCarSettings(CarSettingsResponse currentSettings,
                               String vendor,
                               String model,
                               String modification,
                               String power,
                               String torque,
                               String picture,
                               String carId) {
        this.mVendor = vendor;
        this.mModel = model;
        this.mModification = modification;
        this.mPower = power;
        this.mTorque = torque;
        this.mPicture = picture;
        this.mCarId = carId;

        // The three lists are replaced rather than cleared, so lists handed out earlier by the
        // getters keep the previous car's channels.
        this.mCarMode = currentSettings.getDefaultMode().getValue();
        this.mChannels = new ArrayList<>();
        this.mSportChannels = new ArrayList<>();
        this.mDynamicChannels = new ArrayList<>();

        // Visits every mode in the response; each mode's channels go to the SPORT, DYNAMIC or GAN
        // list.
        for (CarSettingsResponse.ModeEnum modeEnum : currentSettings.getModes().keySet()) {
            CarSettingsResponse.ModeContent mode = currentSettings.getModes().get(modeEnum);

            for (int channel : mode.getChannel().keySet()) {
                CarSettingsResponse.ChannelContent content = mode.getChannel().get(channel);
                ChannelModel channelModel = new ChannelModel();
                channelModel.setChannel(channel);
                // Sets power, start and end from value1, value2 and value3 in that order. An empty
                // string becomes 0, and any other non-integer text makes Integer.valueOf throw
                // NumberFormatException.
                for (int i=0;i<3;i++) {
                    switch (i) {
                        case 0:
                            channelModel.setPower(content.getValue1().isEmpty()? 0 : Integer.valueOf(content.getValue1()));
                            break;
                        case 1:
                            channelModel.setStart(content.getValue2().isEmpty()? 0 : Integer.valueOf(content.getValue2()));
                            break;
                        case 2:
                            channelModel.setEnd(content.getValue3().isEmpty()? 0 : Integer.valueOf(content.getValue3()));
                            break;
                    }
                }

                if(CarSettingsResponse.ModeEnum.SPORT.equals(modeEnum)) {
                    mSportChannels.add(channelModel);
                } else if(CarSettingsResponse.ModeEnum.DYNAMIC.equals(modeEnum)) {
                    mDynamicChannels.add(channelModel);
                } else if(CarSettingsResponse.ModeEnum.GAN.equals(modeEnum)){
                    mChannels.add(channelModel);
                } else
                    break;
            }

            Comparator<ChannelModel> comparator = new Comparator<ChannelModel>() {
                @Override
                public int compare(ChannelModel t1, ChannelModel t2) {
                    return t1.getChannel() - t2.getChannel();
                }
            };

            // The sort is by ascending channel number and runs after each mode, so the lists end
            // up ordered whatever order the map yields.
            Collections.sort(mChannels, comparator);
            Collections.sort(mSportChannels, comparator);
            Collections.sort(mDynamicChannels, comparator);

            // Without a GAN mode, the sync flag keeps its previous value.
            if(CarSettingsResponse.ModeEnum.GAN.equals(modeEnum))
                mIsChannelSync = mode.isSync();
        }

        // A null default warm-up keeps the current mWarmUpNativeTime.
        if (currentSettings.getDefaultWarmUp() != null)
            mWarmUpNativeTime = currentSettings.getDefaultWarmUp();

        // Uses the same prepend scheme as updateActivation, but here the auto digit follows the
        // index digits for both activation types. AUTO with index 0 goes "01" → "101" → "1101" =
        // 13, and manual with index 1 gives "1010" = 10.
        StringBuilder mode = new StringBuilder();

        for (int i = 0; i < 2; i++) {
            if (currentSettings.getActivationIndex() != null && i == currentSettings.getActivationIndex())
                mode.insert(0, "1");
            else
                mode.insert(0, "0");
        }

        mode.insert(0, CarSettingsResponse.SettingsEnum.AUTO.equals(currentSettings.getActivationType()) ? "1" : "0");

        if (CarSettingsResponse.SettingsEnum.AUTO.equals(currentSettings.getInterfaceType()))
            mode.insert(0, "1");
        else
            mode.insert(0, "1");

        this.mActivation = Integer.parseInt(mode.toString(), 2);
        this.mInterface = currentSettings.getInterfaceIndex() != null ? currentSettings.getInterfaceIndex() : 0;
    }

    public @NonNull boolean getIsDemoRun() {
        return mIsDemoRun;
    }

    /**
     * Only turning demo off has side effects: the stored demo preference becomes false and clear()
     * resets the car. Turning it on only sets the field.
     */
    public void setIsDemoRun(@NonNull boolean isDemoRun) {
        this.mIsDemoRun = isDemoRun;
        if (!isDemoRun){
            PreferenceUtils.edit().putBoolean(PreferenceUtils.getString(R.string.key_settings_is_demo), false).apply();
            clear();
        }
    }

    public @NonNull String getEngineSpeed() {
        return engineSpeed;
    }

    public @NonNull int getWarmUpNative() {
        return mWarmUpNativeTime;
    }

    public void setWarmUpNative(@NonNull int warmUpNative) {
        this.mWarmUpNativeTime = warmUpNative;
    }

    public @NonNull int getWarmUpLeftTime() {
        return mWarmUpLeftTime;
    }

    public void setWarmUpLeftTime(@NonNull int mWarmUpLeftTime) {
        this.mWarmUpLeftTime = mWarmUpLeftTime;
    }

    public int getInterface() {
        return mInterface;
    }

    public void setInterface(int currentInterface) {
        this.mInterface = currentInterface;
    }

    public int getActivation() {
        return mActivation;
    }

    public void setActivation(int activation) {
        this.mActivation = activation;
    }

    public String getModification() {
        return mModification;
    }

    public String getModel() {
        return mModel;
    }

    public String getVendor() {
        return mVendor;
    }

    public @NonNull long getCurrentTime() {
        return mCurrentTime;
    }

    public void setCurrentTime(@NonNull long mCurrentTime) {
        this.mCurrentTime = mCurrentTime;
    }

    public @NonNull long getEndWarmUpDate() {
        return mEndWarmUpDate;
    }

    public void setEndWarmUpDate(@NonNull long mEndWarmUpDate) {
        this.mEndWarmUpDate = mEndWarmUpDate;
    }

    public @NonNull boolean getIsStartWarmUp() {
        return mIsStartWarmUp;
    }

    public void setIsStartWarmUp(@NonNull boolean mIsStartWarmUp) {
        this.mIsStartWarmUp = mIsStartWarmUp;
    }

    public @NonNull String getHW() {
        return mHW;
    }

    public @NonNull String getFW() {
        return mFW;
    }

    public @NonNull String getChipId() {
        return mChipId;
    }

    public @NonNull String getCfgCount() {
        return mCfgCount;
    }

    public @NonNull String getSVCarName() {
        return mRSSVCarName;
    }

    public @NonNull String getStby() {
        // Example: mActivation 3 → "11" → "0011", so auto is false and both u and s are true; s is
        // checked first, giving "MANUAL, S". The leftmost digit is ignored. Values above 15 give
        // strings longer than four, and then the digits read are not the low four bits.
        String bin = Integer.toBinaryString(mActivation);
        // pad to 4 bits
        int stbyCount = 4 - bin.length();
        for (int i = 0; i < stbyCount; i++) {
            bin = "0" + bin;
        }

        boolean auto = true;
        boolean s = false;
        boolean u = false;
        for (int i = 0; i < 4; i++) {
            switch (i) {
                case 1:
                    auto = bin.length() > i && bin.charAt(i) == '1';
                    break;
                case 2:
                    u = bin.length() > i && bin.charAt(i) == '1';
                    break;
                case 3:
                    s = bin.length() > i && bin.charAt(i) == '1';
                    break;
            }
        }

        String state = s ? "S" : u ? "U" : "NOT SELECTED";

        return (auto ? "AUTO, " : "MANUAL, ") + state;
    }

    public @NonNull String getProtocol() {
        // Only the leftmost padded digit is read: 9 → "1001" gives AUTO, and 5 → "0101" gives
        // MANUAL.
        String bin = Integer.toBinaryString(mActivation);
        // pad to 4 bits
        int protocolCount = 4 - bin.length();
        for (int i = 0; i < protocolCount; i++) {
            bin = "0" + bin;
        }

        boolean auto = true;
        for (int i = 0;i<4;i++) {
            switch (i) {
                case 0:
                    auto = bin.length() > i && bin.charAt(i) == '1';
                    break;
            }
        }

        // mInterface must be a valid ProtocolEnum ordinal (NOT_SELECTED included), or the array lookup throws.
        String name = mInterface == ProtocolEnum.NOT_SELECTED.ordinal() ? ", NOT SELECTED" : ", " + ProtocolEnum.values()[mInterface].getTitle();

        return (auto ? "AUTO" : "MANUAL") + name;
    }

    public @NonNull String getPicture() {
        return mPicture;
    }

    public @NonNull String getTorque() {
        return mTorque;
    }

    public @NonNull String getPower() {
        return mPower;
    }

    /**
     * Returns the stored list itself, so a caller's changes show up here; setChannels likewise
     * keeps the caller's list reference.
     */
    public @NonNull List<ChannelModel> getChannels() {
        return mChannels;
    }

    public void setChannels(@NonNull List<ChannelModel> channels) {
        this.mChannels = channels;
    }

    public List<ChannelModel> getSportChannels() {
        return mSportChannels;
    }

    public List<ChannelModel> getDynamicChannels() {
        return mDynamicChannels;
    }

    public @NonNull boolean getIsChannelSync() {
        return mIsChannelSync;
    }

    public void setIsChannelSync(@NonNull boolean isChannelSync) {
        this.mIsChannelSync = isChannelSync;
    }

    public @NonNull boolean getIndication() {
        return mIndication;
    }

    public void setIndication(@NonNull boolean mIndication) {
        this.mIndication = mIndication;
    }

    public @NonNull String getCarId() {
        return mCarId;
    }
}
