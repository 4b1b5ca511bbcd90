package com.ub.gan.work;

import static com.ub.gan.ui.work.models.CarModeEnum.CUSTOM_BY_GAN;
import static com.ub.gan.ui.work.models.CarModeEnum.DYNAMIC;
import static com.ub.gan.ui.work.models.CarModeEnum.ECO;
import static com.ub.gan.ui.work.models.CarModeEnum.ERROR;
import static com.ub.gan.ui.work.models.CarModeEnum.SMART_DYNAMIC;
import static com.ub.gan.ui.work.models.CarModeEnum.SMART_ECO;
import static com.ub.gan.ui.work.models.CarModeEnum.SMART_SPORT;
import static com.ub.gan.ui.work.models.CarModeEnum.SPORT;
import static com.ub.gan.ui.work.models.CarModeEnum.STOCK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.ub.gan.R;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.work.models.CarModeEnum;
import com.ub.gan.ui.work.presenters.WorkPresenter;
import com.ub.gan.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The rules the Work screen rests on: the modes a chip offers and their codes, and how the
 * presenter reads the chip's replies as both links hand them over (a one-byte reply as a Byte,
 * the timer, firmware and engine speed as the whole frame, its code first).
 */
@RunWith(RobolectricTestRunner.class)
public class WorkRulesTest {

    @Test
    public void modeListsAndCodes() {
        assertEquals(Arrays.asList(DYNAMIC, ECO, STOCK), CarModeEnum.getMustangModes());
        setTurbo("GT");
        assertEquals(Arrays.asList(SPORT, DYNAMIC, ECO, STOCK), CarModeEnum.getTurboModes());
        setTurbo("GTL");
        assertEquals(Arrays.asList(DYNAMIC, ECO, STOCK), CarModeEnum.getTurboModes());

        for (CarModeEnum mode : CarModeEnum.values()) {
            assertEquals(mode == ERROR ? STOCK : mode, CarModeEnum.getModeByCode(mode.getCode()));
        }
        assertEquals(STOCK, CarModeEnum.getModeByCode(9));
        // A smart mode looks like its plain one; only its code differs.
        assertEquals(Arrays.asList(ECO.getTitleResId(), DYNAMIC.getTitleResId(), SPORT.getTitleResId()),
                Arrays.asList(SMART_ECO.getTitleResId(), SMART_DYNAMIC.getTitleResId(), SMART_SPORT.getTitleResId()));
    }

    @Test
    public void modeRepliesSelectTheModeAndAddTheCustomOneOnce() {
        setTurbo("GT");
        final WorkPresenter presenter = new WorkPresenter(null, new Handler(Looper.getMainLooper()));

        mode(presenter, 3);
        assertEquals(SPORT, presenter.getCarMode());
        mode(presenter, 5);
        mode(presenter, 5);
        assertEquals(CUSTOM_BY_GAN, presenter.getCarMode());
        assertEquals(Arrays.asList(SPORT, DYNAMIC, ECO, STOCK, CUSTOM_BY_GAN), presenter.getCarModes());
        // Without the smart button a smart mode stands for its plain one, to be written back.
        mode(presenter, 6);
        assertEquals(ECO, presenter.getCarMode());
        assertTrue(presenter.isCarModeChanged());
    }

    @Test
    public void timerFirmwareAndEngineSpeedFrames() {
        setTurbo("GT");
        final WorkPresenter presenter = new WorkPresenter(null, new Handler(Looper.getMainLooper()));

        // Stopped: bytes 3 and 4 are 0.
        frame(presenter, CommandEnum.RS_ID_TIMER, 0x01, 0x2C, 0, 0, 0x00, 0x78);
        assertFalse(presenter.isWarmUpRun());
        // Running: 300 s in all, 120 s gone.
        frame(presenter, CommandEnum.RS_ID_TIMER, 0x01, 0x2C, 1, 1, 0x00, 0x78);
        assertTrue(presenter.isWarmUpRun());
        assertEquals(300, presenter.getFullTime());
        assertEquals(180, presenter.getCurrentTime());

        // Firmware 3.2.1, but the server has not allowed smart mode.
        frame(presenter, CommandEnum.RS_ID_FW, 3, 2, 1, 0, 0);
        assertFalse(presenter.isSmartButtonVisible());

        frame(presenter, CommandEnum.RS_ID_RPM, 0x0B, 0xB8);
        assertEquals(3000, presenter.getEngineSpeed());
    }

    private static void setTurbo(String modification) {
        PreferenceUtils.edit()
                .putBoolean(PreferenceUtils.getString(R.string.key_settings_chip_is_turbo), true)
                .putString(PreferenceUtils.getString(R.string.key_settings_chip_mod), modification)
                .commit();
    }

    private static void mode(WorkPresenter presenter, int code) {
        presenter.sendMessage(2, CommandEnum.RS_ID_MODE.getCode(), (byte) code);
    }

    private static void frame(WorkPresenter presenter, CommandEnum command, int... data) {
        final byte[] frame = new byte[data.length + 1];
        frame[0] = (byte) command.getCode();
        for (int i = 0; i < data.length; i++) {
            frame[i + 1] = (byte) data[i];
        }
        presenter.sendMessage(2, command.getCode(), frame);
    }
}
