/*
 * Lets the user pick a car brand, model and modification and name the device, then sends the
 * choice on and opens WorkActivity. Presenter work reports back through mHandler, which fills the
 * buttons, moves the progress bar and reacts to finished commands. The three select buttons open
 * SelectFieldActivity, and onActivityResult takes its picks and passes them to the presenter.
 * onPostCreate starts the device data request and a one-shot location lookup whose address goes to
 * the presenter. Launch extras and the chip preferences decide the layout, the header and what
 * back does.
 */
package com.ub.gan.ui.car.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.github.florent37.rxgps.RxGps;
import com.ub.gan.R;
import com.ub.gan.ui.base.activities.BaseActivity;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.car.presenters.SelectCarPresenter;
import com.ub.gan.ui.car.views.SelectCarView;
import com.ub.gan.ui.work.activities.WorkActivity;
import com.ub.gan.utils.LogUtils;
import com.ub.gan.utils.PreferenceUtils;
import com.ub.gan.utils.Utils;
import com.ub.gan.utils.api.models.response.BrandResponse;
import com.ub.gan.utils.api.models.response.CarResponse;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

/**
 * Screen state is kept in a SelectCarPresenter built in onCreate. The selected state on mBtnAccept
 * and mETDeviceName is set while the choice or the name is incomplete and cleared once it is
 * usable.
 */
public class SelectCarActivity extends BaseActivity<SelectCarPresenter> implements SelectCarView {
    private static final String TAG = SelectCarActivity.class.getSimpleName();

    private TextView mBtnSelectBrand;
    private TextView mBtnSelectModel;
    private TextView mBtnSelectModification;
    private EditText mETDeviceName;
    private TextView mBtnAccept;

    /**
     * Kept so showNotReadyFwAlert never stacks a second copy and onDestroy can cancel it.
     */
    private AlertDialog mNotReadyAlert;

    /**
     * Read once from the launch intent. It chooses the layout without the menu, shows the back
     * button, and decides whether back disconnects or leaves demo mode.
     */
    private Boolean mIsFromSearchActivity = false;

