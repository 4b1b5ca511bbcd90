package com.ub.gan.engineering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.ub.gan.R;
import com.ub.gan.stubs.chip.Chip;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.engineering.activities.GeneralEngineeringActivity;
import com.ub.gan.ui.work.activities.WorkActivity;

import org.junit.Test;

/**
 * Job 13: on a turbo chip Custom by GAN writes the server's custom-by-GAN settings for the car and
 * opens Work, or says the mode is not available; on a universal chip the same button writes the
 * car's default activation and confirms it.
 */
public class EngineeringJobTest extends EngineeringTestBase {

    @Test
    public void customByGanIsWrittenToTheTurboChipAndOpensWork() {
        final Chip chip = turboChip();
        open(openEngineering(chip), R.id.btn_custom_by_gan_mode, WorkActivity.class);
        // Car c1's four channels after the mode (5) and the sync flag (off).
        assertArrayEquals(new byte[]{5, 0, 12, 20, 60, 10, 20, 60, 14, 25, 70, 8, 15, 50, 0, 0, 0, 0, 0, 0},
                chip.get(CommandEnum.RS_ID_MODE_SETTING));
        assertArrayEquals(new byte[]{5}, chip.get(CommandEnum.RS_ID_MODE));
        until("the action log", () -> mServer.getActions().size() == 1);
        run(500);
        // Work opens once.
        assertEquals(null, shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void customByGanForACarWithoutItIsNotAvailable() {
        final Chip chip = turboChip().set(CommandEnum.RS_ID_CAR, "c2").set(CommandEnum.RS_ID_CAR_MODIFICATION, "2.0 TDI");
        final GeneralEngineeringActivity engineering = openEngineering(chip);
        engineering.findViewById(R.id.btn_custom_by_gan_mode).performClick();
        until("the alert", () -> alertShowing(R.string.mode_not_available));
        assertArrayEquals(new byte[]{2}, chip.get(CommandEnum.RS_ID_MODE));
    }

    @Test
    public void customByGanWithTheServerDownSaysSo() {
        final GeneralEngineeringActivity engineering = openEngineering(turboChip());
        mServer.stop();
        engineering.findViewById(R.id.btn_custom_by_gan_mode).performClick();
        until("the alert", () -> alertShowing(R.string.error_bad_request_api_not_internet));
        assertFalse(engineering.findViewById(R.id.ll_progress_bar).isShown());
    }

    @Test
    public void defaultActivationIsWrittenToTheUniversalChipAndConfirmed() {
        final Chip chip = universalChip();
        final GeneralEngineeringActivity engineering = openEngineering(chip);
        assertFalse(engineering.findViewById(R.id.fl_engine_speed).isShown());
        engineering.findViewById(R.id.btn_custom_by_gan_mode).performClick();
        until("the confirmation", () -> alertShowing(R.string.activity_general_engineering_success_update));
        // Car c1's universal settings: manual activation with index 0, interface bit set: 1001.
        assertArrayEquals(new byte[]{9, 0, 0}, chip.get(CommandEnum.RS_ID_MS_ACTIVATION));
    }
}
