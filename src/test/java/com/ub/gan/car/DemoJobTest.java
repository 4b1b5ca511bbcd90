/*
 * Drives the app under Robolectric from its launcher into demo mode with the helpers of
 * CarTestBase, then checks each screen's text, the requests the stub server receives and the demo
 * state. That state is checked in two places kept apart: the stored preference that isDemo reads,
 * and the in-memory flag of a screen presenter's DemoService, reached by reflection through
 * demoService. The same helpers that pick a car by tapping rows in Select field also deliver its
 * result back to Select car.
 */
package com.ub.gan.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ub.gan.R;
import com.ub.gan.di.services.DemoService;
import com.ub.gan.ui.car.activities.SelectCarActivity;
import com.ub.gan.ui.car.activities.SelectFieldActivity;
import com.ub.gan.ui.demo.activities.DemoSelectChipActivity;
import com.ub.gan.ui.start.activities.StartActivity;
import com.ub.gan.ui.work.activities.WorkActivity;
import com.ub.gan.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 6 and Select car in demo mode: the demo chip choice, Select field from the server's
 * catalogue (or its placeholder car with the server down), Accept, and the ways out of demo mode.
 */
public class DemoJobTest extends CarTestBase {

    /**
     * Reads the screen's mPresenter field and then that presenter's mDemoService by reflection, so
     * renaming either field fails here at run time rather than at compile time.
     */
    private static DemoService demoService(Activity screen) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "mPresenter"), "mDemoService");
    }

    /** The toolbar's demo badge: demo mode ends and Start comes back on top of the task. */
    private void leaveByBadge(Activity screen) {
        final View badge = screen.findViewById(R.id.iv_toolbar_demo);
        assertEquals(View.VISIBLE, badge.getVisibility());
        badge.performClick();
        assertFalse(isDemo());
        // getNextStartedActivity also takes this intent off Robolectric's queue, so a later check
        // of started activities does not see it again; FLAG_ACTIVITY_CLEAR_TOP brings back the
        // running Start screen and clears the demo screens above it.
        final Intent start = shadowOf(mApp).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void gtDemoSendsTheDemoTokenPagesTheBrandsAndBackLeavesDemoMode() {
        final SelectCarActivity selectCar = openDemo(true);
        assertTrue(isDemo());
        assertEquals(mApp.getString(R.string.activity_demo_for_gt), text(selectCar, R.id.tv_type_content));
        assertEquals(mApp.getString(R.string.activity_select_car_sub_title_turbo), text(selectCar, R.id.tv_sub_title));
        selectCar.findViewById(R.id.btn_select_brand).performClick();
        final RecyclerView list = next(SelectFieldActivity.class).findViewById(R.id.rv_results);
        // 100 brands, then the next page of the 120 the server has.
        until("all brands", () -> list.getAdapter().getItemCount() == 120);
        // Audi at 0 and Brand 120 at 119 show the second page appended after the first rather than
        // replacing it.
        assertEquals(0, position(list, "Audi"));
        assertEquals(119, position(list, "Brand 120"));
        // The brand requests carry the GT demo token in the X-Auth-Token header, and exactly two
        // reached the brand path, one per page.
        assertEquals("210116000212", mServer.getLastHeaders().getFirst("X-Auth-Token"));
        assertEquals(2, mServer.getRequests().stream().filter(r -> r.getPath().endsWith("/vehicle/brand")).count());
        ((Activity) list.getContext()).onBackPressed();
        // Select field is left first, so this back() returns to Select car, where Cancel is then
        // clicked.
        back();
        // Cancel on Select car leaves demo mode; the chip choice turns it on again in memory as it
        // comes back, and its own Back leaves it for good.
        selectCar.findViewById(R.id.btn_cancel).performClick();
        assertFalse(isDemo());
        final Activity choice = back();
        assertTrue(choice instanceof DemoSelectChipActivity);
        // Checked through the chip choice's own presenter, since isDemo reads only the stored
        // preference and is already false here.
        assertTrue(demoService(choice).getIsDemoRun());
        choice.onBackPressed();
        assertFalse(demoService(choice).getIsDemoRun());
        assertFalse(isDemo());
        assertTrue(back() instanceof StartActivity);
    }

    @Test
    public void gaDemoShowsThePlaceholderAndTheBadgeLeavesDemoMode() {
        final SelectCarActivity selectCar = openDemo(false);
        // The GA choice has stored its demo token in preferences by the time openDemo returns,
        // before Select field is ever opened.
        assertEquals("110116000112", PreferenceUtils.getPref().getString(PreferenceUtils.getString(R.string.key_settings_demo_auth_token), ""));
        assertEquals(mApp.getString(R.string.activity_demo_for_ga), text(selectCar, R.id.tv_type_content));
        // With no car picked yet, the modification button shows the placeholder string.
        assertEquals(mApp.getString(R.string.activity_select_car_modification_placeholder), text(selectCar, R.id.btn_select_modification));
        leaveByBadge(selectCar);
    }

    @Test
    public void acceptFillsTheDemoChipWithTheCarAndOpensWorkInDemoMode() {
        SelectCarActivity selectCar = openDemo(true);
        // pick returns the Select car instance that received Select field's result, so the
        // reassigned variable is the one whose Accept is clicked.
        selectCar = pick(selectCar, "Audi", "A4", "2.0 TFSI 190Hp 320Nm");
        selectCar.findViewById(R.id.btn_accept).performClick();
        final WorkActivity work = next(WorkActivity.class);
        final DemoService demo = demoService(work);
        assertEquals("Audi", demo.getVendor());
        assertEquals("A4", demo.getModel());
        // The row "2.0 TFSI 190Hp 320Nm" arrives split into the modification "2.0 TFSI" and the
        // power "190".
        assertEquals("2.0 TFSI", demo.getModification());
        assertEquals("190", demo.getPower());
        assertEquals("c1", demo.getCarId());
        // The default settings: DYNAMIC, auto protocol and standby with index 1, HS CAN.
        assertEquals(2, demo.getCarMode());
        assertEquals("AUTO, U", demo.getStby());
        assertEquals("AUTO, HS CAN", demo.getProtocol());
        assertEquals(6, demo.getDynamicChannels().size());
        assertTrue(isDemo());
        leaveByBadge(work);
    }

    @Test
    public void withTheServerDownDemoModeOffersThePlaceholderCar() {
        SelectCarActivity selectCar = openDemo(false);
        // Stopped only after openDemo, so just the requests made from pick on meet a stopped
        // server, and Select field offers its placeholder entries.
        mServer.stop();
        selectCar = pick(selectCar, "GAN", "Demo", "Car 555Hp 777Nm");
        assertEquals("GAN", text(selectCar, R.id.btn_select_brand));
        assertEquals("Demo", text(selectCar, R.id.btn_select_model));
        assertEquals("Car 555Hp 777Nm", text(selectCar, R.id.btn_select_modification));
        selectCar.findViewById(R.id.btn_accept).performClick();
        // The placeholder car's id is Car rather than a catalogue id such as c1.
        assertEquals("Car", demoService(next(WorkActivity.class)).getCarId());
    }
}
