/*
 * Drives device search: it keeps the scanned device list, connects the chosen device over classic
 * or BLE Bluetooth, then walks a chain of chip and car queries answered through sendMessage. Each
 * answer either stores a value or starts the next request. The order is chip id, firmware and
 * hardware, chip registration with the server, car id, the car fields, and a car lookup. The two
 * Retrofit callbacks save server answers to preferences and pick the next screen, while mDevice,
 * mCarId, mFW and mHW carry state between steps.
 */
package com.ub.gan.ui.device.presenters;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

import com.google.gson.stream.MalformedJsonException;
import com.ub.gan.R;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.base.presenters.BasePresenter;
import com.ub.gan.ui.car.activities.SelectCarActivity;
import com.ub.gan.ui.device.views.SearchDeviceView;
import com.ub.gan.ui.work.activities.WorkActivity;
import com.ub.gan.utils.LogUtils;
import com.ub.gan.utils.PreferenceUtils;
import com.ub.gan.utils.api.models.request.InitChipRequest;
import com.ub.gan.utils.api.models.response.BaseResponse;
import com.ub.gan.utils.api.models.response.CarResponse;
import com.ub.gan.utils.api.models.response.InitChipResponse;

import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchDevicePresenter extends BasePresenter<SearchDeviceView> {
    private static final String TAG = "SearchDevicePresenter";

    /**
     * Devices shown by the adapter; setDevice and isNeedConnected index into it by adapter
     * position.
     */
    private List<BluetoothDevice> mResults = new ArrayList<>();
    private List<BluetoothDevice> mCacheClassicResults = new ArrayList<>();
    private BluetoothDevice mDevice;
	private String mCarId;
    /**
     * Five firmware and five hardware numbers, filled from command answers and sent with the chip
     * registration request; entries stay null until their answer arrives.
     */
    private Integer[] mFW = new Integer[5];
    private Integer[] mHW = new Integer[5];
    private String mConnectedDeviceName;
    private String mConnectedDeviceAddress;
    /**
     * Flipped on each message 5 and reset to false by connect and by message 1.
     */
    private AtomicBoolean mHideProgressBarAfterDisconnect = new AtomicBoolean(false);
    private Callback<BaseResponse<InitChipResponse>> mInitChipCallback = new Callback<BaseResponse<InitChipResponse>>() {
        @Override
        public void onResponse(Call<BaseResponse<InitChipResponse>> call, Response<BaseResponse<InitChipResponse>> response) {
            // Only HTTP 200 is handled; any other code does nothing and shows no alert.
            if (response.code() == 200) {
                BaseResponse<InitChipResponse> chipResponse = response.body();
                try {
                    // A missing body, result, errors list or type makes one of these calls throw
                    // into the catch below, which shows the generic error; logging the
                    // modification first means a null result is caught even before the errors
                    // check.
                    LogUtils.i(TAG, "modification" + chipResponse.getResult().getModification());
                    if (chipResponse.getErrors().isEmpty()) {
                        // On success the selected device becomes the saved one, and the turbo flag
                        // is true only for a type equal to "TURBO". Asking for the car id then
                        // starts the car half of the chain.
                        PreferenceUtils.edit().putString(PreferenceUtils.getString(R.string.key_settings_last_device_address), mDevice.getAddress())
                                .putString(PreferenceUtils.getString(R.string.key_settings_connected_device_name), mDevice.getName())
                                .putBoolean(PreferenceUtils.getString(R.string.key_settings_chip_is_turbo), chipResponse.getResult().getType().equals("TURBO"))
                                .putString(PreferenceUtils.getString(R.string.key_settings_chip_mod), chipResponse.getResult().getModification())
                                .apply();
                        getParamsData(CommandEnum.RS_ID_CAR);
                    }
                } catch (NullPointerException e) {
                    mView.onShowErrorAlert(R.string.error_bad_request_api_default);
                }
            }
        }

        @Override
        public void onFailure(Call<BaseResponse<InitChipResponse>> call, Throwable t) {
            LogUtils.e(TAG, t.getMessage(), t);
            // Timeouts, unknown hosts and malformed JSON are reported as a connectivity problem,
            // and every other failure gets the generic message.
            if (t instanceof SocketTimeoutException
                    || t instanceof UnknownHostException
                    || t instanceof MalformedJsonException) {
                mView.onShowErrorAlert(R.string.error_bad_request_api_not_internet);
            } else {
                mView.onShowErrorAlert(R.string.error_bad_request_api_default);
            }
        }
    };

    private Callback<BaseResponse<CarResponse>> mGetCarCallback = new Callback<BaseResponse<CarResponse>>() {
        @Override
        public void onResponse(Call<BaseResponse<CarResponse>> call, Response<BaseResponse<CarResponse>> response) {
            if (response.code() == 200) {
                BaseResponse<CarResponse> carResponse = response.body();
                // Only a 200 with an empty error list stores the car photo and opens the work
                // screen; every other response passes null to startNextScreen.
                if (carResponse.getErrors().size() == 0) {
                    PreferenceUtils.edit().putString(PreferenceUtils.getString(R.string.key_settings_selected_picture_car), carResponse.getResult().getPhoto()).apply();
                    mView.startNextScreen(WorkActivity.class);
                    return;
                }
            }
            mView.startNextScreen(null);
        }

        @Override
        public void onFailure(Call<BaseResponse<CarResponse>> call, Throwable t) {
            LogUtils.e(TAG, t.getMessage(), t);
            if (t instanceof SocketTimeoutException
                    || t instanceof UnknownHostException
                    || t instanceof MalformedJsonException) {
                mView.onShowErrorAlert(R.string.error_bad_request_api_not_internet);
            } else {
                mView.onShowErrorAlert(R.string.error_bad_request_api_default);
            }
        }
    };

    public SearchDevicePresenter(SearchDeviceView view, Handler handler) {
        super(view, handler);
        // Read once here for isNeedConnected; the chip callback's later preference writes do not
        // refresh these fields.
        mConnectedDeviceName = PreferenceUtils.getPref().getString(PreferenceUtils.getString(R.string.key_settings_connected_device_name), "");
        mConnectedDeviceAddress = PreferenceUtils.getPref().getString(PreferenceUtils.getString(R.string.key_settings_last_device_address), "");
    }

    public void updateListener() {
        super.setListener(this);
    }

    public boolean isNeedConnected(int position) {
        // A name containing "C" selects the classic API, and any other name the BLE API; with no
        // selected device or no name this is false. The method returns false only when the row
        // matches both the saved name and address and that link is up.
        boolean isConnected = (mDevice != null && mDevice.getName() != null) && (mDevice.getName().contains("C") ? mBluetoothApi.isConnected() : mBluetoothBLEApi.isConnected());
        return !mConnectedDeviceName.equals(mResults.get(position).getName())
                || !mConnectedDeviceAddress.equals(mResults.get(position).getAddress())
                || !isConnected;
    }

    public void nextScreen() {
        getParamsData(CommandEnum.RS_ID_CAR);
    }

    public void connect() {
        if (mDevice != null && mDevice.getName() != null) {
            mHideProgressBarAfterDisconnect.set(false);
            // The current link is dropped before a new one is opened.
            this.disconnected(false);
            if (mDevice.getName().contains("C")) {
                // An unbonded classic device only gets createBond, called through reflection. This
                // branch neither shows the progress bar nor connects, and a failure is only
                // logged.
                if (mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                    try {
                        Method method = mDevice.getClass().getMethod("createBond");
                        method.invoke(mDevice);
                    } catch (Exception e) {
                        LogUtils.e(TAG, e.getMessage(), e);
                    }
                } else {
                    mView.onShowProgressBar(true);
                    mBluetoothApi.connect(mDevice);
                }
            } else {
                // Any name without "C" goes over BLE, and that choice is saved as not classic.
                mBluetoothApi.isClassic = false;
                PreferenceUtils.edit().putBoolean(PreferenceUtils.getString(R.string.key_settings_connected_is_classic), false).apply();
                mView.onShowProgressBar(true);
                mBluetoothBLEApi.connect(mDevice);
            }
        } else {
            mView.onShowErrorAlert(R.string.error_not_connect_to_device);
        }
    }

    public void closeProgressBar(BluetoothDevice device) {
        // Hides the progress bar only for events about the selected device; other devices leave it
        // visible.
        if (mDevice != null && mDevice.equals(device)) {
            mView.onShowProgressBar(false);
        }
    }

    public List<BluetoothDevice> getResults() {
        return mResults;
    }

    public List<BluetoothDevice> getCacheClassicResults() {
        return mCacheClassicResults;
    }

    public void restoreResultsFromCache() {
        // Copying only into an empty list keeps repeated calls from adding the cached devices
        // twice.
        if (mResults.isEmpty()) {
            mResults.addAll(mCacheClassicResults);
        }
    }

    public void setDevice(int position) {
        mView.onShowProgressBar(true);
        mDevice = mResults.get(position);
    }

    @Override
    public void sendMessage(int message, int cmd, Object value) {
        // The message code, the command code and the value are packed into one handler message,
        // which some branches below forward to the activity.
        Message msg = mActivityHandler.obtainMessage(message);
        msg.arg1 = cmd;
        msg.obj = value;

        switch (message) {
            case 1:
                this.mHideProgressBarAfterDisconnect.set(false);
                // The chip preference entry for this device's MAC decides the branch. With no
                // entry, the activity gets true and no query starts; with an entry, it gets false
                // and the chip id is requested.
                if (PreferenceUtils.getChipPreferences().getString(getDeviceMacAddress(), "").isEmpty()) {
                    msg.obj = true;
                    mActivityHandler.sendMessage(msg);
                } else {
                    msg.obj = false;
                    mActivityHandler.sendMessage(msg);
                    getParamsData(CommandEnum.RS_ID_CHIP);
                }
                break;
            case 4:
                // Message 4 advances the chain by the command it carries. A chip answer leads to
                // firmware and hardware, a car id to the five car fields, hardware to chip
                // registration, and torque to the car lookup. Registration relies on mFW and mHW
                // having been filled by the matching message 2 answers.
                if (cmd == CommandEnum.RS_ID_CHIP.getCode()) {
                    getParamsData(CommandEnum.RS_ID_FW, CommandEnum.RS_ID_HW);
                } else if (cmd == CommandEnum.RS_ID_CAR.getCode()) {
                    // No car fields are requested while mCarId is null, for example after the
                    // marker answer below sent the user to car selection.
                    if (mCarId != null) {
                        getParamsData(CommandEnum.RS_ID_CAR_VENDOR,
                                CommandEnum.RS_ID_CAR_MODEL,
                                CommandEnum.RS_ID_CAR_MODIFICATION,
                                CommandEnum.RS_ID_CAR_POWER,
                                CommandEnum.RS_ID_CAR_TORQUE);
                    }
                } else if (cmd == CommandEnum.RS_ID_HW.getCode()) {
                    InitChipRequest request = new InitChipRequest();
                    request.setAddress("");
                    request.setFirmwareVersion(mFW);
                    request.setHardwareVersion(mHW);
                    mApiService.getApi().initChip(request).enqueue(mInitChipCallback);
                } else if (cmd == CommandEnum.RS_ID_CAR_TORQUE.getCode()) {
                    mApiService.getApi().getCarById(mCarId).enqueue(mGetCarCallback);
                }
                break;
            case 5:
                // Flips the flag each time, then falls through so the base default handling still
                // runs.
                if (!this.mHideProgressBarAfterDisconnect.get()) {
                    this.mHideProgressBarAfterDisconnect.set(true);
                } else {
                    this.mHideProgressBarAfterDisconnect.set(false);
                }
                // falls through to the default handling
            default:
                this.sendDefaultMessage(message, cmd, value);
                break;
            // Labels match by value, so placing default above these cases only matters for the
            // fall through from case 5.
            case 3:
                this.mActivityHandler.sendMessage(msg);
                break;
            case 2:
                if (cmd == CommandEnum.RS_ID_CAR.getCode()) {
                    // The marker string opens car selection and leaves mCarId unchanged. A Byte
                    // answer becomes a one-character id, so byte 65 gives "A"; any other value is
                    // used through toString.
                    if ("RSMUncfg_CID".equals(value.toString())) {
                        mView.startNextScreen(SelectCarActivity.class);
                    } else {
                        if (value instanceof Byte) {
                            mCarId = new String(new byte[]{(byte) value});
                        } else {
                            mCarId = value.toString();
                        }
                    }
                } else if (cmd == CommandEnum.RS_ID_CAR_VENDOR.getCode()) {
                    PreferenceUtils.edit().putString(PreferenceUtils.getString(R.string.key_settings_selected_brand), value.toString()).apply();
                } else if (cmd == CommandEnum.RS_ID_CAR_MODEL.getCode()) {
                    PreferenceUtils.edit().putString(PreferenceUtils.getString(R.string.key_settings_selected_model), value.toString()).apply();
                } else if (cmd == CommandEnum.RS_ID_CAR_MODIFICATION.getCode()) {
                    PreferenceUtils.edit().putString(PreferenceUtils.getString(R.string.key_settings_selected_car), value.toString()).apply();
                } else if (cmd == CommandEnum.RS_ID_CAR_POWER.getCode()) {
                    PreferenceUtils.edit().putString(PreferenceUtils.getString(R.string.key_settings_selected_car_power), value.toString()).apply();
                } else if (cmd == CommandEnum.RS_ID_CAR_TORQUE.getCode()) {
                    PreferenceUtils.edit().putString(PreferenceUtils.getString(R.string.key_settings_selected_car_moment), value.toString()).apply();
                } else if (cmd == CommandEnum.RS_ID_CHIP.getCode()) {
                    // NUL characters become the digit 0 and the first twelve characters are kept:
                    // "AB" followed by ten NULs gives "AB0000000000". The value needs at least
                    // twelve characters, or substring throws.
                    String auth = value.toString().replace((char)0, (char)48).substring(0, 12);
                    PreferenceUtils.edit().putString(PreferenceUtils.getString(R.string.key_settings_auth_token), auth).apply();
                } else if (cmd == CommandEnum.RS_ID_FW.getCode()) {
                    // Byte 0 is skipped, and bytes 1 to 5 become unsigned values, so the answer
                    // must hold at least six bytes; 0xFF at index 1 stores 255 in mFW[0], not -1.
                    byte[] FW = (byte[])value;
                    for (int fw = 0; fw < mFW.length; fw++) {
                        mFW[fw] =  FW[fw + 1] & 0xff;
                    }
                } else if (cmd == CommandEnum.RS_ID_HW.getCode()) {
                    // The hardware bytes follow the same layout and masking as the firmware bytes.
                    byte[] HW = (byte[])value;
                    for (int hw = 0; hw < mHW.length; hw++) {
                        mHW[hw] =  HW[hw + 1] & 0xff;
                    }
                }
                break;
        }
    }
}
