package com.ub.gan.engineering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.ub.gan.R;
import com.ub.gan.stubs.chip.Chip;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.engineering.activities.UniversalEngineeringMenuActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 15: the universal custom menu reads the chip's interfaces and activation and shows the
 * connector's pins; the protocol is picked by buttons or the pager or left automatic, the
 * activation automatic or S/U; back after an edit writes them to the chip and closes.
 */
public class UniversalMenuJobTest extends EngineeringTestBase {

    private UniversalEngineeringMenuActivity mMenu;

    @Test
    public void protocolAndActivationArePickedAndWrittenOnBack() {
        // HS CAN (pins 6, 14) and MS CAN (3, 11) available; automatic protocol and activation.
        final Chip chip = universalChip().set(CommandEnum.RS_ID_MS_ALL_INTERFACES, 0, 0x05)
                .set(CommandEnum.RS_ID_MS_ACTIVATION, 0x0C, 0, 0);
        mMenu = open(openEngineering(chip), R.id.btn_custom_by_user_mode, UniversalEngineeringMenuActivity.class);
        final ViewPager pager = mMenu.findViewById(R.id.vp_protocol);
        until("the interfaces", () -> pager.getAdapter().getCount() == 13 && chip.isQuietFor(1000));
        assertTrue(checked(R.id.cb_protocol));
        assertTrue(checked(R.id.cb_stby));
        assertEquals(0, pager.getCurrentItem());
        assertPins(R.drawable.ic_engineering_pin_off, 3, 6, 11, 14);
        assertPins(R.drawable.ic_engineering_pin_default, 1, 2, 7, 9, 10, 12, 13, 15);

        // The next button leaves the automatic protocol for HS CAN; the pager then picks MS CAN.
        mMenu.findViewById(R.id.btn_next_protocol).performClick();
        assertFalse(checked(R.id.cb_protocol));
        assertEquals(12, pager.getAdapter().getCount());
        assertPins(R.drawable.ic_engineering_pin_on, 6, 14);
        pager.setCurrentItem(2);
        assertPins(R.drawable.ic_engineering_pin_on, 3, 11);
        assertPins(R.drawable.ic_engineering_pin_off, 6, 14);
        // The label toggles the automatic protocol on and off again.
        mMenu.findViewById(R.id.tv_auto_protocol).performClick();
        assertEquals(13, pager.getAdapter().getCount());
        mMenu.findViewById(R.id.tv_auto_protocol).performClick();
        pager.setCurrentItem(2);

        mMenu.findViewById(R.id.btn_activation_s).performClick();
        assertTrue(mMenu.findViewById(R.id.btn_activation_s).isSelected());
        assertFalse(mMenu.findViewById(R.id.btn_activation_u).isSelected());
        assertFalse(checked(R.id.cb_stby));

        mMenu.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("the screen to close", () -> mMenu.isFinishing());
        // Manual protocol and activation S (0001), MS CAN's bit (ordinal 2) in the low byte.
        assertArrayEquals(new byte[]{1, 0, 4}, chip.get(CommandEnum.RS_ID_MS_ACTIVATION));
    }

    private boolean checked(int id) {
        return ((CheckBox) mMenu.findViewById(id)).isChecked();
    }

    /** Pins 1 to 8 are the top row, 9 to 16 the bottom one. */
    private void assertPins(int drawable, int... pins) {
        for (int pin : pins) {
            final LinearLayout row = mMenu.findViewById(pin <= 8 ? R.id.ll_top_pins : R.id.ll_bottom_pins);
            final ImageView image = (ImageView) ((FrameLayout) row.getChildAt((pin - 1) % 8)).getChildAt(0);
            assertEquals("pin " + pin, drawable, shadowOf(image.getDrawable()).getCreatedFromResId());
        }
    }
}
