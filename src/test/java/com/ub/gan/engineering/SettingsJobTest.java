/*
 * The tests reach Settings through the base's path with the universal chip, click each button in
 * turn and check the intent it queues on the shadow application. Each check removes its intent
 * from the queue, so the next one sees only its own click.
 */
package com.ub.gan.engineering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ub.gan.R;
import com.ub.gan.ui.about.activities.AboutActivity;
import com.ub.gan.ui.car.activities.SelectCarActivity;
import com.ub.gan.ui.engineering.activities.GeneralEngineeringActivity;
import com.ub.gan.ui.error.activities.ErrorActivity;
import com.ub.gan.ui.settings.activities.SettingsActivity;
import com.ub.gan.ui.warmup.activities.WarmUpActivity;

import org.junit.Test;

/**
 * Job 12: Settings, from the drawer while connected, opens warm-up, engineering, errors and about,
 * and the car change: Select car without the search extra, in its layout with the menu.
 */
public class SettingsJobTest extends EngineeringTestBase {

    @Test
    public void settingsOpensTheScreensNothingElseStarts() {
        final SettingsActivity settings = openSettings(universalChip());
        assertStarts(settings, R.id.bt_settings_warm_up, WarmUpActivity.class);
        assertStarts(settings, R.id.bt_settings_engineering, GeneralEngineeringActivity.class);
        assertStarts(settings, R.id.bt_settings_errors, ErrorActivity.class);
        assertStarts(settings, R.id.bt_settings_about, AboutActivity.class);

        settings.findViewById(R.id.bt_settings_change_car).performClick();
        // Peeking leaves the intent queued so that next can still open Select car from it.
        assertFalse(shadowOf(mApp).peekNextStartedActivity().hasExtra("isFromSearchActivity"));
        assertNotNull(next(SelectCarActivity.class).findViewById(R.id.dl_main_view));
    }

    private void assertStarts(Activity screen, int button, Class<? extends Activity> started) {
        screen.findViewById(button).performClick();
        // Taking the intent off the queue keeps it from showing up as the next button's start.
        final Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(started.getName(), intent.getComponent().getClassName());
    }
}
