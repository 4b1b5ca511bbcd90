/*
 * Reads engine RPM and the firmware version from the chip, or from the demo service in demo mode,
 * and keeps the last values for EngineSpeedActivity. getInfoFromChip asks for the firmware, and
 * the replies come back through sendMessage. There, message 2 carries the raw payload to decode,
 * and message 4 decides the next request and is forwarded to the activity's handler. Once firmware
 * 3 or newer has been stored, each RPM message 4 asks for RPM again, so the reading repeats for as
 * long as replies keep coming.
 */
package com.ub.gan.ui.enginespeed.presenters;

import android.os.Handler;
import android.os.Message;

import com.ub.gan.R;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.base.presenters.BasePresenter;
import com.ub.gan.ui.enginespeed.views.EngineSpeedView;
import com.ub.gan.utils.LogUtils;
import com.ub.gan.utils.PreferenceUtils;

public class EngineSpeedPresenter extends BasePresenter<EngineSpeedView> {

    /**
     * Stays 0 until a firmware reply or a demo value is parsed, so until then the activity's
     * firmware check treats it as too old.
     */
    private int firmware;
    private int engineSpeed;

    private boolean isTurbo;

    public EngineSpeedPresenter(EngineSpeedView view, Handler handler) {
        super(view, handler);
        super.setListener(this);

        // In demo mode the demo chip key decides isTurbo; otherwise the real chip key does, and
        // both default to false.
        if (PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_is_demo), false))
            isTurbo = PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_chip_demo_is_turbo), false);
        else
            isTurbo = PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_chip_is_turbo), false);
    }

    @Override
    public void sendMessage(int message, int command, Object value) {
        switch (message) {
            case 4:
                final CommandEnum code = CommandEnum.getCommandByCode(command);
                // When the stored firmware is below 3, the RS_ID_FW reply ends here and no RPM
                // request is made.
                if (code != null) switch (code) {
                    case RS_ID_FW:
                        if (firmware >= 3)
                            getParamsData(CommandEnum.RS_ID_RPM);
                        break;
                    case RS_ID_RPM:
                        // Asks for RPM again after every RPM reply, which keeps the reading live.
                        getParamsData(CommandEnum.RS_ID_RPM);
                        break;
                }
                // pass the refresh on to the activity
                Message msg = mActivityHandler.obtainMessage(message);
                msg.arg1 = command;
                msg.obj = value;
                mActivityHandler.sendMessage(msg);
                break;
            case 2:
                final CommandEnum commandEnum = CommandEnum.getCommandByCode(command);
                if (commandEnum != null) switch (commandEnum) {
                    case RS_ID_RPM:
                        // Byte 0 is skipped, and the remaining bytes form one big-endian hex
                        // number: {any, 0x0B, 0xB8} gives "0bb8", which is 3000. A result above
                        // Integer.MAX_VALUE throws NumberFormatException, which is logged, and the
                        // old engineSpeed is kept.
                        byte[] data = (byte[]) value;

                        StringBuilder speed = new StringBuilder();

                        for (int i = 1; i < data.length; i++)
                            speed.append(String.format("%02x", data[i] & 0xff));

                        try {
                            engineSpeed = Integer.parseInt(speed.toString(), 16);
                        } catch (NumberFormatException e) {
                            LogUtils.e(getClass().getSimpleName(), e.getMessage());
                        }
                        break;
                    case RS_ID_FW:
                        byte[] dataFW = (byte[]) value;

                        // Each byte after byte 0 becomes an unsigned decimal part, and the parts
                        // are joined with dots.
                        StringBuilder firmware = new StringBuilder();
                        for (int i = 1; i < dataFW.length; i++) {
                            if (firmware.length() != 0) {
                                firmware.append(".");
                            }
                            firmware.append(dataFW[i] & 0xff);
                        }

                        String fw = firmware.toString();
                        try {
                            // Only the first number is taken, so "3.1.4" gives firmware 3.
                            this.firmware = Integer.valueOf(fw.split("\\.")[0]);
                        } catch (NumberFormatException e) {
                            LogUtils.d(getClass().getSimpleName(), e.getMessage());
                        }
                        break;
                }
                break;

            default:
                sendDefaultMessage(message, command, value);
                break;
        }
    }

    /**
     * A real read shows the progress bar and asks only for the firmware; the RPM request follows
     * from sendMessage. Demo mode shows no progress bar, takes both values from the demo service
     * and redraws the view at once.
     */
    public void getInfoFromChip() {
        if (!getIsDemo()) {
            mView.onShowProgressBar(true);
            getParamsData(CommandEnum.RS_ID_FW);
        } else {
            try {
                // Only the first character is used, so a version string such as "3.2" gives 3.
                firmware = Integer.valueOf(String.valueOf(mDemoService.getFW().charAt(0)));
            } catch (NumberFormatException e) {
                LogUtils.d(getClass().getSimpleName(), e.getMessage());
            }
            engineSpeed = Integer.valueOf(mDemoService.getEngineSpeed());
            mView.updateEngineSpeed();
        }
    }

    /**
     * Called from onStart so that this presenter is set as listener again each time the screen
     * starts.
     */
    public void updateListener() {
        super.setListener(this);
    }

    public int getFirmware() {
        return firmware;
    }

    /**
     * The activity calls this to set the speed to 0 on errors before it redraws.
     */
    public void setEngineSpeed(int engineSpeed) {
        this.engineSpeed = engineSpeed;
    }

    public int getEngineSpeed() {
        return engineSpeed;
    }
}
