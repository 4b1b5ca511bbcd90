/*
 * Runs SelectCarPresenter.getCarData under Robolectric with a null-proxy view and a sendCommand
 * override that captures the commands, then checks their order and the bytes of chosen values. The
 * selected car goes in through setters and the server's settings and software name through
 * reflection, so no screen or server takes part. The turbo preference stored before each run
 * decides whether the turbo or the universal queue is built.
 */
package com.ub.gan.car;

import static com.ub.gan.stubs.chip.Chip.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import static com.ub.gan.ui.base.models.CommandEnum.*;

import android.os.Handler;
import android.os.Looper;

import com.ub.gan.R;
import com.ub.gan.ui.base.models.BluetoothCommandModel;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.car.presenters.SelectCarPresenter;
import com.ub.gan.ui.car.views.SelectCarView;
import com.ub.gan.utils.PreferenceUtils;
import com.ub.gan.utils.api.models.response.BrandResponse;
import com.ub.gan.utils.api.models.response.CarResponse;
import com.ub.gan.utils.api.models.response.CarSettingsResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The install queue SelectCarPresenter builds from the car's settings and software file, for a
 * turbo and a universal chip.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallQueueTest {

    /**
     * JUnit creates a new test instance for each test method, so each run starts with an empty
     * list.
     */
    private final List<BluetoothCommandModel> mSent = new ArrayList<>();

    private List<BluetoothCommandModel> queue(boolean turbo, CarSettingsResponse settings, byte[] file) {
        PreferenceUtils.edit().putBoolean(PreferenceUtils.getString(R.string.key_settings_chip_is_turbo), turbo).commit();
        // A null proxy answers every view call with a default value, so the presenter's calls into
        // its view do nothing.
        final SelectCarView view = ReflectionHelpers.createNullProxy(SelectCarView.class);
        final SelectCarPresenter presenter = new SelectCarPresenter(view, new Handler(Looper.getMainLooper())) {
            @Override
            protected void sendCommand(List<BluetoothCommandModel> commands) {
                // Keeps the commands in order instead of passing them on, so the queue can be
                // inspected.
                mSent.addAll(commands);
            }
        };
        final BrandResponse brand = new BrandResponse();
        brand.setTitle("Audi");
        final BrandResponse model = new BrandResponse();
        model.setTitle("A4");
        final CarResponse car = new CarResponse();
        car.setId("c1");
        car.setTitle("2.0 TFSI");
        car.setPower(190);
        car.setMoment(320);
        presenter.setSelectedBrand(brand);
        presenter.setSelectedModel(model);
        presenter.setSelectedCar(car);
        // These private fields hold what the server's answers would have set; their names must
        // match the presenter's fields.
        ReflectionHelpers.setField(presenter, "mCarResponse", settings);
        ReflectionHelpers.setField(presenter, "mSoftwareName", "A4TFSI20");
        presenter.getCarData(file);
        return mSent;
    }

    private static CommandEnum[] commands(List<BluetoothCommandModel> queue) {
        return queue.stream().map(BluetoothCommandModel::getCommand).toArray(CommandEnum[]::new);
    }


    @Test
    public void turboQueueWritesTheModesTimerFileAndSettingsTwice() {
        final CarSettingsResponse settings = new CarSettingsResponse();
        settings.addMode(CarSettingsResponse.ModeEnum.DYNAMIC, new String[]{"5", "", "300"});
        settings.setDefaultWarmUp(300);
        // 300 bytes fill one 256-byte package and 44 bytes of a second; the first and last bytes
        // are marked 7 and 9 so their places can be found.
        final byte[] file = new byte[300];
        file[0] = 7;
        file[299] = 9;
        final List<BluetoothCommandModel> queue = queue(true, settings, file);
        assertArrayEquals(new CommandEnum[]{RS_ID_CAR_VENDOR, RS_ID_CAR_MODEL, RS_ID_CAR_MODIFICATION, RS_ID_CAR_POWER,
                RS_ID_CAR_TORQUE, RS_ID_CAR, RS_ID_MODE, RS_ID_CONFIG_COUNT, RS_ID_READY,
                RS_ID_MODE_SETTING, RS_ID_MODE_SETTING, RS_ID_MODE_SETTING, RS_ID_MODE_SETTING, RS_ID_TIMER,
                RS_ID_CAR_SW_NAME, RS_ID_SW_CAR, RS_ID_SW_CAR, RS_ID_WRITE_SW_CAR, RS_ID_CHECK_SETTING, RS_ID_WRITE_SETTING,
                RS_ID_TIMER, RS_ID_CHECK_SETTING, RS_ID_WRITE_SETTING}, commands(queue));
        // The default mode DYNAMIC and config count 99.
        assertArrayEquals(bytes(2), queue.get(6).getValue());
        assertArrayEquals(bytes(0x63), queue.get(7).getValue());
        // DYNAMIC with sync and six channels of 5, 0 (empty) and 300's low byte, then its copies
        // as custom by user, custom by GAN and smart dynamic.
        final byte[] dynamic = queue.get(9).getValue();
        // Two leading bytes, the mode id 2 and the sync byte, then 18 channel bytes, the last of
        // them again 44.
        assertEquals(20, dynamic.length);
        assertArrayEquals(bytes(2, 1, 5, 0, 44), java.util.Arrays.copyOf(dynamic, 5));
        assertEquals(44, dynamic[19]);
        for (int i = 0; i < 3; i++) {
            final byte[] copy = queue.get(10 + i).getValue();
            // Each copy differs only in its first byte, the mode id 4, 5 or 7, and repeats bytes 1
            // to 19 of the dynamic setting.
            assertEquals(new int[]{4, 5, 7}[i], copy[0]);
            assertArrayEquals(java.util.Arrays.copyOfRange(dynamic, 1, 20), java.util.Arrays.copyOfRange(copy, 1, 20));
        }
        // Warm-up 300 s high byte first; the later one adds the start flag.
        assertArrayEquals(bytes(0x01, 0x2C), queue.get(13).getValue());
        assertArrayEquals(bytes(0x01, 0x2C, 0x01), queue.get(20).getValue());
        // The software name goes as its plain bytes right after the first timer.
        assertArrayEquals("A4TFSI20".getBytes(), queue.get(14).getValue());
        // Packages of 260 bytes: index low byte first, 256 data bytes, checksum of the code, the
        // index and the data, low byte first.
        final byte[] second = queue.get(16).getValue();
        assertEquals(260, second.length);
        assertArrayEquals(bytes(1, 0), java.util.Arrays.copyOf(second, 2));
        // File byte 299 is offset 43 of the second package's data (299 - 256), which starts after
        // the two index bytes.
        assertEquals(9, second[2 + 43]);
        // The rest of this package's data is zeros, so the data adds only the 9 to the code and
        // the index 1.
        final int sum = RS_ID_SW_CAR.getCode() + 1 + 9;
        assertArrayEquals(bytes(sum & 0xFF, sum >> 8), java.util.Arrays.copyOfRange(second, 258, 260));
        // The size, 300, low byte first.
        assertArrayEquals(bytes(0x2C, 0x01), queue.get(17).getValue());
    }

    @Test
    public void universalQueueWritesTheActivationInsteadOfTheModes() {
        final CarSettingsResponse settings = new CarSettingsResponse();
        settings.setActivationType(CarSettingsResponse.SettingsEnum.MANUAL);
        settings.setActivationIndex(0);
        settings.setInterfaceType(CarSettingsResponse.SettingsEnum.MANUAL);
        // A 10-byte file fits one package, so there is a single RS_ID_SW_CAR, and without modes
        // there is no RS_ID_READY, mode setting or timer, and the settings are checked and written
        // once.
        final List<BluetoothCommandModel> queue = queue(false, settings, new byte[10]);
        assertArrayEquals(new CommandEnum[]{RS_ID_CAR_VENDOR, RS_ID_CAR_MODEL, RS_ID_CAR_MODIFICATION, RS_ID_CAR_POWER,
                RS_ID_CAR_TORQUE, RS_ID_CAR, RS_ID_MODE, RS_ID_CONFIG_COUNT, RS_ID_MS_ACTIVATION,
                RS_ID_CAR_SW_NAME, RS_ID_SW_CAR, RS_ID_WRITE_SW_CAR, RS_ID_CHECK_SETTING, RS_ID_WRITE_SETTING}, commands(queue));
        // MANUAL with index 0 is 1001; both channel bytes zero.
        assertArrayEquals(bytes(9, 0, 0), queue.get(8).getValue());
    }
}
