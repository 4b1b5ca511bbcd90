package com.ub.gan.engineering;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ub.gan.R;
import com.ub.gan.chip.ChipTestBase;
import com.ub.gan.stubs.chip.Chip;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.engineering.activities.GeneralEngineeringActivity;
import com.ub.gan.ui.settings.activities.SettingsActivity;
import com.ub.gan.ui.work.activities.WorkActivity;
import com.ub.gan.utils.PreferenceUtils;

import org.junit.After;

import java.util.ArrayList;
import java.util.List;

/**
 * The Settings and engineering screens from the app's start: a chip of the server's data file
 * connected before (saved as job 4 leaves it), the launcher reconnecting it and opening Work, and
 * the drawer's Settings entry. The turbo chip is a BLE GTL chip, the universal one a bonded classic
 * GA chip, both with car c1 of the server's data installed.
 */
public abstract class EngineeringTestBase extends ChipTestBase {

    private static final String PASSWORD = "2468";

    private final List<Chip> mChips = new ArrayList<>();

    Chip turboChip() {
        return made(new Chip("GT-0451", "00:80:E1:00:04:51", PASSWORD), "210119000451", "K7Q2M9X4T1PZ")
                .set(CommandEnum.RS_ID_HW, 1, 3, 0, 0, 0).set(CommandEnum.RS_ID_FW, 3, 2, 1, 0, 0);
    }

    Chip universalChip() {
        return made(new Chip("GAC-0452", "00:80:E1:00:04:52", PASSWORD).bonded(), "110119000452", "R3N8V5C2W6HD")
                .set(CommandEnum.RS_ID_HW, 1, 2, 0, 0, 0).set(CommandEnum.RS_ID_FW, 2, 4, 0, 0, 0);
    }

    private Chip made(Chip chip, String id, String key) {
        mChips.add(chip);
        return chip.set(CommandEnum.RS_ID_CHIP, id).set(CommandEnum.RS_ID_KEY, key).set(CommandEnum.RS_ID_MODE, 2)
                .set(CommandEnum.RS_ID_CAR, "c1").set(CommandEnum.RS_ID_CAR_VENDOR, "Audi")
                .set(CommandEnum.RS_ID_CAR_MODEL, "A4").set(CommandEnum.RS_ID_CAR_MODIFICATION, "2.0 TFSI")
                .set(CommandEnum.RS_ID_CAR_POWER, "190").set(CommandEnum.RS_ID_CAR_TORQUE, "320")
                .set(CommandEnum.RS_ID_TIMER, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Runs before the base's tear-down, which waits only for its own chips.
     */
    @After
    public void leaveChips() {
        for (Chip chip : mChips) {
            until("the app to leave the chip alone", () -> chip.isQuietFor(2000));
        }
    }

    /**
     * Work, once its first reads are over, for the chip saved as job 4 leaves it.
     */
    WorkActivity openWork(Chip chip) {
        final boolean turbo = chip.getDevice().getName().startsWith("GT");
        PreferenceUtils.getChipPreferences().edit().putString(chip.getAddress(), PASSWORD).commit();
        PreferenceUtils.edit()
                .putString(PreferenceUtils.getString(R.string.key_settings_last_device_address), chip.getAddress())
                .putString(PreferenceUtils.getString(R.string.key_settings_connected_device_name), chip.getDevice().getName())
                .putBoolean(PreferenceUtils.getString(R.string.key_settings_connected_is_classic), !turbo)
                .putBoolean(PreferenceUtils.getString(R.string.key_settings_chip_is_turbo), turbo)
                .putString(PreferenceUtils.getString(R.string.key_settings_chip_mod), turbo ? "GTL" : "GA")
                .commit();
        launch();
        final WorkActivity work = next(WorkActivity.class);
        until("Work's reads", () -> chip.isQuietFor(1500));
        return work;
    }

    /**
     * The drawer's Settings entry (the third, after Start and Work, while connected) on Work.
     */
    SettingsActivity openSettings(Chip chip) {
        final WorkActivity work = openWork(chip);
        ((DrawerLayout) work.findViewById(R.id.dl_main_view)).openDrawer(GravityCompat.START);
        final TextView entry = (TextView) row(work.findViewById(R.id.rv_navigation), 3);
        assertEquals(work.getString(R.string.navigation_view_menu_settings), entry.getText().toString());
        entry.performClick();
        return next(SettingsActivity.class);
    }

    GeneralEngineeringActivity openEngineering(Chip chip) {
        openSettings(chip).findViewById(R.id.bt_settings_engineering).performClick();
        return next(GeneralEngineeringActivity.class);
    }

    /**
     * Opens the screen an engineering button starts: above others in the task, as on a phone, so
     * back finishes it.
     */
    <T extends Activity> T open(Activity screen, int button, Class<T> next) {
        screen.findViewById(button).performClick();
        final T opened = next(next);
        shadowOf(opened).setIsTaskRoot(false);
        return opened;
    }
}
