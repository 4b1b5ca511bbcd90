package com.ub.gan.car;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ub.gan.R;
import com.ub.gan.chip.ChipTestBase;
import com.ub.gan.stubs.chip.Chip;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.car.activities.SelectCarActivity;
import com.ub.gan.ui.car.activities.SelectFieldActivity;
import com.ub.gan.ui.demo.activities.DemoSelectChipActivity;
import com.ub.gan.ui.device.activities.SearchDevicesActivity;
import com.ub.gan.ui.start.activities.StartActivity;
import com.ub.gan.utils.PreferenceUtils;

import org.junit.After;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The app from its launcher, as ChipTestBase runs it, with a phone whose location services the
 * test sets, and the ways to Select car: demo mode or a chip connected from device search.
 */
@Config(shadows = CarTestBase.ShadowPlaceGeocoder.class)
public abstract class CarTestBase extends ChipTestBase {

    static final String PASSWORD = "2468";

    private final List<Chip> mMyChips = new ArrayList<>();

    /** The app's exchanges with this test's chips end before ChipTestBase switches them off. */
    @After
    public void quietChips() {
        for (Chip chip : mMyChips) {
            until("the app to leave the chip alone", () -> chip.isQuietFor(2000));
        }
        ShadowPlaceGeocoder.sAddresses = Collections.emptyList();
    }

    /** The turbo chip of the server's data (GTL), BLE, unconfigured, its password stored. */
    Chip gtChip() {
        return chip(new Chip("GT-0451", "00:80:E1:00:04:51", PASSWORD)
                .set(CommandEnum.RS_ID_CHIP, "210119000451").set(CommandEnum.RS_ID_KEY, "K7Q2M9X4T1PZ")
                .set(CommandEnum.RS_ID_HW, 1, 3, 0, 0, 0).set(CommandEnum.RS_ID_FW, 3, 2, 1, 0, 0));
    }

    /** The universal chip of the server's data, classic, unconfigured, its password stored. */
    Chip gaChip() {
        return chip(new Chip("GAC-0452", "00:80:E1:00:04:52", PASSWORD)
                .set(CommandEnum.RS_ID_CHIP, "110119000452").set(CommandEnum.RS_ID_KEY, "R3N8V5C2W6HD")
                .set(CommandEnum.RS_ID_HW, 1, 2, 0, 0, 0).set(CommandEnum.RS_ID_FW, 2, 4, 0, 0, 0));
    }

    private Chip chip(Chip chip) {
        mMyChips.add(chip);
        PreferenceUtils.getChipPreferences().edit().putString(chip.getAddress(), PASSWORD).commit();
        return chip.set(CommandEnum.RS_ID_CAR, "RSMUncfg_CID").set(CommandEnum.RS_ID_MODE, 1);
    }

    /** Location on, with a fix the geocoder turns into the given address lines. */
    static void locatedAt(String... lines) {
        final LocationManager manager = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        final Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(55.7558);
        fix.setLongitude(37.6173);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        final Address address = new Address(Locale.US);
        for (int i = 0; i < lines.length; i++) {
            address.setAddressLine(i, lines[i]);
        }
        ShadowPlaceGeocoder.sAddresses = Collections.singletonList(address);
    }

    /** From the app's start: Demo, then the GT or GA chip. */
    SelectCarActivity openDemo(boolean turbo) {
        launch();
        next(StartActivity.class).findViewById(R.id.btn_demo_mode).performClick();
        next(DemoSelectChipActivity.class).findViewById(turbo ? R.id.btn_gan_gt : R.id.btn_gan_ga).performClick();
        return next(SelectCarActivity.class);
    }

    /** From the app's start: device search, a tap on the chip, then Select car once it has read the chip. */
    SelectCarActivity connect(Chip chip) {
        final SearchDevicesActivity search = openSearch();
        final RecyclerView list = search.findViewById(R.id.rv_results);
        until("the chip listed", () -> list.getAdapter().getItemCount() == 1);
        row(list, 0).performClick();
        final SelectCarActivity selectCar = next(SelectCarActivity.class);
        until("Select car's reads", () -> chip.isQuietFor(1000) && mServer.getChipInits().size() == 2);
        return selectCar;
    }

    /**
     * Picks brand, model and car in Select field as a user does and hands the picks back to
     * Select car; the car row reads as the list shows it.
     */
    SelectCarActivity pick(SelectCarActivity selectCar, String brand, String model, String car) {
        selectCar.findViewById(R.id.btn_select_brand).performClick();
        final Intent request = shadowOf(mApp).peekNextStartedActivity();
        final SelectFieldActivity field = next(SelectFieldActivity.class);
        final RecyclerView list = field.findViewById(R.id.rv_results);
        tap(list, brand);
        tap(list, model);
        tap(list, car);
        assertEquals(true, field.isFinishing());
        final int code = shadowOf(field).getResultCode();
        final Intent data = shadowOf(field).getResultIntent();
        final SelectCarActivity back = (SelectCarActivity) back();
        shadowOf(back).receiveResult(request, code, data);
        return back;
    }

    /** Taps the row with the text once the list shows it, scrolling to it as a user would. */
    static void tap(RecyclerView list, String text) {
        until("row " + text, () -> position(list, text) >= 0);
        final int position = position(list, text);
        list.scrollToPosition(position);
        row(list, position).findViewById(R.id.tv_property).performClick();
    }

    /** The row's text as the list's adapter binds it. */
    static int position(RecyclerView list, String text) {
        final RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            final RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            if (text.equals(((TextView) holder.itemView.findViewById(R.id.tv_property)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean isDemo() {
        return PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_is_demo), false);
    }

    /**
     * Robolectric's geocoder knows no place and is set per instance, out of reach inside RxGps;
     * this one answers every fix with the test's address.
     */
    @Implements(Geocoder.class)
    public static class ShadowPlaceGeocoder {
        static List<Address> sAddresses = Collections.emptyList();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return sAddresses.subList(0, Math.min(maxResults, sAddresses.size()));
        }
    }
}
