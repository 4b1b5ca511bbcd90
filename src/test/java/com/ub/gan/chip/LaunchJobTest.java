package com.ub.gan.chip;

import com.ub.gan.stubs.chip.Chip;
import com.ub.gan.ui.work.activities.WorkActivity;

import org.junit.Test;

/**
 * Job 1: with a saved device the launcher connects to it, reads the car from the chip and opens
 * Work; over the classic link at once, over BLE after a short scan.
 */
public class LaunchJobTest extends ChipTestBase {

    void launchOpensWork(Chip chip) {
        saveDevice(chip);
        launch();
        next(WorkActivity.class);
    }

    @Test
    public void savedClassicChipIsReconnectedAndWorkOpens() {
        launchOpensWork(configured(gaChip("GAC-0452")).bonded());
    }

    @Test
    public void savedBleChipIsReconnectedAndWorkOpens() {
        launchOpensWork(configured(gtChip("GT-0451")));
    }
}
