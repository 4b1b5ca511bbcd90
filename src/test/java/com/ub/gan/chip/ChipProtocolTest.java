/*
 * Exercises the two app links, BluetoothApi for classic and BluetoothBLEApi, each against a
 * simulated chip. connect records every listener message as what, arg1 and payload, and stores the
 * chosen link's read, write, disconnect and resend methods in fields, so each test runs the same
 * steps on both chips from chips(). read and write clear the recorded messages first, so message
 * only finds replies to the latest call; it waits through until. The tests rely on these messages:
 * 1 after connecting, 2 with a parameter's value under its command code, 4 under the code of a
 * batch's last command, 5 after resend following a disconnect, and 8 with a null payload under
 * RS_LOGIN_ENTER when login is refused.
 */
package com.ub.gan.chip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import com.ub.gan.di.services.BluetoothApi;
import com.ub.gan.di.services.BluetoothApiListener;
import com.ub.gan.di.services.BluetoothBLEApi;
import com.ub.gan.stubs.chip.Chip;
import com.ub.gan.ui.base.models.BluetoothCommandModel;
import com.ub.gan.ui.base.models.BluetoothCommandType;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.utils.Utils;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The protocol rules the jobs rest on, through the app's own links, BluetoothApi (classic) and
 * BluetoothBLEApi, each talking to a stand-in chip: the login hash, reads in packets, long writes
 * and the reply to a refused login.
 */
public class ChipProtocolTest extends ChipTestBase {

    /**
     * 40 characters, long enough to need several packets each way.
     */
    private static final String MODIFICATION = "2.0 TDI quattro S tronic 150 hp (110 kW)";

    /**
     * The links' threads add messages while the test thread searches them, so a copy-on-write list
     * is used.
     */
    private final List<Object[]> mMessages = new CopyOnWriteArrayList<>();
    private Consumer<CommandEnum[]> mRead;
    private Consumer<List<BluetoothCommandModel>> mWrite;
    private Runnable mDisconnect;
    private Consumer<Boolean> mResend;

    /** A bonded classic chip and a BLE one. */
    private Chip[] chips() {
        // "GAC-0452" contains "C", so connect uses the classic link for it; "GT-0451" does not and
        // gets BLE.
        return new Chip[]{gaChip("GAC-0452").bonded(), gtChip("GT-0451")};
    }

    /** Connects the app's link for the chip and waits for message 1. */
    private void connect(Chip chip) {
        mMessages.clear();
        final BluetoothApiListener listener = (what, arg1, obj) -> mMessages.add(new Object[]{what, arg1, obj});
        // Uses the same "C in the name" rule that marks a chip as classic in ChipTestBase.
        if (chip.getDevice().getName().contains("C")) {
            final BluetoothApi classic = new BluetoothApi();
            classic.setBluetoothApiListener(listener);
            classic.connect(chip.getDevice());
            mRead = classic::getParamData;
            mWrite = classic::setParamData;
            mDisconnect = classic::disconnect;
            mResend = classic::resend;
        } else {
            final BluetoothBLEApi ble = new BluetoothBLEApi(mApp);
            ble.setBluetoothApiListener(listener);
            ble.connect(chip.getDevice());
            mRead = ble::getParamData;
            mWrite = ble::setParamData;
            mDisconnect = ble::disconnect;
            mResend = ble::resend;
        }
        // Every connection must report message 1 with arg1 0 before a read or write is sent.
        message(1, 0);
    }

    private void read(CommandEnum... params) {
        mMessages.clear();
        mRead.accept(params);
    }

    private void write(BluetoothCommandModel... commands) {
        mMessages.clear();
        mWrite.accept(new ArrayList<>(Arrays.asList(commands)));
    }

    /** The payload of the message the link sends to its listener. */
    private Object message(int what, int arg1) {
        // until runs the search repeatedly until it finds a match; the second search then returns
        // the same first match.
        until("message " + what + " " + arg1, () -> find(what, arg1) != null);
        return find(what, arg1)[2];
    }

    private Object[] find(int what, int arg1) {
        // Returns the first match, or null when no such message has come.
        return mMessages.stream().filter(m -> (int) m[0] == what && (int) m[1] == arg1).findFirst().orElse(null);
    }

    @Test
    public void loginHashIsMd5OfChallengeAndPasswordInSixteenBytes() {
        // MD5 of empty input has a fixed, widely published digest; a BigInteger with sign 1 stays
        // positive, and %032x keeps leading zeros to 32 hex digits.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", String.format("%032x", new BigInteger(1, Utils.hashMd5(new byte[0]))));
        for (Chip chip : chips()) {
            storePassword(chip, PASSWORD);
            connect(chip);
            read(CommandEnum.RS_ID_CHIP);
            // A successful login lets the read through, and the chip id arrives as a String under
            // its command code.
            assertEquals(new String(chip.get(CommandEnum.RS_ID_CHIP)), message(2, CommandEnum.RS_ID_CHIP.getCode()));
            message(4, CommandEnum.RS_ID_CHIP.getCode());
        }
    }

