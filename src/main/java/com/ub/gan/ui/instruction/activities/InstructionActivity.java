/*
 * Screen that lists instructions. onCreate builds the presenter first, then the adapter that reads
 * the presenter's list, and attaches both to the RecyclerView. Each onStart asks the presenter to
 * load again. The presenter's view callbacks either go to the base activity or refresh the
 * adapter.
 */
package com.ub.gan.ui.instruction.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ub.gan.R;
import com.ub.gan.ui.base.activities.BaseActivity;
import com.ub.gan.ui.instruction.adapters.InstructionsAdapter;
import com.ub.gan.ui.instruction.presenters.InstructionPresenter;
import com.ub.gan.ui.instruction.views.InstructionView;

public class InstructionActivity extends BaseActivity<InstructionPresenter> implements
    InstructionView {

  private RecyclerView mRVResults;
  private InstructionsAdapter mAdapter;
  /**
   * Forwards every message to defaultHandler and returns true to mark it handled; this handler is
   * given to the presenter.
   */
  private Handler mHandler = new Handler(msg -> {
    defaultHandler(msg.what, msg.arg1, msg.obj);
    return true;
  });

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_info);
    mPresenter = new InstructionPresenter(this, mHandler);
    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this,
        LinearLayoutManager.VERTICAL, false);

    // Built after mPresenter because the adapter reads the instruction list through it.
    mAdapter = new InstructionsAdapter(this, mPresenter);

    mRVResults = findViewById(R.id.rv_results);
    mRVResults.setLayoutManager(layoutManager);
    mRVResults.setAdapter(mAdapter);
  }

  @Override
  public void onPostCreate(@Nullable Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    super.showBackPressedButton();
    super.hideToolbarIconInfo(false);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Runs on every start, so returning to the screen loads the list again.
    mPresenter.loadInstructionList();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The toolbar home button behaves like the back button.
      case android.R.id.home:
        onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onShowErrorAlert(int message) {
    super.showErrorAlert(message);
  }

  @Override
  public void onShowErrorAlert(String message) {
    super.showErrorAlert(message);
  }

  @Override
  public void onShowProgressBar(boolean show) {
    super.showProgressBar(show);
  }

  @Override
  public void onLoadData() {
    // Redraws every row because the presenter may have swapped its list for a new one.
    mAdapter.notifyDataSetChanged();
  }
}
