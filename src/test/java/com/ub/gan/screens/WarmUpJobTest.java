package com.ub.gan.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ub.gan.R;
import com.ub.gan.ui.base.dialog.CalibrationDialog;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.warmup.activities.WarmUpActivity;
import com.ub.gan.utils.commons.CircleSeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/**
 * Job 17 with a chip: the warm-up screen shows the chip's running timer counting down on the dial
 * and tells the server; Off stops it on the chip; the dial sets the minutes (seconds below one);
 * On starts a warm-up on the chip, whose countdown ends by itself.
 */
public class WarmUpJobTest extends ScreensTestBase {

    private WarmUpActivity mScreen;
    private CircleSeekBar mDial;
    private TextView mMinute;
    private TextView mUnit;

    private void openWarmUp() {
        mScreen = open(openSettings(openWork()), R.id.bt_settings_warm_up, WarmUpActivity.class);
        mDial = mScreen.findViewById(R.id.csb_progress);
        mMinute = mScreen.findViewById(R.id.tv_minute);
        mUnit = mScreen.findViewById(R.id.tv_time_unit);
    }

    private void tap(int button) {
        mScreen.findViewById(button).performClick();
    }

    /** A touch on the dial where the arc stands for the given progress (0..100 over 270°). */
    static void drag(View dial, int progress) {
        final double angle = Math.toRadians(135 + progress * 2.7);
        final float x = (float) (dial.getWidth() / 2.0 * (1 + 0.8 * Math.cos(angle)));
        final float y = (float) (dial.getHeight() / 2.0 * (1 + 0.8 * Math.sin(angle)));
        final long now = SystemClock.uptimeMillis();
        dial.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * A settings write ends with the calibration dialog, which covers the screen for its seconds
     * while the app reads the timer back, and reads it once more as it closes. The main looper
     * keeps real time while that read runs, as on a phone, then the user waits the dialog out.
     */
    private void settle() throws InterruptedException {
        until("the calibration dialog", WarmUpJobTest::calibrating);
        final long end = System.currentTimeMillis() + 30_000;
        while (!mChip.isQuietFor(500)) {
            assertTrue("timed out waiting for the timer read back", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        until("the calibration over", () -> !calibrating() && mChip.isQuietFor(2000));
    }

    private static boolean calibrating() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof CalibrationDialog && d.isShowing());
    }

    private String label() {
        return mMinute.getText() + (mUnit.getVisibility() == View.VISIBLE ? " " + mUnit.getText() : "");
    }

    @Test
    public void runningTimerCountsDownThenOffDialAndOnDriveTheChip() throws InterruptedException {
        // Animations on the looper's clock, so the calibration dialog lasts its seconds.
        ShadowChoreographer.setPaused(true);
        chip(false);
        // Set once Work has read its stopped timer, so the action posted is the warm-up screen's:
        // 600 s set, started, running, 120 s run.
        mChip.set(CommandEnum.RS_ID_TIMER, 0x02, 0x58, 1, 2, 0, 120);
        openWarmUp();
        until("the countdown", () -> mDial.isStartAnimation() && mMinute.getText().toString().matches("0[78]:\\d\\d"));
        assertTrue(mScreen.findViewById(R.id.btn_warm_up_on).isSelected());
        until("the action posted", () -> mServer.getActions().toString().contains("RS_ID_TIMER = [71, 2, 88, 1, 2, 0, 120]"));

        // On again while the label counts down changes nothing.
        tap(R.id.btn_warm_up_on);
        tap(R.id.btn_warm_up_off);
        assertFalse(mDial.isStartAnimation());
        until("the stop written", () -> mChip.get(CommandEnum.RS_ID_TIMER)[2] == 0);
        assertArrayEquals(new byte[]{0x02, 0x58, 0, 0, 0, 0}, mChip.get(CommandEnum.RS_ID_TIMER));
        settle();
        assertTrue(mScreen.findViewById(R.id.btn_warm_up_off).isSelected());
        assertEquals("10 min", label());

        drag(mDial, 3);
        assertEquals("36 sec", label());
        drag(mDial, 5);
        assertEquals("01 min", label());
        tap(R.id.btn_warm_up_on);
        settle();
        assertArrayEquals(new byte[]{0, 60, 1, 2}, Arrays.copyOf(mChip.get(CommandEnum.RS_ID_TIMER), 4));
        assertTrue(mDial.isStartAnimation());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(mDial.isStartAnimation());
        assertEquals("01 min", label());
    }
}
