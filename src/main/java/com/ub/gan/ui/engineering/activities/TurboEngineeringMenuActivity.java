package com.ub.gan.ui.engineering.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ub.gan.R;
import com.ub.gan.ui.base.activities.BaseActivity;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.engineering.adapters.ChannelVPAdapter;
import com.ub.gan.ui.engineering.presenters.TurboEngineeringMenuPresenter;
import com.ub.gan.ui.engineering.views.TurboEngineeringMenuView;
import com.ub.gan.ui.work.activities.WorkActivity;
import com.ub.gan.utils.LogUtils;
import com.ub.gan.utils.PreferenceUtils;
import com.ub.gan.utils.commons.DottedSeekBar;
import com.ub.gan.utils.commons.PositionTextView;

/**
 * Edits the power, start and end offsets of the selected channel for a turbo chip. The presenter
 * owns the channel list, the selected, sport and dynamic channels and the sync flag; the activity
 * only reads them. onStart calls loadChannels. The presenter replies through mHandler, and an
 * RS_ID_MODE_SETTING reply refreshes the pager adapter and then redraws through updateChannel.
 * User seek-bar moves are sent back to the presenter as offsets. Pressing back asks whether to
 * save. Accepting calls saveChanges, and the RS_ID_WRITE_SETTING reply then moves on to
 * WorkActivity. Declining leaves without saving.
 */
public class TurboEngineeringMenuActivity extends BaseActivity<TurboEngineeringMenuPresenter> implements TurboEngineeringMenuView {

    /**
     * Built lazily on the first back press and reused afterwards.
     */
    private AlertDialog mSaveDialog;

    /**
     * Shares mPresenter, so the pager pages come from the presenter's channel list.
     */
    private ChannelVPAdapter mAdapter;

    private CheckBox mCBSync;
    private ViewPager mVPChannels;
    private TextView mTVPower, mTVStart, mTVEnd;
    /**
     * The S and D views mark the sport and dynamic channel values above the seek bars.
     */
    private PositionTextView mTVPowerS, mTVPowerD, mTVStartS, mTVStartD, mTVEndS, mTVEndD;
    private DottedSeekBar mSBPower, mSBStart, mSBEnd;

    private Handler mHandler = new Handler(msg-> {
        switch (msg.what) {
            case 1:
                // Reconnected: channels are reloaded before the base handler also processes it.
                mPresenter.loadChannels();
                defaultHandler(msg.what, msg.arg1, msg.obj);
                return true;
            case 4:
                // getCommandByCode can return null for an unknown code. Such codes, and commands
                // other than the two below, are consumed without any action.
                CommandEnum command = CommandEnum.getCommandByCode(msg.arg1);
                if (command != null)
                    switch (command) {
                        case RS_ID_WRITE_SETTING:
                            nextActivity(false);
                            break;
                        case RS_ID_MODE_SETTING:
                            showProgressBar(false);
                            // The adapter is refreshed before updateChannel, so the pager already
                            // holds the loaded channels when its current item is set.
                            updateAdapter();
                            updateChannel();
                            break;
                    }
                return true;
            default:
                defaultHandler(msg.what, msg.arg1, msg.obj);
                return true;
        }
    });

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Seek bar progress 0..18 maps to values -3..15
            switch (seekBar.getId()) {
                case R.id.sb_power:
                    // setProgress in updateChannel also fires this callback with fromUser false.
                    // The guard stops a redraw from being sent back to the presenter as a user
                    // change.
                    if (fromUser)
                        mPresenter.changePower(progress - 3);
                    break;
                case R.id.sb_start:
                    if (fromUser)
                        mPresenter.changeStart(progress - 3);
                    break;
                case R.id.sb_end:
                    if (fromUser)
                        mPresenter.changeEnd(progress - 3);
                    break;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_turbo_engineering_menu);

        mPresenter = new TurboEngineeringMenuPresenter(this, mHandler);
        mInfoResId = R.layout.dialog_info_custom_by_user_general;

