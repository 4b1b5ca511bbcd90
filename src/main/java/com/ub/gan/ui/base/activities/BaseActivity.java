/*
 * Base for screens that share a toolbar, navigation drawer, progress overlay and a Bluetooth link
 * to one saved device, run through a presenter the subclass supplies. onStart finds the progress
 * bar and status icon, creates or refreshes the drawer adapter and, for a connected classic link,
 * registers a link-event receiver that onStop removes. onPostCreate, which runs after onStart,
 * wires the toolbar and drawer. Presenter events reach defaultHandler as integer codes and link
 * events reach the receiver; both lead to counted reconnects to the saved address and, when those
 * fail, to disconnected, resend, calibration or error dialogs.
 */
package com.ub.gan.ui.base.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.ub.gan.R;
import com.ub.gan.ui.base.adapters.NavigationAdapter;
import com.ub.gan.ui.base.dialog.CalibrationDialog;
import com.ub.gan.ui.base.dialog.InfoDialog;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.base.presenters.BasePresenter;
import com.ub.gan.ui.device.activities.SearchDevicesActivity;
import com.ub.gan.ui.start.activities.StartActivity;
import com.ub.gan.utils.PreferenceUtils;
import com.ub.gan.utils.commons.IconImageView;

/**
 * mPresenter must be set by the subclass before onStart: onStart skips its setup when it is null,
 * while onPostCreate, the click handler and the dialog callbacks dereference it without a check.
 */
