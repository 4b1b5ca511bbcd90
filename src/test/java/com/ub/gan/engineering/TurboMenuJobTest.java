package com.ub.gan.engineering;

import static com.ub.gan.stubs.chip.Chip.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ub.gan.R;
import com.ub.gan.stubs.chip.Chip;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.engineering.activities.TurboEngineeringMenuActivity;
import com.ub.gan.ui.work.activities.WorkActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 14: the turbo custom menu loads the custom channels with the sport and dynamic presets from
 * the chip, moves between channels, edits them on the seek bars with the preset markers, syncs
 * them, and on back saves them to the chip and opens Work, or leaves them unsaved.
 */
public class TurboMenuJobTest extends EngineeringTestBase {

    private Chip mChip;
    private TurboEngineeringMenuActivity mMenu;
    private ViewPager mPager;

    /** A mode's settings as the app writes them: mode, sync flag, then power, end, start a channel. */
    private static int[] settings(int mode, int... channel) {
        final int[] settings = new int[20];
        settings[0] = mode;
        for (int i = 0; i < 6; i++) {
            settings[2 + 3 * i] = channel.length > 0 ? channel[0] : i + 1;
            settings[3 + 3 * i] = channel.length > 0 ? channel[1] : i + 5;
            settings[4 + 3 * i] = channel.length > 0 ? channel[2] : i;
        }
        return settings;
    }

    /** The menu with channel 1 (power 1, start 0, end 5) shown; dynamic is 5/2/9 in every channel. */
    private void openMenu() {
        mChip = turboChip().set(CommandEnum.RS_ID_MODE_SETTING, settings(2, 5, 9, 2))
                .set(CommandEnum.RS_ID_MODE_SETTING, settings(3, 8, 12, 4))
                .set(CommandEnum.RS_ID_MODE_SETTING, settings(4));
        mMenu = open(openEngineering(mChip), R.id.btn_custom_by_user_mode, TurboEngineeringMenuActivity.class);
        mPager = mMenu.findViewById(R.id.tv_channel_title);
        until("the channels", () -> mPager.getAdapter().getCount() == 6 && mChip.isQuietFor(1000));
    }

    private String text(int id) {
        return ((TextView) mMenu.findViewById(id)).getText().toString();
    }

    private void back(int button) {
        mMenu.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    @Test
    public void channelsAreEditedSyncedAndSavedOnBack() {
        openMenu();
        assertEquals("+1", text(R.id.tv_power));
        assertEquals("0", text(R.id.tv_start));
        assertEquals("+5", text(R.id.tv_end));
        // GTL chips show the dynamic marker only, over its value (power 5: position 8 of 18).
        assertEquals(View.GONE, mMenu.findViewById(R.id.tv_power_s).getVisibility());
        final View marker = mMenu.findViewById(R.id.tv_power_d);
        final View bar = (View) marker.getParent();
        assertEquals(bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 8 / 18f,
                marker.getX() + marker.getWidth() / 2f, 1f);

        mMenu.findViewById(R.id.btn_next_channel).performClick();
        assertEquals(1, mPager.getCurrentItem());
        assertEquals("+2", text(R.id.tv_power));
        mMenu.findViewById(R.id.btn_prev_channel).performClick();
        mMenu.findViewById(R.id.btn_prev_channel).performClick();
        assertEquals(5, mPager.getCurrentItem());
        assertEquals("+6", text(R.id.tv_power));

        // The user drags power to its minimum, then syncs channel 6 to all.
        final SeekBar power = mMenu.findViewById(R.id.sb_power);
        shadowOf(power).getOnSeekBarChangeListener().onProgressChanged(power, 0, true);
        assertEquals("-3", text(R.id.tv_power));
        mMenu.findViewById(R.id.cb_sync).performClick();
        mMenu.findViewById(R.id.btn_next_channel).performClick();
        assertEquals("-3", text(R.id.tv_power));
        assertEquals("+10", text(R.id.tv_end));

        back(DialogInterface.BUTTON_POSITIVE);
        next(WorkActivity.class);
        assertTrue(mMenu.isFinishing());
        final int[] saved = settings(4, -3, 10, 5);
        saved[1] = 1;
        assertArrayEquals(bytes(saved), mChip.get(CommandEnum.RS_ID_MODE_SETTING));
        assertArrayEquals(new byte[]{4}, mChip.get(CommandEnum.RS_ID_MODE));
    }

    @Test
    public void discardingLeavesTheChipAsItWas() {
        openMenu();
        mMenu.findViewById(R.id.cb_sync).performClick();
        back(DialogInterface.BUTTON_NEGATIVE);
        until("the menu to close", () -> mMenu.isFinishing());
        run(500);
        assertEquals(null, shadowOf(mApp).getNextStartedActivity());
        assertArrayEquals(bytes(settings(4)), mChip.get(CommandEnum.RS_ID_MODE_SETTING));
    }

}
