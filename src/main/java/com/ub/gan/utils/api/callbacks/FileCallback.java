/*
 * A Retrofit callback for raw file downloads. On HTTP 200 it hands the whole Response to the
 * subclass; every other outcome becomes an error alert. Unlike BaseCallback, it does not hide the
 * progress bar on success, so onGetResponse must hide it once the file is handled.
 */
package com.ub.gan.utils.api.callbacks;

import com.ub.gan.R;
import com.ub.gan.utils.LogUtils;
import com.ub.gan.utils.PreferenceUtils;
import com.ub.gan.utils.api.models.response.BaseResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Download files and messages
 */
public abstract class FileCallback implements Callback<ResponseBody> {
    private String mTag;

    public FileCallback(String tag) {
        mTag = tag;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // A 404 shows the no-software text. Any other non-200 code, including other 2xx codes,
        // shows the default error.
        if (response.code() == 200) {
            onGetResponse(response);
            return;
        } else if (response.code() == 404) {
            onHideProgressBar();
            onShowErrorAlert(PreferenceUtils.getString(R.string.error_nope_software));
            return;
        }

        onHideProgressBar();
        onShowErrorAlert(PreferenceUtils.getString(R.string.error_bad_request_api_default));
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        LogUtils.e(mTag, t.getMessage(), t);

        onHideProgressBar();

        // Only an HttpException whose body has error keys shows those keys joined together. Every
        // other failure, network errors included, gets the default text.
        if (t instanceof HttpException) {
            HttpException exception = (HttpException) t;
            BaseResponse baseResponse = (BaseResponse) exception.response().body();

            if (baseResponse.getErrors().size() > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                for (Object key : baseResponse.getErrors().keySet()) {
                    stringBuilder.append(key.toString());
                }

                onShowErrorAlert(stringBuilder.toString());

                return;
            }
        }

        onShowErrorAlert(PreferenceUtils.getString(R.string.error_bad_request_api_default));
    }

    /**
     * Return file from response
     *
     * @param response {@link Response}
     */
    public abstract void onGetResponse(Response<ResponseBody> response);

    /**
     * Hide progress dialog
     */
    public abstract void onHideProgressBar();

    /**
     * Show error message
     *
     * @param message Message
     */
    public abstract void onShowErrorAlert(String message);
}
