/*
 * Screen with two buttons that each pick a demo chip variant and then open SelectCarActivity with
 * isFromSearchActivity set to true. Each click first has the presenter write the variant to
 * preferences, and only then starts the next screen. onStart turns the presenter's demo flag on
 * and back press turns it off. Messages posted to mHandler all go to the base class default
 * handler. mPresenter is created in onCreate, before onStart or any click uses it.
 */
package com.ub.gan.ui.demo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.ub.gan.R;
import com.ub.gan.ui.base.activities.BaseActivity;
import com.ub.gan.ui.car.activities.SelectCarActivity;
import com.ub.gan.ui.demo.presenters.DemoSelectChipPresenter;
import com.ub.gan.ui.demo.views.DemoSelectChipView;

/**
 * Экран выбора типа чипа
 **/
public class DemoSelectChipActivity extends BaseActivity<DemoSelectChipPresenter> implements DemoSelectChipView {

    /**
     * Every message goes to defaultHandler, and returning true marks it as handled.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            DemoSelectChipActivity.this.defaultHandler(msg.what, msg.arg1, msg.obj);
            return true;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo_select_chip);
        findViewById(R.id.btn_gan_gt).setOnClickListener(this);
        findViewById(R.id.btn_gan_ga).setOnClickListener(this);
        mPresenter = new DemoSelectChipPresenter(this, mHandler);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        super.showBackPressedButton();
        super.hideToolbarIconInfo(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs each time the screen becomes visible, so returning from SelectCarActivity
        // turns the demo flag on again.
        mPresenter.setIsDemo(true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The flag is cleared after the base back handling has run.
        mPresenter.setIsDemo(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_gan_gt:
                // Preferences are written before the next screen is started; the gt button stores
                // true and the ga button stores false.
                mPresenter.setTurbo(true);
                startActivity(new Intent(this, SelectCarActivity.class)
                        .putExtra("isFromSearchActivity", true));
                break;
            case R.id.btn_gan_ga:
                mPresenter.setTurbo(false);
                startActivity(new Intent(this, SelectCarActivity.class)
                        .putExtra("isFromSearchActivity", true));
                break;
            default:
                // Any other id, such as toolbar controls, falls back to the base class.
                super.onClick(view);
                break;
        }
    }

    @Override
    public void onShowErrorAlert(int resTitle) {
        super.showErrorAlert(resTitle);
    }

}
