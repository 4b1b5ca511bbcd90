package com.ub.gan.server;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ub.gan.R;
import com.ub.gan.di.services.database.RoomDb;
import com.ub.gan.stubs.server.ApiServer;
import com.ub.gan.ui.splash.activities.SplashActivity;
import com.ub.gan.ui.start.activities.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the REST server's replacement on loopback for each test and points the app at it, then
 * helps follow the app's screens and wait for its network and database threads.
 */
@RunWith(RobolectricTestRunner.class)
// Tall enough for every list entry to be on screen.
@Config(qualifiers = "h1600dp")
public abstract class ServerTestBase {

    protected ApiServer mServer;
    protected Application mApp;

    @Before
    public void startServer() throws Exception {
        mServer = new ApiServer(0);
        mServer.start();
        // Read when the Api is built, which happens on the first request of each Application.
        System.setProperty("gan.api.url", mServer.getUrl());
        mApp = RuntimeEnvironment.getApplication();
        // Room's database is a singleton of the process; each test's Application gets its own.
        final Field db = RoomDb.class.getDeclaredField("INSTANCE");
        db.setAccessible(true);
        db.set(null, null);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /**
     * Runs the main looper until the condition holds, while background threads work.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 30_000;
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
     * Launches the app and follows it to the Start screen (no chip saved).
     */
    protected StartActivity launchToStart() throws InterruptedException {
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> true);
        return next(StartActivity.class);
    }

    /**
     * Opens the screen's drawer and returns its rows, the header first.
     */
    protected static RecyclerView openDrawer(Activity screen) throws InterruptedException {
        ((DrawerLayout) screen.findViewById(R.id.dl_main_view)).openDrawer(GravityCompat.START);
        waitFor(() -> true);
        return screen.findViewById(R.id.rv_navigation);
    }

    /**
     * The titles of a list's rows after its header (position 0): the row itself or its tv_title.
     */
    protected static List<String> rowTitles(RecyclerView list) {
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            if (list.getChildAdapterPosition(row) > 0) {
                final View title = row instanceof TextView ? row : row.findViewById(R.id.tv_title);
                titles.add(((TextView) title).getText().toString());
            }
        }
        return titles;
    }

    protected static View rowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            if (row instanceof TextView && text.equals(((TextView) row).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * The titles of a list in the server's data file.
     */
    protected static List<String> titles(String list) throws Exception {
        final List<String> titles = new ArrayList<>();
        try (Reader reader = new FileReader(ApiServer.DEFAULT_DATA)) {
            for (JsonElement item : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray(list)) {
                titles.add(item.getAsJsonObject().get("title").getAsString());
            }
        }
        return titles;
    }
}
