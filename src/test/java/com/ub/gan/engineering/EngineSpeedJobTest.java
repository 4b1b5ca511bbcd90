/*
 * Opens the engine speed screen from the turbo engineering screen and watches two text views as
 * the chip's values change. The RPM value set on the chip drives the speed text. At 0 rpm the
 * not-running view becomes visible, and that same view holds the wrong-firmware message when the
 * firmware major is below 3.
 */
package com.ub.gan.engineering;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.ub.gan.R;
import com.ub.gan.stubs.chip.Chip;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.enginespeed.activities.EngineSpeedActivity;

import org.junit.Test;

/**
 * Job 16: engine speed, from the turbo engineering screen, shows the chip's live speed with
 * firmware 3 or newer and the not-running text at 0 rpm, and the wrong-firmware message below 3.
 */
public class EngineSpeedJobTest extends EngineeringTestBase {

    private EngineSpeedActivity open(Chip chip) {
        return open(openEngineering(chip), R.id.btn_engine_speed, EngineSpeedActivity.class);
    }

    @Test
    public void liveSpeedFollowsTheChipUntilTheEngineStops() {
        // Two RPM bytes read high byte first give 0x0B × 256 + 0xB8 = 11 × 256 + 184 = 3000, the
        // text awaited below.
        final Chip chip = turboChip().set(CommandEnum.RS_ID_RPM, 0x0B, 0xB8);
        final EngineSpeedActivity speed = open(chip);
        final TextView value = speed.findViewById(R.id.tv_engine_speed);
        final TextView notRunning = speed.findViewById(R.id.tv_engine_is_not_running);
        until("3000 rpm", () -> "3000".equals(value.getText().toString()));
        assertEquals(View.GONE, notRunning.getVisibility());

        // Setting the chip to zero while the screen is open checks that the live reads pick up the
        // change.
        chip.set(CommandEnum.RS_ID_RPM, 0, 0);
        until("0 rpm", () -> "0".equals(value.getText().toString()));
        assertEquals(View.VISIBLE, notRunning.getVisibility());
        assertEquals(speed.getString(R.string.activity_engine_speed_tv_engine_is_not_running), notRunning.getText().toString());

        // Back on the engineering screen the reads stop.
        speed.onBackPressed();
        // back() after onBackPressed returns the test to the engineering screen, where the reads
        // stop.
        back();
    }

    @Test
    public void firmwareBelowThreeGetsTheWrongFirmwareMessage() {
        // The firmware bytes start with major 2, below the limit of 3.
        final EngineSpeedActivity speed = open(turboChip().set(CommandEnum.RS_ID_FW, 2, 9, 0, 0, 0));
        final TextView message = speed.findViewById(R.id.tv_engine_is_not_running);
        final String wrongFirmware = speed.getString(R.string.activity_engine_speed_dialog_message_wrong_firmware);
        until("the message", () -> wrongFirmware.equals(message.getText().toString()));
        assertEquals(View.VISIBLE, message.getVisibility());
    }
}
