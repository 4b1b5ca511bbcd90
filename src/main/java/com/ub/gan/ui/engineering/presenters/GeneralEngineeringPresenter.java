/*
 * Configures the connected device's activation byte, or its custom-by-Gan mode, from server
 * settings found with values read from the device, then logs the change to the server.
 * setDefaultActivation and setCustomByGan both read the car id and then the key. sendMessage keeps
 * the id, URL-encodes the key and picks the settings request by isForCustomByGan. The reply builds
 * a Bluetooth command list, from updateActivation or the custom frame, that ends with a settings
 * write. When that write completes with a mode chosen, the actions are posted and
 * userActionsCallback opens the work screen. Demo mode skips the device and server and updates the
 * demo service.
 */
package com.ub.gan.ui.engineering.presenters;

import android.os.Handler;
import android.os.Message;

import com.ub.gan.R;
import com.ub.gan.ui.base.models.BluetoothCommandModel;
import com.ub.gan.ui.base.models.BluetoothCommandType;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.base.presenters.BasePresenter;
import com.ub.gan.ui.car.models.DefaultCarModel;
import com.ub.gan.ui.engineering.views.GeneralEngineeringView;
import com.ub.gan.ui.work.models.CarModeEnum;
import com.ub.gan.utils.LogUtils;
import com.ub.gan.utils.api.callbacks.BaseCallback;
import com.ub.gan.utils.api.models.request.UserActionsRequest;
import com.ub.gan.utils.api.models.response.CarCustomByGanResponse;
import com.ub.gan.utils.api.models.response.CarSettingsResponse;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Presenter general engineering menu
 */
public class GeneralEngineeringPresenter extends BasePresenter<GeneralEngineeringView> {
    private static final String TAG = GeneralEngineeringPresenter.class.getSimpleName();
    /**
     * Mode to log after the settings write. It is set only when a custom-by-Gan reply is accepted
     * and cleared by setDefaultActivation; while it is null, the write completion goes to the
     * activity handler instead of being logged.
     */
    private CarModeEnum selectedCarMode;
    /**
     * Car id read from the device. It must be stored before the key reply arrives, because that
     * reply sends the settings request with it.
     */
    private String vehicleId;
    /**
     * The 20-byte custom frame last written, kept so sendMessage can put it in the action log and
     * then clear it.
     */
    private byte[] modeCarInBytes;
    /**
     * Chooses which settings request the key reply triggers: true after setCustomByGan, false
     * after setDefaultActivation.
     */
    private boolean isForCustomByGan = false;

    private BaseCallback<CarSettingsResponse> getCarSettingsCallback;
    private BaseCallback<CarCustomByGanResponse> customCarResponseCallback;
    /**
     * Runs after the server's reply to the logged actions, so moving to the work screen waits
     * for that reply, whether it accepts them or not.
     */
    private BaseCallback<Long> userActionsCallback = new BaseCallback<Long>(TAG) {
        @Override
        public void onHideProgressBar() {
            mView.onShowProgressBar(false);
        }

        @Override
        public void onGetResponse(Long aLong) {
            mView.toWorkActivity();
        }

        @Override
        public void onShowErrorAlert(String message) {
            mView.toWorkActivity();
        }
    };

