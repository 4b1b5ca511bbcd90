/*
 * Drives the car-selection screen. It reads the car parameters already stored on a Bluetooth chip,
 * and after the user picks a car it fetches that car's settings and firmware from the server,
 * builds the chip write commands and reports the result back. The steps form a chain:
 * getCarSettings writes RS_ID_KEY, a type 4 message for that command in sendMessage starts the
 * settings request, the settings callback requests the firmware file, and the file callback posts
 * the file bytes to the activity handler as message 101, while getCarData turns the stored
 * settings and such file bytes into one command queue. Chip messages reach sendMessage, which
 * updates the shared fields (key, versions, selection results) and forwards the message to the
 * activity handler. In demo mode the Bluetooth and server steps are skipped and built-in default
 * settings go to the demo service instead.
 */
package com.ub.gan.ui.car.presenters;

import android.os.Handler;
import android.os.Message;

import com.google.gson.stream.MalformedJsonException;
import com.ub.gan.R;
import com.ub.gan.ui.base.models.BluetoothCommandModel;
import com.ub.gan.ui.base.models.BluetoothCommandType;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.base.presenters.BasePresenter;
import com.ub.gan.ui.car.models.DefaultCarModel;
import com.ub.gan.ui.car.views.SelectCarView;
import com.ub.gan.ui.engineering.models.ProtocolEnum;
import com.ub.gan.ui.work.models.CarModeEnum;
import com.ub.gan.utils.LogUtils;
import com.ub.gan.utils.PreferenceUtils;
import com.ub.gan.utils.api.callbacks.BaseCallback;
import com.ub.gan.utils.api.callbacks.FileCallback;
import com.ub.gan.utils.api.models.request.FailedInstallAutoRequest;
import com.ub.gan.utils.api.models.request.InitChipRequest;
import com.ub.gan.utils.api.models.request.SuccessInstallAutoRequest;
import com.ub.gan.utils.api.models.response.BaseResponse;
import com.ub.gan.utils.api.models.response.BrandResponse;
import com.ub.gan.utils.api.models.response.CarResponse;
import com.ub.gan.utils.api.models.response.CarSettingsResponse;
import com.ub.gan.utils.api.models.response.InitChipResponse;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * mView, mActivityHandler, the API, BLE and demo services, getParamsData, sendCommand and the demo
 * and device-name helpers used below are inherited, not declared here.
 */
public class SelectCarPresenter extends BasePresenter<SelectCarView> {

    private static final String TAG = "SelectCarPresenter";

    /**
     * Brand and model both use BrandResponse, and only their titles are used: for the chip's
     * vendor and model fields, the demo service and the saved preferences.
     */
    private BrandResponse mSelectedBrand;
    private BrandResponse mSelectedModel;
    private CarResponse mSelectedCar;
    /**
     * Settings for the selected car, either the server's result or the defaults from
     * initDefaultCarSettings. getCarData and both install reports read it, so it must be set
     * before they run.
     */
    private CarSettingsResponse mCarResponse;
    /**
     * Name taken from the firmware download's Content-Disposition header, cut to at most 8
     * characters, and written to the chip as RS_ID_CAR_SW_NAME.
     */
    private String mSoftwareName;
    /**
     * Chip key, URL-encoded as UTF-8 when a type 2 RS_ID_KEY message arrives; it is passed with
     * both the settings request and the software request.
     */
    private String mKey;
    /**
     * Held until the chip acknowledges RS_ID_WRITE_SETTING; only then is it saved through
     * setDeviceName.
     */
    private String mDeviceName;
    private String mAddress;
    /**
     * Five unsigned values each, copied from bytes 1 to 5 of the chip's RS_ID_FW and RS_ID_HW
     * values; entries stay null until that value arrives, and sendInfoChip sends them as they
     * stand.
     */
    private Integer[] mFW = new Integer[5];
    private Integer[] mHW = new Integer[5];
    /**
     * Shared by receiveCarData and getHwAndFwAndData. Both skip the chip read once it is 1, so the
     * parameters are requested at most once per presenter, whichever method runs first.
     */
    private int mCountEnter = 0;
    /**
     * Set once the chip's hardware version has been read; the chip is registered when both it and
     * the address are known.
     */
    private boolean mIsHwRead = false;
    /**
     * Built by appendModification, appendPower and appendMoment in that order. Nothing here clears
     * it, so repeated calls keep appending to the same title.
     */
    private StringBuilder mModificationBuilder = new StringBuilder();


    /**
     * Each callback is created once in the constructor and reused for every request of its kind.
     */
    private FileCallback mGetFileCallback;
    private Callback<BaseResponse<CarSettingsResponse>> mGetCarSettingsCallback;
    private BaseCallback<Long> mSuccessInstallAutoCallback;
    private BaseCallback<Long> mFailedInstallAutoCallback;
    private Callback<BaseResponse<InitChipResponse>> mSendInfoChipCallback;


