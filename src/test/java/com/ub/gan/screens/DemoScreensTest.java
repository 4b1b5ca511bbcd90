/*
 * openDemoWork drives Start, the demo chip choice and the car picker to Work, then the test opens
 * Settings once and starts each screen from it. close returns to that same Settings for the next
 * button. The warm-up is opened twice so that the second screen must pick up the countdown the
 * first one started. The errors and about screens are then checked against the demo chip.
 */
package com.ub.gan.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ub.gan.R;
import com.ub.gan.ui.about.activities.AboutActivity;
import com.ub.gan.ui.car.activities.SelectCarActivity;
import com.ub.gan.ui.car.activities.SelectFieldActivity;
import com.ub.gan.ui.demo.activities.DemoSelectChipActivity;
import com.ub.gan.ui.error.activities.ErrorActivity;
import com.ub.gan.ui.settings.activities.SettingsActivity;
import com.ub.gan.ui.start.activities.StartActivity;
import com.ub.gan.ui.warmup.activities.WarmUpActivity;
import com.ub.gan.ui.work.activities.WorkActivity;
import com.ub.gan.utils.commons.CircleSeekBar;

import org.junit.Test;

import java.time.Duration;

/**
 * Jobs 17, 18 and 21 in demo mode with the GT demo chip and car c2: the warm-up started on the
 * dial keeps running in the demo service while the screen is closed, then ends by itself; the
 * errors screen has none; the about screen shows the demo chip's details.
 */
public class DemoScreensTest extends ScreensTestBase {

    /** Start → Demo → GT → Select car, where Audi A4 2.0 TDI is picked and accepted → Work. */
    private WorkActivity openDemoWork() {
        launch();
        next(StartActivity.class).findViewById(R.id.btn_demo_mode).performClick();
        next(DemoSelectChipActivity.class).findViewById(R.id.btn_gan_gt).performClick();
        final SelectCarActivity car = next(SelectCarActivity.class);
        car.findViewById(R.id.btn_select_brand).performClick();
        final SelectFieldActivity field = next(SelectFieldActivity.class);
        final RecyclerView list = field.findViewById(R.id.rv_results);
        // The one results list refills after each pick, so every pick waits for its row to appear.
        pick(list, "Audi");
        pick(list, "A4");
        pick(list, "2.0 TDI");
        // The result is taken before back closes the field screen. It is then handed to Select car
        // by hand, since Robolectric does not deliver activity results by itself.
        final Intent picked = shadowOf(field).getResultIntent();
        back();
        shadowOf(car).receiveResult(new Intent(car, SelectFieldActivity.class), Activity.RESULT_OK, picked);
        car.findViewById(R.id.btn_accept).performClick();
        return next(WorkActivity.class);
    }

    private static void pick(RecyclerView list, String title) {
        until("the row " + title, () -> rowTitled(list, title) != null);
        rowTitled(list, title).performClick();
    }

    private static TextView rowTitled(RecyclerView list, String title) {
        // Only rows laid out as children are searched, not the adapter's whole count. The first
        // row whose text begins with the title wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            final TextView property = list.getChildAt(i).findViewById(R.id.tv_property);
            if (property.getText().toString().startsWith(title)) {
                return property;
            }
        }
        return null;
    }

    private void close(Activity screen) {
        // The screen's own back handling runs first, then the base's back step, leaving Settings
        // in front again.
        screen.onBackPressed();
        back();
    }

    @Test
    public void warmUpErrorsAndAboutWorkOnTheDemoChip() {
        final SettingsActivity settings = openSettings(openDemoWork());
        final WarmUpActivity first = open(settings, R.id.bt_settings_warm_up, WarmUpActivity.class);
        final CircleSeekBar firstDial = first.findViewById(R.id.csb_progress);
        WarmUpJobTest.drag(firstDial, 5);
        first.findViewById(R.id.btn_warm_up_on).performClick();
        until("the countdown", firstDial::isStartAnimation);
        // The first screen closes while the countdown is still running.
        close(first);

        final WarmUpActivity warmUp = open(settings, R.id.bt_settings_warm_up, WarmUpActivity.class);
        final CircleSeekBar dial = warmUp.findViewById(R.id.csb_progress);
        // A new screen instance finding the countdown running shows that the warm-up outlived the
        // first screen.
        until("the countdown resumed", dial::isStartAnimation);
        assertTrue(warmUp.findViewById(R.id.btn_warm_up_on).isSelected());
        // Idling a minute of looper time lets the countdown run out without any click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(dial.isStartAnimation());
        assertTrue(warmUp.findViewById(R.id.btn_warm_up_off).isSelected());
        assertEquals("01", ((TextView) warmUp.findViewById(R.id.tv_minute)).getText().toString());
        close(warmUp);

        final ErrorActivity errors = open(settings, R.id.bt_settings_errors, ErrorActivity.class);
        final RecyclerView list = errors.findViewById(R.id.rv_results);
        // With no errors, the first row holds the "none" text, and sending stays disabled.
        assertEquals(errors.getString(R.string.activity_error_content_nope), ((TextView) row(list, 0)).getText().toString());
        assertFalse(errors.findViewById(R.id.btn_send).isEnabled());
        close(errors);

        final AboutActivity about = open(settings, R.id.bt_settings_about, AboutActivity.class);
        // Unlike the universal chip, the demo GT chip's details have five lines and no protocol or
        // activation lines.
        assertEquals("Chip: 210116000212\nFirmware: 1.0.0.0.0\nHardware: 1.0.0.0.0\nCar: 90000000\nConfigurations: 99",
                ((TextView) about.findViewById(R.id.tv_content)).getText().toString());
    }
}
