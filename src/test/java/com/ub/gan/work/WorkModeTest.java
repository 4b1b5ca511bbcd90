package com.ub.gan.work;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.ub.gan.R;
import com.ub.gan.stubs.chip.Chip;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.work.activities.WorkActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Changing the mode: tapping one writes it to the chip, shows it selected and logs the action
 * with the server (in demo mode the demo service keeps it); the smart button of a turbo chip with
 * firmware 3 or more whose smart mode the server allows reads the engine speed before it turns
 * the smart variant on.
 */
public class WorkModeTest extends WorkTestBase {

    @Test
    public void tappedModeIsWrittenToTheChipAndLogged() {
        final Chip chip = gaChip();
        final WorkActivity work = launchToWork(chip, false, "GA");
        untilModes(work, "Dynamic, [Eco], Stock (factory)");

        tapMode(work, R.string.car_mode_dynamic);

        untilModes(work, "[Dynamic], Eco, Stock (factory)");
        until("the action logged", () -> actions().contains("RS_ID_MODE DYNAMIC"));
        assertArrayEquals(new byte[]{2}, chip.get(CommandEnum.RS_ID_MODE));
    }

    /** On a BLE chip the overlay goes once the written mode's calibration is over. */
    @Test
    public void bleChipTakesTheNextModeAfterItsCalibration() {
        final Chip chip = gaChip("GA-0452");
        final WorkActivity work = launchToWork(chip, false, "GA");
        untilModes(work, "Dynamic, [Eco], Stock (factory)");

        tapMode(work, R.string.car_mode_dynamic);
        until("the action logged", () -> actions().contains("RS_ID_MODE DYNAMIC"));
        until("the calibration over", () -> chip.isQuietFor(2000));
        run(1000);
        assertEquals(View.GONE, work.findViewById(R.id.ll_progress_bar).getVisibility());

        tapMode(work, R.string.car_mode_stock);
        untilModes(work, "Dynamic, Eco, [Stock (factory)]");
        until("stock written", () -> chip.get(CommandEnum.RS_ID_MODE)[0] == 0);
    }

    /**
     * The chip went from the custom-by-GAN mode to the custom-by-user one while the user was
     * away; tapping custom-by-GAN writes the server's channel settings before the mode.
     */
    @Test
    public void customByGanIsWrittenWithItsSettingsFrame() {
        // The car c1, for which the server has custom-by-GAN settings.
        final Chip chip = gtChip("GT-0451").set(CommandEnum.RS_ID_CAR, "c1")
                .set(CommandEnum.RS_ID_CAR_MODIFICATION, "2.0 TFSI").set(CommandEnum.RS_ID_CAR_POWER, "190")
                .set(CommandEnum.RS_ID_MODE, 5);
        final WorkActivity work = launchToWork(chip, true, "GTL");
        untilModes(work, "Dynamic, Eco, Stock (factory), [Custom by GAN]");

        mWork.pause().stop();
        chip.set(CommandEnum.RS_ID_MODE, 4);
        mWork.restart().resume();
        untilModes(work, "Dynamic, Eco, Stock (factory), Custom by GAN, [Custom by user]");

        tapMode(work, R.string.car_mode_custom_by_gan);

        untilModes(work, "Dynamic, Eco, Stock (factory), [Custom by GAN], Custom by user");
        until("the mode written", () -> chip.get(CommandEnum.RS_ID_MODE)[0] == 5);
        // Frame type 4, not synchronised, then power, start and end of the server's 4 channels.
        assertArrayEquals(new byte[]{4, 0, 12, 20, 60, 10, 20, 60, 14, 25, 70, 8, 15, 50, 0, 0, 0, 0, 0, 0},
                chip.get(CommandEnum.RS_ID_MODE_SETTING));
        until("the action logged", () -> actions().contains("RS_ID_MODE CUSTOM_BY_GAN"));
    }

    @Test
    public void demoServiceKeepsTheTappedMode() {
        final WorkActivity work = demoToWork(true, "{id:'c1',title:'2.0 TFSI',power:190,moment:320,photo:'photo-1'}");
        untilModes(work, "Sport, [Dynamic], Eco, Stock (factory)");

        tapMode(work, R.string.car_mode_eco);
        untilModes(work, "Sport, Dynamic, [Eco], Stock (factory)");

        // A new Work screen shows the mode the demo service holds.
        mWork.pause().stop().destroy();
        final WorkActivity again = Robolectric.buildActivity(WorkActivity.class).setup().get();
        untilModes(again, "Sport, Dynamic, [Eco], Stock (factory)");
        assertTrue(actions().isEmpty());
    }

    @Test
    public void smartOnWritesTheSmartModeAndOffThePlainOne() {
        // Over the classic link.
        final Chip chip = gtChip("GTC-0451").set(CommandEnum.RS_ID_RPM, 0x0B, 0xB8);
        final WorkActivity work = launchToWork(chip, true, "GTL");
        untilModes(work, "Dynamic, [Eco], Stock (factory)");
        final View smart = work.findViewById(R.id.iv_smart);
        assertEquals(View.VISIBLE, smart.getVisibility());

        smart.performClick();
        untilModes(work, "Dynamic SMART, [Eco SMART], Stock (factory)");
        until("smart eco written", () -> chip.get(CommandEnum.RS_ID_MODE)[0] == 6);
        until("the action logged", () -> actions().contains("RS_ID_MODE SMART_ECO"));
        assertFalse(smart.isSelected());

        smart.performClick();
        untilModes(work, "Dynamic, [Eco], Stock (factory)");
        until("eco written", () -> chip.get(CommandEnum.RS_ID_MODE)[0] == 1);
        assertTrue(smart.isSelected());
    }

    @Test
    public void smartNeedsARunningEngineAndAPlainMode() {
        // Engine off, the chip in the custom-by-user mode.
        final Chip chip = gtChip("GTC-0451").set(CommandEnum.RS_ID_RPM, 0, 0).set(CommandEnum.RS_ID_MODE, 4);
        final WorkActivity work = launchToWork(chip, true, "GTL");
        untilModes(work, "Dynamic, Eco, Stock (factory), [Custom by user]");
        final View smart = work.findViewById(R.id.iv_smart);

        smart.performClick();
        until("the engine alert", () -> alertShowing(R.string.activity_engine_speed_tv_engine_is_not_running));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        chip.set(CommandEnum.RS_ID_RPM, 0x0B, 0xB8);
        smart.performClick();
        final String notAllowed = work.getString(R.string.activity_work_dialog_msg_smart_not_allowed_for_custom_by_mode,
                work.getString(R.string.car_mode_custom_by_user));
        until("the custom mode alert", () -> {
            final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog.isShowing() && notAllowed.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        assertArrayEquals(new byte[]{4}, chip.get(CommandEnum.RS_ID_MODE));
        assertTrue(smart.isSelected());
    }
}
