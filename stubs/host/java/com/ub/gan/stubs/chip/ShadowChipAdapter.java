// Part of the tuning chip's stand-in (see Chip): a Robolectric shadow, not app code.
package com.ub.gan.stubs.chip;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * BluetoothAdapter whose discovery finds the stand-in chips: ACTION_FOUND for each chip in range,
 * then ACTION_DISCOVERY_FINISHED when discovery runs out or is cancelled. Robolectric's
 * ShadowBluetoothAdapter, which only keeps the discovering flag, does the rest.
 */
@Implements(BluetoothAdapter.class)
public class ShadowChipAdapter extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean startDiscovery() {
        super.startDiscovery();
        Chip.startDiscovery();
        return true;
    }

    @Implementation
    @Override
    protected boolean cancelDiscovery() {
        final boolean wasDiscovering = isDiscovering();
        super.cancelDiscovery();
        if (wasDiscovering) {
            Chip.endDiscovery();
        }
        return true;
    }
}
