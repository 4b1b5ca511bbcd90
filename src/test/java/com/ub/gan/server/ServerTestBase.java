package com.ub.gan.server;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ub.gan.stubs.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the REST server's replacement on loopback for each test and points the app at it, then
 * helps follow the app's screens and wait for its network and database threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected ApiServer mServer;
    protected Application mApp;

    @Before
    public void startServer() throws IOException {
        mServer = new ApiServer(0);
        mServer.start();
        // Read when the Api is built, which happens on the first request of each Application.
        System.setProperty("gan.api.url", mServer.getUrl());
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /**
     * Runs the main looper until the condition holds, while background threads work.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10_000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Opens the screen the app started last, as Android would, after checking it is the one
     * expected.
     */
    protected <T extends Activity> T next(Class<T> screen) {
        final Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertTrue("expected " + screen.getSimpleName() + ", got " + intent,
                intent != null && screen.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * The titles of a list in the server's data file.
     */
    protected static List<String> titles(String list) throws IOException {
        final List<String> titles = new ArrayList<>();
        try (Reader reader = new FileReader(ApiServer.DEFAULT_DATA)) {
            for (JsonElement item : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray(list)) {
                titles.add(item.getAsJsonObject().get("title").getAsString());
            }
        }
        return titles;
    }
}