    /**
     * Initializes callbacks and updates listener
     *
     * @param view    View as {@link SelectCarView}
     * @param handler Instance of {@link Handler}
     */
    public SelectCarPresenter(SelectCarView view, Handler handler) {
        super(view, handler);

        // On success this stores the settings and chains the software download with the same key.
        // Any other outcome hides the progress bar and shows an alert, so the chain stops there.
        mGetCarSettingsCallback = new Callback<BaseResponse<CarSettingsResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<CarSettingsResponse>> call, Response<BaseResponse<CarSettingsResponse>> response) {

                // Any status other than 200 goes to the not-valid-device alert below, not to the
                // server's error list.
                if (response.code() == 200) {
                    final BaseResponse<CarSettingsResponse> baseResponse = response.body();
                    if (baseResponse.getErrors().isEmpty()) {
                        mCarResponse = baseResponse.getResult();
                        // mCarResponse is stored before the download starts because getCarData and
                        // the install reports read it once the file has arrived.
                        mApiService.getApi().getSoftware(mCarResponse.getSoftwareId(), mKey)
                                .enqueue(mGetFileCallback);
                    } else {
                        mView.onShowProgressBar(false);
                        // Only the first message under the ALL key is compared. A limit-reached
                        // code there gets its own alert, and every other error map gets the
                        // default one.
                        if (baseResponse.getErrors().containsKey("ALL") && "vehicle.settings.errors.vehicleSettings.limitReached".equals(baseResponse.getErrors().get("ALL").get(0))) {
                            mView.onShowErrorAlert(R.string.error_bad_request_api_max_times_to_update_car);
                        } else {
                            mView.onShowErrorAlert(R.string.error_bad_request_api_default);
                        }
                    }
                } else {
                    mView.onShowProgressBar(false);
                    mView.onShowErrorAlert(R.string.error_not_valid_device);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<CarSettingsResponse>> call, Throwable t) {
                LogUtils.e(TAG, t.getMessage(), t);
                // Timeouts, unknown hosts and malformed JSON count as lost connectivity; any other
                // failure gets the not-valid-device alert.
                if (t instanceof SocketTimeoutException || t instanceof UnknownHostException || t instanceof MalformedJsonException) {

                    // In demo mode a connectivity failure is not shown. Defaults are built, stored
                    // in the demo service with the selected car's fields, and the next screen
                    // opens, the same path getCarSettings takes in demo mode.
                    if(getIsDemo()){
                        initDefaultCarSettings();

                        mDemoService.setCarSettings(
                                mCarResponse,
                                mSelectedBrand.getTitle(),
                                mSelectedModel.getTitle(),
                                mSelectedCar.getTitle(),
                                mSelectedCar.getPower().toString(),
                                mSelectedCar.getMoment().toString(),
                                mSelectedCar.getPhoto(),
                                mSelectedCar.getId());

                        mView.showNextActivity();
                        return;
                    }

                    mView.onShowProgressBar(false);
                    mView.onShowErrorAlert(R.string.error_bad_request_api_not_internet);
                } else {
                    mView.onShowProgressBar(false);
                    mView.onShowErrorAlert(R.string.error_not_valid_device);
                }
            }
        };

        // Reports a finished install to the server. Its response posts message 4 with
        // RS_ID_WRITE_SETTING to the activity handler, which is the message sendMessage held back
        // when the chip acknowledged the write, so the activity only sees it after the server
        // answers.
        mSuccessInstallAutoCallback = new BaseCallback<Long>(TAG) {

            @Override
            public void onHideProgressBar() {
                mView.onShowProgressBar(false);
            }

            @Override
            public void onShowErrorAlert(String message) {
                mView.onShowErrorAlert(message);
            }

            @Override
            public void onGetResponse(Long response) {
                //Notify handler that settings were written
                Message msg = mActivityHandler.obtainMessage(4);
                msg.arg1 = CommandEnum.RS_ID_WRITE_SETTING.getCode();
                mActivityHandler.sendMessage(msg);
            }

        };

        // Failure reports are only logged: errors and responses go to the log, and no alert
        // reaches the view.
        mFailedInstallAutoCallback = new BaseCallback<Long>(TAG) {

            @Override
            public void onHideProgressBar() {
                mView.onShowProgressBar(false);
            }

            @Override
            public void onShowErrorAlert(String message) {
                LogUtils.e("FailedInstall", message);
            }

            @Override
            public void onGetResponse(Long response) {
                LogUtils.d("FailedInstall", "Status - " + response);
            }

        };

