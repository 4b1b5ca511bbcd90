/*
 * Engineering screen where the user picks a protocol by paging a ViewPager, toggles auto protocol
 * and auto standby, chooses one of two activation buttons and sees connector pins drawn as on, off
 * or default. User input goes straight to the presenter, which is built with this activity's
 * Handler. Results come back as Handler messages that hide the progress bar, show errors, refresh
 * the pager and views, or close the screen. updateView pulls all state from the presenter and then
 * repaints the pin grid, and leaving with unsaved edits first asks whether to save.
 */
package com.ub.gan.ui.engineering.activities;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.ub.gan.R;
import com.ub.gan.ui.base.activities.BaseActivity;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.engineering.adapters.ProtocolVPAdapter;
import com.ub.gan.ui.engineering.presenters.UniversalEngineeringMenuPresenter;
import com.ub.gan.ui.engineering.views.UniversalEngineeringMenuView;

/**
 * Acts as both the presenter's view and the pager's page listener, so swipes and button presses
 * reach the same presenter.
 */
public class UniversalEngineeringMenuActivity extends BaseActivity<UniversalEngineeringMenuPresenter>
        implements UniversalEngineeringMenuView, ViewPager.OnPageChangeListener {
    private ProtocolVPAdapter mAdapter;
    private ViewPager mVPProtocol;
    private AppCompatCheckBox mCBProtocol;
    private AppCompatCheckBox mCBStby;
    private TextView mTVAutoProtocol;
    private TextView mTVAutoActivation;
    private LinearLayout mLLTopPins;
    private LinearLayout mLLBottomPins;
    private Button mBtnActivationS;
    private Button mBtnActivationU;
    /**
     * Built on the first back press with edits and reused after that.
     */
    private AlertDialog mSaveDialog;

    /**
     * Message what 1 reloads through receiveInterface and still passes to defaultHandler, 2 is
     * consumed silently, 3 and 4 end a request, and any other value goes to defaultHandler.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    mPresenter.receiveInterface();
                    defaultHandler(msg.what, msg.arg1, msg.obj);
                    return true;
                case 2:
                    return true;
                case 3:
                    showProgressBar(false);
                    // arg1 names the command that failed: an activation failure gets a
                    // protocol-specific message, and any other command gets a generic one.
                    if (msg.arg1 == CommandEnum.RS_ID_MS_ACTIVATION.getCode()) {
                        showErrorAlert(R.string.activity_universal_error_protocol);
                    } else {
                        showErrorAlert(R.string.error_anyway_without_code);
                    }
                    return true;
                case 4:
                    showProgressBar(false);
                    // Success of the settings write ends the screen, while success of any other
                    // command means new data to redraw.
                    if (msg.arg1 == CommandEnum.RS_ID_WRITE_SETTING.getCode()) {
                        // When obj is null the screen closes at once; with obj 3 the close is
                        // posted 3 * 1000 = 3000 ms later on this same Handler.
                        if (msg.obj == null) {
                            closeScreen();
                        } else {
                            // obj carries the delay in seconds
                            mHandler.postDelayed(()->closeScreen(), (((Integer) msg.obj) * 1000));
                        }
                    } else {
                        // The adapter is refreshed before updateView, so setCurrentItem works
                        // against the current page count.
                        updateAdapter();
                        updateView();
                    }
                    return true;
                default:
                    defaultHandler(msg.what, msg.arg1, msg.obj);
            }
            return true;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_universal_engineering_menu);
        // The presenter must exist before the adapter, which is constructed with it.
        mPresenter = new UniversalEngineeringMenuPresenter(this, mHandler);
        mInfoResId = R.layout.dialog_info_custom_by_user_general;

        mAdapter = new ProtocolVPAdapter(this, mPresenter);
        mVPProtocol = findViewById(R.id.vp_protocol);
        mVPProtocol.setAdapter(mAdapter);

        mCBProtocol = findViewById(R.id.cb_protocol);
        mCBStby = findViewById(R.id.cb_stby);

        mTVAutoProtocol = findViewById(R.id.tv_auto_protocol);
        mTVAutoActivation = findViewById(R.id.tv_auto_activation);

        mLLTopPins = findViewById(R.id.ll_top_pins);
        mLLBottomPins = findViewById(R.id.ll_bottom_pins);

        mBtnActivationS = findViewById(R.id.btn_activation_s);
        mBtnActivationU = findViewById(R.id.btn_activation_u);

        // These clicks are handled in onClick below; ids it does not handle fall back to the base
        // class.
        findViewById(R.id.btn_next_protocol).setOnClickListener(this);
        findViewById(R.id.btn_prev_protocol).setOnClickListener(this);
        mTVAutoProtocol.setOnClickListener(this);
        mTVAutoActivation.setOnClickListener(this);
        mCBProtocol.setOnClickListener(this);
        mCBStby.setOnClickListener(this);
        mBtnActivationS.setOnClickListener(this);
        mBtnActivationU.setOnClickListener(this);

        mVPProtocol.addOnPageChangeListener(this);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        super.showBackPressedButton();
        // Requests the first data once the screen is fully created; the answer arrives as Handler
        // messages.
        mPresenter.receiveInterface();
    }

    @Override
    public void onBackPressed() {
        // Without edits, back behaves normally; with edits, the dialog decides between saving and
        // leaving.
        if (mPresenter.isEdit()) {
            if (mSaveDialog == null) {
                mSaveDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.activity_turbo_engineering_dialog_title)
                        .setMessage(R.string.activity_turbo_engineering_dialog_content)
                        .setPositiveButton(R.string.activity_turbo_engineering_dialog_accept, (dialog, which) -> {
                            dialog.cancel();
                            // The screen does not finish here and stays open until something calls
                            // closeScreen, such as a successful settings write handled as message
                            // 4.
                            mPresenter.saveData();
                        })
                        .setNegativeButton(R.string.activity_turbo_engineering_dialog_cancel, (dialog, which) -> {
                            dialog.cancel();
                            // Calls the base back handling directly, skipping the edit check in
                            // this override, so the screen leaves without saving.
                            super.onBackPressed();
                        })
                        .create();
            }
            // Keeps repeated back presses from showing the same dialog again while it is open.
            if (!mSaveDialog.isShowing()) {
                mSaveDialog.show();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cb_protocol:
                // The checkbox has already toggled itself, so its current state is the new value.
                boolean autoProtocol = mCBProtocol.isChecked();
                mPresenter.changeAutoProtocol(autoProtocol);
                break;
            case R.id.cb_stby:
                boolean autoStby = mCBStby.isChecked();
                mPresenter.changeAutoStby(autoStby);
                break;
            case R.id.btn_prev_protocol:
                mPresenter.prevProtocol();
                break;
            case R.id.btn_next_protocol:
                mPresenter.nextProtocol();
                break;
            case R.id.btn_activation_s:
                // Tapping the button that is already selected sends nothing.
                if (!v.isSelected()) {
                    mPresenter.changeActivation(true);
                }
                break;
            case R.id.btn_activation_u:
                if (!v.isSelected()) {
                    mPresenter.changeActivation(false);
                }
                break;
            case R.id.tv_auto_protocol:
                // The labels are not checkboxes, so they flip the box by hand and send the same
                // value the box now shows.
                boolean newAutoProtocol = !mCBProtocol.isChecked();
                mCBProtocol.setChecked(newAutoProtocol);
                mPresenter.changeAutoProtocol(newAutoProtocol);
                break;
            case R.id.tv_auto_activation:
                boolean newAutoStby = !mCBStby.isChecked();
                mCBStby.setChecked(newAutoStby);
                mPresenter.changeAutoStby(newAutoStby);
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    public void onShowErrorAlert(int infoResId) {
        super.showErrorAlert(infoResId);
    }

    @Override
    public void onShowProgressBar(boolean show) {
        super.showProgressBar(show);
    }

    @Override
    public void updateView() {
        mCBProtocol.setChecked(mPresenter.getAutoProtocol());
        mCBStby.setChecked(mPresenter.getAutoStby());
        // If this changes the page, ViewPager also fires onPageSelected, which hands the same
        // index back to setProtocol.
        if (mPresenter.getSelectedProtocol() != null) {
            mVPProtocol.setCurrentItem(mPresenter.getProtocols().indexOf(mPresenter.getSelectedProtocol()), false);
        }
        mBtnActivationS.setSelected(mPresenter.getStdyS());
        mBtnActivationU.setSelected(mPresenter.getStdyU());
        // Order matters: preparePins paints every pin off and disabled pins default, then
        // activePins overwrites the active pins as on.
        preparePins();
        activePins();
    }

    @Override
    public void updateAdapter() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void closeScreen() {
        finish();
    }

    /**
     * Pins 1 to 8 are children 0 to 7 of the top row, and pins from 9 up start again at child 0 of
     * the bottom row, so pin 14 is bottom child 5. A number with no child, such as 0 giving index
     * -1, gets null and is skipped.
     */
    private void activePins() {
        Drawable pinDrawable = ContextCompat.getDrawable(this, R.drawable.ic_engineering_pin_on);
        for (int pin : mPresenter.getActivePins()) {
            FrameLayout layout = null;
            if (pin <= 8) {
                layout = (FrameLayout) mLLTopPins.getChildAt(pin - 1);
            } else {
                layout = (FrameLayout) mLLBottomPins.getChildAt(pin - 9);
            }
            if (layout != null) {
                ((ImageView) layout.getChildAt(0)).setImageDrawable(pinDrawable);
            }
        }
    }

    /**
     * Disabled pins are painted after all pins, so a pin that appears in both lists ends up with
     * the default image.
     */
    private void preparePins() {
        Drawable pinDrawable = ContextCompat.getDrawable(this, R.drawable.ic_engineering_pin_off);
        Drawable defaultDrawable = ContextCompat.getDrawable(this, R.drawable.ic_engineering_pin_default);

        for (int pin : mPresenter.getAllPins()) {
            FrameLayout layout = null;
            if (pin <= 8) {
                layout = (FrameLayout) mLLTopPins.getChildAt(pin - 1);
            } else {
                layout = (FrameLayout) mLLBottomPins.getChildAt(pin - 9);
            }
            if (layout != null) {
                ((ImageView) layout.getChildAt(0)).setImageDrawable(pinDrawable);
            }
        }

        for (int pin : mPresenter.getDisablePins()) {
            FrameLayout layout = null;
            if (pin <= 8) {
                layout = (FrameLayout) mLLTopPins.getChildAt(pin - 1);
            } else {
                layout = (FrameLayout) mLLBottomPins.getChildAt(pin - 9);
            }
            if (layout != null) {
                ((ImageView) layout.getChildAt(0)).setImageDrawable(defaultDrawable);
            }
        }
    }

    /**
     * Each selected page index is passed to the presenter as the chosen protocol, whether it comes
     * from a swipe or from updateView.
     */
    @Override
    public void onPageSelected(int position) {
        mPresenter.setProtocol(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
