package com.ub.gan.work;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ub.gan.R;
import com.ub.gan.chip.ChipTestBase;
import com.ub.gan.stubs.chip.Chip;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.car.activities.SelectCarActivity;
import com.ub.gan.ui.demo.activities.DemoSelectChipActivity;
import com.ub.gan.ui.start.activities.StartActivity;
import com.ub.gan.ui.work.activities.WorkActivity;
import com.ub.gan.utils.PreferenceUtils;
import com.ub.gan.utils.api.models.response.BrandResponse;
import com.ub.gan.utils.api.models.response.CarResponse;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The Work screen reached from the app's start: the launcher reconnects a saved chip with the
 * car c2 of the server's data installed, as Connect and Select car leave it; or demo mode through
 * Start, Demo and Select car.
 */
// Tall enough for the header, every mode and the warm-up row to be on screen.
@Config(qualifiers = "h1600dp")
public abstract class WorkTestBase extends ChipTestBase {

    private final List<Chip> mMyChips = new ArrayList<>();
    /** The Work screen, kept so a test can leave it and come back as the user does. */
    ActivityController<WorkActivity> mWork;

    /** Runs before ChipTestBase's tear-down, which only waits for its own chips. */
    @After
    public void letChipsRest() {
        for (Chip chip : mMyChips) {
            until("the app to leave the chip alone", () -> chip.isQuietFor(2000));
        }
    }

    /**
     * The turbo GTL chip of the server's data, car c2 installed, mode ECO, firmware 3.2.1; "C" in
     * the name makes it classic, else BLE.
     */
    Chip gtChip(String name) {
        return configured(new Chip(name, "00:80:E1:00:04:51", "2468"), "210119000451", "K7Q2M9X4T1PZ")
                .set(CommandEnum.RS_ID_FW, 3, 2, 1, 0, 0);
    }

    /** The universal chip of the server's data, classic, car c2 installed, mode ECO. */
    Chip gaChip() {
        return gaChip("GAC-0452");
    }

    /** The universal chip under this name: "C" in it makes it classic, else BLE. */
    Chip gaChip(String name) {
        return configured(new Chip(name, "00:80:E1:00:04:52", "2468"), "110119000452", "R3N8V5C2W6HD")
                .set(CommandEnum.RS_ID_FW, 2, 4, 0, 0, 0);
    }

    /** A classic chip is paired with the phone already. */
    private Chip configured(Chip chip, String id, String key) {
        mMyChips.add(chip);
        if (chip.getDevice().getName().contains("C")) {
            chip.bonded();
        }
        return chip.set(CommandEnum.RS_ID_CHIP, id).set(CommandEnum.RS_ID_KEY, key)
                .set(CommandEnum.RS_ID_HW, 1, 3, 0, 0, 0)
                .set(CommandEnum.RS_ID_CAR, "c2").set(CommandEnum.RS_ID_CAR_VENDOR, "Audi")
                .set(CommandEnum.RS_ID_CAR_MODEL, "A4").set(CommandEnum.RS_ID_CAR_MODIFICATION, "2.0 TDI")
                .set(CommandEnum.RS_ID_CAR_POWER, "150").set(CommandEnum.RS_ID_CAR_TORQUE, "320")
                .set(CommandEnum.RS_ID_TIMER, 0, 0, 0, 0, 0, 0).set(CommandEnum.RS_ID_MODE, 1);
    }

    /**
     * Launches the app with the chip saved as Connect (job 4) leaves it, with the server's type
     * and modification of the chip, and follows it to Work.
     */
    WorkActivity launchToWork(Chip chip, boolean turbo, String modification) {
        PreferenceUtils.getChipPreferences().edit().putString(chip.getAddress(), "2468").commit();
        PreferenceUtils.edit()
                .putString(PreferenceUtils.getString(R.string.key_settings_last_device_address), chip.getAddress())
                .putString(PreferenceUtils.getString(R.string.key_settings_connected_device_name), chip.getDevice().getName())
                .putBoolean(PreferenceUtils.getString(R.string.key_settings_connected_is_classic), chip.getDevice().getName().contains("C"))
                .putBoolean(PreferenceUtils.getString(R.string.key_settings_chip_is_turbo), turbo)
                .putString(PreferenceUtils.getString(R.string.key_settings_chip_mod), modification)
                .commit();
        launch();
        return openWork();
    }

    /**
     * Start, Demo, the GT or GA demo chip, then Select car with the server's car as its picker
     * returns it, and Accept.
     */
    WorkActivity demoToWork(boolean turbo, String carJson) {
        launch();
        next(StartActivity.class).findViewById(R.id.btn_demo_mode).performClick();
        next(DemoSelectChipActivity.class).findViewById(turbo ? R.id.btn_gan_gt : R.id.btn_gan_ga).performClick();
        final SelectCarActivity selectCar = next(SelectCarActivity.class);
        selectCar.findViewById(R.id.btn_select_brand).performClick();
        final Gson gson = new Gson();
        shadowOf(selectCar).receiveResult(shadowOf(mApp).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("selectedBrand", gson.fromJson("{id:'b1',title:'Audi'}", BrandResponse.class))
                .putExtra("selectedModel", gson.fromJson("{id:'m1',title:'A4'}", BrandResponse.class))
                .putExtra("selectedCar", gson.fromJson(carJson, CarResponse.class)));
        selectCar.findViewById(R.id.btn_accept).performClick();
        return openWork();
    }

    private WorkActivity openWork() {
        until("start of Work", () -> shadowOf(mApp).peekNextStartedActivity() != null);
        final Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(WorkActivity.class.getName(), intent.getComponent().getClassName());
        letChipsFinish();
        mWork = Robolectric.buildActivity(WorkActivity.class, intent).setup();
        return mWork.get();
    }

    static RecyclerView list(WorkActivity work) {
        return work.findViewById(R.id.rv_results);
    }

    /** The mode rows' titles, the selected one in brackets, e.g. "Dynamic, [Eco], Stock (factory)". */
    static String modes(WorkActivity work) {
        final RecyclerView list = list(work);
        final StringBuilder modes = new StringBuilder();
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            final TextView mode = row(list, i).findViewById(R.id.tv_car_mode);
            if (mode != null) {
                final View smart = row(list, i).findViewById(R.id.tv_smart);
                final String title = mode.getText() + (smart != null && smart.getVisibility() == View.VISIBLE ? " SMART" : "");
                modes.append(modes.length() == 0 ? "" : ", ").append(mode.isSelected() ? "[" + title + "]" : title);
            }
        }
        return modes.toString();
    }

    /** Waits for the list to show these modes, as modes() gives them. */
    static void untilModes(WorkActivity work, String modes) {
        until("modes " + modes, () -> modes.equals(modes(work)));
    }

    /** Taps the mode row with this title. */
    static void tapMode(WorkActivity work, int title) {
        final RecyclerView list = list(work);
        final String text = work.getString(title);
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            final TextView mode = row(list, i).findViewById(R.id.tv_car_mode);
            if (mode != null && text.equals(mode.getText().toString())) {
                mode.performClick();
                return;
            }
        }
        throw new AssertionError("no mode " + text);
    }

    /** The actions the app posted to /chipLog/actions. */
    List<String> actions() {
        final List<String> actions = new ArrayList<>();
        for (JsonObject record : mServer.getActions()) {
            record.getAsJsonArray("actions").forEach(action -> actions.add(action.getAsString()));
        }
        return actions;
    }

    long requests(String path) {
        return mServer.getRequests().stream().filter(request -> path.equals(request.getPath())).count();
    }
}
