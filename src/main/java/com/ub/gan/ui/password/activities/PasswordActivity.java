/*
 * Shows one password field: the save button hands the typed text to PasswordPresenter, and the
 * screen finishes only when savePassword reports success, while a refused entry leaves it open
 * with the alert the presenter raised through onShowErrorAlert.
 */
package com.ub.gan.ui.password.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import com.ub.gan.R;
import com.ub.gan.ui.base.activities.BaseActivity;
import com.ub.gan.ui.password.presenters.PasswordPresenter;
import com.ub.gan.ui.password.views.PasswordView;

/**
 * Takes the chip password when none is stored for the chip or the chip refused it, then returns
 * to the device search, which goes on with the connection.
 */
public class PasswordActivity extends BaseActivity<PasswordPresenter> implements PasswordView {

    private EditText mETPassword;

    /**
     * Every message goes to the base activity's default handling, since this screen reacts to none
     * of its own.
     */
    private final Handler mHandler = new Handler(msg -> {
        defaultHandler(msg.what, msg.arg1, msg.obj);
        return true;
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        mPresenter = new PasswordPresenter(this, mHandler);

        mETPassword = findViewById(R.id.et_password);
        findViewById(R.id.bt_password_save).setOnClickListener(this);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        super.showBackPressedButton();
        super.hideToolbarBluetoothStatus();
        super.hideToolbarIconInfo(false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_password_save) {
            // An empty field or no known device address returns false, so the screen stays open
            // and the user can correct the entry.
            if (mPresenter.savePassword(mETPassword.getText().toString())) {
                finish();
            }
        } else {
            // Other view ids fall through to BaseActivity's click handling.
            super.onClick(v);
        }
    }

    @Override
    public void onShowErrorAlert(int resId) {
        super.showErrorAlert(resId);
    }
}