    /**
     * Every message ends in return true, so it counts as handled here, and any what value not
     * listed falls through to defaultHandler.
     */
    private Handler mHandler = new Handler(message -> {
        switch (message.what) {
            // Unlike the other cases, this one also passes the message on to defaultHandler after
            // asking the presenter for car data.
            case 1:
                mPresenter.receiveCarData();
                defaultHandler(message.what, message.arg1, message.obj);
                return true;
            // Here arg1 holds a command code and obj a text value. Vendor and model go straight to
            // the buttons. Modification, power and torque are added to the presenter, and only the
            // torque step shows the combined title and hides the progress bar, so torque is
            // expected to arrive last.
            case 2:
                CommandEnum cmd = CommandEnum.getCommandByCode(message.arg1);
                switch (cmd) {
                    case RS_ID_CAR_VENDOR:
                        setVendor(message.obj.toString());
                        break;
                    case RS_ID_CAR_MODEL:
                        setModel(message.obj.toString());
                        break;
                    case RS_ID_CAR_MODIFICATION:
                        mPresenter.appendModification(message.obj.toString());
                        break;
                    case RS_ID_CAR_POWER:
                        mPresenter.appendPower(message.obj.toString());
                        break;
                    case RS_ID_CAR_TORQUE:
                        mPresenter.appendMoment(message.obj.toString());
                        setModification(mPresenter.getModificationTitle());
                        onShowProgressBar(false);
                        break;
                    default:
                        break;
                }
                return true;
            case 3:
                showErrorAlert(getString(R.string.error_anyway_without_code));
                return true;
            // A command finished. The progress bar stays up only for RS_ID_KEY, and a finished
            // RS_ID_WRITE_SETTING moves on to WorkActivity.
            case 4:
                CommandEnum cmdEnum = CommandEnum.getCommandByCode(message.arg1);
                if (!CommandEnum.RS_ID_KEY.equals(cmdEnum)) onShowProgressBar(false);
                if (CommandEnum.RS_ID_WRITE_SETTING.equals(cmdEnum)) {
                    showNextActivity();
                }
                return true;
            case 10:
                showNotReadyFwAlert();
                return true;
            // obj must be a byte array. Any failure while the presenter parses it is logged and
            // not passed on.
            case 101:
                try {
                    mPresenter.getCarData((byte[]) message.obj);
                } catch (Exception e) {
                    LogUtils.e(TAG, e.getMessage(), e);
                }
                return true;
        }
        defaultHandler(message.what, message.arg1, message.obj);
        return true;
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsFromSearchActivity = getIntent().getBooleanExtra("isFromSearchActivity", false);
        if (mIsFromSearchActivity) {
            setContentView(R.layout.activity_select_car);
        } else {
            setContentView(R.layout.activity_select_car_with_menu);
        }

        Utils.addHideKeyboardListeners(findViewById(android.R.id.content), this);
        // The presenter gets mHandler so its results come back through the switch above.
        // mInfoResId picks the info dialog layout used by the base class.
        mPresenter = new SelectCarPresenter(this, mHandler);
        mInfoResId = R.layout.dialog_info_select_car;

        TextView tvSubTitle = findViewById(R.id.tv_sub_title);
        TextView tvTypeContent = findViewById(R.id.tv_type_content);
        ImageView ivType = findViewById(R.id.iv_type);
        mBtnSelectBrand = findViewById(R.id.btn_select_brand);
        mBtnSelectModel = findViewById(R.id.btn_select_model);
        mBtnSelectModification = findViewById(R.id.btn_select_modification);
        mBtnAccept = findViewById(R.id.btn_accept);
        TextView btnCancel = findViewById(R.id.btn_cancel);
        mETDeviceName = findViewById(R.id.et_device_name);
        mBtnSelectBrand.setOnClickListener(this);
        mBtnSelectModel.setOnClickListener(this);
        mBtnSelectModification.setOnClickListener(this);
        mBtnAccept.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        // Both start highlighted until a brand is chosen and a result comes back.
        mBtnSelectBrand.setSelected(true);
        mBtnAccept.setSelected(true);

        mETDeviceName.setText(mPresenter.getDeviceName());
        // A stored name that fails the presenter check starts the field highlighted.
        if (!mPresenter.checkDeviceName()) {
            mETDeviceName.setSelected(true);
        }

        mETDeviceName.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // With no valid selection and no modification title, any name still leaves both
                // views highlighted. Otherwise the typed name alone decides.
                if (!mPresenter.validate() && mPresenter.getModificationTitle().length() <= 0) {
                    mBtnAccept.setSelected(true);
                    mETDeviceName.setSelected(true);
                } else {
                    String name = editable.toString();
                    if (mPresenter.checkDeviceName(name)) {
                        mBtnAccept.setSelected(false);
                        mETDeviceName.setSelected(false);
                    } else {
                        mBtnAccept.setSelected(true);
                        mETDeviceName.setSelected(true);
                    }
                }
            }
        });


        // The turbo flag is read from the demo key in demo mode and from the real chip key
        // otherwise. The GTL check only matters when turbo is on: not turbo gives the universal
        // header, turbo with mod "GTL" gives the GTL subtitle, and any other turbo gives the turbo
        // subtitle.
        boolean demo = PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_is_demo), false);
        boolean isTurbo = demo ? PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_chip_demo_is_turbo), false) : PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_chip_is_turbo), false);
        boolean isGtl = PreferenceUtils.getPref().getString(PreferenceUtils.getString(R.string.key_settings_chip_mod), "").equals("GTL");
        if (!isTurbo) {
            tvSubTitle.setText(R.string.activity_select_car_sub_title_universal);
            tvTypeContent.setText(R.string.activity_demo_for_ga);
            ivType.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.vector_demo_for_ga, null));

        } else if (isGtl) {
            tvSubTitle.setText(R.string.activity_select_car_sub_title_gtl);
            tvTypeContent.setText(R.string.activity_demo_for_gt);
            ivType.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.vector_demo_for_gt, null));

        } else {
            tvSubTitle.setText(R.string.activity_select_car_sub_title_turbo);
            tvTypeContent.setText(R.string.activity_demo_for_gt);
            ivType.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.vector_demo_for_gt, null));
        }
    }

    @Override
    public void onStart() {
        // The presenter listener is refreshed on every start, before the base class runs its own
        // start.
        mPresenter.updateListener();
        super.onStart();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mIsFromSearchActivity) {
            super.showBackPressedButton();
        }
        // The device data request and the address lookup start only after the views and presenter
        // from onCreate exist.
        mPresenter.getHwAndFwAndData();
        getActualLocation();
    }

    @Override
    public void onDestroy() {
        // Cancels a visible dialog so it does not outlive the activity.
        if (null != mNotReadyAlert && mNotReadyAlert.isShowing()) mNotReadyAlert.cancel();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 matches the launch in onClick. Each extra is handled on its own. A model
        // result enables both the model and the modification buttons. A car shows as, for example,
        // title "1.6", power 110 and moment 150 giving "1.6 110Hp 150Nm". Any OK result clears the
        // accept highlight.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            if (data.hasExtra("selectedBrand")) {
                BrandResponse brand = data.getParcelableExtra("selectedBrand");
                mPresenter.setSelectedBrand(brand);
                setVendor(brand.getTitle());
                mBtnSelectModel.setEnabled(true);
            }
            if (data.hasExtra("selectedModel")) {
                BrandResponse model = data.getParcelableExtra("selectedModel");
                mPresenter.setSelectedModel(model);
                setModel(model.getTitle());
                mBtnSelectModel.setEnabled(true);
                mBtnSelectModification.setEnabled(true);
            }
            if (data.hasExtra("selectedCar")) {
                CarResponse car = data.getParcelableExtra("selectedCar");
                mPresenter.setSelectedCar(car);
                setModification(car.getTitle() + " " + car.getPower() + "Hp " + car.getMoment() + "Nm");
            }
            mBtnAccept.setSelected(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Opened from search, back leaves demo mode if it is on, otherwise it disconnects. Opened
        // any other way, it only closes.
        if (mPresenter.getIsDemo() && mIsFromSearchActivity) {
            mPresenter.setIsDemo(false);
        } else {
            if (mIsFromSearchActivity) mPresenter.disconnected(true);
        }
        super.onBackPressed();
    }

    /**
     * A full valid selection sends the settings with the typed name. With only a modification
     * title and a valid name, just the name is saved. Anything else shows a toast.
     */
    private void accept() {
        if (mPresenter.validate()) {
            mPresenter.getCarSettings(mETDeviceName.getText().toString());
        } else {
            String name = mETDeviceName.getText().toString();
            if (mPresenter.getModificationTitle().length() > 0 && mPresenter.checkDeviceName(name)) {
                mPresenter.saveDeviceName(name);
            } else {
                Toast.makeText(this, getResources().getString(R.string.error_choose_all_settings), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_select_brand:
            case R.id.btn_select_model:
            case R.id.btn_select_modification:
                // All three buttons start the picker the same way with no startScreen extra, so
                // SelectFieldActivity opens on its brand list.
                startActivityForResult(new Intent(this, SelectFieldActivity.class), 2);
                break;
            case R.id.btn_accept:
                accept();
                break;
            case R.id.btn_cancel:
                onBackPressed();
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    @Override
    public void setVendor(String vendor) {
        // Empty values and values containing "RSMUncfg" are ignored, so the button keeps its
        // earlier text and the next button is not enabled. The same rule holds in setModel and
        // setModification.
        if (!vendor.isEmpty() && !vendor.contains("RSMUncfg")) {
            mBtnSelectBrand.setText(vendor);
            mBtnSelectBrand.setSelected(false);
            mBtnSelectModel.setEnabled(true);
        }
    }

    @Override
    public void setModel(String model) {
        if (!model.isEmpty() && !model.contains("RSMUncfg")) {
            mBtnSelectModel.setText(model);
            mBtnSelectModification.setEnabled(true);
        }
    }

    @Override
    public void setModification(String modification) {
        if (!modification.isEmpty() && !modification.contains("RSMUncfg")) {
            mBtnSelectModification.setText(modification);
        }
    }

    @Override
    public void onShowErrorAlert(int msgResId) {
        super.showErrorAlert(msgResId);
    }

    @Override
    public void onShowErrorAlert(String msg) {
        super.showErrorAlert(msg);
    }

    @Override
    public void onShowProgressBar(boolean isShow) {
        super.showProgressBar(isShow);
    }

    @Override
    public void showNextActivity() {
        // finish() takes this screen off the back stack.
        startActivity(new Intent(this, WorkActivity.class));
        finish();
    }

    private void getActualLocation() {
        // With no provider enabled the address is saved as empty and no lookup starts.
        if (!isLocationEnabled()) {
            mPresenter.saveCurrentAddress("");
            return;
        }
        RxGps rxGps = new RxGps(SelectCarActivity.this);
        // Takes one balanced-power fix, fails after 15 seconds, then reverse-geocodes it. Address
        // lines are joined with ", ", so lines "A" and "B" give "A, B". No geocoding result gives
        // "". Errors, including the timeout, are logged and save "", so the presenter gets exactly
        // one address either way. The progress bar covers the lookup.
        rxGps.locationBalancedPowerAcuracy()
                .take(1)
                .timeout(15, TimeUnit.SECONDS)
                .flatMapMaybe(rxGps::geocoding)
                .map(address -> {
                    StringBuilder addressTextBuilder = new StringBuilder();
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        addressTextBuilder.append(address.getAddressLine(i));
                        if (i != address.getMaxAddressLineIndex())
                            addressTextBuilder.append(", ");
                    }
                    return addressTextBuilder.toString();
                })
                .defaultIfEmpty("")
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> showProgressBar(true))
                .doFinally(() -> showProgressBar(false))
                .subscribe(address -> mPresenter.saveCurrentAddress(address), throwable -> {
                    LogUtils.e(TAG, throwable.getMessage(), throwable);
                    mPresenter.saveCurrentAddress("");
                });
    }

    protected void showNotReadyFwAlert() {
        // Builds a new dialog only when none is showing. Ignore resumes the presenter's command
        // queue, and cancel only hides the progress bar.
        if (null == mNotReadyAlert || !mNotReadyAlert.isShowing()) {
            mNotReadyAlert = new AlertDialog.Builder(SelectCarActivity.this)
                    .setMessage(R.string.activity_firmware_not_ready_alert_message)
                    .setTitle(R.string.activity_firmware_not_ready_alert_title)
                    .setPositiveButton(R.string.activity_firmware_not_ready_alert_ignore, (dialog, id) -> {
                        mPresenter.continueQueueCommand();
                    })
                    .setNegativeButton(R.string.activity_firmware_not_ready_alert_cancel, (dialog, id) -> {
                        showProgressBar(false);
                    }).create();
            mNotReadyAlert.show();
        }
    }

    private boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        // Each provider query is wrapped on its own, so an exception counts that provider as
        // disabled and the other is still checked.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }
        return gps_enabled || network_enabled;
    }
}
