/*
 * Shows info entries in a vertical RecyclerView, through an InfoPresenter and an InfoAdapter that
 * reads the presenter's list. The presenter is created in onCreate with a handler that sends every
 * message to the base activity's default handling. The list is requested again on each onStart,
 * and the view then refreshes the whole adapter through onLoadData. Progress and error calls from
 * the presenter pass straight to the base activity.
 */
package com.ub.gan.ui.info.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ub.gan.R;
import com.ub.gan.ui.base.activities.BaseActivity;
import com.ub.gan.ui.info.adapters.InfoAdapter;
import com.ub.gan.ui.info.presenters.InfoPresenter;
import com.ub.gan.ui.info.views.InfoView;

public class InfoActivity extends BaseActivity<InfoPresenter> implements InfoView
{
    private InfoAdapter mAdapter;
    private RecyclerView mRVResults;

    // messages from presenter
    private Handler mHandler = new Handler((message) ->
    {
        // Every message, whatever its what code, goes to the default handler along with arg1 and
        // obj; returning true marks it handled.
        defaultHandler(message.what, message.arg1, message.obj);
        return true;
    });

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_info);

        // The presenter must be created before the adapter, which keeps it and reads its list on
        // every bind.
        this.mPresenter = new InfoPresenter(this, this.mHandler);

        RecyclerView.LayoutManager resultsLayoutManager = new LinearLayoutManager(this,
                RecyclerView.VERTICAL, false);
        this.mAdapter = new InfoAdapter(this, this.mPresenter);

        this.mRVResults = this.findViewById(R.id.rv_results);
        this.mRVResults.setLayoutManager(resultsLayoutManager);
        this.mRVResults.setAdapter(this.mAdapter);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        this.showBackPressedButton();
        this.hideToolbarIconInfo(false);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // This runs on every start, so returning to the screen reloads the list.
        this.mPresenter.loadInfoList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // The toolbar's home arrow behaves like the system back button.
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onShowErrorAlert(int errorStringRes)
    {
        super.showErrorAlert(errorStringRes);
    }

    @Override
    public void onShowErrorAlert(String errorString)
    {
        super.showErrorAlert(errorString);
    }

    @Override
    public void onShowProgressBar(boolean isShow)
    {
        super.showProgressBar(isShow);
    }

    @Override
    public void onLoadData()
    {
        // Redraws all rows, because the adapter keeps no copy of the list and cannot tell what
        // changed.
        this.mAdapter.notifyDataSetChanged();
    }
}
