package com.ub.gan.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.ub.gan.stubs.server.ApiServer;
import com.ub.gan.ui.car.presenters.SelectFieldPresenter;
import com.ub.gan.ui.car.views.SelectFieldView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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

    private final AtomicInteger mLoads = new AtomicInteger();
    private final String mVmName = System.getProperty("java.vm.name");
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
        System.setProperty("gan.api.url", url);
        final SelectFieldView view = (SelectFieldView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SelectFieldView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onLoadBrands")) {
                        mLoads.incrementAndGet();
                    }
                    return null;
                });
        final SelectFieldPresenter presenter = new SelectFieldPresenter(view, new Handler(Looper.getMainLooper()));
        presenter.loadBrands(100, 0);
        final long end = System.currentTimeMillis() + 10_000;
        while (mLoads.get() < pages) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return presenter;
    }

    @Test
    public void aFullPageAsksForTheNextAndAShortOneEndsTheList() throws Exception {
        final ApiServer server = new ApiServer(0);
        server.start();
        mStop = server::stop;
        final SelectFieldPresenter presenter = loadBrands(server.getUrl(), 2);
        assertEquals(120, presenter.getBrands().size());
        assertEquals("Brand 120", presenter.getBrands().get(119).getTitle());
        final List<String> pages = server.getRequests().stream()
                .map(r -> r.getQuery().get("limit") + "/" + r.getQuery().get("offset")).collect(Collectors.toList());
        assertEquals(List.of("100/0", "200/100"), pages);
    }

    @Test
    public void aRepeatedPageIsDroppedAndEndsTheList() throws Exception {
        // A server that ignores the offset: every page is the same 100 brands.
        final StringBuilder items = new StringBuilder();
        for (int i = 1; i <= 100; i++) {
            items.append(i > 1 ? "," : "").append("{\"id\":\"b").append(i).append("\",\"title\":\"Brand ").append(i).append("\"}");
        }
        final byte[] page = ("{\"result\":{\"items\":[" + items + "]},\"errors\":{}}").getBytes(StandardCharsets.UTF_8);
        final List<String> requests = new CopyOnWriteArrayList<>();
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getQuery());
            exchange.getResponseHeaders().add("Content-Type", "application/json");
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
}
