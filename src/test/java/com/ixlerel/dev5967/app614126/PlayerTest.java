/*
 * Drives the main activity against its playback and cache services, which ServiceHost binds and
 * runs, under Robolectric. setUp binds the services, builds the activity, drains its first service
 * start and hands over the shipped playlist before the first layout at 480 by 1600. Each test acts
 * through clicks, options items or context items, then calls deliver: host.run first, then the
 * main looper is idled. Only then does it check service state, saved preferences or views. Every
 * media source reports a 60-second duration, which the timing checks rely on.
 */
package com.ixlerel.dev5967.app614126;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The main screen's playback jobs with its services bound and started as Android would do it
 * (ServiceHost); Robolectric's MediaPlayer plays every source for a minute.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private Application app;
    private ServiceHost host;
    private AudioService service;
    private ActivityController<Audioplayer_1583008823_85665d5011> controller;
    private Audioplayer_1583008823_85665d5011 activity;
    /**
     * The playlist handed over in setUp; tests read it and set its current track directly.
     */
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every source reports a 60,000 ms duration and no preparation delay, so playback starts
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A bundled track reaches the player as a file descriptor; name it by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Bound before the activity is built, so the activity's bindService calls find the
        // services' binders.
        host = new ServiceHost(app).bindPlayerServices();
        service = host.get(AudioService.class);
        controller = Robolectric.buildActivity(Audioplayer_1583008823_85665d5011.class).setup();
        activity = controller.get();
        // The loop body is empty on purpose: it throws away the queued starts, so the refresh test
        // later sees only the start it causes.
        while (shadowOf(app).getNextStartedService() != null) {
            // the manager's first LOAD; its result is given below
        }
        // The manager's PLAYLIST_EXPANDED with the shipped arrays as they are (nothing fetched).
        playlist = ServiceHost.handOverShippedPlaylist(activity,
                Audioplayer_1583008823_85665d5011_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        // 1600 pixels is tall enough for all the rows the tests touch, up to row 3.
        layOut(1600);
    }

    @After
    public void tearDown() {
        // The file-descriptor transform is static, so it is undone to keep it out of later tests.
        DataSource.reset();
    }

    @Test
    public void tappingARowPlaysItsTrack() throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Child 1 is the second row, whose track is Evening Tone.
        list.getChildAt(1).performClick();
        deliver();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Evening Tone", service.getCurrentItem().title);
        assertTrue(playlist.isCurrentTrack(1));
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseResumesWhereItWasThenNextPreviousAndStop() throws Exception {
        click(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The time is refreshed once a second, so it trails the player (5.03 s) by under a second.
        assertEquals("0:04", text(R.id.time_current));
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        // At least 5000 ms after resuming shows playback went on from where it paused instead of
        // restarting at 0.
        assertTrue(service.getCurrentPosition() >= 5000);
        // The user drags the seek bar to half a minute.
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Progress is in milliseconds; fromUser is true, as for a drag.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle(); // the player finishes the seek
        // A 500 ms tolerance allows for playback running on after the seek.
        assertEquals(30000, service.getCurrentPosition(), 500);
        assertEquals("0:30", text(R.id.time_current));

        // Next moves from track 0 to 1, and prev comes back to 0.
        click(R.id.next);
        assertEquals("Evening Tone", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Morning Tone", service.getCurrentItem().title);
        assertEquals("Morning Tone", text(R.id.track_title));

        shadowOf(activity).clickMenuItem(R.id.stop);
        deliver();
        assertEquals(AudioService.State.Stopped, service.getState());
        // After a stop the title shows the no_track string and the time is back at 0:00.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreSaved() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences(
                "com.ixlerel.dev5967.app614126.AudioActivity", 0);
        // The first four row titles in sequential order, compared later with the shuffled and
        // restored orders.
        String[] shown = {rowTitle(0), rowTitle(1), rowTitle(2), rowTitle(3)};
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // moved ends at the first row whose title differs from the saved one. If the first two
        // match but the third differs, moved is 2.
        int moved = 0;
        while (playlist.getTrack(moved).title.equals(shown[moved])) {
            // All four rows unchanged means the shuffle kept that order, so the menu shuffles
            // again and the scan restarts from row 0.
            if (++moved == shown.length) { // the shuffle kept the order: shuffle again
                shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
                moved = 0;
            }
        }
        // The rows show the new order at once, and a tapped row plays the track it shows.
        layOut(1600);
        String title = rowTitle(moved);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(moved).performClick();
        deliver();
        assertEquals(title, service.getCurrentItem().title);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        // After shuffle is off and the list is laid out again, row moved must show its original
        // title once more.
        layOut(1600);
        assertEquals(shown[moved], rowTitle(moved));
    }

    @Test
    public void contextMenuPlaysPausesResetsAndStopsTheCurrentRowOnly() throws Exception {
        // Reset-progress is checked against the cache service's stored progress for track 0.
        AudioCacheService cache = host.get(AudioCacheService.class);
        // Each group number picks the action, as the trailing comments show, and the second
        // argument is the row.
        select(14, 0); // play
        assertEquals(AudioService.State.Playing, service.getState());
        select(16, 1); // pause on a row that is not playing
        assertEquals(AudioService.State.Playing, service.getState());
        select(16, 0);
        assertEquals(AudioService.State.Paused, service.getState());
        // 20,000 ms of progress is stored so the reset has something to clear.
        cache.setProgress(playlist.getTrackUri(0), 20000);
        select(18, 0); // reset progress
        assertEquals(0, cache.getItem(playlist.getTrackUri(0)).progress);
        select(17, 0); // stop
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void shareFromTheOptionsAndTheContextMenu() throws Exception {
        click(R.id.play);
        shadowOf(activity).clickMenuItem(R.id.share);
        // Takes the share intent the options item just started.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Morning Tone", send.getStringExtra(Intent.EXTRA_TEXT));

        // A stream's row shares its title and its address.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Row 2 is a stream; its menu is built and the item whose title is the share string is
        // selected.
        activity.populateContextMenu(menu, 2);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().equals(activity.getString(R.string.audio_context_menu_share))) {
                activity.onContextItemSelected(item);
            }
        }
        send = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Local Radio http://localhost:8000/stream",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackScrollsThereOrSaysThereIsNone() {
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // No track is current yet, so a toast is shown instead of scrolling.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // At 400 pixels only two rows fit, so row 3 is not fully visible.
        layOut(400);
        assertTrue(rows().findLastCompletelyVisibleItemPosition() < 3);
        // With track 3 current, the menu item must scroll instead of showing a toast.
        playlist.setCurrentTrack(3);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertNull(ShadowToast.getLatestToast());
        layOut(400);
        assertEquals(3, rows().findLastCompletelyVisibleItemPosition());
    }

    @Test
    public void refreshAsksTheManagerToExpandAgain() {
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // setUp emptied the queue, so this is the start caused by the refresh item.
        Intent expand = shadowOf(app).getNextStartedService();
        assertEquals(Audioplayer_1583008823_85665d5011_PlaylistManager.ACTION_EXPAND, expand.getAction());
        assertTrue(expand.getBooleanExtra(
                Audioplayer_1583008823_85665d5011_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
    }

    @Test
    public void recreatedScreenShowsThePlayingTrackAgain() throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(1).performClick();
        deliver();
        // Set directly so the test can check the value survives recreation.
        activity.lastTrackInfoUri = "http://127.0.0.1:1/s";
        layOut(400);
        // At 400 pixels high, scrolling to row 3 leaves the first fully visible row past 0; that
        // row is compared after recreation.
        list.scrollToPosition(3);
        layOut(400);
        int first = rows().findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        controller.recreate();
        // recreate builds a new activity, so the field must be fetched again.
        activity = controller.get();
        // The old screen's SAVE and the new one's LOAD run; the loaded playlist meets the service.
        deliver();
        layOut(400);
        // The new screen must come back to the same scroll position.
        assertEquals(first, rows().findFirstCompletelyVisibleItemPosition());
        assertEquals("http://127.0.0.1:1/s", activity.lastTrackInfoUri);
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(activity.findViewById(R.id.seekbar).isEnabled());
        assertTrue(service.getPlaylist().isCurrentTrack(1));
    }

    /** Lays the screen out 480 pixels wide; 400 high shows only two of the rows. */
    private void layOut(int height) {
        // Measuring and laying out the decor view directly gives exact sizes without waiting for
        // the looper.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, height);
    }

    private LinearLayoutManager rows() {
        return (LinearLayoutManager) ((RecyclerView) activity.findViewById(R.id.recycler))
                .getLayoutManager();
    }

    /**
     * The item id is the row and the group id picks the action; onContextItemSelected must report
     * the item as handled.
     */
    private void select(int group, int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
        deliver();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        deliver();
    }

    /**
     * Services run first so the results they post to the main looper are handled by the idle that
     * follows.
     */
    private void deliver() throws Exception {
        host.run();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Children are the laid-out row views, so child index equals row only while the list is
     * scrolled to the top.
     */
    private String rowTitle(int row) {
        return ((TextView) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row)
                .findViewById(R.id.audio_row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