public abstract class BaseActivity<Presenter extends BasePresenter> extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code for the system enable-Bluetooth prompt; onActivityResult matches it so it
     * reacts only to that prompt.
     */
    protected static final int REQUEST_ENABLE_BLUETOOTH = 12;

    private NavigationAdapter mNavigationAdapter;
    protected NavigationView mNavigationView;
    private LinearLayout mLLProgressBar;
    private IconImageView mIVToolbarBluetoothStatus;
    private IconImageView mIVToolbarInfo;
    private IconImageView mIVToolbarExit;
    private TextView mTVToolbarExit;
    private RecyclerView mRVNavigation;
    protected BluetoothAdapter mBluetoothAdapter;
    private DrawerLayout mDrawerLayout;
    private AlertDialog mDisconnectedDialog;
    /**
     * Help text resource for the info button; a value of 0 or less makes the button do nothing.
     */
    protected int mInfoResId;
    private InfoDialog mInfoDialog;
    private AlertDialog mResendDialog;
    private TextView mTVProgressBarTitle;
    /**
     * Keeps enable-Bluetooth prompts from stacking: it is set when the receiver or handler 5
     * launches one, and cleared only when onActivityResult sees RESULT_OK.
     */
    private boolean mIsBluetoothRequested = false;
    /**
     * Set when the user taps the status icon while disconnected. If that reconnect fails, the next
     * showDisconnectedError offers a search/reconnect choice instead of the plain disconnected
     * dialog. A reconnect (handler 1), the classic link coming up and every call to that method
     * clear it.
     */
    private boolean mIsReconnect = false;
    /**
     * Counts handler 5 disconnects since the last success. tryReconnectAndShowDisconnectedError
     * retries while it is 2 or less and falls back to the dialog at 3, so two automatic reconnects
     * come before the dialog; handler 1 and that fallback reset it to 0.
     */
    private int mReconnectCount = 0;

    /**
     * When true, showDisconnectedError still builds the disconnected dialog but never shows it.
     */
    protected boolean mDisableReconnect = false;

    private ActionBarDrawerToggle mDrawerToggle;
    protected Presenter mPresenter;
    private CalibrationDialog mCalibrationDialog;
    /**
     * Tracks whether mClassicReceiver is registered, so onStop unregisters it only once;
     * unregistering a receiver that is not registered throws.
     */
    private boolean mIsRegisterReceiver = false;
    /**
     * Reacts to ACL link events for the saved device; it is only registered when a classic
     * connection was up at onStart.
     */
    private final BroadcastReceiver mClassicReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only the app's own device counts; other paired devices, such as headphones, come and go.
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // An intent without a device extra is handled as if it came from the saved device.
            if (device != null && !device.getAddress().equals(PreferenceUtils.getPref().getString(PreferenceUtils.getString(R.string.key_settings_last_device_address), ""))) {
                return;
            }

            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) ||
                    BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                // With the adapter off no reconnect can succeed, so the user is asked to enable
                // Bluetooth instead; onActivityResult then offers the disconnected dialog.
                if (!mBluetoothAdapter.isEnabled()) {
                    if (!mIsBluetoothRequested) {
                        mIsBluetoothRequested = true;
                        final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
                    }
                } else {
                    mPresenter.disconnected(false);
                    changeUiToDisconnect();

                    // Passes false, so when retries are used up or the name cannot be read, only
                    // the icon and drawer are updated and an open disconnected dialog is closed; a
                    // pending manual reconnect still gets its choice dialog. mReconnectCount is
                    // not incremented on this path.
                    tryReconnectAndShowDisconnectedError(false);
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // The link is up again, so a manual reconnect has not failed.
                mIsReconnect = false;
                showProgressBar(false);
                // With false this syncs the icon and drawer to the presenter's state and closes
                // any open disconnected dialog.
                showDisconnectedError(false);
            }
        }
    };
    /**
     * Counts write errors on a classic link that were answered by an automatic reconnect (handler
     * 3); handler 1 resets it.
     */
    private int mCountOfErrors = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getDefaultAdapter returns null on a device without Bluetooth.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar_color));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Looked up on every start; a layout without these views leaves the fields null, which
        // showProgressBar tolerates.
        mLLProgressBar = findViewById(R.id.ll_progress_bar);
        mIVToolbarBluetoothStatus = findViewById(R.id.iv_toolbar_status);

        if (mPresenter != null) {
            if (mIVToolbarBluetoothStatus != null) {
                // A selected status icon stands for disconnected everywhere in this class.
                mIVToolbarBluetoothStatus.setSelected(!mPresenter.isConnected());
            }

            // The adapter is created once and afterwards only refreshed with the connection state;
            // its callback closes the drawer.
            if (mNavigationAdapter == null) {
                mNavigationAdapter = new NavigationAdapter(this, mPresenter.isConnected(), () -> {
                    if (mDrawerLayout != null) {
                        mDrawerLayout.closeDrawers();
                    }
                });
            } else {
                mNavigationAdapter.refresh(mPresenter.isConnected());
            }

            // Link events are only watched for a classic connection that is already up; a link
            // that comes up later is not watched until the next onStart.
            if (mPresenter.isClassic() && mPresenter.isConnected()) {
                mIsRegisterReceiver = true;
                final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
                filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
                filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                registerReceiver(mClassicReceiver, filter);
            }
        }
    }

    /**
     * Called after onStart, so the adapter built there is ready to hand to the drawer list.
     */
    @Override
    public void onPostCreate(@Nullable final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        mIVToolbarInfo = findViewById(R.id.iv_toolbar_info);
        mIVToolbarExit = findViewById(R.id.iv_toolbar_demo);
        mTVToolbarExit = findViewById(R.id.tv_toolbar_demo);
        mTVProgressBarTitle = findViewById(R.id.tv_progress_bar_title);

        // A layout with a toolbar must also contain the status, info and exit views, since they
        // get listeners without null checks.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            mIVToolbarBluetoothStatus.setOnClickListener(this);
            mIVToolbarInfo.setOnClickListener(this);
            mIVToolbarExit.setOnClickListener(this);
            mTVToolbarExit.setOnClickListener(this);

            mIVToolbarBluetoothStatus.setSelected(!mPresenter.isConnected());
        }

        mDrawerLayout = findViewById(R.id.dl_main_view);
        mNavigationView = findViewById(R.id.nv_menu);
        if (mDrawerLayout != null && mNavigationView != null) {
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.navigation_view_open, R.string.navigation_view_close);

            final LinearLayoutManager layoutManager = new LinearLayoutManager(this);

            mRVNavigation = findViewById(R.id.rv_navigation);
            mRVNavigation.setLayoutManager(layoutManager);

            mRVNavigation.setAdapter(mNavigationAdapter);

            mDrawerLayout.addDrawerListener(mDrawerToggle);
            // syncState aligns the toggle icon with the drawer's current open or closed state.
            mDrawerToggle.syncState();
        }

        // Demo mode swaps the status icon for the exit controls.
        if (mPresenter != null && mPresenter.getIsDemo()) {
            showDemo(mPresenter.getIsDemo());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mIsRegisterReceiver) {
            mIsRegisterReceiver = false;
            unregisterReceiver(mClassicReceiver);
        }
    }

    @Override
    public void onDestroy() {
        // Dialogs are cancelled before super.onDestroy so no dialog window outlives the activity;
        // cancelling the calibration dialog also fires its cancel listener, which asks the
        // presenter to resend.
        if (mResendDialog != null && mResendDialog.isShowing()) {
            mResendDialog.cancel();
        }

        if (mDisconnectedDialog != null && mDisconnectedDialog.isShowing()) {
            mDisconnectedDialog.cancel();
        }

        if (mCalibrationDialog != null && mCalibrationDialog.isShowing()) {
            mCalibrationDialog.cancel();
        }

        super.onDestroy();

        // The presenter is detached last, after the dialogs and the activity teardown.
        if (mPresenter != null) {
            mPresenter.destroyView();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toolbar's up arrow, enabled by showBackPressedButton, acts as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTitle(final int resId) {
        super.setTitle(resId);

        // Hides the logo once a text title is set; the layout must contain that view.
        findViewById(R.id.iv_toolbar_logo).setVisibility(View.GONE);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.iv_toolbar_demo:
            case R.id.tv_toolbar_demo: {
                // Leaving demo clears the flag and returns to the start screen, clearing the
                // activities above it.
                mPresenter.setIsDemo(false);
                final Intent intent = new Intent(BaseActivity.this, StartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            }
            case R.id.iv_toolbar_status: {
                // When connected the icon opens device search; otherwise it starts a manual
                // reconnect.
                if (mPresenter.isConnected()) {
                    startActivity(new Intent(BaseActivity.this, SearchDevicesActivity.class));
                    break;
                }

                // Marks the attempt as manual, so a failure leads showDisconnectedError to the
                // search-or-reconnect dialog.
                mIsReconnect = true;

                final SharedPreferences preferences = PreferenceUtils.getPref();
                final String lastDevice = preferences.getString(getString(R.string.key_settings_last_device_address), "");

                // An empty saved address means there is no device to reconnect to, so nothing more
                // happens.
                if (!lastDevice.isEmpty()) {
                    final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(lastDevice);

                    // A device whose name cannot be read is not reconnected; the user is sent to
                    // search, clearing the current task.
                    if (device.getName() == null) {
                        final Intent intent = new Intent(BaseActivity.this, SearchDevicesActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        return;
                    }

                    // The overlay stays until defaultHandler hides it on the presenter's next
                    // event.
                    showProgressBar(true);
                    mPresenter.reconnect(device);
                }
                break;
            }
            case R.id.iv_toolbar_info: {
                // Built once with the resource id current at that moment; later changes to
                // mInfoResId do not reach the existing dialog.
                if (mInfoResId > 0) {
                    if (mInfoDialog == null) {
                        mInfoDialog = new InfoDialog(BaseActivity.this, android.R.style.Theme_Black_NoTitleBar);
                        mInfoDialog.setResId(mInfoResId);
                    }

                    if (!mInfoDialog.isShowing()) {
                        mInfoDialog.show();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // After the user enables Bluetooth the link is still down, so the disconnected dialog is
        // shown to offer a reconnect; other results go to super.
        if (requestCode == REQUEST_ENABLE_BLUETOOTH && resultCode == Activity.RESULT_OK) {
            mIsBluetoothRequested = false;

            changeUiToDisconnect();

            showDisconnectedError(true);
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void showBackPressedButton() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void showProgressBar(final boolean isShow) {
        if (mLLProgressBar != null) {
            mLLProgressBar.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    protected final void showErrorAlert(final int resMessage) {
        // No dialog is built once the activity is destroyed, since it would have no window to
        // attach to.
        if (super.isDestroyed()) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(resMessage));
        builder.create().show();
    }

    protected final void showErrorAlert(final String message) {
        if (super.isDestroyed()) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.create().show();
    }

    /**
     * BaseView callbacks for the screens that do not override them: each maps to the protected
     * method of the same name.
     */
    public void onShowProgressBar(final boolean visible) {
        showProgressBar(visible);
    }

    public void onShowErrorAlert(final String error) {
        showErrorAlert(error);
    }

    public void onShowDisconnectedError(final boolean showAlert) {
        showDisconnectedError(showAlert);
    }

    protected final void showResendAlert() {
        // Not shown on top of the disconnected dialog; showDisconnectedError in turn closes this
        // one before opening that dialog.
        if (mDisconnectedDialog != null && mDisconnectedDialog.isShowing()) {
            return;
        }

        // Built once and reused; OK asks the presenter to resend with false, Cancel only closes
        // it.
        if (mResendDialog == null) {
            mResendDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.error_not_receive_from_device_title)
                    .setMessage(R.string.error_not_receive_from_device)
                    .setPositiveButton(R.string.error_resend_dialog_btn_ok, (dialogInterface, which) -> {mPresenter.resend(false);})
                    .setNegativeButton(R.string.error_resend_dialog_btn_cancel, (dialogInterface, which) -> {}).create();
        }

        if (!mResendDialog.isShowing()) {
            mResendDialog.show();
        }
    }

    /**
     * Lets subclasses refresh the drawer after a connection change; does nothing before the
     * adapter exists.
     */
    protected void updateDrawer() {
        if (mNavigationAdapter != null) {
            mNavigationAdapter.refresh(mPresenter.isConnected());
        }
    }

    /**
     * Reconnects to the saved device until mReconnectCount exceeds 2 or the name cannot be read,
     * then falls back to showDisconnectedError with isShow and resets the count. Example: handler
     * 5 raises the count to 1, then 2, reconnecting each time; at 3 the fallback runs and the
     * count returns to 0. An empty saved address does nothing beyond the drawer refresh.
     */
    protected void tryReconnectAndShowDisconnectedError(final boolean isShow) {
        if (mNavigationAdapter != null) {
            mNavigationAdapter.refresh(mPresenter.isConnected());
        }

        final SharedPreferences preferences = PreferenceUtils.getPref();
        final String lastDevice = preferences.getString(PreferenceUtils.getString(R.string.key_settings_last_device_address), "");

        if (!lastDevice.isEmpty()) {
            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(lastDevice);

            if (device.getName() == null || mReconnectCount > 2) {
                showDisconnectedError(isShow);
                mReconnectCount = 0;
            } else {
                mPresenter.reconnect(device);
            }
        }
    }

    /**
     * A pending manual reconnect takes priority: it gets a new search-or-reconnect dialog whatever
     * isShow is. Otherwise true marks the icon disconnected and shows the reused disconnected
     * dialog, and false syncs the icon to the presenter and closes that dialog.
     */
    protected void showDisconnectedError(final boolean isShow) {
        if (mNavigationAdapter != null) {
            mNavigationAdapter.refresh(mPresenter.isConnected());
        }

        if (mIsReconnect) {
            mIsReconnect = false;

            // Built anew on every call, not cached like mDisconnectedDialog.
            final Dialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.activity_base_reconnect_title)
                    .setNegativeButton(R.string.activity_base_reconnect_search, (dialogInterface, i) -> {
                        startActivity(new Intent(BaseActivity.this, SearchDevicesActivity.class));
                        dialogInterface.cancel();
                    })
                    .setPositiveButton(R.string.activity_base_reconnect_reconnect, (dialogInterface, i) -> {
                        // Same steps as the toolbar icon: a name that cannot be read leads to
                        // search with the task cleared; otherwise the progress overlay is shown
                        // and a reconnect starts.
                        final SharedPreferences preferences = PreferenceUtils.getPref();
                        final String lastDevice = preferences.getString(PreferenceUtils.getString(R.string.key_settings_last_device_address), "");

                        if (!lastDevice.isEmpty()) {
                            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(lastDevice);

                            if (device.getName() == null) {
                                final Intent intent = new Intent(BaseActivity.this, SearchDevicesActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                showProgressBar(true);
                                mPresenter.reconnect(device);
                            }
                        }
                        dialogInterface.cancel();
                    })
                    .create();

            // Skipped while the activity is finishing, when there is no window left to show it in.
            if (!isFinishing()) {
                alertDialog.show();
            }

            return;
        }

        mIsReconnect = false;

        if (isShow) {
            mIVToolbarBluetoothStatus.setSelected(true);

            // Built once; its Reconnect button repeats the saved-device lookup, and Cancel only
            // closes it.
            if (mDisconnectedDialog == null) {
                mDisconnectedDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.activity_base_disconnected_title)
                        .setMessage(R.string.activity_base_disconnected_message)
                        .setPositiveButton(R.string.activity_base_disconnected_reconnect, (dialog, which) -> {
                            final SharedPreferences preferences = PreferenceUtils.getPref();
                            final String lastDevice = preferences.getString(PreferenceUtils.getString(R.string.key_settings_last_device_address), "");

                            if (!lastDevice.isEmpty()) {
                                final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(lastDevice);

                                if (device.getName() == null) {
                                    final Intent intent = new Intent(BaseActivity.this, SearchDevicesActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } else {
                                    showProgressBar(true);
                                    mPresenter.reconnect(device);
                                }
                            }
                        })
                        .setNegativeButton(R.string.activity_base_disconnected_cancel, (dialog, which) -> {})
                        .create();
            }

            // Not shown a second time while already up, and never when the subclass set
            // mDisableReconnect; an open resend prompt is closed first so only this dialog
            // remains.
            if (!mDisconnectedDialog.isShowing() && !mDisableReconnect) {
                if (mResendDialog != null && mResendDialog.isShowing()) {
                    mResendDialog.cancel();
                }

                if (!isFinishing()) {
                    mDisconnectedDialog.show();
                }
            }
        } else {
            mIVToolbarBluetoothStatus.setSelected(!mPresenter.isConnected());
            if (mDisconnectedDialog != null && mDisconnectedDialog.isShowing()) {
                mDisconnectedDialog.cancel();
            }
        }
    }

    /**
     * Marks the icon disconnected and closes a running calibration, whose cancel listener then
     * asks the presenter to resend with true.
     */
    private void changeUiToDisconnect() {
        if (mCalibrationDialog != null && mCalibrationDialog.isShowing()) {
            mCalibrationDialog.cancel();
        }
        mIVToolbarBluetoothStatus.setSelected(true);
    }

    /**
     * Reuses one full-screen dialog and updates its duration on each call; cancelling it by any
     * route calls resend(true) on the presenter.
     */
    protected void showCalibrationDialog(final int duration) {
        showProgressBar(false);

        if (mCalibrationDialog == null) {
            mCalibrationDialog = new CalibrationDialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            mCalibrationDialog.setOnCancelListener(dialogInterface -> {
                mPresenter.resend(true);
            });
        }

        mCalibrationDialog.setDuration(duration);

        if (!mCalibrationDialog.isShowing()) {
            mCalibrationDialog.show();
        }
    }

    /**
     * Only hides: GONE frees the space, INVISIBLE keeps it, and demo mode always uses GONE.
     * Nothing here makes the icon visible again.
     */
    protected void hideToolbarIconInfo(final boolean isGone) {
        if (mIVToolbarInfo != null) {
            if (mPresenter.getIsDemo()) {
                mIVToolbarInfo.setVisibility(View.GONE);
            } else {
                mIVToolbarInfo.setVisibility(isGone ? View.GONE : View.INVISIBLE);
            }
        }
    }

    protected void hideToolbarBluetoothStatus() {
        if (mIVToolbarBluetoothStatus != null) {
            mIVToolbarBluetoothStatus.setVisibility(View.GONE);
        }
    }

    /**
     * The overlay is hidden before the switch for every code; code 9 and the branches that start a
     * reconnect show it again, and unknown codes only hide it.
     */
    protected void defaultHandler(final int handler, final int valueInt, final Object object) {
        showProgressBar(false);

        switch (handler) {
            // reconnected
            case 1: {
                // Success clears the manual-reconnect flag and both retry counters, and
                // showDisconnectedError(false) closes the disconnected dialog.
                mIsReconnect = false;
                showDisconnectedError(false);
                mCountOfErrors = 0;
                mReconnectCount = 0;
                break;
            }
            // disconnected
            case 5: {
                // Demo mode has no real link, so disconnects are ignored.
                if (mPresenter.getIsDemo()) {
                    break;
                }

                if (!mBluetoothAdapter.isEnabled()) {
                    if (!mIsBluetoothRequested) {
                        mIsBluetoothRequested = true;
                        final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
                    }
                } else {
                    // Counted before the call so that tryReconnectAndShowDisconnectedError sees
                    // this event; true lets the disconnected dialog appear once retries are used
                    // up.
                    mReconnectCount++;
                    changeUiToDisconnect();

                    tryReconnectAndShowDisconnectedError(true);
                }
                break;
            }
            // write error
            case 3: {
                if (mPresenter.getIsDemo()) {
                    break;
                }

                // On a classic link each of the first four write errors triggers a reconnect,
                // taking the counter from 0 to 4; the fifth error sees 4 > 3 and shows the alert.
                // A non-classic link alerts on its first error.
                if (mCountOfErrors > 3 || !mPresenter.isClassic()) {
                    if (object != null) {
                        final byte[] bytes = (byte[]) object;
                        final StringBuilder error = new StringBuilder();

                        for (final byte bt : bytes) {
                            error.append(CommandEnum.getCommandByCode(bt&0xFF));
                        }
                    }

                    showErrorAlert(getString(R.string.error_anyway_without_code));
                } else {
                    changeUiToDisconnect();
                    if (mNavigationAdapter != null) {
                        mNavigationAdapter.refresh(mPresenter.isConnected());
                    }

                    final SharedPreferences preferences = PreferenceUtils.getPref();
                    final String lastDevice = preferences.getString(PreferenceUtils.getString(R.string.key_settings_last_device_address), "");

                    // Unlike the other reconnect paths this one does not check the device name,
                    // and the counter only grows when an address is saved.
                    if (!lastDevice.isEmpty()) {
                        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(lastDevice);

                        showProgressBar(true);
                        mPresenter.reconnect(device);
                        mCountOfErrors++;
                    }
                }

                break;
            }
            // calibration
            case 6: {
                // The payload is the calibration duration as an Integer; null or 0 shows nothing.
                if (object != null) {
                    final Integer duration = (Integer) object;

                    if (duration != 0) {
                        showCalibrationDialog(duration);
                    }
                }
                break;
            }
            // not authorized
            case 8: {
                showProgressBar(false);
                showErrorAlert(R.string.error_not_authorize);
                break;
            }
            // no answer, resend needed
            case 7: {
                showProgressBar(false);
                showResendAlert();
                break;
            }
            // loading started
            case 9:
                showProgressBar(true);
                break;
        }
    }

    /**
     * Demo mode hides the connection icon and shows both exit controls, and leaving it does the
     * reverse; absent views are skipped.
     */
    protected void showDemo(final boolean isShow) {
        if (mIVToolbarBluetoothStatus != null) {
            mIVToolbarBluetoothStatus.setVisibility(isShow ? View.GONE : View.VISIBLE);
        }

        if (mIVToolbarExit != null && mTVToolbarExit != null) {
            mIVToolbarExit.setVisibility(isShow ? View.VISIBLE : View.GONE);
            mTVToolbarExit.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }
}