        // Receives the firmware file. It first takes the software name from the headers, then
        // posts the whole body as a byte array to the activity handler as message 101.
        mGetFileCallback = new FileCallback(TAG) {

            @Override
            public void onHideProgressBar() {
                mView.onShowProgressBar(false);
            }

            @Override
            public void onShowErrorAlert(String message) {
                mView.onShowErrorAlert(message);
            }

            @Override
            public void onGetResponse(Response<ResponseBody> response) {
                try {

                    //Getting software name from the Content-Disposition header (max 8 chars)
                    String contentDisposition = response.headers().get("Content-Disposition");
                    // The non-greedy pattern takes the first quoted text; for example
                    // filename="ABCDEFGHIJ.bin" gives ABCDEFGHIJ.bin, which the cut below makes
                    // ABCDEFGH. Without a match mSoftwareName keeps its earlier value.
                    Pattern pattern = Pattern.compile("\".+?\"");
                    Matcher matcher = pattern.matcher(contentDisposition);
                    if (matcher.find()) {
                        mSoftwareName = matcher.group().replaceAll("\"", "");
                        if (mSoftwareName.length() > 8) {
                            mSoftwareName = mSoftwareName.substring(0, 8);
                        }
                    }

                    //Passing firmware to activity handler
                    Message msg = mActivityHandler.obtainMessage(101);
                    // bytes() reads the entire body into memory. An IOException while reading
                    // leads to the parse-file alert below, and then no message is posted.
                    msg.obj = response.body().bytes();
                    mActivityHandler.sendMessage(msg);

                } catch (IOException e) {
                    LogUtils.e(TAG, e.getMessage(), e);
                    mView.onShowProgressBar(false);
                    mView.onShowErrorAlert(R.string.error_bad_parse_file);
                }
            }

        };

