/*
 * A Retrofit callback that turns a BaseResponse reply into one of three outcomes for subclasses: a
 * result, a not-found message or an error alert. Both callback paths hide the progress bar before
 * reporting. On HTTP 200, an empty error map delivers the result; otherwise the map's keys, joined
 * with no separator, become the message. Network failures and malformed JSON go to onUnknownHost.
 * onNotFound and onUnknownHost default to onShowErrorAlert, so a subclass overrides them to handle
 * those cases separately.
 */
package com.ub.gan.utils.api.callbacks;

import com.google.gson.stream.MalformedJsonException;
import com.ub.gan.R;
import com.ub.gan.utils.LogUtils;
import com.ub.gan.utils.PreferenceUtils;
import com.ub.gan.utils.api.models.response.BaseResponse;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Basic callback methods
 *
 * @param <ResponseObject> Type response
 */
public abstract class BaseCallback<ResponseObject> implements Callback<BaseResponse<ResponseObject>> {
    private String mTag;

    public BaseCallback(String tag) {
        mTag = tag;
    }

    @Override
    public void onResponse(Call<BaseResponse<ResponseObject>> call, Response<BaseResponse<ResponseObject>> response) {
        onHideProgressBar();

        // Only exactly 200 counts as success. Other 2xx codes, such as 201, fall through to the
        // default error alert.
        if (response.code() == 200) {
            BaseResponse<ResponseObject> body = response.body();

            if (body.getErrors().size() == 0) {
                onGetResponse(body.getResult());
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                // The message is built from the keys, not the values. For example, errors {"a": x,
                // "b": y} give "ab".
                for (Object key : body.getErrors().keySet()) {
                    stringBuilder.append(key.toString());
                }

                onShowErrorAlert(stringBuilder.toString());
            }

            return;
        }

        // A 404 reply is reported through onNotFound with the no-internet text, not with any
        // server message.
        if (response.code() == 404) {
            onNotFound(PreferenceUtils.getString(R.string.error_bad_request_api_not_internet));
            return;
        }

        onShowErrorAlert(PreferenceUtils.getString(R.string.error_bad_request_api_default));
    }

    @Override
    public void onFailure(Call<BaseResponse<ResponseObject>> call, Throwable t) {
        LogUtils.e(mTag, t.getMessage(), t);

        onHideProgressBar();

        // For an HttpException, the server's BaseResponse body is read. If it has error keys, a
        // 404 goes to onNotFound and any other code to the alert, each with the joined keys.
        if (t instanceof HttpException) {
            HttpException exception = (HttpException) t;
            BaseResponse baseResponse = (BaseResponse) exception.response().body();

            if (baseResponse.getErrors().size() > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                for (Object key : baseResponse.getErrors().keySet()) {
                    stringBuilder.append(key.toString());
                }

                if (exception.code() == 404) {
                    onNotFound(stringBuilder.toString());
                } else {
                    onShowErrorAlert(stringBuilder.toString());
                }

                return;
            } else if (exception.code() >= 404 && exception.code() < 500) {
                onNotFound(PreferenceUtils.getString(R.string.error_bad_request_api_not_internet));
                return;
            }
        } else if (t instanceof SocketTimeoutException || t instanceof ConnectException
                || t instanceof NoRouteToHostException || t instanceof UnknownHostException
                || t instanceof MalformedJsonException) {
            onUnknownHost(PreferenceUtils.getString(R.string.error_bad_request_api_not_internet));
            return;
        }

        // Any other throwable, and any HttpException not handled above, shows the default error
        // text.
        onShowErrorAlert(PreferenceUtils.getString(R.string.error_bad_request_api_default));
    }

    /**
     * Message error 404
     *
     * @param message Error message
     */
    public void onNotFound(String message) {
        // By default a 404 is shown as an ordinary alert.
        onShowErrorAlert(message);
    }

    /**
     * Message error unknown host
     *
     * @param message Error message
     */
    public void onUnknownHost(String message) {
        onShowErrorAlert(message);
    }

    /**
     * Callback response
     *
     * @param response Response object
     */
    public abstract void onGetResponse(ResponseObject response);

    /**
     * Hide progress bar
     */
    public abstract void onHideProgressBar();

    /**
     * Show message error
     *
     * @param message Error message
     */
    public abstract void onShowErrorAlert(String message);
}
