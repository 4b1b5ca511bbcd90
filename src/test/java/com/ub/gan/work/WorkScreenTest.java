package com.ub.gan.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ub.gan.R;
import com.ub.gan.stubs.chip.Chip;
import com.ub.gan.stubs.server.ApiServer;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.settings.activities.SettingsActivity;
import com.ub.gan.ui.work.activities.WorkActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.TreeMap;

/**
 * What Work shows: the header, the chip's modes after the startup sync, the warm-up row, and the
 * mode read again by pulling the list down after an error.
 */
public class WorkScreenTest extends WorkTestBase {

    @Test
    public void headerShowsTheServersPictureTheCarAndTheModesLine() {
        final WorkActivity work = launchToWork(gtChip("GT-0451"), true, "GTL");
        untilModes(work, "Dynamic, [Eco], Stock (factory)");

        final ImageView car = row(list(work), 0).findViewById(R.id.iv_car);
        until("the car's picture", () -> car.getDrawable() instanceof BitmapDrawable);
        // The server draws its pictures 320 pixels wide.
        assertEquals(320, ((BitmapDrawable) car.getDrawable()).getBitmap().getWidth());
        assertTrue(requests("/pics/photo-1") > 0);
        assertEquals("Audi A4 2.0 TDI\n150Hp 320Nm", header(work, R.id.tv_title, TextView.class).getText().toString());
        assertEquals(R.drawable.ic_work_divider_green, shadowOf(header(work, R.id.iv_line, ImageView.class).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void demoCarWithoutPictureShowsThePlaceholder() {
        final WorkActivity work = demoToWork(false, "{id:'c2',title:'2.0 TDI',power:150,moment:320}");
        untilModes(work, "[Dynamic], Eco, Stock (factory)");

        final ImageView car = header(work, R.id.iv_car, ImageView.class);
        until("the placeholder", () -> car.getDrawable() != null);
        assertEquals(R.drawable.ic_default_car_image, shadowOf(car.getDrawable()).getCreatedFromResId());
        assertEquals("Audi A4\n2.0 TDI 150Hp 320Nm", header(work, R.id.tv_title, TextView.class).getText().toString());
        assertEquals(R.drawable.ic_work_divider_yellow, shadowOf(header(work, R.id.iv_line, ImageView.class).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void turboGtlChipListsItsModesWithoutSportAndShowsSmartAndWarmUp() {
        final WorkActivity work = launchToWork(gtChip("GT-0451").set(CommandEnum.RS_ID_MODE, 2), true, "GTL");

        untilModes(work, "[Dynamic], Eco, Stock (factory)");
        // Asked for the car and with the key read from the chip.
        assertEquals("{authKey=K7Q2M9X4T1PZ, vehicleId=c2}", customByGanQuery());
        assertEquals(1, requests("/api/v1/chip/smartMode"));
        // Firmware 3.2.1 and a chip the server allows smart mode.
        assertEquals(View.VISIBLE, work.findViewById(R.id.iv_smart).getVisibility());
        assertEquals("00:00", ((TextView) row(list(work), 4).findViewById(R.id.tv_time)).getText().toString());
    }

    @Test
    public void universalChipListsItsModes() {
        final WorkActivity work = launchToWork(gaChip(), false, "GA");

        untilModes(work, "Dynamic, [Eco], Stock (factory)");
        assertEquals("{authKey=R3N8V5C2W6HD, vehicleId=c2}", customByGanQuery());
        assertEquals(0, requests("/api/v1/chip/smartMode"));
        assertEquals(View.GONE, work.findViewById(R.id.iv_smart).getVisibility());
        assertEquals(4, list(work).getAdapter().getItemCount());
    }

    @Test
    public void runningWarmUpIsShownCountingDown() {
        // Animation frames follow the main looper's clock instead of running to the end at once.
        ShadowChoreographer.setPaused(true);
        // 30 minutes of warm-up, running, 5 gone. The screen counts on the main looper's clock,
        // which runs ahead of the chip's while the test waits.
        final WorkActivity work = launchToWork(gtChip("GT-0451").set(CommandEnum.RS_ID_TIMER, 0x07, 0x08, 1, 1, 0x01, 0x2C), true, "GTL");
        untilModes(work, "Dynamic, [Eco], Stock (factory)");
        final View row = row(list(work), 4);
        final TextView time = row.findViewById(R.id.tv_time);
        until("the countdown", () -> time.isSelected() && !"00:00".equals(time.getText().toString()));
        assertEquals(1800, ((SeekBar) row.findViewById(R.id.sb_warm_up)).getMax());
        // A frame, so the countdown has started on the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        final int left = seconds(time);
        assertTrue("left " + left, left <= 1500 && left > 900);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        assertEquals(left - 60, seconds(time), 1);
        until("the timer logged", () -> actions().contains("RS_ID_TIMER = [" + CommandEnum.RS_ID_TIMER.getCode() + ", 7, 8, 1, 1, 1, 44]"));
    }

    @Test
    public void pullAfterAnErrorReadsTheModeAgainOncePerPull() {
        final Chip chip = gtChip("GT-0451");
        final WorkActivity work = launchToWork(chip, true, "GTL");
        untilModes(work, "Dynamic, [Eco], Stock (factory)");

        // The chip stops answering while a mode is written: no mode is selected.
        chip.setAnswering(false);
        tapMode(work, R.string.car_mode_dynamic);
        until("the resend alert", () -> alertShowing(R.string.error_not_receive_from_device_title));
        untilModes(work, "Dynamic, Eco, Stock (factory)");
        chip.setAnswering(true);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Each read of a turbo chip's mode starts with the server's smart mode.
        final long reads = requests("/api/v1/chip/smartMode");

        // A pull short of the threshold reads nothing.
        pull(list(work), 300);
        run(1000);
        assertEquals(reads, requests("/api/v1/chip/smartMode"));

        pull(list(work), 900);
        untilModes(work, "Dynamic, [Eco], Stock (factory)");
        assertEquals(reads + 1, requests("/api/v1/chip/smartMode"));

        // Without an error a pull reads nothing.
        pull(list(work), 900);
        run(2000);
        assertEquals(reads + 1, requests("/api/v1/chip/smartMode"));
    }

    /** A classic chip: Work opened again and again from the drawer, after Settings, reads the mode each time. */
    @Test
    public void everyWorkStartFromTheDrawerReadsTheMode() {
        WorkActivity work = launchToWork(gaChip(), false, "GA");
        untilModes(work, "Dynamic, [Eco], Stock (factory)");
        drawerEntry(work, R.string.navigation_view_menu_settings).performClick();
        mWork.pause().stop();

        for (int start = 2; start <= 5; start++) {
            drawerEntry(next(SettingsActivity.class), R.string.navigation_view_menu_work).performClick();
            work = next(WorkActivity.class);
            untilModes(work, "Dynamic, [Eco], Stock (factory)");
            drawerEntry(work, R.string.navigation_view_menu_settings).performClick();
        }
    }

    private static View drawerEntry(Activity screen, int title) {
        ((DrawerLayout) screen.findViewById(R.id.dl_main_view)).openDrawer(GravityCompat.START);
        final RecyclerView menu = screen.findViewById(R.id.rv_navigation);
        for (int i = 1; i < menu.getAdapter().getItemCount(); i++) {
            final TextView entry = (TextView) row(menu, i);
            if (screen.getString(title).equals(entry.getText().toString())) {
                return entry;
            }
        }
        throw new AssertionError("no drawer entry " + screen.getString(title));
    }

    private static <T extends View> T header(WorkActivity work, int id, Class<T> type) {
        return type.cast(row(list(work), 0).findViewById(id));
    }

    private String customByGanQuery() {
        until("the custom-by-GAN request", () -> requests("/api/v1/vehicle/settings/custom-by-gan") > 0);
        for (ApiServer.RecordedRequest request : mServer.getRequests()) {
            if ("/api/v1/vehicle/settings/custom-by-gan".equals(request.getPath())) {
                return new TreeMap<>(request.getQuery()).toString();
            }
        }
        throw new AssertionError("no custom-by-GAN request");
    }

    private static int seconds(TextView time) {
        final String[] parts = time.getText().toString().split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /**
     * A finger pulling the list down by this many pixels in steps of 100, then lifting; the list
     * moves by a third of that.
     */
    private static void pull(RecyclerView list, int distance) {
        final long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 100; y <= 100 + distance; y += 100) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + distance + 200, MotionEvent.ACTION_UP, 100, 100 + distance, 0));
    }
}
