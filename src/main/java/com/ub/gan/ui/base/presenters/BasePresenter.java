/*
 * Base presenter that sends each Bluetooth operation to either the classic API or the BLE API,
 * chosen each time by the shared mBluetoothApi.isClassic flag. It keeps the attached view and an
 * activity Handler, which receives numbered messages from sendDefaultMessage. Device display names
 * live in device preferences, keyed by the raw device name. In demo mode, getDeviceName,
 * checkDeviceName and isConnected answer from demo state instead of the link. destroyView detaches
 * the view and cancels pending Rx work.
 */
package com.ub.gan.ui.base.presenters;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

import com.ub.gan.R;
import com.ub.gan.di.services.BluetoothApiListener;
import com.ub.gan.ui.base.models.BluetoothCommandModel;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.base.views.BaseView;
import com.ub.gan.utils.LogUtils;
import com.ub.gan.utils.PreferenceUtils;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

/**
 * Abstract, so the BluetoothApiListener callbacks it declares can be left to subclasses; T fixes
 * the concrete view type held in mView.
 */
public abstract class BasePresenter<T extends BaseView> extends CorePresenter implements BluetoothApiListener {

    private static final String TAG = "BasePresenter";
    protected T mView;
    protected Handler mActivityHandler;
    protected CompositeDisposable subscriptions = new CompositeDisposable();

    /**
     * The CorePresenter constructor runs first and injects the services, so they are set before
     * any code here uses them.
     */
    public BasePresenter(T view, final Handler bluetoothHandler) {
        this.mView = view;
        this.mActivityHandler = bluetoothHandler;
    }

    protected void saveDevice() {
        if (mBluetoothApi.isClassic) {
            mBluetoothApi.saveDevice();
        } else {
            mBluetoothBLEApi.saveDevice();
        }
    }

    protected void sendCommand(final List<BluetoothCommandModel> commands) {
        if (mBluetoothApi.isClassic) {
            mBluetoothApi.setParamData(commands);
        } else {
            mBluetoothBLEApi.setParamData(commands);
        }
    }

    /**
     * Returns "" in demo mode or when the active API reports no name. Otherwise it looks up the
     * alias, using the raw name as the default. For raw "X1": no entry gives "X1", stored
     * "Kitchen" gives "Kitchen", and a stored "" gives "GAN X1".
     */
    public final String getDeviceName() {
        if (getIsDemo()) {
            return "";
        }
        String deviceName = "";
        String rawDeviceName = "";
        if (mBluetoothApi.isClassic) {
            if (mBluetoothApi != null && mBluetoothApi.getDeviceName() != null) {
                rawDeviceName = mBluetoothApi.getDeviceName();
                deviceName = PreferenceUtils.getDevicePreferences().getString(rawDeviceName, rawDeviceName);
                if (deviceName != null && deviceName.isEmpty()) {
                    deviceName = "GAN " + rawDeviceName;
                }
            }
        } else {
            if (mBluetoothBLEApi != null && mBluetoothBLEApi.getDeviceName() != null) {
                rawDeviceName = mBluetoothBLEApi.getDeviceName();
                deviceName = PreferenceUtils.getDevicePreferences().getString(rawDeviceName, rawDeviceName);
                if (deviceName != null && deviceName.isEmpty()) {
                    deviceName = "GAN " + rawDeviceName;
                }
            }
        }

        return deviceName;

    }

    /**
     * True only when the stored value for the raw name equals the raw name itself; an absent key
     * reads as "". Demo mode always gives false.
     */
    public final boolean checkDeviceName() {
        if (getIsDemo()) {
            return false;
        }
        String rawDeviceName = mBluetoothApi.isClassic ? mBluetoothApi.getDeviceName() : mBluetoothBLEApi.getDeviceName();
        return PreferenceUtils.getDevicePreferences().getString(rawDeviceName, "").equals(rawDeviceName);
    }

    /**
     * A blank alias, or one equal to the raw name, is stored as "", which getDeviceName then shows
     * as "GAN " plus the raw name. apply() writes asynchronously.
     */
    public final void setDeviceName(final String deviceName) {
        final String rawDeviceName = mBluetoothApi.isClassic ? mBluetoothApi.getDeviceName() : mBluetoothBLEApi.getDeviceName();
        if (!deviceName.isEmpty() && !deviceName.equals(rawDeviceName)) {
            PreferenceUtils.getDevicePreferences().edit().putString(rawDeviceName, deviceName).apply();
        } else {
            PreferenceUtils.getDevicePreferences().edit().putString(rawDeviceName, "").apply();
        }
    }


