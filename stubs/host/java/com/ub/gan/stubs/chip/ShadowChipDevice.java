// Part of the tuning chip's stand-in (see Chip): a Robolectric shadow, not app code.
package com.ub.gan.stubs.chip;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.UUID;

/**
 * BluetoothDevice as the system shows a stand-in chip: the RFCOMM socket the app opens is handed
 * to the chip, and pairing is reported with ACTION_BOND_STATE_CHANGED. Robolectric's
 * ShadowBluetoothDevice does the rest; it has no insecure socket and bonds without a broadcast.
 */
@Implements(BluetoothDevice.class)
public class ShadowChipDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice mDevice;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // A new socket for each call, each with its own streams, as on a phone.
        BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
                ClassParameter.from(BluetoothDevice.class, mDevice));
        Chip chip = Chip.find(mDevice.getAddress());
        if (chip != null) {
            chip.attach(socket);
        }
        return socket;
    }

    @Implementation
    @Override
    protected boolean createBond() {
        Chip chip = Chip.find(mDevice.getAddress());
        return chip != null ? chip.bond() : super.createBond();
    }
}
