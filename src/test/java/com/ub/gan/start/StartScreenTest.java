/*
 * Checks the app's first steps with no server and no saved chip: the launch intent names the
 * splash screen, the splash starts Start, and Start's connect and demo buttons start the search
 * and demo screens. Robolectric records each started screen's intent instead of opening it, so the
 * test reads those intents in order and builds the next screen from one by hand.
 */
package com.ub.gan.start;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.ub.gan.R;
import com.ub.gan.ui.demo.activities.DemoSelectChipActivity;
import com.ub.gan.ui.device.activities.SearchDevicesActivity;
import com.ub.gan.ui.splash.activities.SplashActivity;
import com.ub.gan.ui.start.activities.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher with no saved chip opens the Start screen, whose two buttons lead on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void launcherOpensStartWhoseButtonsOpenSearchAndDemo() {
        final Application application = RuntimeEnvironment.getApplication();
        final Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // getNextStartedActivity removes the intent it returns, so each later read sees only what
        // the following step started.
        final Intent next = shadowOf(application).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());

        // Built from the recorded intent so Start gets whatever extras the splash passed.
        final StartActivity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        final View connect = start.findViewById(R.id.btn_connect);
        final View demo = start.findViewById(R.id.btn_demo_mode);
        // isShown is true only when the view and every ancestor are visible.
        assertTrue(connect.isShown() && demo.isShown());

        connect.performClick();
        // Checked right after each click, so each intent read belongs to that button.
        assertEquals(SearchDevicesActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
        demo.performClick();
        assertEquals(DemoSelectChipActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
    }
}
