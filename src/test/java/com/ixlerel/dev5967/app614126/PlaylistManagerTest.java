/*
 * Runs each playlist manager's jobs by building the service with Robolectric and calling its
 * onHandleIntent on the test thread, then reads back what it broadcast through
 * LocalBroadcastManager as "NAME" or "NAME:STATUS". Subclasses of each manager swap in Resources
 * whose string arrays come from the static arrays field. setUp fills that field with URLs of a
 * loopback HttpServer that serves an m3u list, a pls entry and a slow list held open by a latch.
 * Playlist files are written and read through Playlist.PlaylistStore, with their stored timestamp
 * shifted to exercise the age check. Static state (the current playlist, the arrays,
 * ServiceHost.forgetEarlierTests) is reset in setUp before every test.
 */
package com.ixlerel.dev5967.app614126;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The playlist managers' jobs, run through the services: LOAD, EXPAND (from a loopback server),
 * SAVE and CANCEL of the main screen's manager, then each other manager's jobs once.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * One hour in milliseconds, used to shift stored timestamps: one hour back still loads, while
     * 25 hours back or one hour ahead is refused as STALE.
     */
    private static final long HOUR = 3600000L;
    /** The four arrays (files, titles, descriptions, types) under the ids 1 to 4. */
    private static String[][] arrays;

    /**
     * Wraps the real Resources so that only getStringArray changes; every other lookup goes to the
     * same assets, metrics and configuration. Ids are 1-based: id 1 returns arrays[0] (the files)
     * and id 4 returns arrays[3] (the types).
     */
    static Resources testArrays(Resources base) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return arrays[id - 1];
            }
        };
    }

    /** Each manager as the app has it, reading its arrays from the test. */
    public static class Main extends Audioplayer_1583008823_85665d5011_PlaylistManager {
        /**
         * Every read the superclass job makes through getResources gets the test arrays; the same
         * override is repeated for each manager below.
         */
        @Override public Resources getResources() { return testArrays(super.getResources()); }
    }
    public static class M8658 extends Audioplayer_1583008658_9b837a55e2_PlaylistManager {
        @Override public Resources getResources() { return testArrays(super.getResources()); }
    }
    public static class M8770 extends Audioplayer_1583008770_8b3a3c6aa2_PlaylistManager {
        @Override public Resources getResources() { return testArrays(super.getResources()); }
    }
    public static class M8969 extends Audioplayer_1583008969_f7369cd23f_PlaylistManager {
        @Override public Resources getResources() { return testArrays(super.getResources()); }
    }
    public static class M0071 extends Audioplayer_1583010071_be99541e3a_PlaylistManager {
        @Override public Resources getResources() { return testArrays(super.getResources()); }
    }
    public static class M0642 extends Audioplayer_1583010642_3e0403f7f3_PlaylistManager {
        @Override public Resources getResources() { return testArrays(super.getResources()); }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    /**
     * Counted down by the server once /slow.m3u is requested, so a test knows the request has
     * reached it.
     */
    private final CountDownLatch slowRequest = new CountDownLatch(1);
    /**
     * Holds the /slow.m3u answer until counted down or until ten seconds pass.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        ServiceHost.forgetEarlierTests();
        // Port 0 lets the system pick a free port on the loopback address. base is built from the
        // port actually bound, so every URL in the arrays points at this server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = null;
            if (path.equals("/list.m3u")) {
                // One entry has an EXTINF title and a relative name, and after a blank line comes
                // an absolute URL with no title. Expansion therefore has to resolve "one.wav"
                // against the list's URL and give the second entry a title of its own.
                body = "#EXTM3U\n#EXTINF:1,One\none.wav\n\n" + base + "/two.wav\n";
            } else if (path.equals("/radio.pls")) {
                body = "[playlist]\nNumberOfEntries=1\nFile1=" + base + "/live\nTitle1=Live\nLength1=-1\n";
            } else if (path.equals("/slow.m3u")) {
                slowRequest.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                body = "a.wav\n";
            }
            // Unknown paths get 404 and no body. In the JDK server a length of -1 means no body
            // follows, while 0 would mean a chunked body, so the empty case must pass -1.
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Reassigned in every setUp because the field is static and tests change entries such as
        // arrays[0][1]. The first row holds one local file and two remote playlist URLs, matched
        // by index with the title, description and type rows.
        arrays = new String[][] {
                {"a.wav", base + "/list.m3u", base + "/radio.pls"},
                {"A", "List", "Radio"},
                {"d0", "d1", "d2"},
                {"asset", "remote", "stream"}};
        // The current playlist is static on the manager and would otherwise carry over from the
        // previous test.
        Main.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // Lets a /slow.m3u request that is still waiting return, so no server thread stays blocked
        // on the latch after the test.
        release.countDown();
        server.stop(0);
    }

    /** Collects the manager's broadcasts as "NAME" or "NAME:STATUS". */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // The filter must list the default category, or broadcasts that carry it would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Main.EXTRA_STATUS);
                // Cutting the prefix and the 10 characters of "broadcast." leaves the bare name.
                // For example, "<prefix>broadcast.PLAYLIST_NOT_LOADED" with status STALE becomes
                // "PLAYLIST_NOT_LOADED:STALE".
                results.add(intent.getAction().substring(prefix.length() + 10)
                        + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    private List<String> results() {
        // LocalBroadcastManager delivers through the main looper, so idling it here flushes
        // pending broadcasts into results before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    /**
     * Cuts the 16 characters of "_PlaylistManager" from the superclass name.
     * "Audioplayer_1583008823_85665d5011_PlaylistManager" gives
     * "com.ixlerel.dev5967.app614126.Audioplayer_1583008823_85665d5011.PlaylistManager.". This
     * only works for the test subclasses, whose direct superclass is the manager.
     */
    private static String prefix(Class<?> manager) {
        String name = manager.getSuperclass().getSimpleName();
        return "com.ixlerel.dev5967.app614126." + name.substring(0, name.length() - 16) + ".PlaylistManager.";
    }

    /**
     * Runs one job synchronously: create() runs onCreate, and onHandleIntent is then called on the
     * test thread instead of an IntentService worker, so every broadcast has been sent when this
     * returns. Reflection is needed because T is known only as an IntentService, whose
     * onHandleIntent is protected in another package. The method is looked up on the superclass
     * because the test subclasses don't declare it.
     */
    private static <T extends IntentService> T run(Class<T> manager, Intent intent) throws Exception {
        T service = Robolectric.buildService(manager, intent).create().get();
        Method handle = manager.getSuperclass().getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        return service;
    }

    /**
     * Builds "<prefix>action.<ACTION>" with the file name extra; the CANCEL job passes null.
     */
    private static Intent job(Class<?> manager, String action, String filename) {
        return new Intent(prefix(manager) + "action." + action).putExtra(Main.EXTRA_FILENAME, filename);
    }

    /**
     * Resource ids 1 to 4 reach the test arrays through testArrays, so EXPAND reads its files,
     * titles, descriptions and types from the arrays set in setUp and is asked to save when done.
     */
    private static Intent expand(Class<?> manager, String filename) {
        return job(manager, "EXPAND", filename).putExtra(Main.EXTRA_FILES_RES_ID, 1)
                .putExtra(Main.EXTRA_TITLES_RES_ID, 2).putExtra(Main.EXTRA_DESCRIPTIONS_RES_ID, 3)
                .putExtra(Main.EXTRA_TRACK_TYPES_RES_ID, 4).putExtra(Main.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /** Writes the playlist as the store does, then moves its timestamp by the given offset. */
    private void store(Playlist playlist, String filename, long offset) throws Exception {
        new Playlist.PlaylistStore(playlist).write(app, filename);
        File file = new File(app.getFilesDir(), filename);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Only the JSON timestamp field moves; the rest of what the store wrote is written back
        // unchanged.
        json.put("timestamp", json.getLong("timestamp") + offset);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(json.toString());
        }
    }

    /**
     * Reads a file back the way a store does, to compare it with what a job saved.
     */
    private Playlist read(String filename) throws Exception {
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.read(app, filename);
        return store.getPlaylist(app);
    }

    @Test
    public void loadOfAFreshFileRestoresThePlaylist() throws Exception {
        listen(prefix(Main.class));
        Playlist saved = PlaylistTest.playlist("p", 4);
        saved.setCurrentTrack(2);
        saved.playMode = Playlist.PlayMode.SHUFFLE;
        // Shuffled before storing so that the saved order differs from array order; hasSameOrder
        // below then proves the order was restored, not rebuilt.
        saved.shuffle();
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        store(saved, "p.json", -HOUR);

        run(Main.class, job(Main.class, "LOAD", "p.json"));

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), results());
        Playlist loaded = Main.getCurrentPlaylist();
        assertTrue(loaded.isEqualTo(saved) && loaded.hasSameOrder(saved));
        assertTrue(loaded.getCurrentTrack().isSameAs(saved.getCurrentTrack()));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // A successful LOAD leaves the status FRESH.
        assertEquals(PlaylistStatus.FRESH, Main.getStatus(app));
    }

    @Test
    public void loadRejectsOldAndFutureFilesUnlessTheAgeCheckIsOff() throws Exception {
        listen(prefix(Main.class));
        store(PlaylistTest.playlist("p", 1), "old.json", -25 * HOUR);
        store(PlaylistTest.playlist("p", 1), "future.json", HOUR);

        run(Main.class, job(Main.class, "LOAD", "old.json"));
        run(Main.class, job(Main.class, "LOAD", "future.json"));
        // createLoadIntent builds a LOAD of the same 25-hour-old file that is accepted, unlike the
        // bare job intent above, so it differs only in what it adds to the intent.
        run(Main.class, Main.createLoadIntent(app, "old.json"));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:STALE",
                "PLAYLIST_LOADED"), results());
    }

    @Test
    public void loadOfAMissingOrBrokenFileLoadsNothing() throws Exception {
        listen(prefix(Main.class));
        try (FileWriter writer = new FileWriter(new File(app.getFilesDir(), "broken.json"))) {
            writer.write("not json");
        }

        run(Main.class, job(Main.class, "LOAD", "missing.json"));
        run(Main.class, job(Main.class, "LOAD", "broken.json"));

        // A file that is no playlist fails the store without an exception: ERROR_LOADING.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_NOT_LOADED:ERROR_LOADING"),
                results());
    }

    @Test
    public void expandFetchesRemotePlaylistsAndSavesTheResult() throws Exception {
        listen(prefix(Main.class));
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "x";
        Main.setCurrentPlaylist(builder.build());

        // The current playlist has only a name. EXPAND fills it from the test arrays and, because
        // of SAVE_AFTER_EXPANDING, saves it to x.json.
        run(Main.class, expand(Main.class, "x.json"));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), results());
        Playlist expanded = Main.getCurrentPlaylist();
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < expanded.getTrackCount(); i++) {
            AudioItem item = expanded.getTrack(i);
            tracks.add(item.title + " " + item.uri.replace(base, "") + " " + item.type + " " + item.description);
        }
        // Expected rows follow from the arrays. The asset keeps its name and d0. Both entries of
        // list.m3u take d1: the first keeps its EXTINF title One with "one.wav" resolved against
        // the list's URL, and the second takes the list's title. The pls entry becomes Live at
        // /live with d2. base is stripped so the expectation doesn't depend on the port.
        assertEquals(Arrays.asList("A a.wav ASSET d0", "One /one.wav REMOTE d1", "List /two.wav REMOTE d1",
                "Live /live STREAM d2"), tracks);
        assertEquals("x", expanded.folder);
        assertTrue(read("x.json").isEqualTo(expanded));
        // the playback service is handed the expanded playlist
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "handedOverPlaylist"));
    }

    @Test
    public void expandFailsWhenARemotePlaylistCannotBeFetched() throws Exception {
        listen(prefix(Main.class));
        // /gone.m3u is answered with 404 by the server context.
        arrays[0][1] = base + "/gone.m3u";
        Main.setCurrentPlaylist(PlaylistTest.playlist("x", 0));

        run(Main.class, expand(Main.class, "x.json"));

        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), results());
        // A failed expansion saves nothing.
        assertTrue(!new File(app.getFilesDir(), "x.json").exists());
    }

    @Test
    public void saveWritesTheCurrentPlaylistWithItsTime() throws Exception {
        listen(prefix(Main.class));
        Playlist playlist = PlaylistTest.playlist("s", 2);
        Main.setCurrentPlaylist(playlist);
        long before = System.currentTimeMillis();

        run(Main.class, job(Main.class, "SAVE", "s.json"));
        Main.setCurrentPlaylist(null);
        run(Main.class, job(Main.class, "SAVE", "t.json"));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR:ERROR_SAVING"), results());
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.read(app, "s.json");
        // The stored timestamp is the time of the save, between before and now.
        assertTrue(store.timestamp >= before && store.timestamp <= System.currentTimeMillis());
        assertTrue(store.getPlaylist(app).isEqualTo(playlist));
    }

    @Test
    public void cancelStopsAnExpansionWaitingForTheServer() throws Exception {
        listen(prefix(Main.class));
        // The remote list now blocks in the server until release is counted down.
        arrays[0][1] = base + "/slow.m3u";
        Main.setCurrentPlaylist(PlaylistTest.playlist("x", 0));
        Intent expand = expand(Main.class, "x.json");
        // The job runs on its own thread so this thread can send CANCEL while the worker is
        // blocked in the HTTP request. onHandleIntent can be called directly because Main's
        // superclass is in this package.
        Main service = Robolectric.buildService(Main.class, expand).create().get();
        Thread worker = new Thread(() -> service.onHandleIntent(expand));
        worker.start();
        // Waits until the server has received the request.
        assertTrue(slowRequest.await(10, TimeUnit.SECONDS));
        // The JDK's HttpURLConnection, unlike Android's, fails with a NullPointerException when
        // disconnected after sending the request but before reading the answer: cancel once the
        // worker waits for the answer.
        boolean waiting = false;
        for (int i = 0; i < 1000 && !waiting; i++) {
            waiting = Arrays.toString(worker.getStackTrace()).contains("parseHTTP");
            Thread.sleep(10);
        }
        assertTrue("the worker never waited for the answer", waiting);

        // CANCEL goes through onStartCommand, not onHandleIntent, so the service sees it while the
        // worker thread is still busy with the expansion.
        service.onStartCommand(job(Main.class, "CANCEL", null), 0, 2);
        // The first join gives the cancelled worker time to end. Releasing the server then lets a
        // request that is still blocked return, so the thread cannot outlive the test.
        worker.join(5000);
        release.countDown();
        worker.join(5000);

        assertFalse(worker.isAlive());
        // Only CANCELLED_EXPANDING is broadcast: no PLAYLIST_EXPANDED and no PLAYLIST_SAVED.
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), results());
        assertTrue(!new File(app.getFilesDir(), "x.json").exists());
    }

    @Test
    public void eachOtherManagerLoadsExpandsAndSaves() throws Exception {
        for (Class<? extends IntentService> manager : Arrays.asList(M8658.class, M8770.class,
                M8969.class, M0071.class, M0642.class)) {
            // results is cleared for each manager, and a receiver for this manager's prefix is
            // added. Receivers from earlier rounds stay registered but match only their own
            // prefixes.
            results.clear();
            listen(prefix(manager));
            Playlist.Builder builder = new Playlist.Builder(app);
            builder.name = manager.getSimpleName();
            // The builder's name becomes the stored playlist's id, which is checked on the
            // expanded file below.
            store(builder.build(), "p.json", -HOUR);

            run(manager, job(manager, "LOAD", "missing.json"));
            run(manager, job(manager, "LOAD", "p.json"));
            // EXPAND works on the playlist the LOAD above made current, so e.json keeps that id.
            run(manager, expand(manager, "e.json"));

            assertEquals(manager.getSimpleName(), Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND",
                    "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), results());
            Playlist expanded = read("e.json");
            assertEquals(manager.getSimpleName(), expanded.id);
            // Four tracks: the asset, two from list.m3u and one from radio.pls, as in the main
            // manager's test.
            assertEquals(4, expanded.getTrackCount());
            // AudioService's static handedOverPlaylist is read by reflection; after each round it
            // holds this manager's expanded playlist.
            Playlist handedOver = ReflectionHelpers.getStaticField(AudioService.class, "handedOverPlaylist");
            assertEquals(manager.getSimpleName(), 4, handedOver.getTrackCount());
        }
    }
}
