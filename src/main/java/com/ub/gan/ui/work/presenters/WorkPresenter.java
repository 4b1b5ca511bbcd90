/*
 * Drives the work screen: in demo mode it reads car data, mode and warm-up timer from the demo
 * service, otherwise it reads them from the Bluetooth device through the base presenter's
 * getParamsData and sendCommand, and writes the chosen mode back the same way. Device replies
 * arrive in sendMessage, which updates state and chains the next reads: car id, then key and car
 * details, then two server lookups, then receiveCarMode, then the smart-mode check and the timer,
 * firmware and mode reads. The list of selectable modes is shared mutable state: custom entries
 * are added when the device reports them, and eco, sport and dynamic are swapped with their smart
 * variants as the smart button changes. Each call to sendMessage ends by forwarding a message to
 * the activity handler.
 */
package com.ub.gan.ui.work.presenters;

import android.os.Handler;
import android.os.Message;

import com.ub.gan.R;
import com.ub.gan.ui.base.models.BluetoothCommandModel;
import com.ub.gan.ui.base.models.BluetoothCommandType;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.base.presenters.BasePresenter;
import com.ub.gan.ui.work.models.CarModeEnum;
import com.ub.gan.ui.work.views.WorkView;
import com.ub.gan.utils.LogUtils;
import com.ub.gan.utils.PreferenceUtils;
import com.ub.gan.utils.api.callbacks.BaseCallback;
import com.ub.gan.utils.api.models.request.UserActionsRequest;
import com.ub.gan.utils.api.models.response.BaseResponse;
import com.ub.gan.utils.api.models.response.CarCustomByGanResponse;
import com.ub.gan.utils.api.models.response.CarResponse;
import com.ub.gan.utils.exceptions.ApiExceptionObservable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

public class WorkPresenter extends BasePresenter<WorkView> {
    private static final String TAG = "WorkPresenter";

    /**
     * Current mode; starts as ERROR until a device reply or demo read sets it, and returns to
     * ERROR on a negative position or an unparsable mode reply.
     */
    private CarModeEnum carMode;
    /**
     * Modes the view offers, indexed by the position passed to setCarMode. It is edited in place
     * (custom entries added or removed, smart variants swapped) and also reassigned from
     * CarModeEnum, so a list obtained earlier from getCarModes can stop being the one the
     * presenter edits.
     */
    private List<CarModeEnum> carModes;
    /**
     * Text returned by getCarName; empty until receiveCarMode rebuilds it.
     */
    private StringBuilder carNameBuilder = new StringBuilder();
    private boolean isManualUpdated;
    private boolean isTurbo;
    private boolean isWarmUpEnable;
    private int fullTimeWarmUp;
    /**
     * Elapsed seconds on the device path but seconds remaining on the demo path; see RS_ID_TIMER
     * in sendMessage and receiveCarMode.
     */
    private int currentTimeWarmUp;
    private int engineSpeed;
    /**
     * Set by getSmartMode; combined with the firmware version into isSmartButtonVisible.
     */
    private boolean isSmartModeEnabled;
    private boolean isSmartButtonVisible;
    private boolean isSmartButtonOff;
    private boolean isSmartButtonClickable;
    /**
     * Set when switchCarModeToUsual changed carMode without sending it; cleared by setNewCarMode.
     */
    private boolean isCarModeChanged;
    /**
     * Smart flag from the last car-by-id response, ORed into the server result in getSmartMode.
     */
    private boolean smartModeFromCarResponse;
    private String carId;
    private CarCustomByGanResponse.CustomByGanModel customByGanModel;
    /**
     * URL-encoded device key from RS_ID_KEY, sent with carId to fetch custom-by-gan settings.
     */
    private String idKey = null;

