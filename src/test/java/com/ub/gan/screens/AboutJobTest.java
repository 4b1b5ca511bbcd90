package com.ub.gan.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.ub.gan.R;
import com.ub.gan.ui.about.activities.AboutActivity;
import com.ub.gan.ui.about.presenters.AboutPresenter;
import com.ub.gan.ui.base.models.CommandEnum;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 21 with a universal chip: the about screen shows the installs the server has left for the
 * chip and the chip's id, firmware, hardware, software, protocol and activation; the update button
 * opens the app's store page.
 */
public class AboutJobTest extends ScreensTestBase {

    /** About from the drawer's Settings, once the chip's details are shown. */
    private AboutActivity openAbout() {
        chip(false).set(CommandEnum.RS_ID_CAR_SW_NAME, "SW0452V3").set(CommandEnum.RS_ID_CONFIG_COUNT, 3)
                // Auto protocol MS CAN (bit 2), manual activation on U.
                .set(CommandEnum.RS_ID_MS_ACTIVATION, 0x0A, 0, 0x04);
        final AboutActivity screen = open(openSettings(openWork()), R.id.bt_settings_about, AboutActivity.class);
        final TextView content = screen.findViewById(R.id.tv_content);
        until("the details", () -> content.getText().length() > 0);
        return screen;
    }

    @Test
    public void chipAndServerDetailsAreShownAndUpdateOpensTheStore() {
        final AboutActivity screen = openAbout();
        final TextView content = screen.findViewById(R.id.tv_content);
        assertEquals("Chip: 110119000452\nFirmware: 2.4.0.0.0\nHardware: 1.2.0.0.0\nCar: SW0452V3\nConfigurations: 2\n"
                + "Protocol: AUTO, MS CAN\nActivation: MANUAL, U", content.getText().toString());

        screen.findViewById(R.id.btn_update_app).performClick();
        final Intent store = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.ub.gan"), store.getData());
    }

    @Test
    public void settingsWriteEndingAfterTheUserLeftShowsNothing() {
        final AboutActivity screen = openAbout();
        // A settings write ends, as the link reports it, with a 5 second calibration still to run.
        ReflectionHelpers.<AboutPresenter>getField(screen, "mPresenter").sendMessage(4, CommandEnum.RS_ID_WRITE_SETTING.getCode(), 5);
        shadowOf(Looper.getMainLooper()).idle();
        screen.finish();
        back();
        run(6000);
        assertFalse(alertShowing(R.string.activity_about_dialog_success_title_car));
    }
}
