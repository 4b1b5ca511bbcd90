/*
 * Checks the connect flow: each test makes a chip, stores its password, opens device search and
 * taps the single listed row through connect(), then waits for the next screen. The results are
 * read back from mServer's recorded chip-init requests and from the shared preferences. A
 * configured chip leads to Work, an unconfigured one to Select car, and a null init result to an
 * alert.
 */
package com.ub.gan.chip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import androidx.recyclerview.widget.RecyclerView;

import com.ub.gan.R;
import com.ub.gan.stubs.chip.Chip;
import com.ub.gan.ui.car.activities.SelectCarActivity;
import com.ub.gan.ui.device.activities.SearchDevicesActivity;
import com.ub.gan.ui.work.activities.WorkActivity;
import com.ub.gan.utils.PreferenceUtils;

import org.junit.Test;

/**
 * Job 4: tapping a listed chip connects (a classic chip is bonded first), logs in, reads chip id,
 * FW and HW, registers the chip with the server, saves the device and opens Select car for an
 * unconfigured chip or Work for a configured one.
 */
public class ConnectJobTest extends ChipTestBase {

    /** Device search from the app's start, then a tap on the only chip. */
    void connect(Chip chip) {
        final SearchDevicesActivity search = openSearch();
        final RecyclerView list = search.findViewById(R.id.rv_results);
        // Waiting for exactly one row means the tap at index 0 can only hit the chip the test
        // created.
        until("the chip listed", () -> list.getAdapter().getItemCount() == 1);
        row(list, 0).performClick();
    }

    void assertRegisteredAndSaved(Chip chip, int firmwareMajor) {
        // Exactly one chip-init request must reach the server, so a second registration during
        // connect fails here. The first element of its firmwareVersion array must match the
        // caller's major: 2 for the GA chip and 3 for the GT chip in these tests.
        assertEquals(1, mServer.getChipInits().size());
        assertEquals(firmwareMajor, mServer.getChipInits().get(0).getAsJsonArray("firmwareVersion").get(0).getAsInt());
        // With an empty default, a connect that never saved the device compares "" with the chip's
        // MAC and fails.
        assertEquals(chip.getAddress(), PreferenceUtils.getPref().getString(PreferenceUtils.getString(R.string.key_settings_last_device_address), ""));
    }

    @Test
    public void unconfiguredClassicChipIsBondedConnectedAndOpensSelectCar() {
        final Chip chip = gaChip("GAC-0452");
        storePassword(chip, PASSWORD);
        connect(chip);
        next(SelectCarActivity.class);
        assertEquals(BluetoothDevice.BOND_BONDED, chip.getDevice().getBondState());
        assertRegisteredAndSaved(chip, 2);
    }

    @Test
    public void configuredBleChipOpensWork() {
        final Chip chip = configured(gtChip("GT-0451"));
        storePassword(chip, PASSWORD);
        connect(chip);
        next(WorkActivity.class);
        assertRegisteredAndSaved(chip, 3);
    }

    @Test
    public void configuredChipOpensWorkOnceWithTheCarsPhoto() {
        final Chip chip = configured(gtChip("GT-0451"));
        storePassword(chip, PASSWORD);
        connect(chip);
        next(WorkActivity.class);
        assertEquals("photo-1", PreferenceUtils.getPref().getString(PreferenceUtils.getString(R.string.key_settings_selected_picture_car), ""));
        // Waits for a second of chip silence and for the vehicle item lookup, then runs one more
        // second. Any extra activity started after that lookup would then already be queued when
        // the null check runs.
        until("the car's lookup", () -> chip.isQuietFor(1000) && mServer.getRequests().stream().anyMatch(r -> r.getPath().equals("/api/v1/vehicle/item")));
        run(1000);
        assertNull(shadowOf(mApp).peekNextStartedActivity());
    }

    @Test
    public void anEmptyInitAnswerShowsTheDefaultAlert() throws Exception {
        // A null result with empty errors must end in the default bad-request alert, not a screen
        // change.
        answering("/api/v1/chip/init", "{\"result\":null,\"errors\":{}}");
        final Chip chip = gtChip("GT-0451");
        storePassword(chip, PASSWORD);
        connect(chip);
        until("the alert", () -> alertShowing(R.string.error_bad_request_api_default));
    }
}
