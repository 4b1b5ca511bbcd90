/*
 * Drives the Select car screen after a chip connects from device search, through accepting a
 * picked car, keeping the chip's own car, a chip that refuses a write, server refusals and Cancel.
 * Each test connects a chip, reads or picks a car, presses Accept or Cancel, then checks the exact
 * ordered commands the chip received, what the server recorded as chip inits and successful or
 * failed installs, and the preferences the app wrote. The install helper builds the expected
 * command order that the accepting tests share. Server answers and chip exchanges arrive
 * asynchronously, so results are awaited with until or next rather than read at once.
 */
package com.ub.gan.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static com.ub.gan.ui.base.models.CommandEnum.*;

import android.widget.EditText;

import com.ub.gan.R;
import com.ub.gan.stubs.chip.Chip;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.car.activities.SelectCarActivity;
import com.ub.gan.ui.work.activities.WorkActivity;
import com.ub.gan.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Job 7: Select car with a chip connected from device search: the chip's car, the address, the
 * device's label, and Accept installing the chosen car or refusing.
 */
public class SelectCarChipJobTest extends CarTestBase {

    /**
     * The commands every install starts with, in this order; the done lists are compared with
     * assertEquals, so order and repeats both count.
     */
    private static final List<CommandEnum> CAR = Arrays.asList(RS_ID_CAR_VENDOR, RS_ID_CAR_MODEL,
            RS_ID_CAR_MODIFICATION, RS_ID_CAR_POWER, RS_ID_CAR_TORQUE, RS_ID_CAR, RS_ID_MODE, RS_ID_CONFIG_COUNT);

    /**
     * Builds the expected command list: CAR, then the chip type's settings, the software name, one
     * RS_ID_SW_CAR per package, then the three closing writes. For example, install with one
     * RS_ID_MS_ACTIVATION and 1 package gives 8 + 1 + 1 + 1 + 3 = 14 commands. A new ArrayList is
     * returned so a caller can append to it.
     */
    private static List<CommandEnum> install(List<CommandEnum> settings, int packages) {
        // CAR comes from Arrays.asList, which is fixed-size and shared by all tests, so it is
        // copied before anything is added.
        final List<CommandEnum> all = new ArrayList<>(CAR);
        all.addAll(settings);
        all.add(RS_ID_CAR_SW_NAME);
        all.addAll(Collections.nCopies(packages, RS_ID_SW_CAR));
        all.addAll(Arrays.asList(RS_ID_WRITE_SW_CAR, RS_ID_CHECK_SETTING, RS_ID_WRITE_SETTING));
        return all;
    }

    /**
     * Reads a string preference by its key resource, with "" when it is absent, so "" means unset.
     */
    private static String pref(int key) {
        return PreferenceUtils.getPref().getString(PreferenceUtils.getString(key), "");
    }

    @Test
    public void acceptInstallsTheCarToATurboChipReportsItAndOpensWork() {
        final Chip chip = gtChip();
        locatedAt("Tverskaya 1", "Moscow");
        SelectCarActivity selectCar = connect(chip);
        // The second chip init the server recorded carries the location as street and city joined
        // by ", ".
        assertEquals("Tverskaya 1, Moscow", mServer.getChipInits().get(1).get("address").getAsString());
        selectCar = pick(selectCar, "Audi", "A4", "2.0 TFSI 190Hp 320Nm");
        assertEquals("Audi", text(selectCar, R.id.btn_select_brand));
        assertEquals("A4", text(selectCar, R.id.btn_select_model));
        assertEquals("2.0 TFSI 190Hp 320Nm", text(selectCar, R.id.btn_select_modification));
        selectCar.findViewById(R.id.btn_accept).performClick();
        next(WorkActivity.class);
        // Nine mode frames: four modes, three more of DYNAMIC, one each of ECO and SPORT.
        final List<CommandEnum> settings = new ArrayList<>(Collections.singletonList(RS_ID_READY));
        settings.addAll(Collections.nCopies(9, RS_ID_MODE_SETTING));
        settings.add(RS_ID_TIMER);
        // READY, nine MODE_SETTING and TIMER make 11 settings, so the list is 8 + 11 + 1 + 2 + 3 =
        // 25 commands before the three turbo ones below, 28 in all.
        final List<CommandEnum> done = install(settings, 2);
        // The turbo queue then sets the warm-up timer and writes the settings again.
        done.addAll(Arrays.asList(RS_ID_TIMER, RS_ID_CHECK_SETTING, RS_ID_WRITE_SETTING));
        assertEquals(done, chip.getDone());
        // The chip's car id becomes the server's id of the picked car, and the same id is saved in
        // the preferences below.
        assertEquals("c1", new String(chip.get(RS_ID_CAR)));
        assertEquals("A4TFSI20", new String(chip.get(RS_ID_CAR_SW_NAME)));
        assertEquals("s1", mServer.getSuccessInstalls().get(0).get("settingsId").getAsString());
        assertEquals("c1", pref(R.string.key_settings_car_id));
        assertEquals("2.0 TFSI", pref(R.string.key_settings_selected_car));
    }

    @Test
    public void acceptInstallsTheCarToAUniversalChipWithLocationOff() {
        final Chip chip = gaChip();
        SelectCarActivity selectCar = connect(chip);
        // No location was set in this test, so the init report carries an empty address.
        assertEquals("", mServer.getChipInits().get(1).get("address").getAsString());
        selectCar = pick(selectCar, "BMW", "3 Series", "320d 190Hp 400Nm");
        selectCar.findViewById(R.id.btn_accept).performClick();
        next(WorkActivity.class);
        // The universal install has one activation setting and one package: 14 commands.
        assertEquals(install(Collections.singletonList(RS_ID_MS_ACTIVATION), 1), chip.getDone());
        // MANUAL activation with index 1: 1010.
        assertEquals(10, chip.get(RS_ID_MS_ACTIVATION)[0]);
        assertEquals("s3", mServer.getSuccessInstalls().get(0).get("settingsId").getAsString());
    }

