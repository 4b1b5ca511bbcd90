/*
 * Turns an RxJava error into a user-facing message. accept(Throwable) picks one of two string
 * resources depending on whether the exception type signals a network failure. It hands any
 * non-null text to the subclass's accept(String), then logs the original exception under the tag
 * given at construction.
 */
package com.ub.gan.utils.exceptions;

import com.ub.gan.R;
import com.ub.gan.utils.LogUtils;
import com.ub.gan.utils.PreferenceUtils;

import io.reactivex.functions.Consumer;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public abstract class ApiExceptionObservable implements Consumer<Throwable> {

    private String tag;

    protected ApiExceptionObservable(String tag) {
        this.tag = tag;
    }

    @Override
    public void accept(Throwable exception) {
        String errorMessage = buildErrorMessage(exception);
        // The subclass callback is skipped when the lookup yields null.
        if (errorMessage != null) {
            accept(errorMessage);
        }
        // Logging runs after the callback, whether or not a message was produced.
        LogUtils.e(tag, exception.getMessage(), exception);
    }

    private String buildErrorMessage(Throwable exception) {
        String errorMessage;
        // Only the exception itself is checked, not its cause, so a timeout wrapped in another
        // exception gets the default message.
        if (isNoInternetConnectionException(exception)) {
            errorMessage = PreferenceUtils.getString(R.string.error_bad_request_api_not_internet);
        } else {
            errorMessage = PreferenceUtils.getString(R.string.error_bad_request_api_default);
        }
        return errorMessage;
    }

    private boolean isNoInternetConnectionException(Throwable exception) {
        return exception instanceof SocketTimeoutException
                || exception instanceof UnknownHostException
                || exception instanceof ConnectException
                || exception instanceof NoRouteToHostException;
    }

    public abstract void accept(String errorMessage);
}
