package com.ub.gan.screens;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ub.gan.R;
import com.ub.gan.chip.ChipTestBase;
import com.ub.gan.stubs.chip.Chip;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.settings.activities.SettingsActivity;
import com.ub.gan.ui.work.activities.WorkActivity;
import com.ub.gan.utils.PreferenceUtils;

import org.junit.After;

/**
 * The Settings screens reached as a user reaches them: the app starts with a chip connected
 * before (a classic GA, universal, or a BLE GT, turbo, as the server knows them, with car c2
 * installed), opens Work, and the drawer's Settings entry opens Settings.
 */
public abstract class ScreensTestBase extends ChipTestBase {

    static final String PASSWORD = "2468";

    protected Chip mChip;

    /**
     * The chip's link is left idle before the base switches the chips off.
     */
    @After
    public void leaveChipAlone() {
        if (mChip != null) {
            until("the app to leave the chip alone", () -> mChip.isQuietFor(2000));
        }
    }

    /**
     * A chip as job 4 leaves it: connected once, so its password, address, link and type are
     * stored; car c2 installed and its warm-up timer stopped.
     */
    protected Chip chip(boolean turbo) {
        mChip = turbo
                ? new Chip("GT-0451", "00:80:E1:00:04:51", PASSWORD).set(CommandEnum.RS_ID_CHIP, "210119000451")
                .set(CommandEnum.RS_ID_KEY, "K7Q2M9X4T1PZ").set(CommandEnum.RS_ID_HW, 1, 3, 0, 0, 0).set(CommandEnum.RS_ID_FW, 3, 2, 1, 0, 0)
                : new Chip("GAC-0452", "00:80:E1:00:04:52", PASSWORD).bonded().set(CommandEnum.RS_ID_CHIP, "110119000452")
                .set(CommandEnum.RS_ID_KEY, "R3N8V5C2W6HD").set(CommandEnum.RS_ID_HW, 1, 2, 0, 0, 0).set(CommandEnum.RS_ID_FW, 2, 4, 0, 0, 0);
        mChip.set(CommandEnum.RS_ID_MODE, 1).set(CommandEnum.RS_ID_CAR, "c2").set(CommandEnum.RS_ID_CAR_VENDOR, "Audi")
                .set(CommandEnum.RS_ID_CAR_MODEL, "A4").set(CommandEnum.RS_ID_CAR_MODIFICATION, "2.0 TDI")
                .set(CommandEnum.RS_ID_CAR_POWER, "150").set(CommandEnum.RS_ID_CAR_TORQUE, "320")
                .set(CommandEnum.RS_ID_TIMER, 0, 0, 0, 0, 0, 0);
        PreferenceUtils.getChipPreferences().edit().putString(mChip.getAddress(), PASSWORD).commit();
        PreferenceUtils.edit()
                .putString(PreferenceUtils.getString(R.string.key_settings_last_device_address), mChip.getAddress())
                .putString(PreferenceUtils.getString(R.string.key_settings_connected_device_name), mChip.getDevice().getName())
                .putBoolean(PreferenceUtils.getString(R.string.key_settings_connected_is_classic), !turbo)
                .putBoolean(PreferenceUtils.getString(R.string.key_settings_chip_is_turbo), turbo)
                .commit();
        return mChip;
    }

    /**
     * From the app's start to Work, once its reads are over.
     */
    protected WorkActivity openWork() {
        launch();
        final WorkActivity work = next(WorkActivity.class);
        until("Work's reads", () -> mChip.isQuietFor(1500));
        return work;
    }

    /**
     * Opens the screen's drawer and its Settings entry, the third after the header when connected.
     */
    protected SettingsActivity openSettings(Activity screen) {
        ((DrawerLayout) screen.findViewById(R.id.dl_main_view)).openDrawer(GravityCompat.START);
        final TextView entry = (TextView) row((RecyclerView) screen.findViewById(R.id.rv_navigation), 3);
        assertEquals(screen.getString(R.string.navigation_view_menu_settings), entry.getText().toString());
        entry.performClick();
        return next(SettingsActivity.class);
    }

    /**
     * Taps a Settings button and opens the screen it starts.
     */
    protected <T extends Activity> T open(SettingsActivity settings, int button, Class<T> screen) {
        settings.findViewById(button).performClick();
        return next(screen);
    }
}
