/*
 * Loads the instruction list from the API into mInstructionList, which the adapter reads through
 * getInstructionList. On success the response list is kept, and the cached database rows are
 * replaced: a delete, then one insert per item, with a view reload after each insert. On an error
 * the cached rows are read back, mapping their description into each model's second field. The
 * view then reloads, or shows the error message when nothing is available.
 */
package com.ub.gan.ui.instruction.presenters;

import android.os.Handler;

import com.ub.gan.di.services.database.models.InstructionRoomModel;
import com.ub.gan.ui.base.presenters.BasePresenter;
import com.ub.gan.ui.info.presenters.InfoPresenter;
import com.ub.gan.ui.instruction.views.InstructionView;
import com.ub.gan.utils.LogUtils;
import com.ub.gan.utils.api.callbacks.BaseCallback;
import com.ub.gan.utils.api.models.response.InstructionsResponse;
import com.ub.gan.utils.api.models.response.InstructionsResponse.InstructionModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class InstructionPresenter  extends BasePresenter<InstructionView>{

  private static final String TAG = InfoPresenter.class.getSimpleName();

  /**
   * Starts empty so the adapter's getItemCount can use it before any load, giving just the header
   * row.
   */
  private List<InstructionModel> mInstructionList = new ArrayList<>();

  public InstructionPresenter(InstructionView view, Handler handler) {
    super(view, handler);
    super.setListener(this);
  }

  private BaseCallback<InstructionsResponse> mGetInstructionListCallback = new BaseCallback<InstructionsResponse>(TAG) {

    @Override
    public void onHideProgressBar() {
      mView.onShowProgressBar(false);
    }

    @Override
    public void onShowErrorAlert(String message) {
      getDatabaseService().getInstruction().subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .map(instructionRoomModels -> {
            if (!instructionRoomModels.isEmpty()) {
              mInstructionList = new ArrayList<>();
              for (int i = 0; i < instructionRoomModels.size(); i++) {
                mInstructionList.add(new InstructionModel(instructionRoomModels.get(i).getTitle(),
                    instructionRoomModels.get(i).getDescription()));
              }
              return mInstructionList;
            } else {
              return mInstructionList;
            }
          })
          .subscribe(instructionModels -> {
            if (!instructionModels.isEmpty()) {
              mView.onLoadData();
            } else {
              mView.onShowErrorAlert(message);
            }
          });
    }

    @Override
    public void onGetResponse(InstructionsResponse response) {
      // The response's own list becomes mInstructionList right away, before any of the cache
      // writes below finish.
      mInstructionList = response.getItems();

      // Schedulers.single() runs these in order, so the delete comes before the inserts.
      getDatabaseService().deleteAllInstruction().subscribeOn(Schedulers.single())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(integer -> LogUtils.d(TAG, "Instruction delete status: " + integer), e -> LogUtils.e(TAG, e.getMessage() , e));

      for (int i = 0; i < response.getItems().size(); i++) {
        InstructionRoomModel instructionRoomModel = new InstructionRoomModel();
        instructionRoomModel.setTitle(response.getItems().get(i).getTitle());
        // The item's content is stored in the row's description column, the same field the error
        // path reads back.
        instructionRoomModel.setDescription(response.getItems().get(i).getContent());

        // One reload per successful insert: four instructions give four onLoadData calls, and an
        // empty response clears the cache without any reload.
        getDatabaseService().insertInstruction(instructionRoomModel).subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(longs -> mView.onLoadData(), e -> LogUtils.e(TAG, e.getMessage(), e));
      }

    }
  };

  /**
   * Shows the progress bar and queues the request; mGetInstructionListCallback receives the
   * outcome.
   */
  public void loadInstructionList() {
    mView.onShowProgressBar(true);
    mApiService.getApi().getListInstructions().enqueue(mGetInstructionListCallback);
  }

  public List<InstructionModel> getInstructionList() {
    return mInstructionList;
  }

  @Override
  public void sendMessage(int code, int arg1, Object object) {
    // Hands presenter messages to the shared default routing in BasePresenter.
    sendDefaultMessage(code, arg1, object);
  }
}