    public GeneralEngineeringPresenter(GeneralEngineeringView view, Handler handler) {
        super(view, handler);
        // Settings for default activation. A reply shows the progress bar again and is turned into
        // the activation write by updateActivation.
        getCarSettingsCallback = new BaseCallback<CarSettingsResponse>(TAG) {
            @Override
            public void onShowErrorAlert(String message) {
                mView.onShowErrorAlert(message);
            }

            @Override
            public void onGetResponse(CarSettingsResponse carSettingsResponse) {
                if (mView != null) {
                    mView.onShowProgressBar(true);
                    updateActivation(carSettingsResponse);
                }
            }

            @Override
            public void onHideProgressBar() {
                if (mView != null)
                    mView.onShowProgressBar(false);
            }

            @Override
            public void onNotFound(String errorMessage) {
                // A not-found reply is shown as the not-valid-device error rather than the
                // server's message.
                if (mView != null)
                    mView.onShowErrorAlert(R.string.error_not_valid_device);
            }
        };
        // An accepted reply becomes a mode-settings write followed by mode select, check and
        // settings write. A refused reply hides the progress bar and reports the mode as not
        // available.
        customCarResponseCallback = new BaseCallback<CarCustomByGanResponse>(TAG) {
            @Override
            public void onShowErrorAlert(String message) {
                mView.onShowProgressBar(false);
                mView.onShowErrorAlert(message);
            }

            @Override
            public void onGetResponse(CarCustomByGanResponse response) {
                if (response.isCustomByGanAllow()) {
                    CarCustomByGanResponse.CustomByGanModel modeCar = response.getCustomByGanModel();

                    CarModeEnum carMode = CarModeEnum.CUSTOM_BY_GAN;
                    selectedCarMode = carMode;

                    List<BluetoothCommandModel> commandsList = new ArrayList<>();
                    // Frame layout: byte 0 is the mode code, byte 1 the sync flag, then three
                    // bytes per channel from index 2, so at most six channels fit in the 20 bytes.
                    byte[] sendCustomByte = new byte[20];
                    sendCustomByte[0] = (byte) (carMode.getCode() & 0xFF);
                    sendCustomByte[1] = (byte) (modeCar.isSync() ? 1 : 0);
                    int customIndex = 2;
                    Map<Integer, CarCustomByGanResponse.CustomByGanModel.CustomByGanChannel> channels = modeCar.getChannels();
                    // Channels go in the map's iteration order, with value1, value2 and value3
                    // each cast to a byte; two channels fill bytes 2 to 7.
                    for (Map.Entry<Integer, CarCustomByGanResponse.CustomByGanModel.CustomByGanChannel> pair : channels.entrySet()) {
                        CarCustomByGanResponse.CustomByGanModel.CustomByGanChannel channel = pair.getValue();
                        sendCustomByte[customIndex++] = (byte) (channel.getValue1());
                        sendCustomByte[customIndex++] = (byte) (channel.getValue2());
                        sendCustomByte[customIndex++] = (byte) (channel.getValue3());
                    }
                    if (modeCar.getChannels().size() * 3 < 18) {
                        // Zeroes from just after the last channel to the end; with two channels
                        // that is index 8 to 19.
                        for (int i = modeCar.getChannels().size() * 3 + 2; i < 20; i++) {
                            sendCustomByte[i] = 0;
                        }
                    }

                    byte[] modeCustomByteArray = new byte[1];
                    modeCustomByteArray[0] = (byte) (carMode.getCode() & 0xFF);

                    modeCarInBytes = sendCustomByte;

                    commandsList.add(new BluetoothCommandModel(CommandEnum.RS_ID_MODE_SETTING,
                            BluetoothCommandType.WRITE_PARAM, sendCustomByte));
                    commandsList.add(new BluetoothCommandModel(CommandEnum.RS_ID_MODE,
                            BluetoothCommandType.WRITE_PARAM, modeCustomByteArray));
                    commandsList.add(new BluetoothCommandModel(CommandEnum.RS_ID_CHECK_SETTING,
                            BluetoothCommandType.DEFAULT, null));
                    // The settings write comes last, and its completion is what sendMessage waits
                    // for before logging.
                    commandsList.add(new BluetoothCommandModel(CommandEnum.RS_ID_WRITE_SETTING,
                            BluetoothCommandType.DEFAULT, null));
                    sendCommand(commandsList);
                } else {
                    mView.onShowProgressBar(false);
                    mView.onShowErrorAlert(R.string.mode_not_available);
                }
            }

            @Override
            public void onHideProgressBar() {

            }
        };

        super.setListener(this);
    }

    /**
     * Registers this presenter as the listener again, as the constructor does, so device messages
     * reach its sendMessage.
     */
    public void updateListener() {
        super.setListener(this);
    }

    /**
     * The demo path builds a fixed settings response, with dynamic as the default mode and
     * protocol and standby types from DefaultCarModel, and applies it at once. The live path
     * clears the custom flag and the mode, then reads car id and key.
     */
    public void setDefaultActivation() {
        mView.onShowProgressBar(true);
        if (getIsDemo()) {
            DefaultCarModel carSettings = new DefaultCarModel();
            CarSettingsResponse settingsResponse = new CarSettingsResponse();
            CarSettingsResponse.ModeEnum carModeDynamic = CarSettingsResponse.ModeEnum.DYNAMIC;
            settingsResponse.setDefaultMode(carModeDynamic);
            settingsResponse.setActivationType(carSettings.isAutoProtocol()
                    ? CarSettingsResponse.SettingsEnum.AUTO : CarSettingsResponse.SettingsEnum.MANUAL);
            settingsResponse.setActivationIndex(12);
            settingsResponse.setInterfaceType(carSettings.isAutoStby()
                    ? CarSettingsResponse.SettingsEnum.AUTO : CarSettingsResponse.SettingsEnum.MANUAL);
            settingsResponse.setInterfaceIndex(1);
            settingsResponse.addMode(carModeDynamic, carSettings.getDynamic());
            settingsResponse.addMode(CarSettingsResponse.ModeEnum.SPORT, carSettings.getSport());
            settingsResponse.addMode(CarSettingsResponse.ModeEnum.GAN, carSettings.getEco());
            settingsResponse.addMode(CarSettingsResponse.ModeEnum.ECO, carSettings.getEco());
            updateActivation(settingsResponse);
        } else {
            isForCustomByGan = false;
            // Clearing the mode keeps the later write completion from being logged as a mode
            // change.
            selectedCarMode = null;
            getParamsData(CommandEnum.RS_ID_CAR, CommandEnum.RS_ID_KEY);
        }
    }

