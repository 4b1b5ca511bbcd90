/*
 * A list picker for brand, model or car that returns what was picked to the caller. The
 * startScreen extra chooses which list loads first. The presenter fills the shared
 * SelectFieldAdapter, and the onLoad callbacks switch the adapter type and refresh it. Back, or
 * onSaveResults, puts the presenter's picks into the launch intent and returns it with RESULT_OK.
 */
package com.ub.gan.ui.car.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.ub.gan.R;
import com.ub.gan.ui.base.activities.BaseActivity;
import com.ub.gan.ui.car.adapters.SelectFieldAdapter;
import com.ub.gan.ui.car.presenters.SelectFieldPresenter;
import com.ub.gan.ui.car.views.SelectFieldView;
import com.ub.gan.utils.PreferenceUtils;

public class SelectFieldActivity extends BaseActivity<SelectFieldPresenter> implements SelectFieldView {
    private TextView mTVSubTitle;
    private TextView mTVTypeContent;
    private ImageView mIVType;

    private LinearLayoutManager mLinearManager;
    private RecyclerView mRVResults;
    private SelectFieldAdapter mAdapter;

    /**
     * Messages are only passed to the base handler, since this screen handles none itself.
     */
    private Handler mHandler = new Handler(message -> {
        defaultHandler(message.what, message.arg1, message.obj);
        return true;
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_field);
        mPresenter = new SelectFieldPresenter(this, mHandler);

        // 1 loads models, 2 loads cars, and anything else, including a missing extra, loads
        // brands, each with the same 100 and 0 arguments.
        int action = getIntent().getIntExtra("startScreen", 0);
        mTVSubTitle = findViewById(R.id.tv_sub_title);
        mTVTypeContent = findViewById(R.id.tv_type_content);
        mIVType = findViewById(R.id.iv_type);

        mLinearManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mAdapter = new SelectFieldAdapter(this, mPresenter);
        mRVResults = findViewById(R.id.rv_results);
        mRVResults.setLayoutManager(mLinearManager);
        mRVResults.setAdapter(mAdapter);

        switch (action) {
            case 1:
                mPresenter.loadModels(100, 0);
                break;
            case 2:
                mPresenter.loadCars(100, 0);
                break;
            default:
                mPresenter.loadBrands(100, 0);
                break;
        }

        // Same turbo check as SelectCarActivity but with no GTL case, so a turbo chip always gets
        // the turbo header here.
        boolean demo = PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_is_demo), false);
        boolean isTurbo = demo ? PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_chip_demo_is_turbo), false) : PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_chip_is_turbo), false);
        if (!isTurbo) {
            mTVSubTitle.setText(R.string.activity_select_car_sub_title_universal);
            mTVTypeContent.setText(R.string.activity_demo_for_ga);
            mIVType.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.vector_demo_for_ga, null));

        } else {
            mTVSubTitle.setText(R.string.activity_select_car_sub_title_turbo);
            mTVTypeContent.setText(R.string.activity_demo_for_gt);
            mIVType.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.vector_demo_for_gt, null));
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        super.hideToolbarIconInfo(false);
        super.showBackPressedButton();
    }

    @Override
    public void onBackPressed() {
        // The launch intent itself carries the result. Only non-null picks are added, and
        // RESULT_OK is set even when nothing was picked.
        Intent data = getIntent();
        if (mPresenter.getSelectedBrand() != null)
            data.putExtra("selectedBrand", mPresenter.getSelectedBrand());
        if (mPresenter.getSelectedModel() != null)
            data.putExtra("selectedModel", mPresenter.getSelectedModel());
        if (mPresenter.getSelectedCar() != null)
            data.putExtra("selectedCar", mPresenter.getSelectedCar());
        setResult(Activity.RESULT_OK, data);
        super.onBackPressed();
    }

    @Override
    public void onLoadBrands() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadModels() {
        // The type switches before the refresh so rows bind as models, and the list jumps back to
        // its first row at offset 20.
        mAdapter.setType(SelectFieldAdapter.AdapterTypeEnum.MODELS);
        mAdapter.notifyDataSetChanged();
        mLinearManager.scrollToPositionWithOffset(0, 20);
    }

    @Override
    public void onLoadCars() {
        mAdapter.setType(SelectFieldAdapter.AdapterTypeEnum.CARS);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveResults() {
        // Saving returns through back so the picks always travel in the result intent.
        onBackPressed();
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

}