        // Registers the chip's versions and address. Success is only logged; failures show the
        // no-internet alert or the default alert.
        mSendInfoChipCallback = new Callback<BaseResponse<InitChipResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<InitChipResponse>> call, Response<BaseResponse<InitChipResponse>> response) {
                if (response.code() == 200) {
                    LogUtils.d("Location", "Send successful");
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<InitChipResponse>> call, Throwable t) {
                LogUtils.e(TAG, t.getMessage(), t);
                if (t instanceof SocketTimeoutException || t instanceof UnknownHostException || t instanceof MalformedJsonException) {
                    mView.onShowErrorAlert(R.string.error_bad_request_api_not_internet);
                } else {
                    mView.onShowErrorAlert(R.string.error_bad_request_api_default);
                }
            }
        };


        // Registers this presenter as the listener through the base class, after all callbacks
        // above have been assigned.
        updateListener();
    }

    /**
     * Update current listener
     */
    public void updateListener() {
        super.setListener(this);
    }

    /**
     * Outside demo mode this asks the chip once for vendor, model, modification, power and torque
     * and shows progress, and the values come back through sendMessage. In demo mode the view is
     * filled from the demo service instead.
     */
    public void receiveCarData() {
        if(!getIsDemo()) {
            if (mCountEnter < 1) {
                mCountEnter++;
                mView.onShowProgressBar(true);
                getParamsData(CommandEnum.RS_ID_CAR_VENDOR,
                        CommandEnum.RS_ID_CAR_MODEL,
                        CommandEnum.RS_ID_CAR_MODIFICATION,
                        CommandEnum.RS_ID_CAR_POWER,
                        CommandEnum.RS_ID_CAR_TORQUE);
            }
        }else{
            // The placeholder is shown only when both power and torque are null. If just one is
            // missing or empty the title is empty; with modification 1.6, power 150 and torque 350
            // it reads 1.6 150Hp 350Nm.
            if(mDemoService.getPower() == null && mDemoService.getTorque() == null) {
                mView.setModification(PreferenceUtils.getString(R.string.activity_select_car_modification_placeholder));
            }else {
                String modificationTitle = "";
                if(mDemoService.getPower() != null && !mDemoService.getPower().isEmpty() &&
                   mDemoService.getTorque() != null && !mDemoService.getTorque().isEmpty()) {

                    modificationTitle =
                            mDemoService.getModification() + " " +
                                    mDemoService.getPower() + "Hp " +
                                    mDemoService.getTorque() + "Nm";
                }

                mView.setModification(modificationTitle);

            }

            mView.setVendor(mDemoService.getVendor());
            mView.setModel(mDemoService.getModel());
        }
    }

    /**
     * The selected car supplies id, title, power, torque and photo for the chip commands, the
     * settings request, the demo service and the saved preferences.
     */
    public void setSelectedCar(CarResponse selectedCar) {
        this.mSelectedCar = selectedCar;
    }

    public void setSelectedBrand(BrandResponse selectedBrand) {
        this.mSelectedBrand = selectedBrand;
    }

    public void setSelectedModel(BrandResponse selectedModel) {
        this.mSelectedModel = selectedModel;
    }

    public void appendModification(String modification){
        this.mModificationBuilder.append(modification);
    }

    /**
     * An empty power adds nothing. Otherwise it adds a space, the value and Hp plus a trailing
     * space, so 1.6 TDI, then 150, then 350 gives 1.6 TDI 150Hp 350Nm.
     */
    public void appendPower(String power){
        if(!power.isEmpty()) {
            this.mModificationBuilder.append(" ").append(power).append("Hp ");
        }
    }

    /**
     * The torque follows the power's trailing space directly, without a space of its own; an empty
     * torque adds nothing.
     */
    public void appendMoment(String moment){
        if(!moment.isEmpty()) {
            this.mModificationBuilder.append(moment).append("Nm");
        }
    }

    /**
     * Returns the title built so far, or an empty string before any append.
     */
    public String getModificationTitle(){
        return mModificationBuilder.toString();
    }

    /**
     * Stores the device name for later. Outside demo mode it then writes 0x04 to RS_ID_KEY, and a
     * type 4 message for RS_ID_KEY in sendMessage starts the settings request.
     */
    public void getCarSettings(String deviceName) {
        mView.onShowProgressBar(true);
        mDeviceName = deviceName;

        // Demo mode needs brand, model and car all set, because their titles and the car's power,
        // torque, photo and id go to the demo service.
        if(getIsDemo()){
            initDefaultCarSettings();

            mDemoService.setCarSettings(
                    mCarResponse,
                    mSelectedBrand.getTitle(),
                    mSelectedModel.getTitle(),
                    mSelectedCar.getTitle(),
                    mSelectedCar.getPower().toString(),
                    mSelectedCar.getMoment().toString(),
                    mSelectedCar.getPhoto(),
                    mSelectedCar.getId());

            mView.showNextActivity();
            return;
        }
        List<BluetoothCommandModel> commandModels = new ArrayList<>();
        commandModels.add(new BluetoothCommandModel(CommandEnum.RS_ID_KEY, BluetoothCommandType.WRITE_PARAM, new byte[]{0x04}));
        sendCommand(commandModels);
    }

    /**
     * True only for a non-empty name that differs from the stored one; an unchanged or empty name
     * returns false.
     */
    public boolean checkDeviceName(String deviceName) {
        return !(deviceName.isEmpty() || deviceName.equals(getDeviceName()));
    }

    /**
     * Saves the name at once and moves on, unlike getCarSettings, which saves it only after the
     * settings have been written.
     */
    public void saveDeviceName(String deviceName) {
        super.setDeviceName(deviceName);
        mView.showNextActivity();
    }

    /**
     * Only the car selection is checked.
     */
    public boolean validate() {
        return mSelectedCar != null;
    }


    /**
     * Sending a list of commands to the program channels ECU
     *
     * @param fileData firmware file content
     */
    public void getCarData(byte[] fileData) {
        // use for save all commands
        List<BluetoothCommandModel> commands = new ArrayList<>();

        //Set car settings
        commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_CAR_VENDOR, BluetoothCommandType.WRITE_PARAM, mSelectedBrand.getTitle().getBytes()));
        commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_CAR_MODEL, BluetoothCommandType.WRITE_PARAM, mSelectedModel.getTitle().getBytes()));
        commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_CAR_MODIFICATION, BluetoothCommandType.WRITE_PARAM, mSelectedCar.getTitle().getBytes()));
        commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_CAR_POWER, BluetoothCommandType.WRITE_PARAM, mSelectedCar.getPower().toString().getBytes()));
        commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_CAR_TORQUE, BluetoothCommandType.WRITE_PARAM, mSelectedCar.getMoment().toString().getBytes()));
        // Titles and numbers are sent as the bytes of their string form in the default charset;
        // for example power 150 is sent as the three characters 1, 5 and 0.
        commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_CAR, BluetoothCommandType.WRITE_PARAM, mSelectedCar.getId().getBytes()));

        //Set default mode from current selected device
        commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_MODE, BluetoothCommandType.WRITE_PARAM, new byte[]{(byte) mCarResponse.getDefaultMode().getValue()}));

        //Set config count
        commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_CONFIG_COUNT, BluetoothCommandType.WRITE_PARAM, new byte[]{0x63}));

