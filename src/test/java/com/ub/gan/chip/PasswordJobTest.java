package com.ub.gan.chip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ub.gan.R;
import com.ub.gan.stubs.chip.Chip;
import com.ub.gan.ui.car.activities.SelectCarActivity;
import com.ub.gan.ui.password.activities.PasswordActivity;
import com.ub.gan.ui.work.activities.WorkActivity;
import com.ub.gan.utils.PreferenceUtils;

import org.junit.Test;

/**
 * Job 5: with no password stored for the chip, or a wrong one, the password screen opens; the
 * password entered is stored for the chip's MAC and the connection goes on to job 4's end; an
 * empty password is refused with a message.
 */
public class PasswordJobTest extends ChipTestBase {

    /** Device search from the app's start, a tap on the chip, and the password screen it opens. */
    PasswordActivity passwordScreen() {
        final RecyclerView list = openSearch().findViewById(R.id.rv_results);
        until("the chip listed", () -> list.getAdapter().getItemCount() == 1);
        row(list, 0).performClick();
        return next(PasswordActivity.class);
    }

    void enter(PasswordActivity screen, String password) {
        ((EditText) screen.findViewById(R.id.et_password)).setText(password);
        screen.findViewById(R.id.bt_password_save).performClick();
    }

    static String stored(Chip chip) {
        return PreferenceUtils.getChipPreferences().getString(chip.getAddress(), "");
    }

    @Test
    public void withNoPasswordStoredTheOneEnteredIsStoredAndTheBleChipConnects() {
        final Chip chip = configured(gtChip("GT-0451"));
        enter(passwordScreen(), PASSWORD);
        assertEquals(PASSWORD, stored(chip));
        back();
        next(WorkActivity.class);
        assertFalse(alertShowing(R.string.activity_select_device_error_timeout));
    }

    @Test
    public void aWrongPasswordOpensThePasswordScreenAndTheRightOneConnectsTheClassicChip() {
        final Chip chip = gaChip("GAC-0452").bonded();
        storePassword(chip, "1357");
        enter(passwordScreen(), PASSWORD);
        assertEquals(PASSWORD, stored(chip));
        back();
        next(SelectCarActivity.class);
    }

    @Test
    public void anEmptyPasswordIsRefused() {
        final Chip chip = gaChip("GA-0452");
        final PasswordActivity screen = passwordScreen();
        enter(screen, "");
        assertTrue(alertShowing(R.string.activity_password_error_empty));
        assertFalse(screen.isFinishing());
        assertEquals("", stored(chip));
    }
}
