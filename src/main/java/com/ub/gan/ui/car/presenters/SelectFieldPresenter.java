/*
 * Loads car brands, then a brand's models, then a model's cars from the API in pages of 100, and
 * keeps them in lists that the adapter reads. Each load method records its offset and queues a
 * call. Its callback clears the list when the offset is 0, appends the page, and requests the next
 * page when the page is full. loadModels needs a selected brand and loadCars a selected model, so
 * selection must come first. On timeout, connection, unknown-host or malformed-JSON failures, if
 * getIsDemo is true the list becomes one default entry built from DefaultCarModel. Selecting a car
 * asks the view to save results.
 */
package com.ub.gan.ui.car.presenters;

import android.os.Handler;

import com.google.gson.stream.MalformedJsonException;
import com.ub.gan.R;
import com.ub.gan.ui.base.presenters.BasePresenter;
import com.ub.gan.ui.car.models.DefaultCarModel;
import com.ub.gan.ui.car.views.SelectFieldView;
import com.ub.gan.utils.PreferenceUtils;
import com.ub.gan.utils.api.callbacks.BaseCallback;
import com.ub.gan.utils.api.models.response.BaseResponse;
import com.ub.gan.utils.api.models.response.BrandResponse;
import com.ub.gan.utils.api.models.response.CarResponse;
import com.ub.gan.utils.api.models.response.ListResponse;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import retrofit2.Call;

public class SelectFieldPresenter extends BasePresenter<SelectFieldView>
{
    private static final String TAG = "SelectFieldPresenter";
    /**
     * getBrands, getModels and getCars return these lists themselves, so the adapter sees each
     * change in place.
     */
    private ArrayList<BrandResponse>    mBrands = new ArrayList<>();
    private ArrayList<BrandResponse>    mModels = new ArrayList<>();
    private ArrayList<CarResponse>      mCars = new ArrayList<>();

    private BrandResponse               mSelectedBrand;
    private BrandResponse               mSelectedModel;
    private CarResponse                 mSelectedCar;

    /**
     * Fallback entries for failed loads. They are filled once by initDefaultData in the
     * constructor.
     */
    private BrandResponse               mDefaultBrand = new BrandResponse();
    private BrandResponse               mDefaultModel = new BrandResponse();
    private CarResponse                 mDefaultCar   = new CarResponse();

    /**
     * Each holds the offset of the page most recently requested. The load methods set it and the
     * callbacks read it, to decide whether to clear the list and where the next page starts.
     */
    private int                         mOffsetBrands   = 0;
    private int                         mOffsetModels   = 0;
    private int                         mOffsetCars     = 0;

    private BaseCallback<ListResponse<BrandResponse>>   mGetBrandsCallback;
    private BaseCallback<ListResponse<BrandResponse>>   mGetModelsCallback;
    private BaseCallback<ListResponse<CarResponse>>     mGetCarsCallback;

