package com.ub.gan.ui.password.presenters;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;

import com.ub.gan.R;
import com.ub.gan.ui.base.presenters.BasePresenter;
import com.ub.gan.ui.password.views.PasswordView;
import com.ub.gan.utils.PreferenceUtils;

/**
 * Stores the chip password under the chip's MAC address, where both links read it at login, and
 * connects again. It never registers itself as the links' listener, so the replies keep going to
 * the search screen's presenter, which carries the connection on.
 */
public class PasswordPresenter extends BasePresenter<PasswordView> {

    public PasswordPresenter(PasswordView view, Handler handler) {
        super(view, handler);
    }

    /**
     * Returns true when the password was stored and the reconnect started.
     */
    public boolean savePassword(final String password) {
        if (password.isEmpty()) {
            mView.onShowErrorAlert(R.string.activity_password_error_empty);
            return false;
        }

        final String macAddress = getDeviceMacAddress();
        if (macAddress.isEmpty()) {
            mView.onShowErrorAlert(R.string.error_not_connect_to_device);
            return false;
        }

        PreferenceUtils.getChipPreferences().edit().putString(macAddress, password).apply();
        // A live classic link makes its connect() do nothing, so it is dropped first. The BLE
        // link's connect() replaces the old link itself; dropping it would report a disconnect.
        if (isClassic()) {
            disconnected(false);
        }
        reconnect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress));
        return true;
    }

    @Override
    public void sendMessage(int what, int arg1, Object obj) {
        super.sendDefaultMessage(what, arg1, obj);
    }
}
