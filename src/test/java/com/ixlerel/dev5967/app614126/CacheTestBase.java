/*
 * Serves a fixed 300,000-byte body from a loopback HTTP server, records the local broadcasts the
 * cache and download code sends, and hosts started services for Robolectric much as Android would.
 * Tests start services through the application. dispatch then takes the started intents from the
 * shadow application and hands each to one cached instance per service. It destroys an unbound
 * instance once it has stopped itself, so a later intent gets a fresh one. until and await
 * alternate dispatch, idling the main looper and short sleeps, so work done on server and worker
 * threads gets time to finish and its posted broadcasts get delivered. After each test the held
 * /slow response is released, the server stopped and every remaining service destroyed.
 */
package com.ixlerel.dev5967.app614126;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Shared set-up of the cache and download tests: a loopback HTTP server, a recorder of the local
 * broadcasts, and the started services run as Android would run them (one instance a service,
 * destroyed once it stops itself).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CacheTestBase {
    /**
     * Actions and extras are written as a prefix plus a suffix: FD + "PROGRESS" is the full action
     * a FileDownloader progress broadcast must carry to be recorded.
     */
    static final String P = "com.ixlerel.dev5967.app614126.";
    static final String X = P + "extra.";
    static final String FD = P + "FileDownloader.broadcast.";
    static final String AC = P + "AudioCache.broadcast.";
    /** Size of every served file. */
    static final int SIZE = 300_000;

    Application app;
    HttpServer server;
    /**
     * The server's executor threads write this and the test thread reads it, hence volatile; it
     * holds only the Accept header of the latest request.
     */
    volatile String acceptHeader;
    /** The rest of /slow.mp3 is sent once this is counted down. */
    final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Filled in delivery order; find returns the first match, so a test clears this before waiting
     * for a second broadcast of the same action.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Intents for any other class are still taken off the started-service queue by dispatch but
     * are dropped.
     */
    final Set<String> runnable = new HashSet<>(Arrays.asList(FileDownloader.class.getName(),
            AudioCacheSaver.class.getName(), AudioCacheLoader.class.getName(),
            AudioCacheUpdater.class.getName()));
    /** Services the activity binds: Android keeps them while bound, even once they stop. */
    final Set<String> bound = new HashSet<>();
    /**
     * Keyed by class name, so each service has at most one live instance at a time.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by all services and incremented before use, so every dispatched start gets a distinct
     * id starting at 1.
     */
    private int startId;

    @Before
    public void startServer() throws Exception {
        ServiceHost.forgetEarlierTests();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            // Only paths beginning /page are served as HTML, the type the download requests list
            // as unacceptable; everything else is served as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type",
                    path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is always SIZE, so a client knows the full total even while
            // /slow holds back most of the body.
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 100,000 bytes (SIZE / 3) are flushed before any wait, so a /slow
                // client can already report progress; the last 200,000 follow.
                out.write(body(), 0, SIZE / 3);
                out.flush();
                if (path.startsWith("/slow")) {
                    // The wait's outcome is ignored, so the rest is sent after 10 seconds
                    // regardless. The latch is never reset, so once released every later /slow
                    // request goes straight through.
                    slowRelease.await(10, TimeUnit.SECONDS);
                }
                out.write(body(), SIZE / 3, SIZE - SIZE / 3);
            } catch (Exception e) {
                // the client went away
            }
        });
        // A thread per exchange keeps a stalled /slow response from holding up other requests such
        // as /a.mp3.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(FD + action);
        }
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED",
                "LOADED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction(AC + action);
        }
        filter.addAction(P + "AudioCacheUpdater.broadcast.SAVED");
        filter.addAction(P + "AudioCacheUpdater.broadcast.CANCELLED");
        filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
        filter.addAction(P + "broadcast.STATE_CHANGED");
        // A filter must list every category an intent carries, so this lets broadcasts tagged with
        // the default category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through the main looper, so intents appear in broadcasts
        // only after the looper is idled, as until does.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stopServer() {
        // Released before stopping so a handler still waiting on /slow finishes instead of sitting
        // out its 10 seconds.
        slowRelease.countDown();
        server.stop(0);
        // Bound services are destroyed here too; they are the ones service and dispatch never
        // destroy.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }

    /**
     * A new array each call, byte i being the low 8 bits of i * 31: for i = 9, 279 is stored as
     * 23. Tests compare downloaded files against it.
     */
    static byte[] body() {
        byte[] bytes = new byte[SIZE];
        for (int i = 0; i < SIZE; i++) {
            bytes[i] = (byte) (i * 31);
        }
        return bytes;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The running instance of the service, created when there is none. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        // An unbound instance that stopped itself is replaced, as Android would create a new one
        // for the next start; a bound one is kept and reused.
        if (controller != null && !bound.contains(cls.getName())
                && shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            controller = null;
        }
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls.getName(), controller);
        }
        // The map entry for this name was built from this same class, so the cast holds.
        return (T) controller.get();
    }

    /** The activity's bindService gets this service's binder. */
    void bind(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(action, null, app, cls);
        // Marked bound before service is called, so a stopped instance is kept rather than
        // replaced.
        bound.add(cls.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service(cls).onBind(intent));
    }

    /** Hands the intents started so far to their services (only those in runnable). */
    void dispatch() {
        // The loop drains the queue, so services started while this runs are handed over in the
        // same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (runnable.contains(name)) {
                try {
                    Service service = service(Class.forName(name).asSubclass(Service.class));
                    service.onStartCommand(intent, 0, ++startId);
                    // Checked after every intent, so the next intent for this service meets a new
                    // instance.
                    if (!bound.contains(name) && shadowOf(service).isStoppedBySelf()) {
                        services.remove(name).destroy();
                    }
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Runs services and the main looper until the condition holds. */
    void until(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds with a 10 ms sleep each, roughly ten seconds, before the test fails;
        // the sleep gives worker threads time to post their results.
        for (int n = 0; n < 1000; n++) {
            dispatch();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Runs services and the main looper until a broadcast of the action arrives. */
    Intent await(String action) throws InterruptedException {
        // The broadcast returned is the first recorded with this action, which may predate the
        // call unless the list was cleared.
        until(() -> find(action) != null);
        return find(action);
    }

    Intent find(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
