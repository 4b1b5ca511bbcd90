/*
 * Loads a list of title and content items from the API into mInfoList, which the view reads
 * through getInfoList. A successful response replaces the list and rewrites the cached database
 * rows: first a delete, then one insert per item, with a view reload after each insert. On an
 * error the cached rows are read back instead. The view then reloads, or shows the error message
 * when no items are available.
 */
package com.ub.gan.ui.info.presenters;

import android.os.Handler;

import com.ub.gan.di.services.database.models.InfoRoomModel;
import com.ub.gan.ui.base.presenters.BasePresenter;
import com.ub.gan.ui.info.views.InfoView;
import com.ub.gan.utils.LogUtils;
import com.ub.gan.utils.api.callbacks.BaseCallback;
import com.ub.gan.utils.api.models.response.InfoResponse;
import com.ub.gan.utils.api.models.response.InfoResponse.InfoModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class InfoPresenter extends BasePresenter<InfoView> {

  private static final String TAG = InfoPresenter.class.getSimpleName();

  /**
   * Starts empty so the view can read it before any load finishes; only a response or non-empty
   * cached rows replace it.
   */
  private List<InfoModel> mInfoList = new ArrayList<>();

  public InfoPresenter(InfoView view, Handler handler) {
    super(view, handler);
    super.setListener(this);
  }

  private BaseCallback<InfoResponse> mGetInfoListCallback = new BaseCallback<InfoResponse>(TAG) {
    @Override
    public void onHideProgressBar() {
      if (mView != null) {
        mView.onShowProgressBar(false);
      }
    }

    @Override
    public void onShowErrorAlert(String message) {
      getDatabaseService().getInfo().subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .map(infoRoomModels -> {
            if (!infoRoomModels.isEmpty()) {
              mInfoList = new ArrayList<>();
              for (int i = 0; i < infoRoomModels.size(); i++) {
                mInfoList.add(new InfoModel(infoRoomModels.get(i).getTitle(),
                    infoRoomModels.get(i).getContent()));
              }
              return mInfoList;
            } else {
              return mInfoList;
            }
          })
          .subscribe(infoModels -> {
            if (mView != null) {
              if (!infoModels.isEmpty()) {
                mView.onLoadData();
              } else {
                mView.onShowErrorAlert(message);
              }
            }
          });
    }

    @Override
    public void onGetResponse(InfoResponse response) {
      // The response's own list becomes mInfoList at once; the cache writes below run afterwards.
      mInfoList = response.getItems();

      // Schedulers.single() runs these in order, so the delete comes before the inserts.
      getDatabaseService().deleteAllInfo().subscribeOn(Schedulers.single())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(integer -> LogUtils.d(TAG, "Info deleting status: " + integer),
              e -> LogUtils.e(TAG, e.getMessage(), e));

      for (int i = 0; i < response.getItems().size(); i++) {
        InfoRoomModel infoRoomModel = new InfoRoomModel();
        infoRoomModel.setTitle(response.getItems().get(i).getTitle());
        infoRoomModel.setContent(response.getItems().get(i).getContent());

        // Each successful insert calls onLoadData, so three items give three reloads, and an empty
        // response clears the cache with no reload at all.
        getDatabaseService().insertInfo(infoRoomModel).subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(longs -> {
              if (mView!=null){
                mView.onLoadData();
              }
            }, e -> LogUtils.e(TAG, e.getMessage(), e));
      }
    }
  };

  /**
   * Shows the progress bar and queues the request; the outcome arrives in mGetInfoListCallback.
   */
  public void loadInfoList() {
    if (mView != null) mView.onShowProgressBar(true);
    mApiService.getApi().getListInfo().enqueue(mGetInfoListCallback);
  }

  public List<InfoModel> getInfoList() {
    return mInfoList;
  }

  @Override
  public void sendMessage(int code, int arg1, Object object) {
    sendDefaultMessage(code, arg1, object);
  }
}
