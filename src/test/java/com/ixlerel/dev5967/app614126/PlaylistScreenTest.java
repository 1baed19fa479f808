/*
 * Opens the main screen with ServiceHost running the player services, and checks the rows shown
 * once the shipped playlist has been expanded from a loopback HttpServer serving /playlist.m3u.
 * The Manager subclass rewrites "localhost:8000" in every string array to the server's port, so
 * the shipped URLs reach the test server. After host.run the status must be SAVED and the playlist
 * file must exist. The RecyclerView is then laid out so its rows exist before tap and long-press
 * behaviour is checked.
 */
package com.ixlerel.dev5967.app614126;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen opened with its shipped, expandable playlist: LOAD finds no file, EXPAND fetches
 * the remote playlist entry from a loopback server (on a free port, put in place of the
 * localhost:8000 the arrays name) and the rows show the expanded tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    /** The screen's manager, reading the shipped arrays with localhost:8000 pointed at {@link #port}. */
    public static class Manager extends Audioplayer_1583008823_85665d5011_PlaylistManager {
        /**
         * Read on every getStringArray call, so setting it after create() still applies to arrays
         * read later, when the jobs run.
         */
        int port;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Each entry from the real resources gets its host and port rewritten; entries
                    // without "localhost:8000" stay unchanged.
                    String[] items = base.getStringArray(id);
                    for (int i = 0; i < items.length; i++) {
                        items[i] = items[i].replace("localhost:8000", "localhost:" + port);
                    }
                    return items;
                }
            };
        }
    }

    @Test
    public void openingTheScreenExpandsThePlaylistAndShowsItsRows() throws Exception {
        // Bound to the address of "localhost" because the rewritten URLs name that host; port 0
        // picks a free one.
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
        server.createContext("/playlist.m3u", exchange -> {
            byte[] body = "#EXTM3U\n#EXTINF:1,Evening Tone (remote)\nevening_tone.wav\n"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            ServiceHost host = new ServiceHost(app).bindPlayerServices();
            Manager manager = Robolectric.buildService(Manager.class).create().get();
            manager.port = server.getAddress().getPort();
            // Puts this instance, which carries the port set above, in the host's services map
            // under the manager class.
            host.services.put(Audioplayer_1583008823_85665d5011_PlaylistManager.class, manager);
            Audioplayer_1583008823_85665d5011 activity = Robolectric
                    .buildActivity(Audioplayer_1583008823_85665d5011.class).setup().get();
            // LOAD finds no file, so the screen asks for EXPAND, which saves the expanded playlist.
            host.run();

            // The status reports the save that followed the expansion.
            assertEquals(PlaylistStatus.SAVED, Audioplayer_1583008823_85665d5011_PlaylistManager.getStatus(app));
            assertTrue(new File(app.getFilesDir(), "Audioplayer_1583008823_85665d5011_playlist.json").exists());
            RecyclerView list = activity.findViewById(R.id.recycler);
            View root = activity.getWindow().getDecorView();
            // RecyclerView creates child views only during layout, so the decor view is measured
            // and laid out before rows are counted.
            layOut(root);
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < list.getChildCount(); i++) {
                titles.add(((TextView) list.getChildAt(i).findViewById(R.id.audio_row_title)).getText().toString());
            }
            // The three shipped rows, then the remote list's single entry titled from its EXTINF
            // line.
            assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "Local Radio", "Evening Tone (remote)"),
                    titles);

            // A tap makes the row the current track; a long press opens that track's context menu.
            list.getChildAt(1).performClick();
            // Notifying the adapter and laying out again rebinds the rows, so the indicators
            // reflect the new current track.
            list.getAdapter().notifyDataSetChanged();
            layOut(root);
            assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.audio_row_indicator).getVisibility());
            assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.audio_row_indicator).getVisibility());
            assertTrue(list.getChildAt(3).performLongClick());
            assertEquals("Evening Tone (remote)", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        } finally {
            server.stop(0);
        }
    }

    /**
     * A fixed 480 by 1600 size, in which all four rows get laid out.
     */
    private static void layOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
    }
}
