/*
 * Opens the main activity with AudioService and AudioCacheService bound, and shows a two-track
 * remote playlist. Menu actions are driven through onContextItemSelected, using a group id for the
 * action and the item id for the track position. Outcomes are read from awaited broadcasts, from
 * the cache service's state and from files on disk. AsyncTasks run inline for these tests, and the
 * executor is reset afterwards so later tests get the default again.
 */
package com.ixlerel.dev5967.app614126;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.ixlerel.dev5967.app614126.CacheItem.Status;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The screen's download groups of onContextItemSelected and its cache pass. */
public class CacheScreenTest extends CacheTestBase {
    /**
     * Group ids of the context menu actions; they must match the ones the activity's
     * onContextItemSelected handles.
     */
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int DELETE_FILE = 19;

    private Audioplayer_1583008823_85665d5011 activity;
    private AudioCacheService cache;
    private String[] uris;

    @Before
    public void openScreen() {
        // the cache pass runs where it is started, so its outcome can be read right after
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Both services are bound before the activity is built, so it can reach them during setup.
        bind(AudioService.class, P + "audio.action.START");
        bind(AudioCacheService.class, P + "AudioCache.action.START");
        cache = service(AudioCacheService.class);
        activity = Robolectric.buildActivity(Audioplayer_1583008823_85665d5011.class).setup().get();
        // Position 0 is /a.mp3 and position 1 is /slow.mp3 in the playlist built from these.
        uris = new String[]{url("/a.mp3"), url("/slow.mp3")};
        showPlaylist();
    }

    @After
    public void resetExecutor() {
        ShadowPausedAsyncTask.reset();
    }

    /** The playlist manager's LOAD result, handed over as the manager does. */
    private void showPlaylist() {
        // Sets the playlist before sending PLAYLIST_LOADED, then drains the main looper so the
        // activity's receiver, and with it the cache pass, runs before the caller continues.
        Audioplayer_1583008823_85665d5011_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("cache-test", "Cache").expand(uris,
                        new String[]{"A", "Slow"}, new String[]{"", ""},
                        new String[]{"remote", "remote"}).toPlaylist());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                Audioplayer_1583008823_85665d5011_PlaylistManager.ACTION_PLAYLIST_LOADED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void select(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        // The activity must report each selected item as handled.
        assertTrue(activity.onContextItemSelected(item));
    }

    @Test
    public void downloadThenDeleteTheCachedFile() throws Exception {
        select(DOWNLOAD, 0);
        // The DOWNLOADED broadcast carries the path the file was saved to.
        File file = new File(await(AC + "DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertTrue(file.exists());
        assertTrue(cache.isCached(uris[0]));

        select(DELETE_FILE, 0);
        await(AC + "DELETED");
        assertFalse(file.exists());
        assertFalse(cache.isCached(uris[0]));
    }

    @Test
    public void cancelDownloadStopsIt() throws Exception {
        select(DOWNLOAD, 1);
        // Waits for progress first, so the cancel reaches a download that is already running.
        await(FD + "PROGRESS");
        select(CANCEL_DOWNLOAD, 1);
        await(FD + "CANCELLED");
        slowRelease.countDown();

        // The partial file disappears some time later, so this polls instead of checking once.
        until(() -> !new File(cache.getFilePath(uris[1])).exists());
        assertEquals(Status.CANCELLED, cache.getItem(uris[1]).status);
        // A cancelled download never reports DOWNLOADED.
        assertNull(find(AC + "DOWNLOADED"));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() throws Exception {
        runnable.add(AudioService.class.getName());
        // A 60 s duration for the downloaded URI keeps playback from finishing during the test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uris[0]),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService player = service(AudioService.class);
        select(DOWNLOAD_AND_PLAY, 0);
        // Playback waits for the download, so it has not begun right after the menu action.
        assertFalse(player.isPlaying());

        await(AC + "DOWNLOADED");
        // Playback starts some time after DOWNLOADED, so this polls.
        until(player::isPlaying);
        assertEquals(uris[0], player.getCurrentItem().uri);
    }

    @Test
    public void theCachePassTrustsADownloadedFlagOnlyWhileItsFileExists() throws Exception {
        select(DOWNLOAD, 0);
        File file = new File(await(AC + "DOWNLOADED").getStringExtra(X + "TO_PATH"));
        // Showing the playlist again reruns the cache pass while the file is present.
        showPlaylist();
        assertTrue(cache.isCached(uris[0]));

        // With the file gone, the next pass no longer counts the item as cached, even though its
        // record said downloaded.
        file.delete();
        showPlaylist();
        assertFalse(cache.isCached(uris[0]));
    }
}
