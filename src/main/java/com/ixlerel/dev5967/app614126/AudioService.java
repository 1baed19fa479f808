/*
 * Started-and-bound Service that holds at most one MediaPlayer. onStartCommand routes the
 * transport actions. A PLAY either starts a track in the held playlist, or has the playlist's
 * manager load it through a PendingIntent and waits for that manager's PLAYLIST_LOADED broadcast.
 * prepare builds a fresh player from an asset descriptor or a URL, and onPrepared, onCompletion
 * and onError take over from there. Every state change goes through setState, which mirrors it
 * into the playlist and broadcasts it. stop releases the player and calls stopSelf.
 */
package com.ixlerel.dev5967.app614126;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: bundled tracks from the assets under the
 * playlist folder, streams and remote files from their URL. Started with the PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT actions, bound for everything else, and reports by local broadcast. When a
 * track ends the playlist's repeat mode and order pick the next one.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Stopped, Preparing, Playing, Paused
    }

    private static final String PACKAGE = "com.ixlerel.dev5967.app614126";
    public static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    public static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    public static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    public static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    public static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE + ".extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PACKAGE + ".extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";

    /** The playlist a playlist manager last loaded or expanded, handed over before it broadcasts. */
    private static volatile Playlist handedOverPlaylist;

    /** Where the next prepared track starts, in milliseconds; back to 0 once used. */
    public int startPosition;

    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private State state = State.Stopped;
    /**
     * Kept across requests: a PLAY without EXTRA_PLAYER_TYPE reuses the last value, and every
     * state broadcast carries it.
     */
    private int playerType;

    // A PLAY for a playlist the service does not hold waits for its manager's PLAYLIST_LOADED.
    private boolean restartPending;
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private BroadcastReceiver playlistLoadedReceiver;

    static void onPlaylistLoaded(Playlist playlist) {
        // Static and volatile because managers call it without a service instance, and the
        // receiver in loadPlaylistThenPlay reads it later.
        handedOverPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handedOverPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built with this service; clients reach the public
        // methods below through it.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Pausing only from Playing also means the player is non-null; a PAUSE while Preparing
            // or Stopped does nothing.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Before the first track, and past the last one, only ALL_TRACKS wraps; otherwise
            // the current track plays on.
            if (playlist != null && playlist.previousTrack()) {
                prepare(playlist.getCurrentTrack());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL marks a user skip, while onCompletion passes COMPLETED for a track end;
            // Playlist decides how they differ.
            if (playlist != null && playlist.nextTrack(Playlist.SkipReason.MANUAL)) {
                prepare(playlist.getCurrentTrack());
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service, and
        // playback ends.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters any waiting PLAYLIST_LOADED receiver so it cannot fire into a destroyed
        // service; the Stopped broadcast lets the UI reset.
        setRestartPending(false);
        releasePlayer();
        setState(State.Stopped);
        super.onDestroy();
    }

    private void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // The play button sends the playlist's current track, -1 before one is chosen.
        final int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), 0);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // No playlist id means the held playlist; a different id, or no held playlist, needs a
        // load first. For example, holding "a", a PLAY for "b" at track 3 waits for b's load and
        // then plays index 3.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            loadPlaylistThenPlay(intent, playlistId, index);
        } else {
            playTrack(index);
        }
    }

    /**
     * Asks the playlist's manager to load it and plays the track once the manager's
     * PLAYLIST_LOADED broadcast arrives, with the playlist the manager handed over.
     */
    private void loadPlaylistThenPlay(Intent intent, String playlistId, int index) {
        // Drops any earlier wait and its receiver first, so at most one receiver is registered and
        // the latest PLAY wins.
        setRestartPending(false);
        restartPending = true;
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent loadedIntent) {
                final Playlist loaded = handedOverPlaylist;
                // The id check ignores a load of another playlist by the same manager.
                // restartPending ignores a broadcast that arrives after the wait was dropped.
                if (restartPending && loaded != null && pendingPlaylistId.equals(loaded.id)) {
                    setRestartPending(false);
                    setPlaylist(loaded);
                    playTrack(pendingTrackIndex);
                }
            }
        };
        // The request's manager prefix is joined directly, e.g. "x.audio." gives
        // "x.audio.broadcast.PLAYLIST_LOADED".
        final IntentFilter filter = new IntentFilter(
                intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX) + "broadcast.PLAYLIST_LOADED");
        // The managers send their broadcasts in the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent will never load the playlist, so the wait is dropped and
            // the request's title goes into the error message.
            setRestartPending(false);
            sendError(intent.getStringExtra(EXTRA_TITLE));
        }
    }

    /**
     * Resumes when the track is the paused one, otherwise starts it from startPosition.
     */
    private void playTrack(int index) {
        // An out-of-range index or a missing playlist ends the request silently; nothing is
        // broadcast.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        final AudioItem item = playlist.getTrack(index);
        // Resuming needs state Paused and the same type and uri. The same track in any other state
        // is prepared anew, from startPosition.
        if (state == State.Paused && currentItem != null && currentItem.isSameAs(item)) {
            player.start();
            setState(State.Playing);
            return;
        }
        // Set before prepare, because prepare broadcasts TRACK_CHANGED with the playlist's current
        // index.
        playlist.setCurrentTrack(index);
        prepare(item);
    }

    private void prepare(AudioItem item) {
        if (item == null) {
            return;
        }
        // Releases the previous player before creating the new one, so at most one MediaPlayer is
        // held.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is broadcast before the data source is set; a failure below moves on to
        // Stopped through stop().
        setState(State.Preparing);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED)
                .putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentTrackIndex()));
        sendNowPlayingText();
        try {
            if (item.isAsset()) {
                // Bundled tracks lie under the playlist folder, e.g. "audio" + "/" + "a.mp3".
                String path = item.uri;
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    path = playlist.folder + "/" + path;
                }
                final AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The caller may close the descriptor as soon as setDataSource returns;
                    // MediaPlayer no longer needs it.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; the outcome arrives later in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException e) {
            stop();
            sendError(getTitle(item));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) {
            // Seeks before start so the track begins at the saved position; resetting to 0 keeps
            // the next track from inheriting it.
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK plays the track again, ALL_TRACKS wraps after the last one, OFF stops there.
        if (playlist != null && playlist.nextTrack(Playlist.SkipReason.COMPLETED)) {
            prepare(playlist.getCurrentTrack());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        final AudioItem item = currentItem;
        stop();
        sendError(getTitle(item));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance the playlist.
        return true;
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        sendNowPlayingText();
        // stopSelf ends only the started state; while a client stays bound, the service lives on
        // with no player.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // AudioListAdapter draws the current row's icon from playlist.state, so the playlist
            // must follow every change.
            playlist.state = newState;
        }
        broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void sendNowPlayingText() {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, state == State.Stopped ? "" : getTitle(currentItem)));
    }

    private void sendError(String title) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_cannot_play, title)));
    }

    private static String getTitle(AudioItem item) {
        if (item == null) {
            return "";
        }
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * True while a PLAY waits for its playlist to load; false drops that wait, so a later
     * PLAYLIST_LOADED starts nothing.
     */
    public void setRestartPending(boolean restartPending) {
        // Setting true only raises the flag; loadPlaylistThenPlay registers the receiver.
        this.restartPending = restartPending;
        if (!restartPending && playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
    }

    public State getState() {
        return state;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /** True when the current track comes over the network, not from the bundled assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** True once the current track is prepared, while it plays or is paused. */
    public boolean isTrackLoaded() {
        // Preparing is excluded because MediaPlayer's position, duration and seek are valid only
        // once the player is prepared.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    /** The current track's title, the no_track text when nothing is playing. */
    public String getNowPlayingText() {
        if (state == State.Stopped || currentItem == null) {
            return getString(R.string.no_track);
        }
        return getTitle(currentItem);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The position in the current track in milliseconds, -1 when no track is loaded. */
    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /** The current track's length in milliseconds, -1 when no track is loaded. */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isTrackLoaded()) {
            player.seekTo(position);
            // The broadcast carries the requested position, not one read back from the player.
            broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED)
                    .putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist the mode is not stored, and getRepeatMode then reports OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlayMode getShuffleMode() {
        // Reports the playlist's PlayMode, or SEQUENTIAL when there is no playlist.
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