    @Test
    public void showsTheChipsCarAndLabelAndSavesANewName() {
        // The chip already holds a car; the screen shows it as modification, power with "Hp" and
        // torque with "Nm": "2.0 TDI 150Hp 320Nm".
        final Chip chip = gtChip().set(RS_ID_CAR_VENDOR, "Audi").set(RS_ID_CAR_MODEL, "A4")
                .set(RS_ID_CAR_MODIFICATION, "2.0 TDI").set(RS_ID_CAR_POWER, "150").set(RS_ID_CAR_TORQUE, "320");
        // The label stored under the device name is shown in the name field, and Accept replaces
        // it with the typed one.
        PreferenceUtils.getDevicePreferences().edit().putString("GT-0451", "Garage").commit();
        final SelectCarActivity selectCar = connect(chip);
        until("the chip's car", () -> text(selectCar, R.id.btn_select_modification).equals("2.0 TDI 150Hp 320Nm"));
        assertEquals("Audi", text(selectCar, R.id.btn_select_brand));
        assertEquals("A4", text(selectCar, R.id.btn_select_model));
        final EditText name = selectCar.findViewById(R.id.et_device_name);
        assertEquals("Garage", name.getText().toString());
        name.setText("Daily car");
        selectCar.findViewById(R.id.btn_accept).performClick();
        next(WorkActivity.class);
        assertEquals("Daily car", PreferenceUtils.getDevicePreferences().getString("GT-0451", ""));
        // Accepting the chip's own car installs nothing, so the server gets no success report.
        assertTrue(mServer.getSuccessInstalls().isEmpty());
    }

    @Test
    public void aChipErrorIsReportedToTheServer() {
        final Chip chip = gtChip().refuse(RS_ID_CAR_VENDOR);
        SelectCarActivity selectCar = connect(chip);
        selectCar = pick(selectCar, "Audi", "A4", "2.0 TFSI 190Hp 320Nm");
        selectCar.findViewById(R.id.btn_accept).performClick();
        // The failure report is sent asynchronously after the chip refuses the vendor write, so it
        // is awaited before it is read.
        until("the failure report", () -> !mServer.getFailedInstalls().isEmpty());
        assertEquals("s1", mServer.getFailedInstalls().get(0).get("settingsId").getAsString());
        // The errors array holds the chip's status and then the refused command's name.
        assertEquals("[\"RS_ST_ERROR\",\"RS_ID_CAR_VENDOR\"]", mServer.getFailedInstalls().get(0).get("errors").toString());
        until("the error alert", () -> alertShowing(R.string.error_anyway_without_code));
        assertTrue(mServer.getSuccessInstalls().isEmpty());
    }

    @Test
    public void acceptRefusesAnIncompleteChoiceAndAUsedUpInstallLimit() throws Exception {
        final Chip chip = gaChip();
        // The universal chip's two installs are used up.
        reportInstall("110119000452");
        reportInstall("110119000452");
        SelectCarActivity selectCar = connect(chip);
        // Accept before all three fields are picked only shows a toast and leaves the screen open.
        selectCar.findViewById(R.id.btn_accept).performClick();
        assertEquals(mApp.getString(R.string.error_choose_all_settings), ShadowToast.getTextOfLatestToast());
        selectCar = pick(selectCar, "BMW", "3 Series", "320d 190Hp 400Nm");
        selectCar.findViewById(R.id.btn_accept).performClick();
        final SelectCarActivity screen = selectCar;
        until("the limit alert", () -> alertShowing(R.string.error_bad_request_api_max_times_to_update_car));
        // The limit is checked before anything is written, so the chip got no command and the
        // screen did not finish.
        assertTrue(chip.getDone().isEmpty());
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void settingsErrorsUnderAFieldShowTheDefaultAlert() throws Exception {
        // Only the settings request gets this body, an error listed under vehicleId; every other
        // request reaches the server as usual.
        answering("/api/v1/vehicle/settings", "{\"result\":null,\"errors\":{\"vehicleId\":[\"vehicle.errors.notFound\"]}}");
        final Chip chip = gaChip();
        SelectCarActivity selectCar = connect(chip);
        selectCar = pick(selectCar, "BMW", "3 Series", "320d 190Hp 400Nm");
        selectCar.findViewById(R.id.btn_accept).performClick();
        until("the alert", () -> alertShowing(R.string.error_bad_request_api_default));
        assertTrue(chip.getDone().isEmpty());
    }

    @Test
    public void cancelForgetsTheDevice() {
        final SelectCarActivity selectCar = connect(gaChip());
        selectCar.findViewById(R.id.btn_cancel).performClick();
        assertTrue(selectCar.isFinishing());
        // Cancel clears the saved device address; "" is pref's value when the key is missing.
        assertEquals("", pref(R.string.key_settings_last_device_address));
    }

    /**
     * Posts a success install straight to the server with the token as X-Auth-Token and settingsId
     * s3. The 200 check stops the test here if the setup post fails.
     */
    private void reportInstall(String token) throws Exception {
        final HttpURLConnection post = (HttpURLConnection) new URL(mServer.getUrl() + "/api/v1/vehicle/settings/install/success").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("X-Auth-Token", token);
        // The body stream is closed before getResponseCode, which sends the request and reads the
        // reply.
        try (OutputStream out = post.getOutputStream()) {
            out.write("{\"settingsId\":\"s3\"}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
    }
}
