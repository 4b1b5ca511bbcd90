package com.ub.gan.screens;

import static com.ub.gan.stubs.chip.Chip.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.ub.gan.R;
import com.ub.gan.ui.about.presenters.AboutPresenter;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.error.presenters.ErrorPresenter;
import com.ub.gan.ui.warmup.presenters.WarmUpPresenter;
import com.ub.gan.utils.PreferenceUtils;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/**
 * The rules the three screens rest on, fed the chip's replies as the links hand them over: the
 * timer frame, the error table and the about text.
 */
public class ScreenRulesTest extends ScreensTestBase {

    private final Handler mHandler = new Handler(Looper.getMainLooper());


    @Test
    public void timerFrameGivesSetMinutesStartAndRunState() {
        final WarmUpPresenter presenter = new WarmUpPresenter(null, mHandler);
        final int timer = CommandEnum.RS_ID_TIMER.getCode();
        // 330 s set, started, not running: whole minutes, the arc at the set time.
        presenter.sendMessage(2, timer, bytes(timer, 0x01, 0x4A, 1, 0, 0, 0));
        assertEquals("05", presenter.getFullTime());
        assertEquals(25, (int) presenter.getProgress());
        assertTrue(presenter.isButtonEnable());
        assertFalse(presenter.isIsWarmUpRun());
        assertEquals(25, (int) presenter.getCurrentProgress());
        // 600 s set and running with 300 s run: the arc at the time run.
        presenter.sendMessage(2, timer, bytes(timer, 0x02, 0x58, 1, 2, 0x01, 0x2C));
        assertTrue(presenter.isIsWarmUpRun());
        assertEquals(50, (int) presenter.getProgress());
        assertEquals(25, (int) presenter.getCurrentProgress());
    }

    @Test
    public void errorTableGivesTheNonZeroCodesAfterItsTwoFirstBytes() {
        final ErrorPresenter presenter = new ErrorPresenter(null, mHandler);
        final int error = CommandEnum.RS_ID_ERROR.getCode();
        presenter.sendMessage(2, error, bytes(9, 9, 0x05, 0x00, 0xFF, 0x0C));
        assertEquals(Arrays.asList(5, 255, 12), presenter.getListErrors());
        // The read's end keeps them; a new read replaces them.
        presenter.sendMessage(4, error, null);
        presenter.sendMessage(2, error, bytes(0, 1, 7));
        assertEquals(Collections.singletonList(7), presenter.getListErrors());
        // The end of the clear (its settings write) empties the list.
        presenter.sendMessage(4, CommandEnum.RS_ID_WRITE_SETTING.getCode(), null);
        assertTrue(presenter.getListErrors().isEmpty());
    }

    private static String about(boolean turbo, int... activation) {
        PreferenceUtils.edit().putBoolean(PreferenceUtils.getString(R.string.key_settings_chip_is_turbo), turbo).commit();
        final AboutPresenter presenter = new AboutPresenter(null, new Handler(Looper.getMainLooper()));
        presenter.sendMessage(2, CommandEnum.RS_ID_CHIP.getCode(), "1101190004529999");
        presenter.sendMessage(2, CommandEnum.RS_ID_FW.getCode(), bytes(CommandEnum.RS_ID_FW.getCode(), 3, 2, 10, 0xFF));
        presenter.sendMessage(2, CommandEnum.RS_ID_HW.getCode(), bytes(CommandEnum.RS_ID_HW.getCode(), 1));
        presenter.sendMessage(2, CommandEnum.RS_ID_CAR_SW_NAME.getCode(), "SW0452V3");
        if (activation.length > 0) {
            presenter.sendMessage(2, CommandEnum.RS_ID_MS_ACTIVATION.getCode(), bytes(activation));
        }
        return presenter.getFullContent();
    }

    @Test
    public void aboutTextCutsTheIdDotsTheVersionsAndAddsProtocolAndActivationForUniversalChips() {
        final String chip = "Chip: 110119000452\nFirmware: 3.2.10.255\nHardware: 1\nCar: SW0452V3\n";
        assertTrue(about(true).startsWith(chip));
        assertFalse(about(true).contains("Protocol"));
        // Auto with auto activation on S; the protocol from the first byte, shifted by 8: OEM 1.
        assertTrue(about(false, 0x32, 0x0D, 0x04, 0).endsWith("\nProtocol: AUTO, OEM 1\nActivation: AUTO, S"));
        // No bit set anywhere: manual, nothing selected.
        assertTrue(about(false, 0x32, 0, 0, 0).endsWith("\nProtocol: MANUAL, not selected\nActivation: MANUAL, not selected"));
    }
}