    @Test
    public void refusedLoginIsReportedAsNotAuthorisedOnBothLinks() {
        for (Chip chip : chips()) {
            // "1357" is not the PASSWORD the chips were made with, so the chip refuses the login.
            storePassword(chip, "1357");
            connect(chip);
            read(CommandEnum.RS_ID_CHIP);
            assertEquals(null, message(8, CommandEnum.RS_LOGIN_ENTER.getCode()));
            // After a refused login the read never delivers the chip id.
            assertEquals(null, find(2, CommandEnum.RS_ID_CHIP.getCode()));
        }
    }

    @Test
    public void longParametersArriveInPacketsAndAreReassembled() {
        for (Chip chip : chips()) {
            chip.set(CommandEnum.RS_ID_CAR_MODIFICATION, MODIFICATION);
            storePassword(chip, PASSWORD);
            connect(chip);
            read(CommandEnum.RS_ID_CAR_MODIFICATION, CommandEnum.RS_ID_KEY, CommandEnum.RS_ID_HW);
            // The app's buffer has the parameter's full length: zeros follow the text.
            assertEquals(MODIFICATION, message(2, CommandEnum.RS_ID_CAR_MODIFICATION.getCode()).toString().replace("\0", ""));
            // The key, like the chip id, arrives as a String.
            assertEquals(new String(chip.get(CommandEnum.RS_ID_KEY)), message(2, CommandEnum.RS_ID_KEY.getCode()));
            // A short parameter comes in one frame, its code first.
            assertArrayEquals(concat(0x0B, chip.get(CommandEnum.RS_ID_HW)), (byte[]) message(2, CommandEnum.RS_ID_HW.getCode()));
            // Message 4 under RS_ID_HW comes after the last of the three reads.
            message(4, CommandEnum.RS_ID_HW.getCode());
        }
    }

    @Test
    public void longWritesGoInPacketsAndTheChipKeepsWhatIsWritten() {
        final byte[] settings = "ABCDEFGHIJKLMNOPQRST".getBytes(StandardCharsets.US_ASCII);
        // Fifteen bytes in the first packet, sixteen in the second, one in the last.
        final byte[] modification = MODIFICATION.substring(0, 32).getBytes(StandardCharsets.US_ASCII);
        for (Chip chip : chips()) {
            storePassword(chip, PASSWORD);
            connect(chip);
            // All three writes go as one batch; message 4 under the last command's code comes once
            // they are all done.
            write(new BluetoothCommandModel(CommandEnum.RS_ID_MODE_SETTING, BluetoothCommandType.WRITE_PARAM, settings),
                    new BluetoothCommandModel(CommandEnum.RS_ID_MODE, BluetoothCommandType.WRITE_PARAM, new byte[]{3}),
                    new BluetoothCommandModel(CommandEnum.RS_ID_CAR_MODIFICATION, BluetoothCommandType.WRITE_PARAM, modification));
            message(4, CommandEnum.RS_ID_CAR_MODIFICATION.getCode());
            assertArrayEquals(settings, chip.get(CommandEnum.RS_ID_MODE_SETTING));
            assertArrayEquals(modification, chip.get(CommandEnum.RS_ID_CAR_MODIFICATION));
            read(CommandEnum.RS_ID_MODE_SETTING, CommandEnum.RS_ID_MODE);
            // The read comes back in a 21-byte buffer: the 20 written bytes and one zero.
            assertArrayEquals(Arrays.copyOf(settings, 21), (byte[]) message(2, CommandEnum.RS_ID_MODE_SETTING.getCode()));
            // A one-byte parameter arrives as a Byte, which is what the boxed (byte) 3 compares
            // equal to.
            assertEquals((byte) 3, message(2, CommandEnum.RS_ID_MODE.getCode()));
        }
    }

    @Test
    public void aLinkLeftByTheAppAsksForTheChipAgain() {
        for (Chip chip : chips()) {
            storePassword(chip, PASSWORD);
            connect(chip);
            mDisconnect.run();
            // Cleared so the message 5 found next comes from resend alone.
            mMessages.clear();
            mResend.accept(false);
            message(5, 0);
            // read clears the messages again, so this message 5 comes from the read, not from
            // resend.
            read(CommandEnum.RS_ID_CHIP);
            message(5, 0);
        }
    }

    @Test
    public void bleIgnoresAFrameOfNoKnownCommandAndNeedsEveryPermission() throws Exception {
        final BluetoothBLEApi ble = new BluetoothBLEApi(mApp);
        final BluetoothGattCharacteristic frame = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        frame.setValue(new byte[]{(byte) 0x7F, 1});
        // The frame goes straight to the link's GATT callback with a null gatt; the test passes as
        // long as nothing is thrown.
        ReflectionHelpers.<BluetoothGattCallback>getField(ble, "mCallback").onCharacteristicChanged(null, frame);

        assertTrue(BluetoothBLEApi.checkRequiredPermissionGranted(mApp));
        // ChipTestBase grants all three permissions; denying only BLUETOOTH_SCAN is enough to make
        // the check fail.
        shadowOf(mApp).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertFalse(BluetoothBLEApi.checkRequiredPermissionGranted(mApp));
    }

    /**
     * Puts one code byte in front of the data, so 5 bytes of data give a 6-byte frame with the
     * code at index 0.
     */
    private static byte[] concat(int code, byte[] data) {
        final byte[] frame = new byte[data.length + 1];
        frame[0] = (byte) code;
        System.arraycopy(data, 0, frame, 1, data.length);
        return frame;
    }
}
