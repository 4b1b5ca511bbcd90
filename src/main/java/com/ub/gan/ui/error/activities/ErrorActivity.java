/*
 * Lists the stored errors in a RecyclerView and lets the user send or clear them through
 * ErrorPresenter. The presenter reports back through mHandler. Codes 2 and 4 hide the progress bar
 * and redraw the list, code 3 shows a general error, and code 6 opens a calibration dialog. The
 * errors are reloaded at each onStart and whenever code 1 arrives. The Send and Clear buttons are
 * enabled only while the presenter's list is not empty.
 */
package com.ub.gan.ui.error.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ub.gan.R;
import com.ub.gan.ui.base.activities.BaseActivity;
import com.ub.gan.ui.error.adapters.ErrorAdapter;
import com.ub.gan.ui.error.presenters.ErrorPresenter;
import com.ub.gan.ui.error.views.ErrorView;

public class ErrorActivity extends BaseActivity<ErrorPresenter> implements ErrorView {

    private ErrorAdapter mAdapter;

    private RecyclerView mRVResults;

    private TextView mBtnSend;
    private TextView mBtnClear;

    /**
     * Handles messages sent to the UI by the presenter.
     */
    private Handler mHandler = new Handler(message -> {
        // Every branch returns true, so each message counts as handled.
        switch (message.what) {
            case 1:
                mPresenter.loadErrors();
                defaultHandler(message.what, message.arg1, message.obj);
                return true;
            case 6:
                // obj must hold an Integer for this cast.
                showCalibrationDialog((int) message.obj);
                return true;
            case 3:
                showProgressBar(false);
                showErrorAlert(R.string.error_anyway_without_code);
                return true;
            // Codes 2 and 4 are handled the same way: hide the progress bar, then refresh the
            // buttons and the list.
            case 2:
                showProgressBar(false);
                onLoadData();
                return true;
            case 4:
                showProgressBar(false);
                onLoadData();
                return true;
            default:
                defaultHandler(message.what, message.arg1, message.obj);
                return true;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        // The presenter is built before the adapter because the adapter takes it as an argument.
        mPresenter = new ErrorPresenter(this, mHandler);

        mAdapter = new ErrorAdapter(this, mPresenter);

        // A vertical list that is not reversed, so the first item is at the top.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);

        mRVResults = findViewById(R.id.rv_results);
        mRVResults.setLayoutManager(layoutManager);
        mRVResults.setAdapter(mAdapter);

        mBtnSend = findViewById(R.id.btn_send);
        mBtnClear = findViewById(R.id.btn_clear);

        // Both buttons report to this activity's onClick, which passes them to the presenter.
        mBtnSend.setOnClickListener(this);
        mBtnClear.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on each start, so the list is loaded again whenever the screen comes back.
        mPresenter.loadErrors();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        super.showBackPressedButton();

        super.hideToolbarIconInfo(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home arrow, turned on by showBackPressedButton, acts like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_send:
                mPresenter.sendErrors();
                break;
            case R.id.btn_clear:
                mPresenter.clearErrors();
                break;
            default:
                // Any other view is left to BaseActivity's click handling.
                super.onClick(view);
                break;
        }
    }

    @Override
    public void onShowErrorAlert(int resId) {
        super.showErrorAlert(resId);
    }

    @Override
    public void onShowErrorAlert(String error) {
        super.showErrorAlert(error);
    }

    @Override
    public void onShowProgressBar(boolean isShow) {
        super.showProgressBar(isShow);
    }

    @Override
    public void onLoadData() {
        // Send and clear are enabled only while there are errors.
        boolean hasErrors = !mPresenter.getListErrors().isEmpty();
        mBtnClear.setEnabled(hasErrors);
        mBtnSend.setEnabled(hasErrors);

        // Redraws every row, since no changed positions are tracked here.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSuccessSendErrors() {
        // A dialog with a message only and no buttons.
        new AlertDialog.Builder(ErrorActivity.this)
                .setMessage(R.string.activity_error_success_send)
                .create()
                .show();
    }
}
