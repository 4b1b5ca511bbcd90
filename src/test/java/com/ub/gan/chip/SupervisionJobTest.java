/*
 * Checks Work's link supervision. openWork stores the chip, launches the app and keeps the chip,
 * Work, its presenter and the status icon in fields that the shared helpers read. Tests then drop
 * the link, stop the chip answering, change its password or write a mode, and wait for the
 * matching dialog or alert. A selected status icon means the link is down. classic() and ble()
 * differ only in the bonded GAC versus the unbonded GA chip.
 */
package com.ub.gan.chip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ub.gan.R;
import com.ub.gan.stubs.chip.Chip;
import com.ub.gan.ui.base.dialog.CalibrationDialog;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.device.activities.SearchDevicesActivity;
import com.ub.gan.ui.instruction.activities.InstructionActivity;
import com.ub.gan.ui.work.activities.WorkActivity;
import com.ub.gan.ui.work.models.CarModeEnum;
import com.ub.gan.ui.work.presenters.WorkPresenter;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 10 and 11 on Work, reached from the launcher with a saved GA chip: the status icon, a
 * dropped link (silent reconnects, then the disconnected dialog), a chip that stops answering
 * (resend dialog), a settings write (calibration countdown) and a refused login (alert), on both
 * links where their code differs.
 */
public class SupervisionJobTest extends ChipTestBase {

    /**
     * These four fields are set only by openWork, so each test must call it before any helper
     * below.
     */
    private Chip mChip;
    private WorkActivity mWork;
    private WorkPresenter mPresenter;
    private View mStatus;

    private Chip classic() {
        return configured(gaChip("GAC-0452")).bonded();
    }

    private Chip ble() {
        return configured(gaChip("GA-0452"));
    }

    /** Work once its first reads are over. */
    private void openWork(Chip chip) {
        mChip = chip;
        saveDevice(chip);
        launch();
        mWork = next(WorkActivity.class);
        // Reads the private field "mPresenter" by name, so renaming it in WorkActivity breaks
        // every test here.
        mPresenter = ReflectionHelpers.getField(mWork, "mPresenter");
        mStatus = mWork.findViewById(R.id.iv_toolbar_status);
        // Waiting for 1.5 s of chip silence keeps Work's startup reads from being mistaken for
        // traffic caused by the test.
        until("Work's reads", () -> chip.isQuietFor(1500));
    }

    /** Taps DYNAMIC, the first mode of a GA chip: the mode and the settings are written. */
    private void tapDynamic() {
        // The click goes to the tv_car_mode view inside row 1, not to the row itself.
        row(mWork.findViewById(R.id.rv_results), 1).findViewById(R.id.tv_car_mode).performClick();
    }

    /**
     * Counts the GATT connections Robolectric recorded for the chip, so BLE connect attempts can
     * be counted.
     */
    private int gatts() {
        return shadowOf(mChip.getDevice()).getBluetoothGatts().size();
    }

    @Test
    public void statusIconOpensDeviceSearchWhenConnected() {
        openWork(classic());
        assertFalse(mStatus.isSelected());
        mStatus.performClick();
        next(SearchDevicesActivity.class);
    }

    @Test
    public void droppedClassicLinkGivesSilentReconnectsThenTheDialogAndTheIconReconnects() {
        openWork(classic());
        dropAndReconnect();
    }

    @Test
    public void droppedBleLinkGivesSilentReconnectsThenTheDialogAndTheIconReconnects() {
        openWork(ble());
        // Baseline taken after Work's own connection, so only the drop's attempts are counted.
        final int gatts = gatts();
        dropAndReconnect();
        // Two connections tried in vain before the dialog, then the icon's.
        assertEquals(gatts + 3, gatts());
    }

    private void dropAndReconnect() {
        mChip.setInRange(false);
        until("the disconnected dialog", () -> alertShowing(R.string.activity_base_disconnected_title));
        assertTrue(mStatus.isSelected());

        mChip.setInRange(true);
        // The dialog is cancelled before the icon is tapped, so the reconnect comes from the icon
        // and not from a dialog button.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        mStatus.performClick();
        until("the reconnect", () -> mPresenter.isConnected() && !mStatus.isSelected());
        // The extra half second lets a late reconnect dialog appear if the reconnect had raised
        // one.
        run(500);
        assertFalse(alertShowing(R.string.activity_base_reconnect_title));
    }