    /**
     * Demo settings go to the demo service and open the work screen at once. Otherwise the header
     * is built as a binary string with a leading 1, parsed in base 2, and sent as byte 0 of a
     * three-byte activation write, followed by check and write.
     */
    private void updateActivation(CarSettingsResponse carSettingsResponse) {
        if (getIsDemo()) {
            mDemoService.updateActivation(carSettingsResponse);
            mView.onShowProgressBar(false);
            mView.toWorkActivity();
        } else {
            StringBuilder bitHeaderByte = new StringBuilder();
            // Bytes 1 and 2 stay zero
            byte[] activation = new byte[3];
            if (CarSettingsResponse.SettingsEnum.AUTO.equals(carSettingsResponse.getActivationType())) {
                // AUTO activation gives "100", which becomes 1100 (12) once the leading 1 is
                // added.
                bitHeaderByte.insert(0, "100");
            } else {
                // Manual activation sets one of two bits for the stored index, building the string
                // right to left. Index 0 gives 1001 (9), index 1 gives 1010 (10), and a null or
                // other index gives 1000 (8).
                for (int i = 0; i < 2; i++) {
                    if (carSettingsResponse.getActivationIndex() != null && i == carSettingsResponse.getActivationIndex()) {
                        bitHeaderByte.insert(0, "1");
                    } else {
                        bitHeaderByte.insert(0, "0");
                    }
                }
                bitHeaderByte.insert(0, "0");
            }
            if (CarSettingsResponse.SettingsEnum.AUTO.equals(carSettingsResponse.getInterfaceType())) {
                bitHeaderByte.insert(0, "1");
            } else {
                bitHeaderByte.insert(0, "1");
            }
            int result = Integer.parseInt(bitHeaderByte.toString(), 2);
            activation[0] = (byte) (result & 0xFF);
            List<BluetoothCommandModel> commandsList = new ArrayList<>();
            commandsList.add(new BluetoothCommandModel(CommandEnum.RS_ID_MS_ACTIVATION,
                    BluetoothCommandType.WRITE_PARAM, activation));
            commandsList.add(new BluetoothCommandModel(CommandEnum.RS_ID_CHECK_SETTING,
                    BluetoothCommandType.DEFAULT, null));
            commandsList.add(new BluetoothCommandModel(CommandEnum.RS_ID_WRITE_SETTING,
                    BluetoothCommandType.DEFAULT, null));
            sendCommand(commandsList);
        }
    }

    /**
     * Demo mode stores the custom-by-Gan code and opens the work screen. Otherwise the flag makes
     * the key reply request custom-by-Gan settings.
     */
    public void setCustomByGan() {
        if (getIsDemo()) {
            mDemoService.setCarMode(CarModeEnum.CUSTOM_BY_GAN.getCode());
            mView.toWorkActivity();
        } else {
            mView.onShowProgressBar(true);
            isForCustomByGan = true;
            getParamsData(CommandEnum.RS_ID_CAR, CommandEnum.RS_ID_KEY);
        }
    }


    /**
     * Code 4 marks a finished command and code 2 a read value. Car-id and key reads are consumed
     * here and not forwarded, and so is the custom-by-Gan write completion, since
     * userActionsCallback moves on once the server has the log. Everything else, including the
     * default-activation write completion, goes on to the activity handler.
     */
    @Override
    public void sendMessage(int what, int arg1, Object obj) {
        // selectedCarMode is non-null only after an accepted custom-by-Gan reply, so
        // default-activation completions fall through to the handler.
        if (what == 4
                && arg1 == CommandEnum.RS_ID_WRITE_SETTING.getCode() && selectedCarMode != null) {
            UserActionsRequest userActionsRequest = new UserActionsRequest();
            if (selectedCarMode == CarModeEnum.CUSTOM_BY_GAN) {
                // The frame is logged as the decimal byte list from Arrays.toString and then
                // dropped.
                userActionsRequest.getActions().add(CommandEnum.RS_ID_MODE_SETTING + " = " + Arrays.toString(modeCarInBytes));
                modeCarInBytes = null;
            }
            userActionsRequest.getActions().add(CommandEnum.RS_ID_MODE + " " + selectedCarMode.toString());
            mApiService.getApi().sendActions(userActionsRequest).enqueue(userActionsCallback);
            return;
        } else if (what == 2 && arg1 == CommandEnum.RS_ID_CAR.getCode()) {
            if (obj instanceof Byte) {
                // A single Byte becomes a one-character string; anything else uses its toString.
                vehicleId = new String(new byte[]{(byte) obj});
            } else {
                vehicleId = obj.toString();
            }
            return;
        } else if (what == 2 && arg1 == CommandEnum.RS_ID_KEY.getCode()) {
            // If encoding throws, the raw key is sent unchanged and the error is only logged.
            String key = obj.toString();
            try {
                key = URLEncoder.encode(obj.toString(), "UTF-8");
            } catch (Exception e) {
                LogUtils.e(TAG, e.getMessage(), e);
            }
            if (isForCustomByGan) {
                mApiService.getApi().getCustomByGanCarSettings(vehicleId, key).enqueue(customCarResponseCallback);
            } else {
                mApiService.getApi().getCarSettings(vehicleId, key).enqueue(getCarSettingsCallback);
            }
            return;
        }
        Message message = mActivityHandler.obtainMessage(what);
        message.arg1 = arg1;
        message.obj = obj;
        mActivityHandler.sendMessage(message);
    }
}
