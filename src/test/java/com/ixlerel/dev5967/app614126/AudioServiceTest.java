/*
 * Drives one AudioService under Robolectric by calling onStartCommand directly and then draining
 * the paused main looper, so that posted callbacks run. Every source is faked to last 1000 ms, so
 * advancing the looper past that finishes the current track. Errors reach the test only as local
 * ERROR broadcasts, which are collected in order in errors. setUp installs the media fakes before
 * the service is built, so every player the service creates is covered.
 */
package com.ixlerel.dev5967.app614126;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService's rules: what follows a finished track, bad sources, PLAY for another playlist. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private Application app;
    private AudioService service;
    private final List<String> errors = new ArrayList<>();
    /**
     * The shadow of the most recently created MediaPlayer, kept so a test can raise errors on the
     * player the service is using now.
     */
    private ShadowMediaPlayer lastPlayer;

    @Before
    public void setUp() {
        ServiceHost.forgetEarlierTests();
        app = RuntimeEnvironment.getApplication();
        // Every source plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Must be set before the service creates any player; otherwise lastPlayer stays null.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        service = Robolectric.buildService(AudioService.class).create().get();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records only the message extra of each ERROR broadcast, so tests compare lists
                // of messages.
                errors.add(intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.ERROR_MESSAGE"));
            }
        }, new IntentFilter("com.ixlerel.dev5967.app614126.broadcast.ERROR"));
    }

    @Test
    public void aFinishedTrackIsFollowedAsTheRepeatModeSays() {
        service.setPlaylist(remotePlaylist("p", "A", "B"));
        play(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        // The first finish moves from A to B, and B starts on its own.
        finishTrack();
        assertEquals("B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        // OFF: the last track ends the playback.
        finishTrack();
        // Both the service and the playlist record the stop.
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(AudioService.State.Stopped, service.getPlaylist().state);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // After the stop, PLAY starts B again.
        play(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        // ONE_TRACK replays B instead of moving on or stopping.
        finishTrack();
        assertEquals("B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last track, B, back to A.
        finishTrack();
        assertEquals("A", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aBadSourceStopsWithAnErrorBroadcast() {
        Playlist playlist = new Playlist("p", "p", Arrays.asList(
                new AudioItem("Gone", "missing.wav", "", AudioItem.Type.ASSET),
                new AudioItem("Down", "http://127.0.0.1:9/down.wav", "", AudioItem.Type.REMOTE)));
        playlist.folder = "Audioplayer_1583008823_85665d5011/playlist_3";
        service.setPlaylist(playlist);
        // A bundled track that is not in the assets fails when it is opened.
        play(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        assertEquals(AudioService.State.Stopped, service.getState());
        // Only one message so far, since the remote track has not been tried yet.
        assertEquals(Arrays.asList("Unable to play Gone"), errors);

        // A remote file whose server fails while the player prepares it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, -1));
        play(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        assertEquals(AudioService.State.Preparing, service.getState());
        // Calls the error listener of the player the service created for Down.
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        // Drains the looper so any work the error listener posted runs before the checks.
        idle();
        assertEquals(AudioService.State.Stopped, service.getState());
        // Messages build up in order across both steps.
        assertEquals(Arrays.asList("Unable to play Gone", "Unable to play Down"), errors);
    }

    @Test
    public void playForAnotherPlaylistLoadsItThenPlays() throws Exception {
        Playlist saved = remotePlaylist("saved", "A", "B");
        // Written to a file first, so the manager's LOAD can read it back by name.
        new Playlist.PlaylistStore(saved).write(app, "saved.json");
        service.setPlaylist(remotePlaylist("current", "X"));
        Intent load = Audioplayer_1583008823_85665d5011_PlaylistManager.createLoadIntent(app, "saved.json");
        // PLAY names a playlist other than the current one and carries a PendingIntent that loads
        // it. Track index 1 is B.
        play(new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "saved")
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX,
                        Audioplayer_1583008823_85665d5011_PlaylistManager.getActionPrefix())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(app, 1, load, 0)));
        // The service stays stopped until the requested playlist arrives.
        assertTrue(service.isStopped());

        // The load intent reached the manager; its LOAD hands the playlist over and broadcasts.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(Audioplayer_1583008823_85665d5011_PlaylistManager.ACTION_LOAD, sent.getAction());
        // Robolectric only records started services, so the manager is built here and its
        // onHandleIntent runs on this thread.
        Robolectric.buildService(Audioplayer_1583008823_85665d5011_PlaylistManager.class, sent)
                .create().get().onHandleIntent(sent);
        // Drains the looper so the manager's broadcast is delivered. After that, AudioService
        // holds the saved playlist and plays index 1.
        idle();
        assertEquals("saved", service.getPlaylist().id);
        assertEquals("B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    private static Playlist remotePlaylist(String id, String... titles) {
        List<AudioItem> tracks = new ArrayList<>();
        for (String title : titles) {
            // Remote items at a local address. ShadowMediaPlayer supplies their media info, so no
            // data is fetched.
            tracks.add(new AudioItem(title, "http://127.0.0.1:9/" + title + ".wav", "",
                    AudioItem.Type.REMOTE));
        }
        return new Playlist(id, id, tracks);
    }

    private void play(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void finishTrack() {
        // 1001 ms is just past the 1000 ms duration set in setUp, so the track completes. The
        // extra idle runs whatever completion posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
