/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. onHandleIntent picks the branch from the intent action: load reads a
 * PlaylistStore and rejects data that is too old; expand builds a new playlist from four
 * string-array resources plus the current playlist's metadata, and can save the result; save
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so the static helpers can read progress from any
 * ContextWrapper. Cancel requests arrive on the main thread and set flags on the store and
 * expander, which the worker checks after its blocking call returns.
 */
package com.ixlerel.dev5967.app614126;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583008823_85665d5011_PlaylistManager extends IntentService {
    public static final String ACTION_PREFIX = "com.ixlerel.dev5967.app614126.Audioplayer_1583008823_85665d5011.PlaylistManager."; //$NON-NLS-1$
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$
    public static final String EXTRA_FILENAME = "com.ixlerel.dev5967.app614126" + ".PlaylistManager.extra.FILENAME"; //$NON-NLS-1$ //$NON-NLS-2$
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5967.app614126" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5967.app614126" + ".PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$ //$NON-NLS-2$
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5967.app614126" + ".PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$ //$NON-NLS-2$
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5967.app614126" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$ //$NON-NLS-2$
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5967.app614126" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$ //$NON-NLS-2$
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5967.app614126" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast."; //$NON-NLS-1$
    public static final String EXTRA_STATUS = "com.ixlerel.dev5967.app614126" + ".PlaylistManager.extra.STATUS"; //$NON-NLS-1$ //$NON-NLS-2$
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5967.app614126" + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED"; //$NON-NLS-1$
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; //$NON-NLS-1$
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED"; //$NON-NLS-1$
    public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR"; //$NON-NLS-1$
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$
    private static final String PREFS_STATUS = "STATUS"; //$NON-NLS-1$
    /**
     * Static, so it is shared across service instances in the process. Load and expand broadcasts
     * replace it, expand reads it as its source, and save writes it out.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus. Broadcasts send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audioplayer_1583008823_85665d5011_PlaylistManager() {
        super(Audioplayer_1583008823_85665d5011_PlaylistManager.class.getSimpleName());
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A store that is reading or writing is marked cancelled, unless the status is SAVING. A
     * running or pending expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING
                && playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
            playlistStore.state = Playlist.PlaylistStore.PlaylistLoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel can reach work that is
     * already blocking the worker. The intent is still passed to super, so ACTION_CANCEL also
     * reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.PlaylistLoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the default is 86400000 ms, which is 24 hours.
            // createLoadIntent passes 0, and 0 turns off the age check in loadPlaylistFile.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylistFile(filename, maxAge);
            // Cancellation is checked before the null test because a cancelled read also returns
            // null. Without this order, a cancel would be reported as PLAYLIST_NOT_LOADED instead
            // of an error carrying CANCELLED_LOADING.
            if (cancelled
                    || (playlistStore != null && playlistStore.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // loadPlaylistFile has already set the reason in status: STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (playlist == null) {
                this.broadcastPlaylistNotLoaded(filename);
                return;
            }
            this.broadcastPlaylistLoaded(playlist, filename);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist loadedPlaylist = getCurrentPlaylist();
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is captured up front, so the error broadcasts below can name the playlist
            // that expansion started from.
            final String loadedPlaylistId = loadedPlaylist.id;
            // Callers must supply all four ids as string-array resources, because each one is
            // passed to getStringArray.
            final int filesResId = intent.getIntExtra(Audioplayer_1583008823_85665d5011_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(Audioplayer_1583008823_85665d5011_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(Audioplayer_1583008823_85665d5011_PlaylistManager.EXTRA_FILENAME);
            // A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING
            // after the expanded broadcast has been sent.
            final boolean save = !"".equals(filename) //$NON-NLS-1$
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            } else if (loadedPlaylist != null) {
                final Resources res = getResources();
                if (res != null) {
                    // The expander is stored in the field before it runs, so onStartCommand or
                    // onDestroy can cancel it during expand.
                    this.playlistExpander = new Playlist.PlaylistExpander(
                            loadedPlaylist.id,
                            loadedPlaylist.title
                    );
                    if (playlistExpander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Creator, image, annotation and info are copied from the loaded playlist,
                        // so the expanded playlist keeps that metadata.
                        playlistExpander.creator = loadedPlaylist.creator;
                        playlistExpander.image = loadedPlaylist.image;
                        playlistExpander.annotation = loadedPlaylist.annotation;
                        playlistExpander.info = loadedPlaylist.info;
                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                    }
                }
            }
            // Cancellation takes priority, so a cancelled expansion reports CANCELLED_EXPANDING
            // even if a playlist came back.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylistId);
            } else if (expandedPlaylist != null) {
                // AudioService is told before the broadcast. broadcastPlaylistExpanded replaces
                // currentPlaylist, and only then does the save run, so SAVING and SAVED statuses
                // follow EXPANDED.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                this.broadcastPlaylistExpanded(expandedPlaylist);
                if (save) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, loadedPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current at this moment. A null current playlist or
            // filename ends in ERROR_SAVING and an error broadcast.
            savePlaylist(getCurrentPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Returns null for stale, missing, unreadable, failed or cancelled reads. Only FRESH loads
     * reach AudioService. A cancelled read without an exception sets no status here.
     */
    private Playlist loadPlaylistFile(String filename, long maxAge) {
        // A fresh store is made for each load and kept in the field, so the cancel paths can reach
        // the read in progress.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore == null) return null;

        try {
            // The time is taken before the read, so time spent reading does not count toward the
            // age.
            final long now = System.currentTimeMillis();
            playlistStore.read(this, filename);
            if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                final long age = now - playlistStore.timestamp;
                // Example: with maxAge 86400000 and a timestamp 25 hours old, age is 90000000,
                // which exceeds maxAge, so the result is STALE. A timestamp in the future gives a
                // negative age, which is also stale. A maxAge of 0 or less skips this check.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                final Playlist playlist = playlistStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } else if (playlistStore.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new store wraps the playlist and replaces the field. While status is SAVING,
        // onDestroy leaves it alone.
        playlistStore = new Playlist.PlaylistStore(playlist);
        if (playlistStore == null) return;
        try {
            playlistStore.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field serves this instance's broadcasts. The preference copy serves the static getters,
     * which have no service instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREFS_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        final String NAME = "com.ixlerel.dev5967.app614126.Audioplayer_1583008823_85665d5011.PlaylistManager";
        final SharedPreferences prefs = getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (prefs == null) return;
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread before the next step runs.
        editor.commit();
    }

    /**
     * Returns UNKNOWN when the key has never been written. storeStatus stores status.name(), which
     * valueOf maps back to the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final String NAME = "com.ixlerel.dev5967.app614126.Audioplayer_1583008823_85665d5011.PlaylistManager";
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains(PREFS_STATUS)) return status;
        status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSavingOrExpanding also counts it as saving.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age is 0, so the age check is skipped and any readable file loads, however old.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1583008823_85665d5011_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get this
     * playlist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist == null) return;
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist == null) return;
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name carries the reason. The filename and id are added only when non-null, so
     * receivers must check whether each one is present.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }
}