    private void dropUntilTheDialog() {
        mChip.setInRange(false);
        until("the disconnected dialog", () -> alertShowing(R.string.activity_base_disconnected_title));
        ShadowAlertDialog.getLatestAlertDialog().cancel();
    }

    @Test
    public void classicLinkComingUpForTheIconsReconnectGivesNoReconnectChoice() {
        openWork(classic());
        dropUntilTheDialog();
        mChip.setInRange(true);
        mStatus.performClick();
        // The phone reports the chip's link up as the socket connects.
        mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, mChip.getDevice()));
        until("the reconnect", () -> mPresenter.isConnected() && !mStatus.isSelected());
        assertFalse(alertShowing(R.string.activity_base_reconnect_title));
    }

    @Test
    public void otherDeviceDroppingItsLinkLeavesTheChipConnected() {
        openWork(classic());
        // A device with an address other than the chip's, used so the broadcast concerns some
        // other link.
        final BluetoothDevice headphones = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1A:7D:DA:71:13");
        mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headphones));
        // The chip's link is left as it is: no reconnect, no reads again.
        run(2000);
        // If the chip stays silent for 2 s, no reconnect or re-read followed the other device's
        // drop.
        assertTrue(mChip.isQuietFor(2000));
    }

    @Test
    public void workStoppedAfterADroppedClassicLinkStopsWatchingTheLink() {
        openWork(classic());
        // Reads the receiver by its private field name before the drop, to check later that it was
        // unregistered.
        final BroadcastReceiver watch = ReflectionHelpers.getField(mWork, "mClassicReceiver");
        dropUntilTheDialog();
        ((DrawerLayout) mWork.findViewById(R.id.dl_main_view)).openDrawer(GravityCompat.START);
        // Row 2 of the navigation drawer opens the instruction screen, which stops Work.
        row((RecyclerView) mWork.findViewById(R.id.rv_navigation), 2).performClick();
        next(InstructionActivity.class);
        assertFalse(shadowOf(mApp).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)).contains(watch));
    }

    @Test
    public void chipThatStopsAnsweringGivesTheResendDialogOnClassic() {
        openWork(classic());
        stopAnswering();
    }

    @Test
    public void chipThatStopsAnsweringGivesTheResendDialogOnBle() {
        openWork(ble());
        stopAnswering();
    }

    private void stopAnswering() {
        // With answers switched off, the mode write gets no reply, and that must raise the resend
        // dialog.
        mChip.setAnswering(false);
        tapDynamic();
        until("the resend dialog", () -> alertShowing(R.string.error_not_receive_from_device_title));
    }

    @Test
    public void settingsWriteGivesTheCalibrationCountdownOnClassic() {
        openWork(classic());
        calibration();
    }

    @Test
    public void settingsWriteGivesTheCalibrationCountdownOnBle() {
        openWork(ble());
        calibration();
    }

    private void calibration() {
        tapDynamic();
        // Robolectric runs the dialog's countdown animation to its end at once, which closes it.
        until("the calibration dialog", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof CalibrationDialog));
        // The first byte stored for the mode command must be DYNAMIC's code, so the write reached
        // the chip.
        assertEquals(CarModeEnum.DYNAMIC.getCode(), mChip.get(CommandEnum.RS_ID_MODE)[0]);
    }

    @Test
    public void calibrationCountdownDrawsItsThumb() {
        openWork(classic());
        tapDynamic();
        until("the calibration dialog", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof CalibrationDialog));
        final View bar = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof CalibrationDialog)
                .findFirst().get().findViewById(R.id.cpb_progress);
        // Non-empty bounds on the private "mThumb" drawable show the progress bar laid out and
        // drew its thumb.
        assertFalse(ReflectionHelpers.<Drawable>getField(bar, "mThumb").getBounds().isEmpty());
    }

    @Test
    public void refusedLoginGivesTheNotAuthorisedAlertOnClassic() {
        openWork(classic());
        // The chip now expects a password other than the stored one, so the login before the next
        // write is refused.
        mChip.setPassword("1357");
        tapDynamic();
        until("the alert", () -> alertShowing(R.string.error_not_authorize));
    }
}
