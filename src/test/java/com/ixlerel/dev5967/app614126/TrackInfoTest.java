/*
 * Tests the screen's Track info flow end to end. Each test long-presses a row, picks the Track
 * info entry, then polls the main looper until an AlertDialog shows, and reads its text views.
 * setUp starts a ShoutcastServer on a free loopback port and builds the activity with bound
 * services. It then hands the activity the shipped playlist with localhost:8000 rewritten to that
 * port and waits until every track has a row. Lookups finish asynchronously, so the helpers idle
 * and sleep in bounded loops. The tags that Robolectric's retriever returns are supplied through
 * DataSource and ShadowMediaMetadataRetriever.
 */
package com.ixlerel.dev5967.app614126;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import shoutcast.ShoutcastServer;

/**
 * The context menu's "Track info" job: the waiting dialog, then the info dialog for a live stream
 * (stats of the Shoutcast stand-in on a free loopback port), a bundled file and a remote file
 * (tags), and the rules around failed stream lookups and cancelling the wait. The screen is tall
 * enough to show every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class TrackInfoTest {

    /**
     * Row positions in the shipped playlist: a bundled asset file, the live stream and the remote
     * file on the server.
     */
    private static final int BUNDLED = 0;
    private static final int STREAM = 2;
    private static final int REMOTE = 3;
    /**
     * The expected multi-line dialog texts join their lines with this separator.
     */
    private static final String LS = System.getProperty("line.separator");

    private ShoutcastServer server;
    private Audioplayer_1583008823_85665d5011 activity;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so a server already on 8000 does not clash. The
        // song title, 128 kbit/s and 32 listeners reappear in the expected stats.
        server = new ShoutcastServer(0, new File(ShoutcastServer.DEFAULT_FILE), "Evening Tone",
                128, 32);
        server.start();
        // The bindings must exist before buildActivity, when the screen binds. The host also
        // resets LocalBroadcastManager so receivers from earlier tests miss this test's broadcast.
        new ServiceHost(RuntimeEnvironment.getApplication()).bindPlayerServices();
        activity = Robolectric.buildActivity(Audioplayer_1583008823_85665d5011.class).setup().get();
        // The manager's EXPAND with the shipped arrays, their localhost:8000 pointed at the
        // stand-in's port, then its PLAYLIST_EXPANDED broadcast.
        Resources res = activity.getResources();
        String[] files = res.getStringArray(R.array.Audioplayer_1583008823_85665d5011_track_files);
        for (int i = 0; i < files.length; i++) {
            // Rewritten before expanding, so the stream and the remote file point at this test's
            // server.
            files[i] = files[i].replace("localhost:8000", "localhost:" + server.getPort());
        }
        playlist = new Playlist.PlaylistExpander("Audioplayer_1583008823_85665d5011/playlist_3",
                "Audio").expand(files,
                res.getStringArray(R.array.Audioplayer_1583008823_85665d5011_track_titles),
                res.getStringArray(R.array.Audioplayer_1583008823_85665d5011_track_descriptions),
                res.getStringArray(R.array.Audioplayer_1583008823_85665d5011_track_types))
                .toPlaylist();
        // Set before the broadcast, as the manager does, so the screen finds the playlist when the
        // broadcast arrives.
        Audioplayer_1583008823_85665d5011_PlaylistManager.setCurrentPlaylist(playlist);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
                Audioplayer_1583008823_85665d5011_PlaylistManager.ACTION_PLAYLIST_EXPANDED));
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Rows may appear over several looper turns. This polls up to 1000 times, 10 ms apart, and
        // the h1000dp screen leaves room for every row.
        for (int i = 0; i < 1000 && list.getChildCount() < playlist.getTrackCount(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals(playlist.getTrackCount(), list.getChildCount());
    }

    @After
    public void tearDown() {
        server.stop();
        // The descriptor transform set by a test is static and would otherwise carry over into the
        // next test.
        DataSource.reset();
    }

    @Test
    public void liveStreamShowsTheServersStats() throws Exception {
        // A listener held open on /stream makes the server count one current listener, one unique
        // address and a peak of one.
        HttpURLConnection listener = (HttpURLConnection) new URL(
                playlist.getTrack(STREAM).uri).openConnection();
        InputStream in = listener.getInputStream();
        // Waiting for a byte means the server's handler is already streaming and has counted this
        // listener before the lookup.
        in.read();
        try {
            Dialog dialog = trackInfo(STREAM);
            // Stream title, a blank line, then the song title the server reports.
            assertEquals("Local Radio" + LS + LS + "Evening Tone", text(dialog, R.id.title_text));
            // The arguments 1, 1 are the current and unique counts. 32 and 128 are the server's
            // settings from setUp.
            assertEquals(activity.getString(R.string.metadata_status_online) + LS
                    + activity.getString(R.string.metadata_current_listeners, 1, 1) + LS
                    + activity.getString(R.string.metadata_peak_listeners, 1) + LS
                    + activity.getString(R.string.metadata_max_listeners, 32) + LS
                    + activity.getString(R.string.metadata_bitrate, 128),
                    text(dialog, R.id.shoutcast_text));
            assertEquals(playlist.getTrack(STREAM).description, text(dialog, R.id.description_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
            // A successful lookup leaves lastTrackInfoUri unset. The failure test below checks
            // that a failed one is recorded there.
            assertNull(activity.lastTrackInfoUri);
        } finally {
            // Closing ends the server's stream loop, which then removes its listener from the
            // counts.
            in.close();
            listener.disconnect();
        }
    }

    @Test
    public void bundledAndRemoteFilesShowTheirTags() throws Exception {
        // Robolectric's retriever knows the tags it is given: the asset's descriptor is named
        // "bundled file" here, the remote file by its address.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled file");
        DataSource bundled = DataSource.toDataSource("bundled file");
        ShadowMediaMetadataRetriever.addMetadata(bundled,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Ensemble");
        ShadowMediaMetadataRetriever.addMetadata(bundled,
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        String remote = playlist.getTrack(REMOTE).uri;
        // The remote file's tags are keyed by this exact address, so the rewrite must have reached
        // it.
        assertEquals("http://localhost:" + server.getPort() + "/evening_tone.wav", remote);
        ShadowMediaMetadataRetriever.addMetadata(remote,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bundled Tones");

        Dialog dialog = trackInfo(BUNDLED);
        assertEquals("Morning Tone", text(dialog, R.id.title_text));
        assertEquals("Test Ensemble", text(dialog, R.id.artist_text));
        assertEquals("2020", text(dialog, R.id.year_text));
        // A tag with no value hides its row: the bundled file has no album, and a file gets no
        // stream stats section.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A bundled tone of one second", text(dialog, R.id.description_text));
        // Closed so that the next trackInfo poll cannot return this still-showing dialog before
        // the new one opens.
        close(dialog);

        dialog = trackInfo(REMOTE);
        assertEquals(playlist.getTrack(REMOTE).title, text(dialog, R.id.title_text));
        assertEquals("Bundled Tones", text(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void failedStreamLookupShowsTheTitleAloneAndIsNotAskedAgain() throws Exception {
        // -3: the server answers, but not as Shoutcast
        final AtomicInteger asked = new AtomicInteger();
        HttpServer other = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Counts requests, to show that the second Track info does not look the stream up
                // again.
                asked.incrementAndGet();
                byte[] page = "<html><body>It works!</body></html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        other.start();
        AudioItem stream = playlist.getTrack(STREAM);
        try {
            // The playlist item is changed in place, so the screen's next lookup uses this
            // address.
            stream.uri = "http://localhost:" + other.getAddress().getPort() + "/stream";
            // Two rounds: the first lookup fails and is recorded in lastTrackInfoUri, and the
            // second finds it recorded and opens the dialog after one request in all.
            for (int i = 0; i < 2; i++) {
                Dialog dialog = trackInfo(STREAM);
                assertEquals(stream.uri, activity.lastTrackInfoUri);
                // The title alone, without the blank line and song title of a successful lookup.
                assertEquals("Local Radio", text(dialog, R.id.title_text));
                assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
                assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
                close(dialog);
            }
            assertEquals(1, asked.get());
        } finally {
            other.stop(0);
        }

        // -1: no answer at all
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Opened and closed at once, this leaves a loopback port where nothing listens, so
        // connecting is refused.
        closed.close();
        stream.uri = "http://localhost:" + closed.getLocalPort() + "/stream";
        trackInfo(STREAM);
        assertEquals(stream.uri, activity.lastTrackInfoUri);
    }

    @Test
    public void cancellingTheWaitCancelsTheLookup() throws Exception {
        // A server that takes the connection and never answers.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        playlist.getTrack(STREAM).uri = "http://localhost:" + silent.getLocalPort() + "/stream";
        MetadataTask task;
        try {
            selectTrackInfo(STREAM);
            // Kept before cancelling, because cancelling clears the activity's reference.
            task = activity.trackInfoTask;
            // The lookup cannot finish, so the latest dialog is the waiting one.
            Dialog waiting = ShadowDialog.getLatestDialog();
            assertTrue(waiting.isShowing());
            // cancel(), unlike dismiss, runs the dialog's cancel listener, which must cancel the
            // task and clear the pending item.
            waiting.cancel();
            idle();
            assertTrue(task.isCancelled());
            assertNull(activity.trackInfoTask);
            assertNull(activity.pendingTrackItem);
            assertFalse(waiting.isShowing());
        } finally {
            // Closing the socket ends the blocked connection so the cancelled task can return.
            silent.close();
        }
        // Waits up to 500 polls, 20 ms apart, for the task's work to return after the socket
        // closes.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        // A cancelled task must neither open the info dialog nor record a failed address.
        assertFalse(activity.showingTrackInfo);
        assertNull(activity.lastTrackInfoUri);
    }

    /** Long-press menu of the track's row, then its "Track info" entry. */
    private void selectTrackInfo(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the row's context menu as a long press would. The entry is then found by its
        // title text and handed to the activity as if it had been tapped.
        list.getChildAt(position).createContextMenu(menu);
        String title = activity.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle().toString())) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no track info entry");
    }

    /** Selects "Track info" and waits for the info dialog. */
    private Dialog trackInfo(int position) throws InterruptedException {
        selectTrackInfo(position);
        // Up to 500 polls, 20 ms apart, about ten seconds in all. Only an AlertDialog that is
        // showing ends the wait.
        for (int i = 0; i < 500; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no track info dialog");
    }

    private static void close(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Also fails the test when the row is hidden, so a missing value cannot pass as an empty
        // text.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
