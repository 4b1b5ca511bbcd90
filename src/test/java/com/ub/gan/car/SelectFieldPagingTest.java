/*
 * Tests SelectFieldPresenter's paging of brands, models and cars, and the car the field screen
 * hands back, against a real local HTTP server. The presenter gets a dynamic-proxy view that only
 * counts callbacks and a Handler on Robolectric's main looper. The tests sleep and idle that
 * looper until the counted callbacks catch up with a target: a fixed page count in loadBrands, or
 * the number of requests seen in settle. mLoads and mAsked are shared by the proxy and the waiting
 * loops. Every test must set mStop, because stopServer calls it, and java.vm.name is set to Dalvik
 * before each test and restored after it.
 */
package com.ub.gan.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.ub.gan.R;
import com.ub.gan.stubs.server.ApiServer;
import com.ub.gan.ui.car.activities.SelectFieldActivity;
import com.ub.gan.ui.car.presenters.SelectFieldPresenter;
import com.ub.gan.ui.car.views.SelectFieldView;
import com.ub.gan.utils.api.models.response.BrandResponse;
import com.ub.gan.utils.api.models.response.CarResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * SelectFieldPresenter's paging: a full page of 100 asks for the next one, a short page ends the
 * list, and a page ending with the item the list already ends with is dropped and ends it too.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectFieldPagingTest {

    /**
     * Counts the view's load callbacks; the waiting loops compare against it.
     */
    private final AtomicInteger mLoads = new AtomicInteger();
    /**
     * Counts progress-bar shows with true, taken as one per page requested.
     */
    private final AtomicInteger mAsked = new AtomicInteger();
    /**
     * Saved so stopServer can restore the property changed by likeAPhone.
     */
    private final String mVmName = System.getProperty("java.vm.name");
    /**
     * Set by each test once its server starts; stopServer calls it without a null check.
     */
    private Runnable mStop;

    /**
     * Retrofit answers on the main thread, as on a phone, when it takes this for Android; it keeps
     * its choice for the sandbox, which the job tests share.
     */
    @Before
    public void likeAPhone() {
        System.setProperty("java.vm.name", "Dalvik");
    }

    @After
    public void stopServer() {
        mStop.run();
        System.setProperty("java.vm.name", mVmName);
    }

    /** Loads the brands from the server at url until the view has been told of pages pages. */
    private SelectFieldPresenter loadBrands(String url, int pages) throws InterruptedException {
        // The app reads this property when it builds its API client, so it must be set before the
        // presenter's first request.
        System.setProperty("gan.api.url", url);
        // The proxy answers every SelectFieldView method with null and counts only onLoadBrands.
        final SelectFieldView view = (SelectFieldView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SelectFieldView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onLoadBrands")) {
                        mLoads.incrementAndGet();
                    }
                    return null;
                });
        // Results are posted to the main looper, so they run only when the loop below idles it.
        final SelectFieldPresenter presenter = new SelectFieldPresenter(view, new Handler(Looper.getMainLooper()));
        // Limit 100 and offset 0; the requests below show these as "100/0".
        presenter.loadBrands(100, 0);
        // A 10-second wall-clock limit; the assert fails with "timed out" once it passes.
        final long end = System.currentTimeMillis() + 10_000;
        while (mLoads.get() < pages) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // The sleep gives the HTTP threads time to answer, and idle runs what they posted to
            // the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return presenter;
    }

    @Test
    public void aFullPageAsksForTheNextAndAShortOneEndsTheList() throws Exception {
        // Port 0 lets the server take any free port; getUrl gives the one it got.
        final ApiServer server = new ApiServer(0);
        server.start();
        mStop = server::stop;
        final SelectFieldPresenter presenter = loadBrands(server.getUrl(), 2);
        // The server's data has 120 brands: the first page is full at 100, so offset 100 is asked
        // for, and its 20 items are short of 100, which ends the list at 120.
        assertEquals(120, presenter.getBrands().size());
        assertEquals("Brand 120", presenter.getBrands().get(119).getTitle());
        // Each request is reduced to "limit/offset" so the page sequence is compared in order.
        final List<String> pages = server.getRequests().stream()
                .map(r -> r.getQuery().get("limit") + "/" + r.getQuery().get("offset")).collect(Collectors.toList());
        assertEquals(List.of("100/0", "100/100"), pages);
    }

    @Test
    public void aRepeatedPageIsDroppedAndEndsTheList() throws Exception {
        // A server that ignores the offset: every page is the same 100 brands.
        final StringBuilder items = new StringBuilder();
        // Exactly 100 items, so every page looks full and would lead to another request if it were
        // not dropped.
        for (int i = 1; i <= 100; i++) {
            items.append(i > 1 ? "," : "").append("{\"id\":\"b").append(i).append("\",\"title\":\"Brand ").append(i).append("\"}");
        }
        final byte[] page = ("{\"result\":{\"items\":[" + items + "]},\"errors\":{}}").getBytes(StandardCharsets.UTF_8);
        final List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 on loopback lets the system pick a free port; it is read back when building the
        // URL.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each query is recorded so the number of pages asked for can be checked.
            requests.add(exchange.getRequestURI().getQuery());
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The body length is known, so it is sent as a fixed Content-Length.
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        mStop = () -> server.stop(0);
        final SelectFieldPresenter presenter = loadBrands("http://127.0.0.1:" + server.getAddress().getPort(), 2);
        // The second page was asked for before the view heard of the first, so none follows now.
        assertEquals(100, presenter.getBrands().size());
        assertEquals(2, requests.size());
        assertEquals(100, ReflectionHelpers.<Integer>getField(presenter, "mOffsetBrands").intValue());
    }

    /**
     * The server with a catalogue of count brands, count models of the first and count cars of its
     * first model; the second brand has the model "Other" with the car "Bare", sent without smart
     * mode.
     */
    private ApiServer catalogue(int count) throws Exception {
        // Models start with "x" of brand b2 and cars with "y" of model x; the loop adds m1 to
        // mcount of b1 and c1 to ccount of m1 with smartMode true.
        final StringBuilder brands = new StringBuilder();
        final StringBuilder models = new StringBuilder("{\"id\":\"x\",\"brandId\":\"b2\",\"title\":\"Other\"}");
        final StringBuilder cars = new StringBuilder("{\"id\":\"y\",\"modelId\":\"x\",\"title\":\"Bare\",\"power\":90,\"moment\":150}");
        for (int i = 1; i <= count; i++) {
            brands.append(i > 1 ? "," : "").append(String.format("{\"id\":\"b%d\",\"title\":\"Brand %d\"}", i, i));
            models.append(String.format(",{\"id\":\"m%d\",\"brandId\":\"b1\",\"title\":\"Model %d\"}", i, i));
            cars.append(String.format(",{\"id\":\"c%d\",\"modelId\":\"m1\",\"title\":\"Car %d\",\"power\":100,\"moment\":200,\"smartMode\":true}", i, i));
        }
        // The temporary file is removed when the JVM exits; ApiServer gets its path as its data
        // file.
        final Path data = Files.createTempFile("catalogue", ".json");
        data.toFile().deleteOnExit();
        Files.write(data, ("{\"brands\":[" + brands + "],\"models\":[" + models + "],\"cars\":[" + cars + "]}").getBytes(StandardCharsets.UTF_8));
        final ApiServer server = new ApiServer(0, data.toString());
        server.start();
        mStop = server::stop;
        return server;
    }

    /** Runs the main looper until the view has heard of every page asked for. */
    private void settle() throws InterruptedException {
        final long end = System.currentTimeMillis() + 10_000;
        // Waits until every request shown by the progress bar has been answered with a load
        // callback.
        while (mLoads.get() < mAsked.get()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void longListsLoadEachItemOnceAndANewPickStartsAfresh() throws Exception {
        // 350 items per level take four pages: 100, 100, 100 and a short 50 that ends each list.
        System.setProperty("gan.api.url", catalogue(350).getUrl());
        final SelectFieldView view = (SelectFieldView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SelectFieldView.class}, (proxy, method, args) -> {
                    // Counts every onLoad callback, so brand, model and car loads all count toward
                    // settle.
                    if (method.getName().startsWith("onLoad")) {
                        mLoads.incrementAndGet();
                    } else if (method.getName().equals("onShowProgressBar") && (boolean) args[0]) {
                        mAsked.incrementAndGet();
                    }
                    return null;
                });
        final SelectFieldPresenter presenter = new SelectFieldPresenter(view, new Handler(Looper.getMainLooper()));
        presenter.loadBrands(100, 0);
        settle();
        assertEquals(350, presenter.getBrands().size());
        assertEquals("Brand 350", presenter.getBrands().get(349).getTitle());
        // Index 0 is b1, which owns m1 to m350; model x belongs to b2 and is not expected here.
        presenter.setSelectedBrand(0);
        presenter.loadModels(100, 0);
        settle();
        assertEquals(350, presenter.getModels().size());
        assertEquals("Model 350", presenter.getModels().get(349).getTitle());
        presenter.setSelectedModels(0);
        presenter.loadCars(100, 0);
        settle();
        assertEquals(350, presenter.getCars().size());
        assertEquals("Car 350", presenter.getCars().get(349).getTitle());
        // The user picks again: the second brand, then its model.
        presenter.setSelectedBrand(1);
        presenter.loadModels(100, 0);
        settle();
        // Only "Other" remains, so the 350 models of the first brand were cleared rather than
        // added to.
        assertEquals(List.of("Other"), presenter.getModels().stream().map(BrandResponse::getTitle).collect(Collectors.toList()));
        presenter.setSelectedModels(0);
        presenter.loadCars(100, 0);
        settle();
        assertEquals(List.of("Bare"), presenter.getCars().stream().map(CarResponse::getTitle).collect(Collectors.toList()));
    }

    @Test
    public void aCarSentWithoutSmartModeIsHandedBack() throws Exception {
        System.setProperty("gan.api.url", catalogue(3).getUrl());
        // The real field screen is set up and rows are tapped by their text, the way the user
        // would pick them.
        final SelectFieldActivity field = Robolectric.buildActivity(SelectFieldActivity.class).setup().get();
        final RecyclerView list = field.findViewById(R.id.rv_results);
        CarTestBase.tap(list, "Brand 2");
        CarTestBase.tap(list, "Other");
        // A car row reads title, power with "Hp" and moment with "Nm": "Bare 90Hp 150Nm".
        CarTestBase.tap(list, "Bare 90Hp 150Nm");
        // The result reaches Select car through a parcel, as between Android's processes.
        final Parcel parcel = Parcel.obtain();
        shadowOf(field).getResultIntent().writeToParcel(parcel, 0);
        // The parcel is rewound to its start before the intent is read back from it.
        parcel.setDataPosition(0);
        final Intent data = Intent.CREATOR.createFromParcel(parcel);
        // The extras need the class loader of CarResponse for the parcelable to be read back.
        data.setExtrasClassLoader(CarResponse.class.getClassLoader());
        final CarResponse car = data.getParcelableExtra("selectedCar");
        assertEquals("y", car.getId());
        assertEquals(90, car.getPower().intValue());
        // smartMode was absent from the JSON and comes back null after the parcel, not false.
        assertNull(car.getSmartMode());
    }
}
