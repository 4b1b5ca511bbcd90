/*
 * Each test enqueues real Retrofit calls from ApiService against the stub server held by the base
 * class and records how each call ended in one shared slot. outcome() waits until a callback fills
 * that slot, then empties it, so the calls in branches() run strictly one after another, each
 * awaited before the next is enqueued. The cases go from a found car, to a missing car, to a
 * refused request, to an unreachable server; stopping the server comes last because nothing in the
 * test starts it again.
 */
package com.ub.gan.server;

import static org.junit.Assert.assertEquals;

import com.ub.gan.R;
import com.ub.gan.utils.api.ApiService;
import com.ub.gan.utils.api.callbacks.BaseCallback;
import com.ub.gan.utils.api.callbacks.FileCallback;
import com.ub.gan.utils.api.models.request.InitChipRequest;
import com.ub.gan.utils.api.models.response.CarResponse;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * The rule the server screens rest on: BaseCallback hands a 200 result to onGetResponse, a 404 to
 * onNotFound with the no-internet text, another error to the default alert, and a connection
 * failure to onUnknownHost (which the Info and Instructions screens use for their cache).
 */
public class BaseCallbackTest extends ServerTestBase {

    /**
     * Null means no callback has reported yet; outcome() resets it to null after each read, so one
     * call's result can never be taken for the next one's.
     */
    private final AtomicReference<String> mOutcome = new AtomicReference<>();

    /**
     * onGetResponse casts the result to CarResponse, so this callback only fits calls whose body
     * is a car, such as getCarById.
     */
    private <T> BaseCallback<T> callback() {
        return new BaseCallback<T>("BaseCallbackTest") {
            @Override
            public void onGetResponse(T response) {
                mOutcome.set("result " + ((CarResponse) response).getId());
            }

            @Override
            public void onNotFound(String message) {
                mOutcome.set("not found " + message);
            }

            @Override
            public void onUnknownHost(String message) {
                mOutcome.set("unknown host " + message);
            }

            // Left empty so that hiding the progress bar writes no outcome and cannot fill the
            // slot before the branch under test does.
            @Override
            public void onHideProgressBar() {
            }

            @Override
            public void onShowErrorAlert(String message) {
                mOutcome.set("alert " + message);
            }
        };
    }

    /**
     * Uses the base's waitFor until some callback has set a value, then takes that value and
     * clears the slot in one getAndSet.
     */
    private String outcome() throws InterruptedException {
        waitFor(() -> mOutcome.get() != null);
        return mOutcome.getAndSet(null);
    }

    @Test
    public void branches() throws Exception {
        final ApiService.Api api = new ApiService().getApi();
        api.getCarById("c3").enqueue(callback());
        assertEquals("result c3", outcome());

        api.getCarById("no-such-car").enqueue(callback());
        assertEquals("not found " + mApp.getString(R.string.error_bad_request_api_not_internet), outcome());

        // No chip has connected, so the server refuses to register one.
        api.initChip(new InitChipRequest()).enqueue(callback());
        assertEquals("alert " + mApp.getString(R.string.error_bad_request_api_default), outcome());

        // With the server stopped the next call cannot connect and ends in onUnknownHost; this has
        // to come last because the server stays down for the rest of the test.
        mServer.stop();
        api.getCarById("c3").enqueue(callback());
        assertEquals("unknown host " + mApp.getString(R.string.error_bad_request_api_not_internet), outcome());
    }

    @Test
    public void fileCallbackHidesTheProgressBeforeAnotherError() throws Exception {
        // Collects onHideProgressBar calls so the alert text also proves the order: the result
        // reads "hidden, alert ..." only if the bar was hidden before the alert was shown.
        final StringBuilder hidden = new StringBuilder();
        // No chip has connected, so the server refuses the software file (403).
        new ApiService().getApi().getSoftware("s1", "no-such-key").enqueue(new FileCallback("BaseCallbackTest") {
            @Override
            public void onGetResponse(Response<ResponseBody> response) {
                mOutcome.set("file");
            }

            @Override
            public void onHideProgressBar() {
                hidden.append("hidden, ");
            }

            @Override
            public void onShowErrorAlert(String message) {
                mOutcome.set(hidden + "alert " + message);
            }
        });
        // If the alert had come first, the builder would still be empty and the result would start
        // with "alert".
        assertEquals("hidden, alert " + mApp.getString(R.string.error_bad_request_api_default), outcome());
    }
}