// RS_ID_READY depends on the stored chip turbo flag alone, while isTurbo below switches to the
// demo chip's flag in demo mode.
if ( PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_chip_is_turbo), false)) {
        commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_READY, BluetoothCommandType.DEFAULT, null));
}
        // Turbo chips get per-mode channel tables and a warm-up timer; other chips get a single
        // three-byte activation command instead.
        boolean isTurbo = (PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_is_demo), false))
                ? PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_chip_demo_is_turbo), false)
                : PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_chip_is_turbo), false);

        if(isTurbo) {
            /**
             * Determine the channels for all modes
             */
            for (CarSettingsResponse.ModeEnum mode : mCarResponse.getModes().keySet()) {

                CarSettingsResponse.ModeContent modeContent = mCarResponse.getModes().get(mode);

                // Each mode's table holds 2 header bytes plus 3 bytes per channel, so a mode with
                // 2 channels gives 8 bytes, and channel n fills the three bytes starting at 2 + 3
                // * (n - 1).
                byte[] mode_settings = new byte[(modeContent.getChannel().size() * 3) + 2];
                // First two bytes: the mode and synchronization
                mode_settings[0] = (byte) (mode.getValue() & 0xFF);
                mode_settings[1] = (modeContent.isSync()) ? (byte) 0x01 : (byte) 0x00;

                for (Integer channelNumber : modeContent.getChannel().keySet()) {

                    // A null channel number, a number below 1, or one whose three bytes would run
                    // past the table is logged and skipped, and its bytes stay zero. With 2
                    // channels (8 bytes) channel 2 starts at 5 and ends at 8, which fits, while
                    // channel 3 would start at 8 and is skipped; numbering such as 1 and 3
                    // therefore drops channel 3.
                    if (channelNumber == null || channelNumber < 1
                            || (((channelNumber - 1) * 3) + 2) + 3 > mode_settings.length) {
                        LogUtils.e(TAG, "Channel number out of range: " + channelNumber);
                        continue;
                    }

                    CarSettingsResponse.ChannelContent channelContent = modeContent.getChannel().get(channelNumber);
                    // Each value string is parsed as a decimal int and only its low 8 bits are
                    // kept, so 300 becomes 44. An empty string gives 0, and a non-numeric one
                    // throws NumberFormatException out of getCarData before anything is sent.
                    for (int i = 0; i < 3; ++i) {
                        switch (i) {
                            case 0: {
                                mode_settings[(((channelNumber - 1) * 3) + 2) + i] =
                                        (channelContent.getValue1().isEmpty()) ? 0x00 : (byte) (Integer.valueOf(channelContent.getValue1()) & 0xFF);
                                break;
                            }
                            case 1: {
                                mode_settings[(((channelNumber - 1) * 3) + 2) + i] =
                                        (channelContent.getValue2().isEmpty()) ? 0x00 : (byte) (Integer.valueOf(channelContent.getValue2()) & 0xFF);
                                break;
                            }
                            case 2: {
                                mode_settings[(((channelNumber - 1) * 3) + 2) + i] =
                                        (channelContent.getValue3().isEmpty()) ? 0x00 : (byte) (Integer.valueOf(channelContent.getValue3()) & 0xFF);
                                break;
                            }
                        }
                    }
                }
                // The table is queued under the mode's own value first; the copies below repeat it
                // under related mode codes.
                commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_MODE_SETTING, BluetoothCommandType.WRITE_PARAM, mode_settings));


                //DMCustom mode
                if(CarSettingsResponse.ModeEnum.DYNAMIC.equals(mode)) {
                    byte[] DMCustom = Arrays.copyOf(mode_settings, mode_settings.length);
                    DMCustom[0] = (byte) CarModeEnum.CUSTOM_BY_USER.getCode();
                    commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_MODE_SETTING, BluetoothCommandType.WRITE_PARAM, DMCustom));
                    DMCustom = Arrays.copyOf(mode_settings, mode_settings.length);
                    DMCustom[0] = (byte) CarModeEnum.CUSTOM_BY_GAN.getCode();
                    commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_MODE_SETTING, BluetoothCommandType.WRITE_PARAM, DMCustom));
                    DMCustom = Arrays.copyOf(mode_settings, mode_settings.length);
                    DMCustom[0] = (byte) CarModeEnum.SMART_DYNAMIC.getCode();
                    commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_MODE_SETTING, BluetoothCommandType.WRITE_PARAM, DMCustom));
                }
                //ECOCustom mode
                if(CarSettingsResponse.ModeEnum.ECO.equals(mode)) {
                    // Eco and sport each get one extra copy, under their smart mode code.
                    byte[] ECOCustom = Arrays.copyOf(mode_settings, mode_settings.length);
                    ECOCustom[0] = (byte) CarModeEnum.SMART_ECO.getCode();
                    commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_MODE_SETTING, BluetoothCommandType.WRITE_PARAM, ECOCustom));
                }
                //SPORTCustom mode
                if(CarSettingsResponse.ModeEnum.SPORT.equals(mode)) {
                    byte[] SPORTCustom = Arrays.copyOf(mode_settings, mode_settings.length);
                    SPORTCustom[0] = (byte) CarModeEnum.SMART_SPORT.getCode();
                    commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_MODE_SETTING, BluetoothCommandType.WRITE_PARAM, SPORTCustom));
                }
            }
            // Set default timer warmup
            byte[] default_warmup = new byte[2];
            // The warm-up value goes high byte first, so 300 gives 0x01, 0x2C; a missing value
            // gives two zero bytes.
            if (null == mCarResponse.getDefaultWarmUp()) {
                default_warmup[0] = 0x00;
                default_warmup[1] = 0x00;
            } else {
                default_warmup[0] = (byte) ((mCarResponse.getDefaultWarmUp() >> 8) & 0xFF);
                default_warmup[1] = (byte) (mCarResponse.getDefaultWarmUp() & 0xFF);
            }
            commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_TIMER, BluetoothCommandType.WRITE_PARAM, default_warmup));
        } else {
            // Set settings auto/manual correct mode
            StringBuilder activation = new StringBuilder();
            // The binary string is built right to left. AUTO activation gives 100. Manual
            // activation adds one digit for index 0 and then one for index 1, where only the index
            // equal to getActivationIndex is 1, then a leading 0: index 1 gives 010, index 0 gives
            // 001, and a null or out-of-range index gives 000.
            if (CarSettingsResponse.SettingsEnum.AUTO.equals(mCarResponse.getActivationType())) {
                activation.insert(0, "100");
            } else {
                for (int i = 0; i < 2; i++) {
                    if (null != mCarResponse.getActivationIndex() && i == mCarResponse.getActivationIndex()) {
                        activation.insert(0, "1");
                    } else {
                        activation.insert(0, "0");
                    }
                }
                activation.insert(0, "0");
            }
            // The interface bit is set for both interface types
            if (CarSettingsResponse.SettingsEnum.AUTO.equals(mCarResponse.getInterfaceType())) {
                activation.insert(0, "1");
            } else {
                activation.insert(0, "1");
            }

            // The string is read in base 2, so AUTO gives 1100 = 12, manual with index 1 gives
            // 1010 = 10, and manual with index 0 gives 1001 = 9. Both channel bytes are sent as
            // zero.
            int bytes = Integer.parseInt(activation.toString(), 2);
            int ch12 = 0x00;
            int ch34 = 0x00;
            byte[] activate = new byte[]{(byte) (bytes & 0xFF), (byte) (ch12 & 0xFF), (byte) (ch34 & 0xFF)};

            commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_MS_ACTIVATION, BluetoothCommandType.WRITE_PARAM, activate));
        }

        //Set car SW name
        commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_CAR_SW_NAME, BluetoothCommandType.WRITE_PARAM, mSoftwareName.getBytes()));

        // Packages of 256 bytes: 2 bytes index, data, 2 bytes checksum
        int packages = (int) Math.ceil(fileData.length / 256.0);
        for (int i = 0; i < packages; ++i) {
            byte[] data = new byte[260];
            // The package index goes low byte first, so package 300 is sent as 0x2C, 0x01; indexes
            // above 65535 wrap in these two bytes.
            data[0] = (byte) (i & 0xFF);
            data[1] = (byte) ((i >> 8) & 0xFF);

            // The checksum starts with the command code and both index bytes, then adds each file
            // byte as an unsigned value from 0 to 255. Only its low 16 bits are stored, low byte
            // first, in the last two bytes.
            int sum = CommandEnum.RS_ID_SW_CAR.getCode() + (data[0] & 0xFF) + (data[1] & 0xFF);
            for (int j = 0; j < 256 && (i * 256) + j < fileData.length; ++j) {
                data[j + 2] = fileData[(i * 256) + j];
                sum += fileData[(i * 256) + j] & 0xFF;
            }

            data[data.length - 2] = (byte) (sum & 0xFF);
            data[data.length - 1] = (byte) ((sum >> 8) & 0xFF);

            commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_SW_CAR, BluetoothCommandType.WRITE_PARAM, data));
        }

        // Write Size
        byte[] sizeData = new byte[2];
        // Only the low 16 bits of the file length are sent, low byte first, so 600 gives 0x58,
        // 0x02.
        sizeData[0] = (byte) (fileData.length & 0xFF);
        sizeData[1] = (byte) ((fileData.length >> 8) & 0xFF);
        commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_WRITE_SW_CAR, BluetoothCommandType.WRITE_PARAM, sizeData));

        // Check Setting
        commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_CHECK_SETTING, BluetoothCommandType.DEFAULT, null));

        // Write Setting
        commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_WRITE_SETTING, BluetoothCommandType.DEFAULT, null));

        // Turbo chips then get the warm-up timer again, this time with a third byte of 0x01, and
        // the settings are checked and written a second time.
        if(isTurbo) {
            //Set default timer warmup
            final int warmUp = (mCarResponse.getDefaultWarmUp()) != null ? mCarResponse.getDefaultWarmUp() : 0;
            byte[] timer = new byte[]{
                    (byte) ((warmUp >> 8) & 0xFF),
                    (byte) (warmUp & 0xFF),
                    (byte) (0x01)
            };
            commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_TIMER, BluetoothCommandType.WRITE_PARAM, timer));

            // Again check and write setting
            commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_CHECK_SETTING, BluetoothCommandType.DEFAULT, null));
            commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_WRITE_SETTING, BluetoothCommandType.DEFAULT, null));
        }
        // The whole list goes out in one sendCommand call, in the order it was built here.
        sendCommand(commands);
    }

    /**
     * Same as receiveCarData, but also reads the firmware and hardware versions. The RS_ID_HW
     * reply later sends them to the server, with the address (see saveCurrentAddress).
     */
    public void getHwAndFwAndData() {
        if(!getIsDemo()){
            // After either reading method has run once this one no longer reads, and the demo
            // branch below matches the one in receiveCarData.
            if (mCountEnter == 1) return;

            mCountEnter++;
            mView.onShowProgressBar(true);
            getParamsData(CommandEnum.RS_ID_CAR_VENDOR,
                    CommandEnum.RS_ID_CAR_MODEL,
                    CommandEnum.RS_ID_CAR_MODIFICATION,
                    CommandEnum.RS_ID_CAR_POWER,
                    CommandEnum.RS_ID_CAR_TORQUE,
                    CommandEnum.RS_ID_FW,
                    CommandEnum.RS_ID_HW);
        }else{
            if(mDemoService.getPower() == null && mDemoService.getTorque() == null) {
                mView.setModification(PreferenceUtils.getString(R.string.activity_select_car_modification_placeholder));
            }else {
                String modificationTitle = "";
                if(mDemoService.getPower() != null && !mDemoService.getPower().isEmpty() &&
                        mDemoService.getTorque() != null && !mDemoService.getTorque().isEmpty()) {

                    modificationTitle =
                            mDemoService.getModification() + " " +
                                    mDemoService.getPower() + "Hp " +
                                    mDemoService.getTorque() + "Nm";
                }

                mView.setModification(modificationTitle);

            }

            mView.setVendor(mDemoService.getVendor());
            mView.setModel(mDemoService.getModel());
        }
    }

    /**
     * The location fix may come after the chip's replies, so the chip is registered by whichever
     * of the two comes last. Both run under this lock, as the replies arrive on the link's thread.
     */
    public synchronized void saveCurrentAddress(String address) {
        // Each call made after the hardware version was read sends the registration again, so
        // repeated location fixes register the chip repeatedly.
        this.mAddress = address;
        if (mIsHwRead) sendInfoChip();
    }

    /**
     * Sends the address and both version arrays as they stand at call time; entries not yet filled
     * from a type 2 message are null.
     */
    private void sendInfoChip() {
        InitChipRequest initChipRequest = new InitChipRequest();
        initChipRequest.setAddress(mAddress);
        initChipRequest.setFirmwareVersion(mFW);
        initChipRequest.setHardwareVersion(mHW);
        mApiService.getApi().initChip(initChipRequest).enqueue(mSendInfoChipCallback);
    }

    /**
     * Builds settings without the server: dynamic default mode, activation index 1, the HS_CAN
     * ordinal as interface index, and four modes whose contents come from DefaultCarModel, with
     * GAN reusing the eco content.
     */
    private void initDefaultCarSettings() {

        DefaultCarModel defaultCarModel = new DefaultCarModel();


        mCarResponse = new CarSettingsResponse();
        mCarResponse.setDefaultMode(CarSettingsResponse.ModeEnum.DYNAMIC);

        mCarResponse.setActivationType((defaultCarModel.isAutoProtocol()) ? CarSettingsResponse.SettingsEnum.AUTO : CarSettingsResponse.SettingsEnum.MANUAL);
        mCarResponse.setActivationIndex(0x01);
        mCarResponse.setInterfaceType((defaultCarModel.isAutoStby()) ? CarSettingsResponse.SettingsEnum.AUTO : CarSettingsResponse.SettingsEnum.MANUAL);
        mCarResponse.setInterfaceIndex(ProtocolEnum.HS_CAN.ordinal());

        mCarResponse.addMode(CarSettingsResponse.ModeEnum.DYNAMIC, defaultCarModel.getDynamic());
        mCarResponse.addMode(CarSettingsResponse.ModeEnum.SPORT, defaultCarModel.getSport());
        mCarResponse.addMode(CarSettingsResponse.ModeEnum.GAN, defaultCarModel.getEco());
        mCarResponse.addMode(CarSettingsResponse.ModeEnum.ECO, defaultCarModel.getEco());
    }

    /**
     * Delegates to mBluetoothBLEApi so the caller can move the BLE command queue on.
     */
    public void continueQueueCommand() {
        mBluetoothBLEApi.continueQueueCommand();
    }

    /**
     * Handles each chip message by type: type 4 acts on the acknowledged command, type 3 carries
     * error bytes, and type 2 carries a command's value. Every message except the
     * RS_ID_WRITE_SETTING acknowledgement is then forwarded to the activity handler with the same
     * type, command and value.
     */
    @Override
    public void sendMessage(int type, int command, Object value) {
        switch (type) {
            case 4: {
                // Once the settings are written, the selection and device name are saved and
                // success is reported. The return holds this message back, and only the success
                // callback posts it.
                if (command == CommandEnum.RS_ID_WRITE_SETTING.getCode()) {
                    PreferenceUtils.edit()
                            .putString(PreferenceUtils.getString(R.string.key_settings_car_id), mSelectedCar.getId())
                            .putString(PreferenceUtils.getString(R.string.key_settings_selected_brand), mSelectedBrand.getTitle())
                            .putString(PreferenceUtils.getString(R.string.key_settings_selected_model), mSelectedModel.getTitle())
                            .putString(PreferenceUtils.getString(R.string.key_settings_selected_car), mSelectedCar.getTitle())
                            .putString(PreferenceUtils.getString(R.string.key_settings_selected_picture_car), mSelectedCar.getPhoto())
                            .putString(PreferenceUtils.getString(R.string.key_settings_selected_car_power), mSelectedCar.getPower().toString())
                            .putString(PreferenceUtils.getString(R.string.key_settings_selected_car_moment), mSelectedCar.getMoment().toString())
                            .apply();

                    super.setDeviceName(mDeviceName);
                    mApiService.getApi().sendSuccessInstallAuto(new SuccessInstallAutoRequest(mCarResponse.getId()))
                            .enqueue(mSuccessInstallAutoCallback);
                    return;
                } else if (command == CommandEnum.RS_ID_KEY.getCode()) {
                    // The key must already be stored from the type 2 RS_ID_KEY message, since it
                    // goes into the settings request.
                    mApiService.getApi().getCarSettings(mSelectedCar.getId(), mKey).enqueue(mGetCarSettingsCallback);
                } else if (command == CommandEnum.RS_ID_HW.getCode()) {
                    // Uses the same lock as saveCurrentAddress; if the address has not arrived
                    // yet, registration waits for it.
                    synchronized (this) {
                        mIsHwRead = true;
                        if (mAddress != null) sendInfoChip();
                    }
                }
                break;
            }
            case 3: {
                // Each error byte is read as unsigned and named by its command, or written as its
                // decimal number when no command matches; for example byte -1 with no match
                // becomes 255. When there is no value or no bytes, nothing is sent.
                FailedInstallAutoRequest failedRequest = new FailedInstallAutoRequest();
                if (value != null) {
                    failedRequest.setSettingsId(mCarResponse.getId());
                    for (int error : (byte[]) value) {
                        CommandEnum cmd = CommandEnum.getCommandByCode(error & 0xFF);
                        failedRequest.getErrors().add(cmd != null ? cmd.toString() : String.valueOf(error & 0xFF));
                    }
                }
                if (!failedRequest.getErrors().isEmpty()) {
                    mApiService.getApi().sendFailedInstallAuto(failedRequest).enqueue(mFailedInstallAutoCallback);
                }
                break;
            }
            case 2: {
                if (command == CommandEnum.RS_ID_KEY.getCode()) {
                    try {
                        // URL-encoding keeps the key usable as a request parameter; if encoding
                        // throws, the raw text is used instead.
                        mKey = URLEncoder.encode(value.toString(), "UTF-8");
                    } catch (Exception ex) {
                        mKey = value.toString();
                    }
                } else if (command == CommandEnum.RS_ID_FW.getCode()) {
                    byte[] array = (byte[]) value;
                    // Byte 0 is skipped and bytes 1 to 5 are stored as unsigned values, so the
                    // value must hold at least 6 bytes or the index throws.
                    for (int i = 0; i < mFW.length; i++) {
                        mFW[i] = array[i + 1] & 0xFF;
                    }
                } else if (command == CommandEnum.RS_ID_HW.getCode()) {
                    byte[] array = (byte[]) value;
                    for (int i = 0; i < mHW.length; i++) {
                        mHW[i] = array[i + 1] & 0xFF;
                    }
                }
                break;
            }

        }
        // forward to activity's handler
        Message msg = mActivityHandler.obtainMessage(type);
        msg.arg1 = command;
        msg.obj = value;
        mActivityHandler.sendMessage(msg);
    }
}