    protected final String getDeviceMacAddress() {
        return mBluetoothApi.isClassic ? mBluetoothApi.getDeviceMacAddress() : mBluetoothBLEApi.getDeviceMacAddress();

    }


    protected final void getParamsData(CommandEnum... paramsNumbers) {

        if (mBluetoothApi.isClassic) {
            mBluetoothApi.getParamData(paramsNumbers);
        } else {
            mBluetoothBLEApi.getParamData(paramsNumbers);
        }
    }


    /**
     * The disconnect goes to whichever transport is active. With isForget, the saved last-device
     * address is blanked; the preference key itself comes from a string resource.
     */
    public final void disconnected(final boolean isForget) {
        if (mBluetoothApi.isClassic) {
            mBluetoothApi.disconnect();
        } else {
            mBluetoothBLEApi.disconnect();
        }
        if (isForget) {
            PreferenceUtils.edit().putString(PreferenceUtils.getString(R.string.key_settings_last_device_address), "").apply();
        }

    }

    /**
     * Only codes 1, 3, 5, 6, 7, 8 and 10 are posted; any other value is silently dropped. Code 3
     * carries arg1 and obj, code 8 only arg1, codes 6 and 10 only obj, and the rest carry no
     * payload. obtainMessage binds the message to mActivityHandler, so sendMessage queues it on
     * that handler's thread.
     */
    public void sendDefaultMessage(final int what, final int arg1, final Object obj) {

        Message message;

        switch (what) {
            case 1:
                message = mActivityHandler.obtainMessage(1);
                mActivityHandler.sendMessage(message);
                break;

            case 3:
                message = mActivityHandler.obtainMessage(3);
                message.arg1 = arg1;
                message.obj = obj;
                mActivityHandler.sendMessage(message);
                break;

            case 5:
                message = mActivityHandler.obtainMessage(5);
                mActivityHandler.sendMessage(message);
                break;

            case 10:
                message = mActivityHandler.obtainMessage(10);
                message.obj = obj;
                mActivityHandler.sendMessage(message);
                break;

            case 8:
                message = mActivityHandler.obtainMessage(8);
                message.arg1 = arg1;
                mActivityHandler.sendMessage(message);
                break;

            case 7:
                message = mActivityHandler.obtainMessage(7);
                mActivityHandler.sendMessage(message);
                break;

            case 6:
                message = mActivityHandler.obtainMessage(6);
                message.obj = obj;
                mActivityHandler.sendMessage(message);
                break;
        }
    }


    /**
     * In demo mode, "connected" means the demo service holds a non-empty car id.
     */
    public boolean isConnected() {
        if (getIsDemo()) {
            return !mDemoService.getCarId().isEmpty();
        }
        return mBluetoothApi.isClassic ? mBluetoothApi.isConnected() : mBluetoothBLEApi.isConnected();
    }


    public boolean isClassic() {
        return mBluetoothApi.isClassic;
    }


    /**
     * Any name containing "C" takes the classic path. An unbonded device is first sent createBond
     * through reflection, and a failure there is only logged; a device with any other bond state
     * is connected through the classic API. The classic path leaves isClassic unchanged.
     */
    public void reconnect(BluetoothDevice device) {
        if (device.getName().contains("C")) {
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                try {
                    device.getClass().getMethod("createBond").invoke(device);
                } catch (Exception e) {
                    LogUtils.e(TAG, e.getMessage(), e);
                }
            } else {
                mBluetoothApi.connect(device);
            }
        } else {
            // Every other name switches to BLE: the flag is cleared and persisted before
            // connecting, so later calls and later sessions route to mBluetoothBLEApi.
            mBluetoothApi.isClassic = false;
            PreferenceUtils.edit().putBoolean(PreferenceUtils.getString(R.string.key_settings_connected_is_classic), false).apply();
            mBluetoothBLEApi.connect(device);
        }

    }


    public void resend(final boolean sendToCar) {
        if (mBluetoothApi.isClassic) {
            mBluetoothApi.resend(sendToCar);
        } else {
            mBluetoothBLEApi.resend(sendToCar);
        }
    }


    /**
     * Unsubscribe from subscriptions and nullize view.
     */
    public void destroyView() {
        mView = null;
        // clear() disposes every held subscription but keeps the container usable, so the
        // presenter can add new ones if a view is attached again.
        if (subscriptions != null) {
            subscriptions.clear();
        }
    }


    /**
     * The flag is stored in DemoService, not in this presenter; getIsDemo reads it back for the
     * demo branches above.
     */
    public void setIsDemo(final boolean demo) {
        mDemoService.setIsDemoRun(demo);
    }

    public boolean getIsDemo() {
        return mDemoService.getIsDemoRun();
    }


}
