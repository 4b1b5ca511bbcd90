/*
 * Screen that runs classic Bluetooth discovery and lists found devices whose names start with GA
 * or GT, then moves on when the presenter reports progress. The first onStart gets the default
 * adapter and, if needed, asks for permissions or for Bluetooth to be turned on. It then calls
 * discoverDevices, which registers mReceiver and calls startDiscovery. mReceiver fills the
 * presenter's two lists. Names containing C go to a cache list that is handed to
 * restoreResultsFromCache when discovery finishes, and the rest go straight into getResults.
 * Presenter messages reach mHandler, which opens the next screen, toggles progress, retries one
 * connection or shows a timeout alert. onStop unregisters the receiver and resets the controls.
 */
package com.ub.gan.ui.device.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ub.gan.R;
import com.ub.gan.di.services.BluetoothBLEApi;
import com.ub.gan.ui.base.activities.BaseActivity;
import com.ub.gan.ui.car.activities.SelectCarActivity;
import com.ub.gan.ui.device.adapters.SearchDeviceAdapter;
import com.ub.gan.ui.device.presenters.SearchDevicePresenter;
import com.ub.gan.ui.device.views.SearchDeviceView;
import com.ub.gan.ui.password.activities.PasswordActivity;
import com.ub.gan.utils.LogUtils;
import com.ub.gan.utils.PreferenceUtils;

import java.util.Date;