        mAdapter = new ChannelVPAdapter(this, mPresenter);

        mCBSync = findViewById(R.id.cb_sync);
        mVPChannels = findViewById(R.id.tv_channel_title);
        mVPChannels.setAdapter(mAdapter);
        mTVPower = findViewById(R.id.tv_power);
        mTVStart = findViewById(R.id.tv_start);
        mTVEnd = findViewById(R.id.tv_end);
        mTVPowerS = findViewById(R.id.tv_power_s);
        mTVPowerD = findViewById(R.id.tv_power_d);
        mTVStartS = findViewById(R.id.tv_start_s);
        mTVStartD = findViewById(R.id.tv_start_d);
        mTVEndS = findViewById(R.id.tv_end_s);
        mTVEndD = findViewById(R.id.tv_end_d);
        mSBPower = findViewById(R.id.sb_power);
        mSBPower.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        // The maximum must agree with the +3 offset used in updateChannel and the -3 used in the
        // listener.
        mSBPower.setMax(18);
        mSBStart = findViewById(R.id.sb_start);
        mSBStart.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        mSBStart.setMax(18);
        mSBEnd = findViewById(R.id.sb_end);
        mSBEnd.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        mSBEnd.setMax(18);

        mCBSync.setOnClickListener(this);
        findViewById(R.id.tv_sync).setOnClickListener(this);
        findViewById(R.id.btn_next_channel).setOnClickListener(this);
        findViewById(R.id.btn_prev_channel).setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Channels are reloaded on every start, not only on first creation.
        mPresenter.loadChannels();
    }

    @Override
    public void  onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        super.showBackPressedButton();
    }

    @Override
    public void onBackPressed() {
        // Accepting does not close the screen itself. saveChanges is sent, and leaving happens
        // when the handler receives the RS_ID_WRITE_SETTING reply.
        if (mSaveDialog == null)
            mSaveDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.activity_turbo_engineering_dialog_title)
                    .setMessage(R.string.activity_turbo_engineering_dialog_content)
                    .setPositiveButton(R.string.activity_turbo_engineering_dialog_accept, (dialog, which) -> {
                        dialog.cancel();
                        mPresenter.saveChanges();
                    })
                    .setNegativeButton(R.string.activity_turbo_engineering_dialog_cancel, (dialog, which) -> {
                        dialog.cancel();
                        // Calling the base onBackPressed skips this override, so the dialog is not
                        // shown again and the activity closes without saving.
                        super.onBackPressed();
                    })
                    .create();

        // The check stops repeated back presses from showing the same dialog twice.
        if (!mSaveDialog.isShowing())
            mSaveDialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_next_channel:
                mPresenter.changeChannel(true);
                break;
            case R.id.btn_prev_channel:
                mPresenter.changeChannel(false);
                break;
            case R.id.cb_sync:
                // Clicking the checkbox has already toggled it, so its new state is passed.
                mPresenter.changeSync(mCBSync.isChecked());
                break;
            case R.id.tv_sync:
                // Clicking the label does not toggle the checkbox, so the opposite of its current
                // state is requested.
                mPresenter.changeSync(!mCBSync.isChecked());
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    @Override
    public void onShowErrorAlert(int resources) {
        super.showErrorAlert(resources);
    }

    @Override
    public void onShowProgressBar(boolean show) {
        super.showProgressBar(show);
    }

    @Override
    public void updateChannel() {
        // When no channel is selected, only the sync checkbox below is updated.
        if (mPresenter.getSelectedChannel() != null) {
            mVPChannels.setCurrentItem(mPresenter.getChannels().indexOf(mPresenter.getSelectedChannel()));

            // A missing chip mod key reads as a non-GTL chip, so both markers are shown.
            boolean isGTL = PreferenceUtils.getPref().getString(PreferenceUtils.getString(R.string.key_settings_chip_mod), "").equals("GTL");

            // Offsets become seek positions by adding 3; for example, a sport power of 2 becomes
            // position 5.
            int sportPower = mPresenter.getSportChannel().getPower() + 3;
            int dynamicPower = mPresenter.getDynamicChannel().getPower() + 3;

            int sportStart = mPresenter.getSportChannel().getStart() + 3;
            int dynamicStart = mPresenter.getDynamicChannel().getStart() + 3;

            int sportEnd = mPresenter.getSportChannel().getEnd() + 3;
            int dynamicEnd = mPresenter.getDynamicChannel().getEnd() + 3;


            mTVPowerS.setValuePosition(sportPower);
            mTVPowerD.setValuePosition(dynamicPower);
            mTVStartS.setValuePosition(sportStart);
            mTVStartD.setValuePosition(dynamicStart);
            mTVEndS.setValuePosition(sportEnd);
            mTVEndD.setValuePosition(dynamicEnd);

            // If setting visibility or dots throws, the error is only logged, and the progress and
            // labels below still update.
            try {
                // On GTL chips the sport markers are hidden and only the dynamic value gets a dot.
                // Otherwise both dots are set, dynamic first and then sport.
                if (isGTL) {
                    mTVPowerS.setVisibility(View.GONE);
                    mTVStartS.setVisibility(View.GONE);
                    mTVEndS.setVisibility(View.GONE);

                    mSBPower.setDots(new int[]{dynamicPower});
                    mSBStart.setDots(new int[]{dynamicStart});
                    mSBEnd.setDots(new int[]{dynamicEnd});
                } else {
                    mTVPowerS.setVisibility(View.VISIBLE);
                    mTVStartS.setVisibility(View.VISIBLE);
                    mTVEndS.setVisibility(View.VISIBLE);

                    mSBPower.setDots(new int[]{dynamicPower, sportPower});
                    mSBStart.setDots(new int[]{dynamicStart, sportStart});
                    mSBEnd.setDots(new int[]{dynamicEnd, sportEnd});
                }
            } catch (Exception e) {
                LogUtils.i("GTL branch", "Exception " + e.getMessage());
            }

            // This programmatic setProgress reaches the listener with fromUser false, so the
            // presenter is not called again.
            mSBPower.setProgress(mPresenter.getSelectedChannel().getPower() + 3);
            // Only positive values use the formatted resource string. Zero and negative values are
            // shown as plain numbers; for example, -2 shows as "-2".
            if (mPresenter.getSelectedChannel().getPower() > 0)
                mTVPower.setText(getString(R.string.activity_turbo_engineering_positive_value, mPresenter.getSelectedChannel().getPower()));
            else mTVPower.setText(String.valueOf(mPresenter.getSelectedChannel().getPower()));

            mSBStart.setProgress(mPresenter.getSelectedChannel().getStart() + 3);
            if (mPresenter.getSelectedChannel().getStart() > 0)
                mTVStart.setText(getString(R.string.activity_turbo_engineering_positive_value, mPresenter.getSelectedChannel().getStart()));
            else mTVStart.setText(String.valueOf(mPresenter.getSelectedChannel().getStart()));

            mSBEnd.setProgress(mPresenter.getSelectedChannel().getEnd() + 3);
            if (mPresenter.getSelectedChannel().getEnd() > 0)
                mTVEnd.setText(getString(R.string.activity_turbo_engineering_positive_value, mPresenter.getSelectedChannel().getEnd()));
            else mTVEnd.setText(String.valueOf(mPresenter.getSelectedChannel().getEnd()));
        }

        // The checkbox is synced with the presenter even when no channel is selected.
        mCBSync.setChecked(mPresenter.getIsSync());
    }

    @Override
    public void updateAdapter() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void nextActivity(boolean isBack) {
        // With isBack true the activity just closes. Otherwise WorkActivity is opened and this
        // activity is finished, so back from WorkActivity does not return here.
        if (isBack)
            finish();
        else {
            startActivity(new Intent(TurboEngineeringMenuActivity.this, WorkActivity.class));
            finish();
        }
    }
}
