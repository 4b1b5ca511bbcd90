/*
 * Drives the splash screen: it connects to a Bluetooth device, reads a chip token and a car id
 * from it, checks the car against the server and picks the next screen, and separately refreshes
 * the local info and instruction tables from the API. Device replies come in through sendMessage,
 * which acts on them and then forwards each one to the activity handler. A message 4 reply to the
 * chip request starts the car-id request. The car-id reply either marks WorkActivity as the target
 * or asks the device for vendor, model, modification, power and torque, and in that branch also
 * queries the server by id. The five setters share the m-prefixed car fields and open WorkActivity
 * once vendor, model, power and torque are all non-empty.
 */
package com.ub.gan.ui.splash.presenters;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

import com.ub.gan.R;
import com.ub.gan.di.services.database.models.InfoRoomModel;
import com.ub.gan.di.services.database.models.InstructionRoomModel;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.base.presenters.BasePresenter;
import com.ub.gan.ui.splash.views.SplashView;
import com.ub.gan.ui.start.activities.StartActivity;
import com.ub.gan.ui.work.activities.WorkActivity;
import com.ub.gan.utils.LogUtils;
import com.ub.gan.utils.PreferenceUtils;
import com.ub.gan.utils.api.callbacks.BaseCallback;
import com.ub.gan.utils.api.models.response.BaseResponse;
import com.ub.gan.utils.api.models.response.CarResponse;
import com.ub.gan.utils.api.models.response.InfoResponse;
import com.ub.gan.utils.api.models.response.InstructionsResponse;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashPresenter extends BasePresenter<SplashView> {
    private static final String TAG = SplashPresenter.class.getSimpleName();
    private int mCountEnter = 0;
    private boolean mIsResumed = false;
    private BluetoothDevice mDevice;
    /**
     * Car fields are filled one by one from device replies. Each setter re-checks the whole set,
     * so whichever of vendor, model, power or torque arrives last triggers setCarData.
     */
    private String mVendor, mModel, mMod, mPower, mTorque;
    /**
     * Set only when the device's car id matches the stored one. The car callback navigates to it
     * on success only when it is non-null.
     */
    private Class mNextScreen;

    /**
     * Handles the info list reply and then starts the instructions request, so the two tables are
     * refreshed one after the other.
     */
    private BaseCallback<InfoResponse> mGetInfoListCallback = new BaseCallback<InfoResponse>(TAG) {
        @Override
        public void onShowErrorAlert(final String error) {
        }

        @Override
        public void onGetResponse(InfoResponse response) {
            // Schedulers.single() runs these in order, so the delete comes before the inserts.
            getDatabaseService().deleteAllInfo()
                    .subscribeOn(Schedulers.single())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(integer -> {
                        LogUtils.d(TAG, "Info deleting status: " + integer);
                    }, error -> LogUtils.e(TAG, error.getMessage(), error));
            // One insert per item is queued on the same single scheduler behind the delete. An
            // empty list just leaves the table cleared.
            for (int i = 0; i < response.getItems().size(); i++) {
                InfoRoomModel model = new InfoRoomModel();
                model.setTitle(response.getItems().get(i).getTitle());
                model.setContent(response.getItems().get(i).getContent());

                getDatabaseService().insertInfo(model)
                        .subscribeOn(Schedulers.single())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> {
                        }, error -> LogUtils.e(TAG, error.getMessage(), error));
            }
            // Requested only after the info inserts have been queued, which chains the two
            // downloads.
            mApiService.getApi().getListInstructions().enqueue(mGetInstructionListCallback);
        }

        @Override
        public void onHideProgressBar() {

        }
    };

    /**
     * Last step of the chain started by loadInfoList. It replaces the instruction table and starts
     * nothing further.
     */
    private BaseCallback<InstructionsResponse> mGetInstructionListCallback = new BaseCallback<InstructionsResponse>(TAG) {
        @Override
        public void onShowErrorAlert(final String error) {
        }

        @Override
        public void onGetResponse(InstructionsResponse response) {
            // Schedulers.single() runs these in order, so the delete comes before the inserts.
            getDatabaseService().deleteAllInstruction()
                    .subscribeOn(Schedulers.single())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(integer -> {
                        LogUtils.d(TAG, "Instruction delete status: " + integer);
                    }, error -> LogUtils.e(TAG, error.getMessage(), error));
            for (int i = 0; i < response.getItems().size(); i++) {
                InstructionRoomModel model = new InstructionRoomModel();
                model.setTitle(response.getItems().get(i).getTitle());
                // The item's content text is stored in the model's description field.
                model.setDescription(response.getItems().get(i).getContent());

                getDatabaseService().insertInstruction(model)
                        .subscribeOn(Schedulers.single())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> {
                        }, error -> LogUtils.e(TAG, error.getMessage(), error));
            }
        }

        @Override
        public void onHideProgressBar() {
        }
    };

    private Callback<BaseResponse<CarResponse>> mGetCarCallback = new Callback<BaseResponse<CarResponse>>() {
        @Override
        public void onResponse(Call<BaseResponse<CarResponse>> call, Response<BaseResponse<CarResponse>> response) {
            // Success needs HTTP 200 and an empty error list. Any other code, or a reported error,
            // sends the user to StartActivity.
            if (response.code() == 200 && (response.body().getErrors().size() == 0)) {
                BaseResponse<CarResponse> body = response.body();
                // Saves the server's id, title, photo, power and moment for the car, using the
                // same power and moment keys that setPower and setTorque write.
                PreferenceUtils.edit().putString(PreferenceUtils.getString(R.string.key_settings_car_id), body.getResult().getId())
                        .putString(PreferenceUtils.getString(R.string.key_settings_selected_car), body.getResult().getTitle())
                        .putString(PreferenceUtils.getString(R.string.key_settings_selected_picture_car), body.getResult().getPhoto())
                        .putString(PreferenceUtils.getString(R.string.key_settings_selected_car_power), body.getResult().getPower().toString())
                        .putString(PreferenceUtils.getString(R.string.key_settings_selected_car_moment), body.getResult().getMoment().toString())
                        .apply();
                // With no target set, because the car id differed from the stored one, navigation
                // is left to setCarData once the device has sent the car fields.
                if (mNextScreen != null)
                    mView.startNextScreen(mNextScreen);
            } else {
                mView.startNextScreen(StartActivity.class);
            }
        }

        @Override
        public void onFailure(Call<BaseResponse<CarResponse>> call, Throwable t) {
            LogUtils.e(TAG, t.getMessage(), t);
            // These four exception types are treated as a missing connection. Anything else gets
            // the generic error text.
            if ((t instanceof SocketTimeoutException) || (t instanceof UnknownHostException) || (t instanceof ConnectException) || (t instanceof NoRouteToHostException)) {
                mView.onShowErrorAlert(R.string.error_bad_request_api_not_internet);
            } else {
                mView.onShowErrorAlert(R.string.error_bad_request_api_default);
            }
        }
    };

    public boolean isIsResumed() {
        return mIsResumed;
    }

    public void setIsResumed(boolean mIsResumed) {
        this.mIsResumed = mIsResumed;
    }

    public SplashPresenter(final SplashView view, Handler handler) {
        super(view, handler);
        // Registers this presenter as the base class listener. updateListener is public, so the
        // registration can be repeated later.
        updateListener();
    }

    public void updateListener() {
        super.setListener(this);
    }

    /**
     * Uses classic Bluetooth when no device name is stored or the stored name contains "C", and
     * BLE otherwise, recording the choice in preferences.
     */
    public void connect(final BluetoothDevice device) {
        mDevice = device;
        String name = PreferenceUtils.getPref().getString(PreferenceUtils.getString(R.string.key_settings_connected_device_name), "");
        if (name.isEmpty() || name.contains("C")) {
            // A classic device that is not bonded is not connected; the user goes to StartActivity
            // instead.
            if (device.getBondState() != BluetoothDevice.BOND_NONE) {
                mBluetoothApi.isClassic = true;
                PreferenceUtils.edit().putBoolean(PreferenceUtils.getString(R.string.key_settings_connected_is_classic), true).apply();
                mBluetoothApi.connect(device);
            } else
                mView.startNextScreen(StartActivity.class);
        } else {
            mBluetoothApi.isClassic = false;
            PreferenceUtils.edit().putBoolean(PreferenceUtils.getString(R.string.key_settings_connected_is_classic), false).apply();
            mBluetoothBLEApi.rescanDevices();

            // The BLE connect runs 2100 ms after the rescan starts, on a Handler bound to the
            // calling thread's Looper.
            new Handler().postDelayed(() -> mBluetoothBLEApi.connect(device), 2100);
        }
    }

    public void loadInfoList() {
        mApiService.getApi().getListInfo().enqueue(mGetInfoListCallback);
    }

    /**
     * Starts the device sequence. The chip reply is handled in sendMessage, and its message 4 form
     * leads to the car-id request.
     */
    public void getDataFromChip() {
        getParamsData(CommandEnum.RS_ID_CHIP);
    }

    private void receiveCarData() {
        // In demo mode no car fields are requested and no progress bar is shown.
        if(!getIsDemo()) {
            mView.onShowProgressBar(true);
            getParamsData(CommandEnum.RS_ID_CAR_VENDOR, CommandEnum.RS_ID_CAR_MODEL, CommandEnum.RS_ID_CAR_MODIFICATION,
                    CommandEnum.RS_ID_CAR_POWER, CommandEnum.RS_ID_CAR_TORQUE);
        }
    }

    /**
     * Stores the vendor. If vendor, model, power and torque are all non-empty, it saves the
     * combined "vendor model modification" title and finishes through setCarData. The modification
     * goes into the title but is not part of the check.
     */
    public void setVendor(String vendor) {
        mVendor = vendor;
        if (mVendor != null && !mVendor.isEmpty() && mModel != null && !mModel.isEmpty()
                && mPower != null && !mPower.isEmpty() && mTorque != null && !mTorque.isEmpty()) {
            PreferenceUtils.edit().putString(PreferenceUtils.getString(R.string.key_settings_selected_car), mVendor + " " + mModel + " " + mMod).apply();
            setCarData();
        }
    }

    /**
     * Modification alone never completes the set, but it rewrites the title if the other four are
     * already present.
     */
    public void setModification(String mod) {
        mMod = mod;
        if (mVendor != null && !mVendor.isEmpty() && mModel != null && !mModel.isEmpty()
                && mPower != null && !mPower.isEmpty() && mTorque != null && !mTorque.isEmpty()) {
            PreferenceUtils.edit().putString(PreferenceUtils.getString(R.string.key_settings_selected_car), mVendor + " " + mModel + " " + mMod).apply();
            setCarData();
        }
    }

    /**
     * Same completion check as setVendor, run after the model is stored.
     */
    public void setModel(String model) {
        mModel = model;
        if (mVendor != null && !mVendor.isEmpty() && mModel != null && !mModel.isEmpty()
                && mPower != null && !mPower.isEmpty() && mTorque != null && !mTorque.isEmpty()) {
            PreferenceUtils.edit().putString(PreferenceUtils.getString(R.string.key_settings_selected_car), mVendor + " " + mModel + " " + mMod).apply();
            setCarData();
        }
    }

    /**
     * Power is saved to preferences at once, unlike vendor and model, so it is kept even if the
     * set never completes.
     */
    public void setPower(String power) {
        mPower = power;
        PreferenceUtils.edit().putString(PreferenceUtils.getString(R.string.key_settings_selected_car_power), power).apply();
        if (mVendor != null && !mVendor.isEmpty() && mModel != null && !mModel.isEmpty()
                && mPower != null && !mPower.isEmpty() && mTorque != null && !mTorque.isEmpty()) {
            setCarData();
        }
    }

    /**
     * Torque is saved at once under the moment key, mirroring setPower.
     */
    public void setTorque(String torque) {
        mTorque = torque;
        PreferenceUtils.edit().putString(PreferenceUtils.getString(R.string.key_settings_selected_car_moment), torque).apply();
        if (mVendor != null && !mVendor.isEmpty() && mModel != null && !mModel.isEmpty()
                && mPower != null && !mPower.isEmpty() && mTorque != null && !mTorque.isEmpty()) {
            setCarData();
        }
    }

    /**
     * Saves brand and model, then opens WorkActivity. It can run more than once if further setters
     * arrive after the set is complete.
     */
    private void setCarData() {
        PreferenceUtils.edit().putString(PreferenceUtils.getString(R.string.key_settings_selected_brand), mVendor)
                .putString(PreferenceUtils.getString(R.string.key_settings_selected_model), mModel)
                .apply();
        mView.startNextScreen(WorkActivity.class);
    }

    @Override
    public void sendMessage(int message, int command, Object data) {
        // Message 2 is treated as carrying the data value for the given command code. Message 4 is
        // acted on only for the chip command.
        if (message == 2) {
            if (command == CommandEnum.RS_ID_CHIP.getCode()) {
                // The token is the first 12 characters with each NUL turned into '0'. For example,
                // "1234", four NULs, then "ABCDEF" becomes "12340000ABCDEF", which is cut to
                // "12340000ABCD". A value shorter than 12 characters makes substring throw
                // StringIndexOutOfBoundsException. The device name saved here later decides
                // between classic and BLE in connect.
                String token = data.toString().replace('\0', '0').substring(0, 12);
                PreferenceUtils.edit().putString(PreferenceUtils.getString(R.string.key_settings_connected_device_name), mDevice.getName())
                        .putString(PreferenceUtils.getString(R.string.key_settings_auth_token), token)
                        .apply();
            } else if (command == CommandEnum.RS_ID_CAR.getCode()) {
                // Any car id other than this literal is looked up on the server. The literal
                // itself disconnects and sends the user to StartActivity.
                if (!"RSMUncfg_CID".equals(data.toString())) {
                    String storedCarId = PreferenceUtils.getPref().getString(PreferenceUtils.getString(R.string.key_settings_car_id), "");
                    // A match with the stored id leaves navigation to the server reply alone.
                    // Otherwise the device is also asked for the car details.
                    if (storedCarId.equals(data.toString()))
                        mNextScreen = WorkActivity.class;
                    else
                        receiveCarData();

                    mApiService.getApi().getCarById(data.toString()).enqueue(mGetCarCallback);
                } else {
                    super.disconnected(true);
                    mView.startNextScreen(StartActivity.class);
                }
            } else if (command == CommandEnum.RS_ID_CAR_VENDOR.getCode()) {
                setVendor(data.toString());
            } else if (command == CommandEnum.RS_ID_CAR_MODEL.getCode()) {
                setModel(data.toString());
            } else if (command == CommandEnum.RS_ID_CAR_MODIFICATION.getCode()) {
                setModification(data.toString());
            } else if (command == CommandEnum.RS_ID_CAR_POWER.getCode()) {
                setPower(data.toString());
            } else if (command == CommandEnum.RS_ID_CAR_TORQUE.getCode()) {
                setTorque(data.toString());
            }
        } else if (message == 4) {
            if (command == CommandEnum.RS_ID_CHIP.getCode()) {
                // Chain step: once the chip request comes back as message 4, the car id is
                // requested.
                getParamsData(CommandEnum.RS_ID_CAR);
            }
        }

        // Every message, handled or not, is forwarded to the activity handler with the command in
        // arg1 and the data in obj.
        Message msg = mActivityHandler.obtainMessage(message);
        msg.arg1 = command;
        msg.obj = data;
        mActivityHandler.sendMessage(msg);
    }
}