    /**
     * The demo flag is read straight from preferences here, and the turbo flag comes from a
     * separate demo key or device key, so the two setups keep their own chip type. Turbo picks the
     * turbo mode list, otherwise the mustang list is used.
     */
    public WorkPresenter(WorkView view, Handler handler) {
        super(view, handler);

        carMode = CarModeEnum.ERROR;

        boolean isDemo = PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_is_demo), false);
        if (isDemo) {
            isTurbo = PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_chip_demo_is_turbo), false);
        } else {
            isTurbo = PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_chip_is_turbo), false);
        }

        if (isTurbo) {
            carModes = CarModeEnum.getTurboModes();
        } else {
            carModes = CarModeEnum.getMustangModes();
        }

    }

    /**
     * Demo data is available at once; the device path starts by reading the car id, and the reply
     * and ready event for that read in sendMessage drive the rest of the chain.
     */
    public void startUpdates() {
        if (getIsDemo()) {
            receiveCarMode();
        } else {
            getParamsData(CommandEnum.RS_ID_CAR);
        }
    }

    /**
     * Re-registers this presenter as the base listener so device replies reach sendMessage.
     */
    public void updateListener() {
        super.setListener(this);
    }

    /**
     * Demo path reads everything from the demo service synchronously and updates the view; device
     * path builds the name from preferences saved during the RS_ID_CAR_* reads and then starts
     * asynchronous reads, so carMode arrives later in sendMessage.
     */
    public void receiveCarMode() {
        if (getIsDemo()) {
            fullTimeWarmUp = mDemoService.getWarmUpLeftTime();

            // Remaining warm-up time comes from the stored end time: for an end 90,500 ms ahead,
            // millisLeft is 90500 and currentTimeWarmUp becomes 90 seconds. Once the end has
            // passed, the demo warm-up is switched off and currentTimeWarmUp keeps its previous
            // value.
            final long millisLeft = mDemoService.getEndWarmUpDate() - System.currentTimeMillis();
            if (millisLeft <= 0) {
                mDemoService.setIsStartWarmUp(false);
            } else {
                currentTimeWarmUp = (int) (millisLeft / 1000);
            }

            // Read after the possible reset above so an expired warm-up shows as stopped.
            isWarmUpEnable = mDemoService.getIsStartWarmUp();

            carMode = CarModeEnum.getModeByCode(mDemoService.getCarMode());

            // The current list is emptied before being replaced; a custom mode reported by the
            // demo service is appended only on turbo cars and only if not already listed.
            carModes.clear();
            if (isTurbo) {
                carModes = CarModeEnum.getTurboModes();
                if (isCustomByGan(mDemoService.getCarMode()) && !carModes.contains(CarModeEnum.CUSTOM_BY_GAN)) {
                    carModes.add(CarModeEnum.CUSTOM_BY_GAN);
                } else if (isCustomByUser(mDemoService.getCarMode()) && !carModes.contains(CarModeEnum.CUSTOM_BY_USER)) {
                    carModes.add(CarModeEnum.CUSTOM_BY_USER);
                }
            } else {
                carModes = CarModeEnum.getMustangModes();
            }

            // Two-line name: vendor and model on the first line, then modification, power in Hp
            // and torque in Nm on the second.
            carNameBuilder = new StringBuilder()
                    .append(mDemoService.getVendor()).append(" ")
                    .append(mDemoService.getModel()).append("\n")
                    .append(mDemoService.getModification()).append(" ")
                    .append(mDemoService.getPower()).append("Hp ")
                    .append(mDemoService.getTorque()).append("Nm");

            if (mView != null) {
                mView.setCarName();
                mView.setCarMode();
            }
        } else {
            if (mView != null) {
                mView.onShowProgressBar(true);
            }

            // Registering here makes sure the reads started below report back to sendMessage.
            super.setListener(this);

            // Missing preferences become empty strings, so the name still keeps its separators and
            // the Hp and Nm suffixes.
            carNameBuilder = new StringBuilder(PreferenceUtils.getPref().getString(PreferenceUtils.getString(R.string.key_settings_selected_brand), ""))
                    .append(" ")
                    .append(PreferenceUtils.getPref().getString(PreferenceUtils.getString(R.string.key_settings_selected_model), ""))
                    .append(" ")
                    .append(PreferenceUtils.getPref().getString(PreferenceUtils.getString(R.string.key_settings_selected_car), ""))
                    .append("\n")
                    .append(PreferenceUtils.getPref().getString(PreferenceUtils.getString(R.string.key_settings_selected_car_power), ""))
                    .append("Hp ")
                    .append(PreferenceUtils.getPref().getString(PreferenceUtils.getString(R.string.key_settings_selected_car_moment), ""))
                    .append("Nm");

            if (mView != null) {
                mView.setCarName();
            }

            // Turbo cars first ask the server whether smart mode is allowed, then read timer,
            // firmware and mode; other cars read only the mode.
            if (isTurbo) {
                getSmartMode();
            } else {
                getParamsData(CommandEnum.RS_ID_MODE);
            }
        }
    }

    /**
     * Sends carMode to the demo service or the device. On the device path the progress bar shown
     * here is hidden by userActionsCallback, which is reached after the write-setting step
     * completes and the action report returns.
     */
    public void setNewCarMode() {
        // Cleared first, so a pending change from switchCarModeToUsual counts as handled even when
        // there is no connection to send it.
        isCarModeChanged = false;
        if (getIsDemo()) {
            mDemoService.setCarMode(carMode.getCode());
            if (mView != null) {
                mView.setCarMode();
            }
        } else if (isConnected()) {
            if (mView != null) {
                mView.onShowProgressBar(true);
            }

            // Custom-by-gan needs its channel settings written before the mode; without a stored
            // model from the server it takes the plain path and writes only the mode code.
            if (carMode == CarModeEnum.CUSTOM_BY_GAN && customByGanModel != null) {
                List<BluetoothCommandModel> commands = new ArrayList<>();

                // Settings frame of 20 bytes: byte 0 is 4, byte 1 the sync flag, then 3 bytes per
                // channel from byte 2. Six channels fill it exactly (2 + 18); a seventh would
                // index past the end and throw ArrayIndexOutOfBoundsException. Channels are
                // written in the map's iteration order, each value cast to byte, keeping its low 8
                // bits.
                byte[] req = new byte[20];
                req[0] = 4;
                req[1] = (byte) (customByGanModel.isSync() ? 1 : 0);
                int counter = 2;
                for (Map.Entry<Integer, CarCustomByGanResponse.CustomByGanModel.CustomByGanChannel> entry : customByGanModel.getChannels().entrySet()) {
                    CarCustomByGanResponse.CustomByGanModel.CustomByGanChannel channel = entry.getValue();
                    req[counter++] = (byte) channel.getValue1();
                    req[counter++] = (byte) channel.getValue2();
                    req[counter++] = (byte) channel.getValue3();
                }

                // Zeroes the bytes after the last channel: with 4 channels size is 12, so bytes 14
                // to 19 are set to 0.
                int size = customByGanModel.getChannels().size() * 3;
                if (size < 18) {
                    for (int i = size + 2; i < 20; i++) {
                        req[i] = 0;
                    }
                }

                byte[] carModeByte = new byte[1];
                // Mode codes are sent as a single byte, the low 8 bits of the code.
                carModeByte[0] = (byte) (CarModeEnum.CUSTOM_BY_GAN.getCode() & 0xFF);

                // Order matters: settings, then mode, then check and write setting; the
                // write-setting ready event in sendMessage triggers the server action report.
                commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_MODE_SETTING, BluetoothCommandType.WRITE_PARAM, req));
                commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_MODE, BluetoothCommandType.WRITE_PARAM, carModeByte));

                commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_CHECK_SETTING, BluetoothCommandType.DEFAULT, null));
                commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_WRITE_SETTING, BluetoothCommandType.DEFAULT, null));

                sendCommand(commands);
            } else {
                List<BluetoothCommandModel> commands = new ArrayList<>();

                byte[] carModeByte = new byte[1];
                carModeByte[0] = (byte) (carMode.getCode() & 0xFF);
                commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_MODE, BluetoothCommandType.WRITE_PARAM, carModeByte));

                commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_CHECK_SETTING, BluetoothCommandType.DEFAULT, null));
                commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_WRITE_SETTING, BluetoothCommandType.DEFAULT, null));
                sendCommand(commands);
            }
        } else {
            // Without a connection nothing is sent and the view shows a disconnected error.
            if (mView != null) {
                mView.onShowDisconnectedError(true);
            }
        }
    }

    public List<CarModeEnum> getCarModes() {
        return carModes;
    }

    public CarModeEnum getCarMode() {
        return carMode;
    }

    /**
     * A negative position sets ERROR without sending; picking the mode already active does
     * nothing; any other pick is sent. A position at or beyond the list size throws
     * IndexOutOfBoundsException from get.
     */
    public void setCarMode(int position) {
        if (position >= 0) {
            if (!carMode.name().equals(carModes.get(position).name())) {
                carMode = carModes.get(position);
                // The smart button can be used with every mode except STOCK.
                isSmartButtonClickable = carMode.getCode() != CarModeEnum.STOCK.getCode();

                // Custom modes and STOCK force the list back to plain eco, sport and dynamic; a
                // non-custom pick also drops the custom entries, so a custom mode stays listed
                // only until another mode is chosen.
                if (isCustomByGan(carMode.getCode()) || isCustomByUser(carMode.getCode())) {
                    toggleItemsToUsual(true);
                } else {
                    if (!isSmartButtonClickable) {
                        toggleItemsToUsual(true);
                    } else if (mView != null) {
                        mView.updateSmartButton();
                    }

                    carModes.remove(CarModeEnum.CUSTOM_BY_GAN);
                    carModes.remove(CarModeEnum.CUSTOM_BY_USER);
                }

                setNewCarMode();
            }
        } else {
            carMode = CarModeEnum.ERROR;
        }

        // Non-turbo lists are rebuilt on every call, even when nothing changed.
        if (!isTurbo) {
            carModes = CarModeEnum.getMustangModes();
        }
    }

    public String getCarName() {
        return carNameBuilder.toString();
    }

    /**
     * Device path returns the photo saved by carResponseCallback; empty until that response
     * arrives.
     */
    public String getPicture() {
        if (getIsDemo()) {
            return mDemoService.getPicture();
        } else {
            return PreferenceUtils.getPref().getString(PreferenceUtils.getString(R.string.key_settings_selected_picture_car), "");
        }
    }

    public boolean isWarmUpRun() {
        return isWarmUpEnable;
    }

    public int getFullTime() {
        return fullTimeWarmUp;
    }

    public int getCurrentTime() {
        return currentTimeWarmUp;
    }

    /**
     * Demo mode counts as connected; otherwise the classic or BLE API is asked, depending on
     * isClassic.
     */
    @Override
    public boolean isConnected() {
        if (getIsDemo()) {
            return true;
        }
        return isClassic() ? mBluetoothApi.isConnected() : mBluetoothBLEApi.isConnected();
    }

    public boolean isIsManualUpdated() {
        return isManualUpdated;
    }

    public void setIsManualUpdated(boolean isManualUpdated) {
        this.isManualUpdated = isManualUpdated;
    }

    public boolean isTurbo() {
        return isTurbo;
    }

    /**
     * Updates state for the handled commands and then forwards a message of the same type to the
     * activity handler; cases that do not set arg1 and obj send the message without them.
     */
    @Override
    public void sendMessage(int type, int cmd, Object value) {

        Message msg = mActivityHandler.obtainMessage(type);

        // 2: data read from the device
        if (type == 2) {

            // Unknown command codes skip the switch and are forwarded with their raw value.
            CommandEnum command = CommandEnum.getCommandByCode(cmd);
            if (command != null) {
                switch (command) {
                    case RS_ID_MODE:

                        // An empty reply leaves carMode unchanged but is still forwarded.
                        if (!value.toString().isEmpty()) {

                            try {

                                // The reply is a decimal mode code as text; an unparsable one sets
                                // ERROR. A custom mode not yet listed is appended and the smart
                                // button turned off; otherwise the list shows smart variants only
                                // when the button is visible and the mode is smart.
                                carMode = CarModeEnum.getModeByCode(Integer.valueOf(value.toString()));
                                isSmartButtonClickable = carMode.getCode() != CarModeEnum.STOCK.getCode();
                                if (isCustomByGan(carMode.getCode()) && !carModes.contains(CarModeEnum.CUSTOM_BY_GAN)) {
                                    isSmartButtonOff = true;
                                    carModes.add(CarModeEnum.CUSTOM_BY_GAN);
                                } else if (isCustomByUser(carMode.getCode()) && !carModes.contains(CarModeEnum.CUSTOM_BY_USER)) {
                                    isSmartButtonOff = true;
                                    carModes.add(CarModeEnum.CUSTOM_BY_USER);
                                } else {
                                    if (isSmartButtonVisible) {
                                        if (isModeSmart(carMode)) {
                                            toggleItemsToSmart(false);
                                        } else {
                                            toggleItemsToUsual(false);
                                        }
                                    } else {
                                        // With the button hidden, a smart mode from the device is
                                        // mapped to its plain mode locally and only flagged in
                                        // isCarModeChanged, because calledFromUIThread is false
                                        // here.
                                        switchCarModeToUsual(false);
                                    }
                                }

                            } catch (NumberFormatException ex) {
                                LogUtils.e(TAG, ex.getMessage(), ex);
                                carMode = CarModeEnum.ERROR;
                            }
                        }

                        msg.arg1 = cmd;
                        msg.obj = value;

                        break;
                    case RS_ID_TIMER:
                        // Warm-up counts as running only when bytes 3 and 4 are both non-zero;
                        // bytes 1-2 give the full time and bytes 5-6 the time left, each
                        // big-endian. For bytes 1-2 of 0x01,0x2C (300) and 5-6 of 0x00,0x64 (100),
                        // currentTimeWarmUp is 200. The array needs at least 7 bytes.
                        byte[] timerArray = (byte[]) value;

                        isWarmUpEnable = timerArray[3] != 0 && timerArray[4] != 0;
                        if (isWarmUpEnable) {

                            fullTimeWarmUp = (timerArray[1] & 0xff) << 8 | (timerArray[2] & 0xff);
                            int leftTime = (timerArray[5] & 0xff) << 8 | (timerArray[6] & 0xff);

                            currentTimeWarmUp = fullTimeWarmUp - leftTime;

                            // A running timer is reported to the server as text holding the raw
                            // bytes; the response is ignored.
                            UserActionsRequest request = new UserActionsRequest();
                            request.getActions().add(CommandEnum.RS_ID_TIMER + " = " + Arrays.toString(timerArray));
                            mApiService.getApi().sendActions(request).enqueue(customUserActionsCallback);
                        }

                        msg.arg1 = cmd;
                        msg.obj = value;

                        break;
                    case RS_ID_FW:
                        // Firmware bytes after index 0 are joined with dots, so 3,1,0 gives 3.1.0.
                        // Only the first character is compared, and the button shows when it is 3
                        // or more and smart mode is enabled. With no bytes after index 0 the
                        // string is empty and charAt throws.
                        byte[] fw = (byte[]) value;

                        StringBuilder strFw = new StringBuilder();
                        for (int i = 1; i < fw.length; i++) {
                            if (strFw.length() != 0) {
                                strFw.append(".");
                            }
                            strFw.append(fw[i] & 0xFF);
                        }
                        isSmartButtonVisible = Integer.valueOf(String.valueOf(strFw.toString().charAt(0))) >= 3 && isSmartModeEnabled;
                        msg.arg1 = cmd;
                        msg.obj = value;

                        break;
                    case RS_ID_KEY:
                        // The raw value is stored first so idKey keeps it if encoding fails.
                        idKey = value.toString();
                        try {
                            idKey = URLEncoder.encode(value.toString(), "UTF-8");
                        } catch (Exception ex) {
                            LogUtils.e(TAG, ex.getMessage(), ex);
                        }
                        break;
                    case RS_ID_RPM:
                        // Bytes after index 0 form one big-endian hex number: 0x0B,0xB8 gives
                        // 0bb8, which is 3000. Values above Integer.MAX_VALUE fail to parse, are
                        // logged and leave engineSpeed unchanged.
                        byte[] rpm = (byte[]) value;
                        StringBuilder strRpm = new StringBuilder();
                        for (int i = 1; i < rpm.length; i++) {
                            strRpm.append(String.format("%02x", rpm[i] & 0xff));
                        }
                        try {
                            engineSpeed = Integer.parseInt(strRpm.toString(), 16);
                        } catch (NumberFormatException ex) {
                            LogUtils.e(TAG, ex.getMessage());
                        }
                        break;
                    case RS_ID_CAR:
                        // The unconfigured marker and other values are kept as text, and a single
                        // Byte reply becomes a string built from that one byte. A non-null carId
                        // lets the ready event start the detail reads.
                        if ("RSMUncfg_CID".equals(value.toString())) {
                            carId = value.toString();
                        } else {
                            if (value instanceof Byte) {
                                carId = new String(new byte[]{(byte) value});
                            } else {
                                carId = value.toString();
                            }
                        }
                        break;
                    case RS_ID_CAR_VENDOR:
                        // Car details are saved to preferences, where receiveCarMode reads them to
                        // build the name.
                        PreferenceUtils.edit().putString(PreferenceUtils.getString(R.string.key_settings_selected_brand), value.toString()).apply();
                        break;
                    case RS_ID_CAR_MODEL:
                        PreferenceUtils.edit().putString(PreferenceUtils.getString(R.string.key_settings_selected_model), value.toString()).apply();
                        break;
                    case RS_ID_CAR_MODIFICATION:
                        PreferenceUtils.edit().putString(PreferenceUtils.getString(R.string.key_settings_selected_car), value.toString()).apply();
                        break;
                    case RS_ID_CAR_POWER:
                        PreferenceUtils.edit().putString(PreferenceUtils.getString(R.string.key_settings_selected_car_power), value.toString()).apply();
                        break;
                    case RS_ID_CAR_TORQUE:
                        // Torque is the last detail read, so it triggers both server lookups. The
                        // car is fetched by the id stored in preferences rather than carId, and
                        // the two calls run concurrently, so customByGanModel may arrive before or
                        // after carResponseCallback calls receiveCarMode.
                        PreferenceUtils.edit().putString(PreferenceUtils.getString(R.string.key_settings_selected_car_moment), value.toString()).apply();

                        //get Custom By Gan
                        Call<BaseResponse<CarCustomByGanResponse>> callCar = mApiService.getApi().getCustomByGanCarSettings(carId, idKey);
                        //get car by id stored in preferences
                        mApiService.getApi().getCarById(PreferenceUtils.getPref().getString(PreferenceUtils.getString(R.string.key_settings_car_id), "")).enqueue(carResponseCallback);

                        callCar.enqueue(customCarResponseCallback);

                        break;
                    default:
                        msg.arg1 = cmd;
                        msg.obj = value;
                        break;
                }
            } else {
                msg.arg1 = cmd;
                msg.obj = value;
            }
        } else if (type == 4) {
            // 4: ready to execute the next command
            if (cmd == CommandEnum.RS_ID_CAR.getCode() && carId != null) {
                getParamsData(CommandEnum.RS_ID_KEY, CommandEnum.RS_ID_CAR_VENDOR, CommandEnum.RS_ID_CAR_MODEL,
                        CommandEnum.RS_ID_CAR_MODIFICATION, CommandEnum.RS_ID_CAR_POWER, CommandEnum.RS_ID_CAR_TORQUE);
            } else if (cmd == CommandEnum.RS_ID_WRITE_SETTING.getCode()) {

                // After the mode has been written and saved on the device, the new mode is
                // reported to the server; its callback hides the progress bar.
                UserActionsRequest request = new UserActionsRequest();
                request.getActions().add(CommandEnum.RS_ID_MODE + " " + carMode.toString());
                mApiService.getApi().sendActions(request).enqueue(userActionsCallback);
            } else if (cmd == CommandEnum.RS_ID_RPM.getCode()) {
                // Only the RPM ready event carries its command; other ready events go out with
                // arg1 and obj unset.
                msg.arg1 = cmd;
                msg.obj = value;
            }
        } else {
            msg.arg1 = cmd;
            msg.obj = value;
        }

        mActivityHandler.sendMessage(msg);
    }

    /**
     * Its only effect is hiding the progress bar that setNewCarMode showed.
     */
    private BaseCallback<Long> userActionsCallback = new BaseCallback<Long>(TAG) {
        @Override
        public void onGetResponse(Long response) {
            //nothing
        }

        @Override
        public void onShowErrorAlert(String result) {
            //nothing
        }

        @Override
        public void onHideProgressBar() {
            if (mView != null) {
                mView.onShowProgressBar(false);
            }
        }
    };

    /**
     * Saves the car photo for getPicture and the smart flag for getSmartMode, then continues with
     * receiveCarMode. An error also continues, leaving the previous photo and flag.
     */
    private BaseCallback<CarResponse> carResponseCallback = new BaseCallback<CarResponse>(TAG) {
        @Override
        public void onGetResponse(CarResponse response) {
            PreferenceUtils.edit().putString(PreferenceUtils.getString(R.string.key_settings_selected_picture_car), response.getPhoto()).apply();

            smartModeFromCarResponse = response.getSmartMode();

            receiveCarMode();
        }

        @Override
        public void onShowErrorAlert(String result) {
            receiveCarMode();
        }

        @Override
        public void onHideProgressBar() {
            //nothing
        }
    };

    /**
     * Keeps the custom settings only when the server allows custom-by-gan; otherwise null, so
     * setNewCarMode sends the mode without settings. Errors leave the previous model.
     */
    private BaseCallback<CarCustomByGanResponse> customCarResponseCallback = new BaseCallback<CarCustomByGanResponse>(TAG) {
        @Override
        public void onGetResponse(CarCustomByGanResponse response) {
            if (response.isCustomByGanAllow()) {
                customByGanModel = response.getCustomByGanModel();
            } else {
                customByGanModel = null;
            }
        }

        @Override
        public void onShowErrorAlert(String result) {
            //nothing
        }

        @Override
        public void onHideProgressBar() {
            //nothing
        }
    };

    /**
     * Used for timer reports; responses and errors are ignored.
     */
    private BaseCallback<Long> customUserActionsCallback = new BaseCallback<Long>(TAG) {
        @Override
        public void onGetResponse(Long response) {
            //nothing
        }

        @Override
        public void onShowErrorAlert(String result) {
            //nothing
        }

        @Override
        public void onHideProgressBar() {
            //nothing
        }
    };

    /**
     * Runs the server check on the io scheduler and handles the result on the main thread, with
     * the progress bar shown from subscription until completion or error. Smart mode is enabled if
     * the server says so or the car lookup did; only on success are timer, firmware and mode
     * requested, in that order, so the firmware reply that sets isSmartButtonVisible is requested
     * before the mode.
     */
    private void getSmartMode() {

        Disposable disposable = mApiService.getApi().getSmartMode()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> {
                    if (mView != null) {
                        mView.onShowProgressBar(true);
                    }
                })
                .doFinally(() -> {
                    if (mView != null) {
                        mView.onShowProgressBar(false);
                    }
                })
                .subscribe(gotVerify ->
                                {
                                    isSmartModeEnabled = gotVerify.getResult() || smartModeFromCarResponse;
                                    getParamsData(CommandEnum.RS_ID_TIMER, CommandEnum.RS_ID_FW, CommandEnum.RS_ID_MODE);

                                },
                        new ApiExceptionObservable(TAG) {

                            @Override
                            public void accept(String result) {
                                if (mView != null) {
                                    mView.onShowErrorAlert(result);
                                }
                            }
                        });

        subscriptions.add(disposable);
    }

    /**
     * Swaps each plain eco, sport and dynamic entry in place for its smart variant, keeping
     * positions so list indices still match, and marks the button on. The view is refreshed only
     * when calledFromUIThread is true.
     */
    private void toggleItemsToSmart(boolean calledFromUIThread) {
        isSmartButtonOff = false;

        if (carModes.contains(CarModeEnum.ECO)) {
            carModes.set(carModes.indexOf(CarModeEnum.ECO), CarModeEnum.SMART_ECO);
        }
        if (carModes.contains(CarModeEnum.SPORT)) {
            carModes.set(carModes.indexOf(CarModeEnum.SPORT), CarModeEnum.SMART_SPORT);
        }
        if (carModes.contains(CarModeEnum.DYNAMIC)) {
            carModes.set(carModes.indexOf(CarModeEnum.DYNAMIC), CarModeEnum.SMART_DYNAMIC);
        }

        if (calledFromUIThread && mView != null) {
            mView.updateSmartButton();
        }
    }

    /**
     * Reverse swap of toggleItemsToSmart that marks the button off; carMode itself is not changed.
     */
    public void toggleItemsToUsual(boolean calledFromUIThread) {
        isSmartButtonOff = true;

        if (carModes.contains(CarModeEnum.SMART_ECO)) {
            carModes.set(carModes.indexOf(CarModeEnum.SMART_ECO), CarModeEnum.ECO);
        }
        if (carModes.contains(CarModeEnum.SMART_SPORT)) {
            carModes.set(carModes.indexOf(CarModeEnum.SMART_SPORT), CarModeEnum.SPORT);
        }
        if (carModes.contains(CarModeEnum.SMART_DYNAMIC)) {
            carModes.set(carModes.indexOf(CarModeEnum.SMART_DYNAMIC), CarModeEnum.DYNAMIC);
        }

        if (calledFromUIThread && mView != null) {
            mView.updateSmartButton();
        }
    }

    /**
     * Swaps the list and turns a plain eco, sport or dynamic mode into its smart variant and sends
     * it; other modes get only the list change.
     */
    public void switchCarModeToSmart(boolean calledFromUIThread) {
        toggleItemsToSmart(calledFromUIThread);

        if (carMode.getCode() == CarModeEnum.ECO.getCode()) {
            carMode = CarModeEnum.SMART_ECO;
            setNewCarMode();
        }
        if (carMode.getCode() == CarModeEnum.SPORT.getCode()) {
            carMode = CarModeEnum.SMART_SPORT;
            setNewCarMode();
        }
        if (carMode.getCode() == CarModeEnum.DYNAMIC.getCode()) {
            carMode = CarModeEnum.SMART_DYNAMIC;
            setNewCarMode();
        }
    }

    /**
     * Maps a smart mode back to its plain one. It is sent only when calledFromUIThread is true;
     * otherwise isCarModeChanged stays set for the view to check.
     */
    public void switchCarModeToUsual(boolean calledFromUIThread) {
        toggleItemsToUsual(calledFromUIThread);

        if (carMode.getCode() == CarModeEnum.SMART_ECO.getCode()) {
            carMode = CarModeEnum.ECO;
            isCarModeChanged = true;
        }
        if (carMode.getCode() == CarModeEnum.SMART_SPORT.getCode()) {
            carMode = CarModeEnum.SPORT;
            isCarModeChanged = true;
        }
        if (carMode.getCode() == CarModeEnum.SMART_DYNAMIC.getCode()) {
            carMode = CarModeEnum.DYNAMIC;
            isCarModeChanged = true;
        }

        if (calledFromUIThread) {
            if(isCarModeChanged){
                setNewCarMode();
            }
        }
    }

    /**
     * Compares codes rather than enum identity.
     */
    public boolean isModeSmart(CarModeEnum selectedCarMode) {
        return selectedCarMode.getCode() == CarModeEnum.SMART_ECO.getCode() ||
                selectedCarMode.getCode() == CarModeEnum.SMART_SPORT.getCode() ||
                selectedCarMode.getCode() == CarModeEnum.SMART_DYNAMIC.getCode();
    }

    private boolean isCustomByGan(int mode) {
        return mode == CarModeEnum.CUSTOM_BY_GAN.getCode();
    }

    private boolean isCustomByUser(int mode) {
        return mode == CarModeEnum.CUSTOM_BY_USER.getCode();
    }

    /**
     * The reply arrives in sendMessage as RS_ID_RPM and updates engineSpeed, read by
     * getEngineSpeed.
     */
    public void requestRPM() {
        getParamsData(CommandEnum.RS_ID_RPM);
    }

    public int getEngineSpeed() {
        return engineSpeed;
    }

    public boolean isSmartButtonVisible() {
        return isSmartButtonVisible;
    }

    public boolean isCarModeChanged() {
        return isCarModeChanged;
    }

    public boolean isSmartButtonOff() {
        return isSmartButtonOff;
    }

    public boolean isSmartButtonClickable() {
        return isSmartButtonClickable;
    }
}