    public SelectFieldPresenter(SelectFieldView view, Handler actionHandler)
    {
        super(view, actionHandler);

        mGetBrandsCallback = new BaseCallback<ListResponse<BrandResponse>>(TAG)
        {
            @Override
            public void onHideProgressBar()
            {
                if (mView != null)
                {
                    mView.onShowProgressBar(false);
                }
            }

            @Override
            public void onShowErrorAlert(String message)
            {
                if (mView != null)
                {
                    mView.onShowErrorAlert(message);
                }
            }

            @Override
            public void onGetResponse(ListResponse<BrandResponse> response)
            {
                // Offset 0 marks a fresh load, so entries from an earlier load, such as another
                // brand's, are dropped before the page is added.
                if (mOffsetBrands == 0)
                {
                    mBrands.clear();
                }

                if (!response.getItems().isEmpty())
                {
                    // A page is appended only when the list is empty or the page's last item
                    // differs from the list's last item. A page whose last item equals the current
                    // last item is dropped, and paging stops there.
                    if (mBrands.isEmpty() || !(response.getItems().get(response.getItems().size() - 1).equals(mBrands.get(mBrands.size() - 1))))
                    {
                        mBrands.addAll(response.getItems());

                        // A full page may mean more items follow, so the next page is requested.
                        // For example, after 100 items the offset becomes 100 and the request is
                        // loadBrands(100, 100). A short or empty page ends loading.
                        if (response.getItems().size() % 100 == 0)
                        {
                            mOffsetBrands += 100;
                            loadBrands(100, mOffsetBrands);
                        }
                    }
                }

                // The view is told after every page, so the shown list grows while later pages are
                // still loading.
                if (mView != null)
                {
                    mView.onLoadBrands();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<ListResponse<BrandResponse>>> call, Throwable throwable)
            {
                if (throwable instanceof SocketTimeoutException ||
                    throwable instanceof ConnectException ||
                    throwable instanceof UnknownHostException ||
                    throwable instanceof MalformedJsonException)
                {
                    // When getIsDemo is true, the brand list becomes the single default brand, so
                    // the user still has one entry to pick.
                    if (getIsDemo())
                    {
                        onHideProgressBar();

                        mBrands.clear();
                        mBrands.add(mDefaultBrand);

                        if (mView != null)
                        {
                            mView.onLoadBrands();
                        }
                    }
                    else if (mView != null)
                    {
                        // Otherwise these failure types get the no-internet message.
                        mView.onShowErrorAlert(PreferenceUtils.getString(R.string.error_bad_request_api_not_internet));
                    }
                }
                else
                {
                    if (mView != null)
                    {
                        // Any other failure type gets the generic request error message.
                        mView.onShowErrorAlert(PreferenceUtils.getString(R.string.error_bad_request_api_default));
                    }
                }
            }
        };

        // Works like the brand callback, but on mModels and mOffsetModels, and it falls back to
        // the default model.
        mGetModelsCallback = new BaseCallback<ListResponse<BrandResponse>>(TAG)
        {
            @Override
            public void onHideProgressBar()
            {
                mView.onShowProgressBar(false);
            }

            @Override
            public void onShowErrorAlert(String message)
            {
                mView.onShowErrorAlert(message);
            }

            @Override
            public void onGetResponse(ListResponse<BrandResponse> response)
            {
                // Offset 0 means a new model list, for example after a different brand was picked.
                if (mOffsetModels == 0)
                {
                    mModels.clear();
                }

                if (!response.getItems().isEmpty())
                {
                    if (mModels.isEmpty() || !(response.getItems().get(response.getItems().size() - 1).equals(mModels.get(mModels.size() - 1))))
                    {
                        mModels.addAll(response.getItems());

                        if (response.getItems().size() % 100 == 0)
                        {
                            mOffsetModels += 100;
                            loadModels(100, mOffsetModels);
                        }
                    }
                }

                if (mView != null)
                {
                    mView.onLoadModels();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<ListResponse<BrandResponse>>> call, Throwable throwable)
            {
                if (throwable instanceof SocketTimeoutException ||
                        throwable instanceof ConnectException ||
                        throwable instanceof UnknownHostException ||
                        throwable instanceof MalformedJsonException)
                {
                    if (getIsDemo())
                    {
                        onHideProgressBar();

                        mModels.clear();
                        // The default model has a title but no id set in initDefaultData.
                        mModels.add(mDefaultModel);

                        if (mView != null)
                        {
                            mView.onLoadModels();
                        }
                    }
                    else if (mView != null)
                    {
                        mView.onShowErrorAlert(PreferenceUtils.getString(R.string.error_bad_request_api_not_internet));
                    }
                }
                else
                {
                    if (mView != null)
                    {
                        mView.onShowErrorAlert(PreferenceUtils.getString(R.string.error_bad_request_api_default));
                    }
                }
            }
        };

        // Works like the brand callback, but on mCars and mOffsetCars, and it falls back to the
        // default car.
        mGetCarsCallback = new BaseCallback<ListResponse<CarResponse>>(TAG)
        {
            @Override
            public void onHideProgressBar()
            {
                mView.onShowProgressBar(false);
            }

            @Override
            public void onShowErrorAlert(String message)
            {
                mView.onShowErrorAlert(message);
            }

            @Override
            public void onGetResponse(ListResponse<CarResponse> response)
            {
                if (mOffsetCars == 0)
                {
                    mCars.clear();
                }

                if (!response.getItems().isEmpty())
                {
                    if (mCars.isEmpty() || !(response.getItems().get(response.getItems().size() - 1).equals(mCars.get(mCars.size() - 1))))
                    {
                        mCars.addAll(response.getItems());

                        // Example: 250 cars arrive as pages of 100, 100 and 50, requested at
                        // offsets 0, 100 and 200. The 50-item page is not a multiple of 100, so
                        // paging stops. With exactly 200 cars, a request at offset 200 returns an
                        // empty page, and that ends paging.
                        if (response.getItems().size() % 100 == 0)
                        {
                            mOffsetCars += 100;
                            loadCars(100, mOffsetCars);
                        }
                    }
                }

                if (mView != null)
                {
                    mView.onLoadCars();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<ListResponse<CarResponse>>> call, Throwable throwable)
            {
                if (throwable instanceof SocketTimeoutException ||
                        throwable instanceof ConnectException ||
                        throwable instanceof UnknownHostException ||
                        throwable instanceof MalformedJsonException)
                {
                    if (getIsDemo())
                    {
                        onHideProgressBar();

                        mCars.clear();
                        // The default car is the only fallback entry given an id, "Car", in
                        // initDefaultData.
                        mCars.add(mDefaultCar);

                        if (mView != null)
                        {
                            mView.onLoadCars();
                        }
                    }
                    else if (mView != null)
                    {
                        mView.onShowErrorAlert(PreferenceUtils.getString(R.string.error_bad_request_api_not_internet));
                    }
                }
                else
                {
                    if (mView != null)
                    {
                        mView.onShowErrorAlert(PreferenceUtils.getString(R.string.error_bad_request_api_default));
                    }
                }
            }
        };

        super.setListener(this);
        // Runs in the constructor, so the fallback entries are filled before any load can fail.
        initDefaultData();
    }

    public void loadBrands(int limit, int offset)
    {
        // The offset is stored before the call is queued, so the callback reads the offset of this
        // request.
        mView.onShowProgressBar(true);
        mOffsetBrands = offset;
        Call<BaseResponse<ListResponse<BrandResponse>>> call = mApiService.getApi().getBrands(limit, offset);
        call.enqueue(mGetBrandsCallback);
    }

    public void loadModels(int limit, int offset)
    {
        mView.onShowProgressBar(true);
        mOffsetModels = offset;
        // Reads mSelectedBrand, so setSelectedBrand must run first, as the adapter's click handler
        // does.
        Call<BaseResponse<ListResponse<BrandResponse>>> call = mApiService.getApi().getModels(mSelectedBrand.getId(), limit, offset);
        call.enqueue(mGetModelsCallback);
    }

    public void loadCars(int limit, int offset)
    {
        mView.onShowProgressBar(true);
        mOffsetCars = offset;
        // Reads mSelectedModel, so setSelectedModels must run first.
        Call<BaseResponse<ListResponse<CarResponse>>> call = mApiService.getApi().getCars(mSelectedModel.getId(), limit, offset);
        call.enqueue(mGetCarsCallback);
    }

    /**
     * Copies the default names into the fallback brand and model titles. It also copies the
     * modification name, power and torque into the fallback car, with torque stored as its moment.
     */
    private void initDefaultData()
    {
        DefaultCarModel defaultCar = new DefaultCarModel();

        mDefaultBrand.setTitle(defaultCar.getBrand());
        mDefaultModel.setTitle(defaultCar.getModel());

        mDefaultCar.setTitle(defaultCar.getModification());
        mDefaultCar.setPower(defaultCar.getPower());
        mDefaultCar.setMoment(defaultCar.getTorque());
        mDefaultCar.setId("Car");
    }

    public void setSelectedBrand(int position)
    {
        // The position indexes the current brand list, so it must be taken from the list as it is
        // now shown.
        mSelectedBrand = mBrands.get(position);
    }

    public BrandResponse getSelectedBrand()
    {
        return mSelectedBrand;
    }

    public ArrayList<BrandResponse> getBrands()
    {
        return mBrands;
    }

    public void setSelectedModels(int position)
    {
        // Stores one model despite the plural name, and like the others it indexes the current
        // list.
        mSelectedModel = mModels.get(position);
    }

    public BrandResponse getSelectedModel()
    {
        return mSelectedModel;
    }

    public ArrayList<BrandResponse> getModels()
    {
        return mModels;
    }

    public void setSelectedCar(int position)
    {
        mSelectedCar = mCars.get(position);
        // Choosing a car ends the selection, so the view is told to save results right away.
        mView.onSaveResults();
    }

    public CarResponse getSelectedCar()
    {
        return mSelectedCar;
    }

    public ArrayList<CarResponse> getCars()
    {
        return mCars;
    }

    @Override
    public void sendMessage(int message, int command, Object value)
    {
        super.sendDefaultMessage(message, command, value);
    }
}
