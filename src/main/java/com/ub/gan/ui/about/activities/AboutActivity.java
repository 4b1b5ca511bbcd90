/*
 * Screen that shows device details built by the presenter and offers a store link to update the
 * app. The presenter gets this activity's handler and reports through it. The message's what code
 * selects the action, and arg1 names the device command that finished. Content is reloaded on
 * every start, after a code-1 message and after a settings write completes, and pending messages
 * are cleared on destroy.
 */
package com.ub.gan.ui.about.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.ub.gan.R;
import com.ub.gan.ui.about.presenters.AboutPresenter;
import com.ub.gan.ui.about.views.AboutView;
import com.ub.gan.ui.base.activities.BaseActivity;
import com.ub.gan.ui.base.models.CommandEnum;

public class AboutActivity extends BaseActivity<AboutPresenter> implements AboutView {

    //region VIEWS

    private TextView mTVContent;

    //endregion

    //region HANDLER

    private Handler mHandler = new Handler(message -> {
        // Code 3 ends loading with a device error and code 2 is dropped, while code 1 and any
        // unknown code still reach the base class's defaultHandler.
        switch (message.what) {
            case 3:
                showProgressBar(false);
                showErrorAlert(R.string.activity_about_dialog_error_device);
                break;
            case 4:
                CommandEnum command = CommandEnum.getCommandByCode(message.arg1);
                switch (command) {
                    case RS_ID_MS_ACTIVATION:
                    case RS_ID_KEY:
                    case RS_ID_CONFIG_COUNT:
                        showProgressBar(false);
                        onLoadedData();
                        break;
                    case RS_ID_WRITE_SETTING:
                        // With no payload the confirmation shows and content reloads at once;
                        // otherwise obj must be an Integer, e.g. 5 posts the same steps 5000 ms
                        // later.
                        if (message.obj == null) {
                            showProgressBar(false);
                            onUpdateSoftware();
                            mPresenter.loadContent();
                        } else {
                            // delay is given in seconds
                            AboutActivity.this.mHandler.postDelayed(() -> {
                                showProgressBar(false);
                                onUpdateSoftware();
                                mPresenter.loadContent();
                            }, (Integer) message.obj * 1000);
                        }
                        break;
                }

                break;
            case 1:
                mPresenter.loadContent();
                defaultHandler(message.what, message.arg1, message.obj);
                break;
            case 2:
                break;
            default:
                defaultHandler(message.what, message.arg1, message.obj);
                break;
        }
        // Returning true tells the Handler the message is consumed.
        return true;
    });

    //endregion

    //region LIFE CYCLE

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // The presenter gets mHandler before anything can load, so its results come back through
        // the switch above on the main thread.
        mPresenter = new AboutPresenter(this, mHandler);

        mTVContent = findViewById(R.id.tv_content);
        // The activity itself is the click listener; onClick below handles this button and passes
        // any other view to the base class.
        findViewById(R.id.btn_update_app).setOnClickListener(this);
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
        // Runs on every start, so returning to the screen re-reads the device data.
        mPresenter.loadContent();
    }

    @Override
    public void onDestroy() {
        // A delayed write-setting completion must not reach the screen after it is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    //endregion

    //region OPEN GOOGLE PLAY

    private void openGooglePlay() {
        final String appPackageName = getPackageName();
        try {
            // Tries the store app first; if nothing handles the market scheme, the same package
            // page opens in a browser instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));

        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    //endregion

    //region CLICK

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_update_app:
                openGooglePlay();
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    //endregion

    //region VIEW

    @Override
    public void onShowErrorAlert(int resId) {
        super.showErrorAlert(resId);
    }

    @Override
    public void onShowProgressBar(boolean isShow) {
        super.showProgressBar(isShow);
    }

    @Override
    public void onLoadedData() {
        // Pulls the text from the presenter at display time, so it reflects whatever fields the
        // last load filled in.
        mTVContent.setText(mPresenter.getFullContent());
    }

    public void onUpdateSoftware() {
        // Confirms a completed settings write; OK only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.activity_about_dialog_success_title_car)
                .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> dialog.cancel())
                .create().show();
    }

    //endregion
}
