package com.ub.gan.chip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;
import com.ub.gan.R;
import com.ub.gan.di.services.database.RoomDb;
import com.ub.gan.stubs.chip.Chip;
import com.ub.gan.stubs.chip.ShadowChipAdapter;
import com.ub.gan.stubs.chip.ShadowChipDevice;
import com.ub.gan.stubs.server.ApiServer;
import com.ub.gan.ui.device.activities.SearchDevicesActivity;
import com.ub.gan.ui.start.activities.StartActivity;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app from its launcher on a phone with Bluetooth on and the app's permissions granted, the
 * stand-in chips of the server's data file and the server's replacement. Screens open as the app
 * starts them, the one under the top one stopped; the main looper runs in step with the chips'
 * and the app's real-time threads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowChipDevice.class, ShadowChipAdapter.class})
public abstract class ChipTestBase {

    static final String PASSWORD = "2468";

    protected ApiServer mServer;
    private HttpServer mFront;
    protected Application mApp;
    private ActivityController<? extends Activity> mTop;
    private final Deque<ActivityController<? extends Activity>> mUnder = new ArrayDeque<>();
    private final List<Chip> mChips = new ArrayList<>();
    private final String mVmName = System.getProperty("java.vm.name");

    @Before
    public void setUpPhone() throws Exception {
        // Retrofit and OkHttp choose their Android platform by this name, as on a phone: answers
        // then reach the app on the main thread. Each test's sandbox picks its own platform.
        System.setProperty("java.vm.name", "Dalvik");
        mServer = new ApiServer(0);
        mServer.start();
        // Read when the app builds its Api, at its first request.
        System.setProperty("gan.api.url", mServer.getUrl());
        mApp = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(RoomDb.class, "INSTANCE", null);
        Robolectric.setupContentProvider(PicassoProvider.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * Lets the app finish what it is saying to the chips first: its threads would otherwise
     * post to this test's screens while the next test runs.
     */
    @After
    public void tearDown() {
        for (Chip chip : mChips) {
            until("the app to leave the chip alone", () -> chip.isQuietFor(2000));
        }
        Chip.removeAll();
        mServer.stop();
        if (mFront != null) {
            mFront.stop(0);
        }
        System.setProperty("java.vm.name", mVmName);
    }

    /**
     * The universal chip (GA) of the server's data file, unconfigured; "C" in the name makes it
     * classic.
     */
    Chip gaChip(String name) {
        return made(new Chip(name, "00:80:E1:00:04:52", PASSWORD))
                .set(CommandEnum.RS_ID_CHIP, "110119000452").set(CommandEnum.RS_ID_KEY, "R3N8V5C2W6HD")
                .set(CommandEnum.RS_ID_HW, 1, 2, 0, 0, 0).set(CommandEnum.RS_ID_FW, 2, 4, 0, 0, 0)
                .set(CommandEnum.RS_ID_CAR, "RSMUncfg_CID").set(CommandEnum.RS_ID_MODE, 1);
    }

    /**
     * The turbo chip (GT) of the server's data file, unconfigured.
     */
    Chip gtChip(String name) {
        return made(new Chip(name, "00:80:E1:00:04:51", PASSWORD))
                .set(CommandEnum.RS_ID_CHIP, "210119000451").set(CommandEnum.RS_ID_KEY, "K7Q2M9X4T1PZ")
                .set(CommandEnum.RS_ID_HW, 1, 3, 0, 0, 0).set(CommandEnum.RS_ID_FW, 3, 2, 1, 0, 0)
                .set(CommandEnum.RS_ID_CAR, "RSMUncfg_CID").set(CommandEnum.RS_ID_MODE, 1);
    }

    private Chip made(Chip chip) {
        mChips.add(chip);
        return chip;
    }

    /**
     * The car c2 of the server's data installed on the chip.
     */
    static Chip configured(Chip chip) {
        return chip.set(CommandEnum.RS_ID_CAR, "c2").set(CommandEnum.RS_ID_CAR_VENDOR, "Audi")
                .set(CommandEnum.RS_ID_CAR_MODEL, "A4").set(CommandEnum.RS_ID_CAR_MODIFICATION, "2.0 TDI")
                .set(CommandEnum.RS_ID_CAR_POWER, "150").set(CommandEnum.RS_ID_CAR_TORQUE, "320")
                .set(CommandEnum.RS_ID_TIMER, 0, 0, 0, 0, 0, 0);
    }

    static void storePassword(Chip chip, String password) {
        PreferenceUtils.getChipPreferences().edit().putString(chip.getAddress(), password).commit();
    }

    /**
     * The chip connected before: its password and the device saved, as job 4 leaves them.
     */
    static void saveDevice(Chip chip) {
        storePassword(chip, PASSWORD);
        PreferenceUtils.edit()
                .putString(PreferenceUtils.getString(R.string.key_settings_last_device_address), chip.getAddress())
                .putString(PreferenceUtils.getString(R.string.key_settings_connected_device_name), chip.getDevice().getName())
                .putBoolean(PreferenceUtils.getString(R.string.key_settings_connected_is_classic), chip.getDevice().getName().contains("C"))
                .commit();
    }

    /**
     * Starts the app as the launcher does.
     */
    protected void launch() {
        final Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        mTop = Robolectric.buildActivity(activityClass(intent), intent).setup();
    }

    /**
     * From the app's start: the launcher opens Start, whose Connect opens device search.
     */
    protected SearchDevicesActivity openSearch() {
        launch();
        next(StartActivity.class).findViewById(R.id.btn_connect).performClick();
        return next(SearchDevicesActivity.class);
    }

    /**
     * The device list's rows, as the user reads them.
     */
    protected static List<String> rows(RecyclerView list) {
        final List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.tv_device)).getText().toString());
        }
        names.sort(null);
        return names;
    }

    /**
     * Waits for the app to start the given screen and opens it on top.
     */
    protected <T extends Activity> T next(Class<T> screen) {
        until("start of " + screen.getSimpleName(), () -> shadowOf(mApp).peekNextStartedActivity() != null);
        final Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(screen, activityClass(intent));
        letChipsFinish();
        if (!mTop.get().isFinishing()) {
            mUnder.push(mTop.pause().stop());
        }
        mTop = Robolectric.buildActivity(screen, intent).setup();
        return screen.cast(mTop.get());
    }

    /**
     * Lets the screen that started the next one end its exchange with the chips, as it does on a
     * phone while the next screen comes up: the classic link drops a read that overlaps a logout.
     */
    protected static void letChipsFinish() {
        until("the chips to be quiet", () -> Chip.allQuietFor(500));
    }

    /**
     * The user leaves the app for a while and comes back to the top screen.
     */
    protected void awayFor(long millis) {
        mTop.pause().stop();
        run(millis);
        mTop.restart().resume();
    }

    /**
     * Points the app, before its first request, at a server that answers path with HTTP 200 and
     * the JSON and hands every other request on to the server's replacement.
     */
    protected void answering(String path, String json) throws IOException {
        mFront = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mFront.createContext("/", exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            int code = 200;
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            if (!exchange.getRequestURI().getPath().equals(path)) {
                final HttpURLConnection real = (HttpURLConnection) new URL(mServer.getUrl() + exchange.getRequestURI()).openConnection();
                real.setRequestMethod(exchange.getRequestMethod());
                exchange.getRequestHeaders().forEach((name, values) -> real.setRequestProperty(name, values.get(0)));
                final byte[] sent = exchange.getRequestBody().readAllBytes();
                if (sent.length > 0) {
                    real.setDoOutput(true);
                    real.getOutputStream().write(sent);
                }
                code = real.getResponseCode();
                try (InputStream in = code < 400 ? real.getInputStream() : real.getErrorStream()) {
                    body = in.readAllBytes();
                }
                exchange.getResponseHeaders().set("Content-Type", real.getContentType());
                if (real.getHeaderField("Content-Disposition") != null) {
                    exchange.getResponseHeaders().set("Content-Disposition", real.getHeaderField("Content-Disposition"));
                }
            }
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mFront.start();
        System.setProperty("gan.api.url", "http://127.0.0.1:" + mFront.getAddress().getPort());
    }

    /**
     * The top screen has finished: the one under it comes back.
     */
    protected Activity back() {
        assertTrue(mTop.get().isFinishing());
        mTop.pause().stop().destroy();
        mTop = mUnder.pop().restart().resume();
        return mTop.get();
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper until the condition holds; the fake clock runs ahead of real time, so
     * the app's looper delays pass quickly while its Rx delays and the chips keep real time.
     */
    protected static void until(String what, BooleanSupplier done) {
        final long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            step();
        }
    }

    protected static void run(long millis) {
        final long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The row's view once the list has laid it out.
     */
    protected static View row(RecyclerView list, int position) {
        until("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Whether the latest alert shows the given title or message.
     */
    protected static boolean alertShowing(int titleOrMessage) {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        final String text = RuntimeEnvironment.getApplication().getString(titleOrMessage);
        return dialog != null && dialog.isShowing()
                && (text.equals(String.valueOf(shadowOf(dialog).getTitle())) || text.equals(String.valueOf(shadowOf(dialog).getMessage())));
    }
}