public class SearchDevicesActivity extends BaseActivity<SearchDevicePresenter>
        implements SearchDeviceView, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "SearchDevicesActivity";

    /**
     * Search status text. It blinks through mStatusColorAnimation while searching and is hidden
     * once the result list is shown.
     */
    private TextView mTVStatus;
    /**
     * Disabled and labelled as searching while a search runs. It is enabled again with the
     * reconnect label when discovery finishes or in onStop.
     */
    private TextView mBtnUpdateList;
    private RecyclerView mRVResults;
    private SearchDeviceAdapter mAdapter;
    private SwipeRefreshLayout mSRLRefresh;

    /**
     * Kept so that a repeated disconnect message does not open a second dialog while one is still
     * showing.
     */
    private AlertDialog mDisconnectAlert;
    private ObjectAnimator mStatusColorAnimation;

    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Assigned only in the first onStart. After that it is non-null, so later onStart calls skip
     * the whole permission and discovery block.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private ScanCallback mBLEScanCallback;

    /**
     * Time the current search started, in epoch milliseconds. A device found more than 3000 ms
     * later reveals the list at once.
     */
    private long mStartSearchTime;
    /**
     * Only the first message 5 in this activity's life triggers a reconnect. Nothing sets it back
     * to true, so every later one shows the timeout alert.
     */
    private boolean mIsFirstDisconnect = true;

    /**
     * Starts discovery only when the user accepts the enable request. A refusal leaves the screen
     * idle until the button or pull-to-refresh is used.
     */
    private final ActivityResultLauncher<Intent> bluetoothRequest =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    discoverDevices();
                }
            });

    /**
     * Every permission starts as granted and is denied only by a false entry in the result map.
     * Scan and connect are checked only on Android 12 and above. For example, on Android 11 a map
     * with only fine location granted starts discovery.
     */
    @SuppressLint("MissingPermission")
    private final ActivityResultLauncher<String[]> permissionCaller =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), map -> {
                boolean isAllow = true;
                boolean isBluetoothScanAllow = true;
                boolean isBluetoothConnectAllow = true;
                if (map.containsKey(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    isAllow = Boolean.TRUE.equals(map.get(Manifest.permission.ACCESS_FINE_LOCATION));
                }
                if (map.containsKey(Manifest.permission.BLUETOOTH_SCAN) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    isBluetoothScanAllow = Boolean.TRUE.equals(map.get(Manifest.permission.BLUETOOTH_SCAN));
                }
                if (map.containsKey(Manifest.permission.BLUETOOTH_CONNECT) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    isBluetoothConnectAllow = Boolean.TRUE.equals(map.get(Manifest.permission.BLUETOOTH_CONNECT));
                }
                if (isAllow && isBluetoothScanAllow && isBluetoothConnectAllow) {
                    discoverDevices();
                }
            });

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Found devices are filtered by name prefix and checked for duplicates across both
            // presenter lists.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The pull-to-refresh spinner stops as soon as any device is reported, even one
                // that the filter rejects.
                mSRLRefresh.setRefreshing(false);
                LogUtils.i(TAG, "Find device: " + device.getName() + ", MAC is: " + device.getAddress());
                if (device.getName() != null &&
                        (device.getName().startsWith("GA") || device.getName().startsWith("GT"))) {
                    // The duplicate check uses BluetoothDevice equality, which compares addresses,
                    // so a device reported twice is added once.
                    if (!mPresenter.getResults().contains(device) && !mPresenter.getCacheClassicResults().contains(device)) {
                        // C anywhere in the name, as in GTC1, keeps the device out of getResults
                        // until restoreResultsFromCache runs at the end of discovery. A name like
                        // GA12 is added at once.
                        if (!device.getName().contains("C")) {
                            mPresenter.getResults().add(device);
                        } else {
                            mPresenter.getCacheClassicResults().add(device);
                        }
                        final long currentTimeMillis = new Date().getTime();
                        // Example: if the search started at t and a device appears at t+3500, the
                        // list shows now. One found at t+1000 waits for the 3000 ms delayed check
                        // or for the end of discovery.
                        if ((currentTimeMillis - mStartSearchTime) > 3000 && !mPresenter.getResults().isEmpty()) {
                            mStatusColorAnimation.cancel();
                            mTVStatus.setVisibility(View.GONE);
                            mRVResults.setVisibility(View.VISIBLE);
                        }
                        mAdapter.notifyDataSetChanged();
                        onShowProgressBar(false);
                    }
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // bondState holds the new bond state and previousBondState holds the previous one.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                // Only the change from bonding to bonded starts a connection. Unpairing is just
                // logged.
                if (bondState == BluetoothDevice.BOND_BONDED && previousBondState == BluetoothDevice.BOND_BONDING) {
                    mPresenter.connect();
                } else if (bondState == BluetoothDevice.BOND_NONE && previousBondState == BluetoothDevice.BOND_BONDED) {
                    LogUtils.i(TAG, "Unpaired");
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // The text is set to not found even when results exist, but in that case the
                // status view is already hidden, so only an empty search shows it.
                mPresenter.restoreResultsFromCache();
                if (!mPresenter.getResults().isEmpty()) {
                    mStatusColorAnimation.cancel();
                    mTVStatus.setVisibility(View.GONE);
                    mRVResults.setVisibility(View.VISIBLE);
                }
                mAdapter.notifyDataSetChanged();
                mSRLRefresh.setEnabled(true);
                mBtnUpdateList.setEnabled(true);
                mBtnUpdateList.setText(R.string.activity_connect_btn_reconnect);
                mSRLRefresh.setRefreshing(false);
                // Cancelling fires onAnimationCancel, which puts the text back to the base yellow.
                mStatusColorAnimation.cancel();
                mTVStatus.setText(R.string.activity_connect_tv_search_devices_not_found);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action) || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // The disconnected device goes to the presenter, which decides whether its
                // progress bar should close.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                mPresenter.closeProgressBar(device);
            }
        }
    };

    /**
     * Only cancellation does anything here. It resets the text colour so the blinking does not
     * leave the text stuck at a dark shade.
     */
    private final Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(@NonNull Animator animation) {
            // nothing
        }

        @Override
        public void onAnimationEnd(@NonNull Animator animation) {
            // nothing
        }

        @Override
        public void onAnimationCancel(@NonNull Animator animation) {
            mTVStatus.setTextColor(ContextCompat.getColor(SearchDevicesActivity.this, R.color.yellow_text_color));
        }

        @Override
        public void onAnimationRepeat(@NonNull Animator animation) {
            // nothing
        }
    };

    private final Handler mHandler = new Handler(msg -> {
        final int what = msg.what;
        switch (what) {
            // For message 1, msg.obj must be a Boolean. True opens the next screen and false shows
            // the progress bar.
            case 1:
                if ((boolean) msg.obj) {
                    startNextScreen(null);
                } else {
                    showProgressBar(true);
                }
                break;
            case 3:
            // Messages 3 and 8 pass null, so startNextScreen opens PasswordActivity and clears the
            // stored device.
            case 8:
                startNextScreen(null);
                break;
            case 5:
                if (mIsFirstDisconnect) {
                    mPresenter.connect();
                    mIsFirstDisconnect = false;
                } else {
                    showProgressBar(false);
                    // A new alert is built only when none exists or the previous one was
                    // dismissed.
                    if (mDisconnectAlert == null || !mDisconnectAlert.isShowing()) {
                        mDisconnectAlert = new AlertDialog.Builder(SearchDevicesActivity.this)
                                .setMessage(R.string.activity_select_device_error_timeout)
                                .setTitle(R.string.activity_firmware_not_ready_alert_title)
                                .setNegativeButton(R.string.activity_select_device_error_timeout_ok, null)
                                .create();
                        mDisconnectAlert.show();
                    }
                }
                break;
            default:
                // Every other message goes to the base class default handler.
                defaultHandler(what, msg.arg1, msg.obj);
                break;
        }
        return true;
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_devices);

        // The presenter must exist before the adapter, which takes it as an argument.
        mPresenter = new SearchDevicePresenter(this, mHandler);
        mInfoResId = R.layout.dialog_info_search_device;

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mAdapter = new SearchDeviceAdapter(this, mPresenter);

        mTVStatus = findViewById(R.id.tv_status);
        mBtnUpdateList = findViewById(R.id.btn_reconnect);
        mRVResults = findViewById(R.id.rv_results);
        mSRLRefresh = findViewById(R.id.srl_refresh);

        mBtnUpdateList.setOnClickListener(view -> discoverDevices());
        mRVResults.setLayoutManager(layoutManager);
        mRVResults.setAdapter(mAdapter);

        mSRLRefresh.setColorSchemeResources(android.R.color.black);
        mSRLRefresh.setProgressBackgroundColorSchemeResource(R.color.sunflower_yellow_two);
        mSRLRefresh.setOnRefreshListener(this);

        // The text colour swings from yellow to dark yellow over 500 ms and back, forever.
        // ArgbEvaluator blends each colour channel separately; plain int interpolation of packed
        // colours would pass through unrelated hues.
        mStatusColorAnimation = ObjectAnimator.ofInt(
                mTVStatus,
                "textColor",
                ContextCompat.getColor(this, R.color.yellow_text_color),
                ContextCompat.getColor(this, R.color.yellow_dark_text_color));
        mStatusColorAnimation.setDuration(500);
        mStatusColorAnimation.setEvaluator(new ArgbEvaluator());
        mStatusColorAnimation.setRepeatCount(ValueAnimator.INFINITE);
        mStatusColorAnimation.setRepeatMode(ValueAnimator.REVERSE);
        mStatusColorAnimation.addListener(mAnimatorListener);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        super.showBackPressedButton();
        super.hideToolbarBluetoothStatus();
        mDisableReconnect = true;
        // The error alert shows only when the extra is present and true.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("show_110_error")) {
            if (getIntent().getExtras().getBoolean("show_110_error")) {
                showErrorAlert(PreferenceUtils.getString(R.string.error_bad_request_api_110));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mPresenter.updateListener();
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    permissionCaller.launch(BluetoothBLEApi.ANDROID_12_BLE_PERMISSIONS);
                } else {
                    if (!mBluetoothAdapter.isEnabled()) {
                        bluetoothRequest.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                    } else {
                        discoverDevices();
                    }
                }
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionCaller.launch(BluetoothBLEApi.BLE_PERMISSIONS);
                } else {
                    if (!mBluetoothAdapter.isEnabled()) {
                        bluetoothRequest.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                    } else {
                        discoverDevices();
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException when the receiver was never
        // registered, for example if permission was denied and no search started. That case is
        // only logged.
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
        // Without the receiver the end of a running search goes unheard, so refresh and the button
        // are given back here.
        mSRLRefresh.setEnabled(true);
        mBtnUpdateList.setEnabled(true);
        mBtnUpdateList.setText(R.string.activity_connect_btn_reconnect);
        if (mBluetoothLeScanner != null && mBLEScanCallback != null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                mBluetoothLeScanner.stopScan(mBLEScanCallback);
            }
        }
        mSRLRefresh.setRefreshing(false);
        mStatusColorAnimation.cancel();
        showProgressBar(false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int id = item.getItemId();
        // The toolbar up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    /**
     * The permission gate runs on every call. When it has to launch a request it returns, and
     * permissionCaller calls back here only if everything is granted. The Bluetooth-enabled check
     * works the same way through bluetoothRequest.
     */
    private void discoverDevices() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissionCaller.launch(BluetoothBLEApi.ANDROID_12_BLE_PERMISSIONS);
                return;
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionCaller.launch(BluetoothBLEApi.BLE_PERMISSIONS);
                return;
            }
        }
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            bluetoothRequest.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        } else {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

            // The receiver is registered before discovery starts, so no early ACTION_FOUND is
            // missed.
            registerReceiver(mReceiver, filter);

            mTVStatus.setText(getString(R.string.activity_connect_tv_search_devices));
            // Repeated searches leave an animation that is already running alone instead of
            // restarting it.
            if (!mStatusColorAnimation.isRunning()) {
                mStatusColorAnimation.start();
            }
            startDiscovery();
        }
    }

    @SuppressLint("InlinedApi")
    private void startDiscovery() {
        // Both lists are emptied so each search starts fresh.
        mPresenter.getResults().clear();
        mPresenter.getCacheClassicResults().clear();

        final String mac = PreferenceUtils.getPref().getString(getString(R.string.key_settings_last_device_address), "");
        mTVStatus.setVisibility(View.VISIBLE);
        mRVResults.setVisibility(View.GONE);

        // The last stored device is put back into the list only while the presenter reports a
        // connection. An empty stored address skips this step.
        if (!mac.isEmpty()) {
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
            if ((device != null) && (device.getName() != null) && mPresenter.isConnected()) {
                mPresenter.getResults().add(device);
            }
        }

        mAdapter.notifyDataSetChanged();
        // A discovery that is already running is cancelled so the new search starts over.
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        mBluetoothAdapter.startDiscovery();
        // Disabled until ACTION_DISCOVERY_FINISHED or onStop enables them again, so a second
        // search cannot start halfway.
        mSRLRefresh.setEnabled(false);
        mBtnUpdateList.setEnabled(false);
        mBtnUpdateList.setText(R.string.activity_connect_btn_search);

        // 3000 ms after the start, the list is shown if it has results and the refresh spinner is
        // stopped. This covers devices found before the threshold used in the receiver.
        mStartSearchTime = new Date().getTime();
        mHandler.postDelayed(() -> {
            if (!mPresenter.getResults().isEmpty()) {
                mStatusColorAnimation.cancel();
                mTVStatus.setVisibility(View.GONE);
                mRVResults.setVisibility(View.VISIBLE);
            }
            if (mSRLRefresh.isRefreshing()) {
                mSRLRefresh.setRefreshing(false);
            }
        }, 3000);
    }

    @Override
    public void startNextScreen(Class clazz) {
        // A class opens that screen, and SelectCarActivity gets isFromSearchActivity. A null class
        // opens PasswordActivity and clears the stored address and name, so the next
        // startDiscovery does not put that device back.
        if (clazz != null) {
            Intent intent = new Intent(SearchDevicesActivity.this, clazz);
            if (SelectCarActivity.class.equals(clazz)) {
                intent.putExtra("isFromSearchActivity", true);
            }
            startActivity(intent);
        } else {
            startActivity(new Intent(SearchDevicesActivity.this, PasswordActivity.class));
            PreferenceUtils.edit()
                    .putString(PreferenceUtils.getString(R.string.key_settings_last_device_address), "")
                    .putString(PreferenceUtils.getString(R.string.key_settings_connected_device_name), "")
                    .apply();
        }
    }

    @Override
    public void onShowErrorAlert(int resTitle) {
        super.showErrorAlert(resTitle);
        super.showProgressBar(false);
    }

    @Override
    public void onShowProgressBar(boolean isShow) {
        super.showProgressBar(isShow);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh goes through the same permission and enable checks as the button.
        discoverDevices();
    }
}
