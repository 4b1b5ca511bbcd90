/*
 * Gathers device details for the about screen and hands them to the view as one text block. In
 * demo mode, loadContent fills every field from the demo service at once. Otherwise it asks the
 * server for a configuration count and then queries the chip. sendMessage stores each value the
 * device returns and advances the sequence: the config count leads to a key write, and the key
 * leads to an activation read unless the chip is turbo. Later completions go on to the activity's
 * handler, and getFullContent assembles the stored fields into the text.
 */
package com.ub.gan.ui.about.presenters;

import android.os.Handler;
import android.os.Message;

import com.ub.gan.R;
import com.ub.gan.ui.about.views.AboutView;
import com.ub.gan.ui.base.models.BluetoothCommandModel;
import com.ub.gan.ui.base.models.BluetoothCommandType;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.base.presenters.BasePresenter;
import com.ub.gan.ui.engineering.models.ProtocolEnum;
import com.ub.gan.utils.LogUtils;
import com.ub.gan.utils.PreferenceUtils;
import com.ub.gan.utils.api.models.response.BaseResponse;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AboutPresenter extends BasePresenter<AboutView> {

    //region CONST

    private static final String TAG = "AboutPresenter";

    //endregion

    //region VARS

    private String mRSChip;
    /**
     * Hardware and firmware are dotted decimal strings built from the byte payloads in
     * sendMessage.
     */
    private String mRSHW;
    private String mRSFW;
    private String mRSSWCarName;
    /**
     * Set from the server result, or to an empty string when that request fails.
     */
    private String mRSCfgCount;

    /**
     * Both are display strings built from the activation response, such as "AUTO, S" for mStby.
     */
    private String mStby;
    private String mProtocol;
    /**
     * Overwritten only when the activation response yields a usable index, so an unmatched
     * response leaves the earlier selection.
     */
    private ProtocolEnum mSelectedProtocolEnum;

    /**
     * Fixed at construction; it decides the branch after the key step and whether getFullContent
     * adds the second line.
     */
    private boolean mIsTurbo;

    private String mKey;

    //endregion

    //region CALLBACK

    private Callback<BaseResponse<Integer>> mGetCarCountFirmwaresCallback = new Callback<BaseResponse<Integer>>() {
        @Override
        public void onResponse(Call<BaseResponse<Integer>> call, Response<BaseResponse<Integer>> response) {
            // Success needs both HTTP 200 and an empty error list; only then is the count kept and
            // the chip queried, otherwise loading stops with a device error.
            if (response.code() == 200 && response.body().getErrors().size() == 0) {
                BaseResponse<Integer> responseBody = response.body();
                mRSCfgCount = String.valueOf(responseBody.getResult());
                getInfoFromChip();
            } else {
                mView.onShowProgressBar(false);
                mView.onShowErrorAlert(R.string.error_not_valid_device);
            }
        }

        @Override
        public void onFailure(Call<BaseResponse<Integer>> call, Throwable t) {
            LogUtils.e(TAG, t.getMessage(), t);
            mView.onShowProgressBar(false);

            // A failed request still goes on to read the chip, with the count shown as empty; the
            // alert is then picked by exception type, network ones getting the no-internet message
            // and anything else the device one.
            mRSCfgCount = "";
            getInfoFromChip();

            if (t instanceof SocketTimeoutException
                    || t instanceof UnknownHostException
                    || t instanceof ConnectException
                    || t instanceof NoRouteToHostException) {
                mView.onShowErrorAlert(R.string.error_bad_request_api_not_internet);
            } else {
                mView.onShowErrorAlert(R.string.error_not_valid_device);
            }
        }
    };

    //endregion

    //region CONSTRUCTOR

    public AboutPresenter(AboutView activity, Handler handler) {
        super(activity, handler);
        super.setListener(this);

        // In demo mode the turbo flag comes from the demo key, otherwise from the real chip's key;
        // both default to false.
        if(PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_is_demo), false)) {
            mIsTurbo = PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_chip_demo_is_turbo), false);
        } else {
            mIsTurbo = PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_chip_is_turbo), false);
        }
    }

    //endregion

    //region LOAD

    public void loadContent() {
        // Live mode finishes asynchronously through the callback and the device replies; demo mode
        // fills every field synchronously and reports loaded right away.
        if(!getIsDemo()) {
            mView.onShowProgressBar(true);
            mApiService.getApi().getActualCountFirmwares().enqueue(mGetCarCountFirmwaresCallback);
        } else {
            mRSChip = mDemoService.getChipId();
            mRSHW = mDemoService.getHW();
            mRSFW = mDemoService.getFW();
            mRSCfgCount = mDemoService.getCfgCount();

            mRSSWCarName = mDemoService.getSVCarName();

            mStby = mDemoService.getStby();
            mProtocol = mDemoService.getProtocol();

            mView.onLoadedData();
        }
    }

    public String getFullContent() {
        StringBuilder content = new StringBuilder();
        content.append(PreferenceUtils.getString(R.string.activity_about_content, mRSChip, mRSFW, mRSHW, mRSSWCarName, mRSCfgCount));

        // Turbo chips skip the protocol and standby line, so their text holds only the first
        // block.
        if(!mIsTurbo) {
            content.append("\n");
            content.append(PreferenceUtils.getString(R.string.activity_about_content_universally, mProtocol, mStby));
        }
        return content.toString();
    }

    //endregion

    //region BLUETOOTH

    @Override
    public void sendMessage(int code, int who, Object result) {
        switch (code) {
            case 2:
                CommandEnum command = CommandEnum.getCommandByCode(who);
                switch (command) {
                    case RS_ID_CHIP:
                        // Longer chip ids are cut to their first 12 characters; shorter ones are
                        // kept whole.
                        if (result.toString().length() > 12) {
                            mRSChip = result.toString().substring(0, 12);
                        } else {
                            mRSChip = result.toString();
                        }
                        break;
                    case RS_ID_HW:
                        byte[] hwBytes = (byte[]) result;
                        StringBuilder HW = new StringBuilder();
                        // Byte 0 is skipped and the rest print unsigned, joined by dots: bytes {9,
                        // 1, 2, -1} give "1.2.255".
                        for (int i = 1; i < hwBytes.length; i++) {
                            if (HW.length() != 0) {
                                HW.append(".");
                            }
                            HW.append(hwBytes[i] & 0xFF);
                        }
                        mRSHW = HW.toString();
                        break;
                    case RS_ID_FW:
                        byte[] fwBytes = (byte[]) result;
                        StringBuilder FW = new StringBuilder();
                        // Same layout as the hardware bytes: index 0 is dropped and each later
                        // byte prints as 0 to 255.
                        for (int i = 1; i < fwBytes.length; i++) {
                            if (FW.length() != 0) {
                                FW.append(".");
                            }
                            FW.append(fwBytes[i] & 0xFF);
                        }
                        mRSFW = FW.toString();
                        break;
                    case RS_ID_CAR_SW_NAME:
                        mRSSWCarName = result.toString();
                        break;
                    case RS_ID_MS_ACTIVATION:
                        byte[] res = (byte[]) result;

                        // res[1] becomes a binary string padded on the left to four digits, and
                        // the flags read it left to right: 5 gives "0101", so standby-auto and S
                        // are set and auto and U are not. A value of 16 or more gives more than
                        // four digits, and only the leftmost four are read.
                        StringBuilder dec = new StringBuilder(Integer.toBinaryString(res[1] & 0xFF));
                        while(dec.length()<4) dec.insert(0,"0");
                        String bin = dec.toString();

                        boolean selAuto = false;
                        boolean selSTBY = false;
                        boolean selU = false;
                        boolean selS = false;

                        int bitPosition = 0;
                        // Each pass sets one flag from its character; after padding the length
                        // checks always pass.
                        while (bitPosition < 4) {
                            switch (bitPosition) {
                                case 0:
                                    selAuto =  bin.length() > 0 && bin.charAt(0) == '1';
                                    break;
                                case 1:
                                    selSTBY =  bin.length() > 1 && bin.charAt(1) == '1';
                                    break;
                                case 2:
                                    selU =  bin.length() > 2 && bin.charAt(2) == '1';
                                    break;
                                case 3:
                                    selS =  bin.length() > 3 && bin.charAt(3) == '1';
                                    break;
                            }
                            bitPosition++;
                        }

                        int protocol = 0;
                        String binP;
                        // The protocol bits come from res[2], or from res[3] when res[2] is zero.
                        if(res[2] == 0) {
                            int dataP = res[3] & 0xFF;
                            binP = Integer.toBinaryString(dataP);
                        } else {
                            int dataP = res[2] & 0xFF;
                            binP = Integer.toBinaryString(dataP);
                        }

                        // the protocol index is the position of the lowest set bit
                        int i = binP.length() - 1;
                        // Trailing zeros are counted from the right: res[2] = 0x04 with res[3] = 0
                        // gives "100", index 2, plus 8 because res[3] is zero, so 10; res[2] = 0
                        // with res[3] = 0x02 gives index 1 with no offset. If the chosen byte is
                        // zero no '1' is found and the selection stays as it was.
                        while(i>=0) {
                            if(binP.charAt(i) != '1') {
                                i--;
                                protocol++;
                            } else {
                                if(res[3] == 0) {
                                    protocol = protocol + 8;
                                }
                                // An index past the enum's range maps to HS_CAN only when it is
                                // exactly 15; any other out-of-range index keeps the earlier
                                // selection.
                                if(protocol < ProtocolEnum.values().length) {
                                    mSelectedProtocolEnum = ProtocolEnum.values()[protocol];
                                } else {
                                    if(protocol == 15) {
                                        mSelectedProtocolEnum = ProtocolEnum.HS_CAN;
                                    }
                                }
                                break;
                            }
                        }

                        String stbyType = "not selected";
                        // S wins when both standby bits are set, and neither set reads as "not
                        // selected".
                        if (!selS && !selU) {
                            stbyType = "not selected";
                        } else {
                            stbyType = selS ? "S" : "U";
                        }

                        // Combines mode and protocol, e.g. "MANUAL, not selected" when no protocol
                        // has ever been resolved.
                        mProtocol = (selAuto ? "AUTO" : "MANUAL") + (mSelectedProtocolEnum != null ? ", " + mSelectedProtocolEnum.getTitle() : ", not selected");
                        mStby = (selSTBY ? "AUTO, " : "MANUAL, ") + stbyType;
                        break;
                    case RS_ID_KEY:
                        try {
                            // The key is percent-encoded as UTF-8; if encoding throws, the raw
                            // text is kept.
                            mKey = URLEncoder.encode(result.toString(), "UTF-8");
                        } catch (Exception e) {
                            mKey = result.toString();
                        }
                        break;
                }
                break;
            case 4:
                // Completions drive the next step: the config count is not passed to the activity
                // but triggers a write of byte 0x04 to the key parameter.
                if (who == CommandEnum.RS_ID_CONFIG_COUNT.getCode()) {
                    List<BluetoothCommandModel> commands = new ArrayList<>();
                    commands.add(new BluetoothCommandModel(CommandEnum.RS_ID_KEY, BluetoothCommandType.WRITE_PARAM, new byte[]{0x04}));
                    sendCommand(commands);
                } else if (CommandEnum.RS_ID_KEY.getCode() == who) {
                    // Turbo chips stop here and tell the activity with no payload; other chips
                    // read the activation data next.
                    if(mIsTurbo) {
                        Message message = mActivityHandler.obtainMessage(code);
                        message.arg1 = who;
                        mActivityHandler.sendMessage(message);
                    } else {
                        getParamsData(CommandEnum.RS_ID_MS_ACTIVATION);
                    }
                } else {
                    // Any other completion goes to the activity with its command and payload; the
                    // activity reads a write-setting payload as a delay in seconds.
                    Message message = mActivityHandler.obtainMessage(code);
                    message.arg1 = who;
                    message.obj = result;
                    mActivityHandler.sendMessage(message);
                }
                break;
            default:
                // Codes other than 2 and 4 are handled by the base presenter.
                sendDefaultMessage(code, who, result);
        }
    }

    private void getInfoFromChip() {
        // The config count is listed last; its completion in sendMessage is what starts the key
        // step.
        getParamsData(CommandEnum.RS_ID_CHIP, CommandEnum.RS_ID_CAR_SW_NAME, CommandEnum.RS_ID_FW, CommandEnum.RS_ID_HW, CommandEnum.RS_ID_CONFIG_COUNT);
    }

    //endregion
}
