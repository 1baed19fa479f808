/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. LOAD reads a file through a PlaylistStore
 * and makes the result the shared static current playlist. EXPAND rebuilds that playlist from four
 * string-array resources through a PlaylistExpander, and SAVE writes it back to a file. Each step
 * goes through setStatus, which also stores the status in private shared preferences so other
 * components can poll it with the static helpers. CANCEL acts on the main thread in onStartCommand
 * and signals the worker through volatile fields.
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

public class Audioplayer_1583008658_9b837a55e2_PlaylistManager extends IntentService {
    /**
     * Actions add "action." and broadcasts add "broadcast." to this prefix, so a request name can
     * never equal a broadcast name.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev5967.app614126.Audioplayer_1583008658_9b837a55e2.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Extra keys use a shorter prefix than the actions, and the same keys are read from requests
     * and written into outgoing broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.ixlerel.dev5967.app614126.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A zero max age turns off the staleness check in loadPlaylist, so a load built here accepts a
     * file of any age. An intent without this extra gets 86400000 ms (one day) instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent load = new Intent(ACTION_LOAD, null, context, Audioplayer_1583008658_9b837a55e2_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return load;
    }

    /**
     * The status lives in a private preferences file under one key, so it can be read without a
     * running service instance.
     */
    private static final String STATE_PREF_NAME = "com.ixlerel.dev5967.app614126.Audioplayer_1583008658_9b837a55e2.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * These fields are written on the worker thread and read on the main thread in onStartCommand
     * and onDestroy, which is why they are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by a successful LOAD or EXPAND and by setCurrentPlaylist. EXPAND and SAVE act on it, so
     * one of those must come first, or they end in ERROR_EXPANDING or ERROR_SAVING.
     */
    static private Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1583008658_9b837a55e2_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1583008658_9b837a55e2_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1583008658_9b837a55e2_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every result goes through this manager, so broadcasts stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending save is left to finish; other store work is cancelled
        if (status != PlaylistStatus.SAVING && store != null && (store.isReading() || store.isWriting())) {
            store.state = Playlist.PlaylistStore.PlaylistLoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while a read or expansion is still running on the worker.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // The only write to this flag sets it to true. After a CANCEL, every later LOAD or
                // EXPAND handled by this instance reports cancellation.
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.PlaylistLoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // The CANCEL intent still goes to super below and gets queued, so it later reaches
                // the empty branch in onHandleIntent.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than one day, or one dated in the future, is
                // reported as STALE.
                final long maxCacheAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                Playlist playlist = null;
                // A null or empty filename skips the store entirely and ends in ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxCacheAgeMillis);
                    // This check runs after the load, so a cancel that arrives during the read
                    // gives CANCELLED_LOADING and an error broadcast instead of NOT_LOADED. A
                    // cancelled expander from an earlier EXPAND in this instance also counts.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                    return;
                }

                // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    final Intent response = new Intent();
                    response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra(EXTRA_STATUS, status.name());
                    response.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(response);
                }
                else {
                    if (playlist != null) {
                        final Intent response = new Intent();
                        response.setAction(BROADCAST_PLAYLIST_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only on success and before the
                        // broadcast, so a receiver that calls getCurrentPlaylist sees the new
                        // playlist.
                        currentPlaylist = playlist;
                        response.putExtra(EXTRA_FILENAME, filename);
                        response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(response);
                    }
                }
            }
            else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Copying the static into a local keeps this request on one playlist even if
                    // another component swaps it midway.
                    final Playlist playlist = currentPlaylist;
                    String playlistId = null;
                    Playlist expandedPlaylist = null;
                    if (playlist != null) {
                        playlistId = playlist.id;
                        // A missing id defaults to 0, which names no resource, and getStringArray
                        // throws Resources.NotFoundException for an unknown id. Callers must
                        // supply all four ids.
                        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        boolean save = false;
                        // A null filename also passes this test. With the save extra true,
                        // savePlaylist then rejects the null name and the request ends in
                        // ERROR_SAVING after EXPANDED.
                        if (!"".equals(filename)) {
                            save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        }
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                            broadcastError(null, playlist.id);
                            return;
                        }
                        else {
                            if (playlist != null) {
                                final Resources res = getResources();
                                if (res != null) {
                                    // A new expander is made for each request and kept in the
                                    // field so that CANCEL and onDestroy can stop it.
                                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                                    if (expander != null) {
                                        final String[] files = res.getStringArray(filesResId);
                                        final String[] titles = res.getStringArray(titlesResId);
                                        final String[] descriptions = res.getStringArray(descriptionsResId);
                                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                                        // The constructor takes only the id and title, so the
                                        // remaining metadata is copied over before expanding.
                                        expander.creator = playlist.creator;
                                        expander.image = playlist.image;
                                        expander.annotation = playlist.annotation;
                                        expander.info = playlist.info;
                                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                                    }
                                }
                            }
                        }
                        // A cancel that arrives during expand is caught here, and no expanded
                        // playlist is published.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                            broadcastError(null, playlistId);
                            return;
                        }
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist before it replaces the
                            // current one and before receivers are told.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                final Intent response = new Intent();
                                response.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                response.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                response.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                broadcastManager.sendBroadcast(response);
                            }
                            // The save runs after the EXPANDED broadcast, so the final status
                            // becomes SAVED or ERROR_SAVING, and receivers get a separate SAVED or
                            // ERROR broadcast.
                            if (save) {
                                savePlaylist(expandedPlaylist, filename);
                            }

                            return;
                        }

                        // Reached when getResources returned null or the expansion produced no
                        // playlist. The error carries the playlist id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else {
                        // There is no current playlist to expand, so the error carries neither a
                        // filename nor an id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, null);
                        return;
                    }
                }
                else {
                    if (ACTION_SAVE.equals(action)) {
                        setStatus(PlaylistStatus.SAVING);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // SAVE writes whatever the current playlist holds at this moment. A null
                        // playlist ends in ERROR_SAVING.
                        savePlaylist(currentPlaylist, filename);
                    }
                    else {
                        // Cancellation is handled in onStartCommand
                        if (ACTION_CANCEL.equals(action)) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a playlist only when the read succeeds, is not cancelled and passes the age check.
     * Every null result except cancellation leaves a distinct status: ERROR_LOADING, STALE or
     * NOT_FOUND.
     */
    private Playlist loadPlaylist(final String filename, final long maxCacheAgeMillis) {
        Playlist playlist = null;

        // The field is replaced so that CANCEL and onDestroy act on the store doing this read.
        store = new Playlist.PlaylistStore();
        if (store == null) {
            return playlist;
        }
        try {
            // The time is taken before the read, so time spent reading does not count toward the
            // file's age.
            final long now = System.currentTimeMillis();

            store.read(this, filename);
            // A cancelled store returns null and leaves the status at LOADING; a failed one
            // returns null with ERROR_LOADING.
            if (store.isCancelled()) {
                return playlist;
            }
            if (store.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // For example, with now 10,000 and a timestamp of 4,000, the age is 6,000, which is
            // STALE under a max age of 5,000. A timestamp of 12,000 gives an age of -2,000, which
            // is also STALE.
            final long age = now - store.timestamp;

            // A positive max age rejects files that are too old or dated in the future
            if (maxCacheAgeMillis > 0 && (age < 0L || age > maxCacheAgeMillis)) {
                setStatus(PlaylistStatus.STALE);

                return playlist;
            }

            playlist = store.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before onHandleIntent publishes the playlist and
            // broadcasts LOADED.
            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Shared by SAVE and by EXPAND with saving turned on. Success sends a SAVED broadcast, and
     * every other path ends in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        // Requires a non-null playlist and a non-empty filename. Otherwise it falls straight
        // through to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // The status is set again here because the EXPAND path calls this directly, and
            // onDestroy relies on SAVING to let the write finish.
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if (store == null) {
                return;
            }

            try {
                store.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on bad input or after an IOException from write.
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * The in-memory field is updated first, so broadcastError reads the new status even if the
     * preferences cannot be opened.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS_PREF_KEY, status);
    }

    private void saveStatusPref(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(STATE_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(STATE_PREF_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read the stored status, not a live service, so they reflect the most recent
     * setStatus call.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The saved broadcast carries only the filename. The playlist id is not included.
     */
    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name is always included so receivers can tell a cancellation from a failure. The
     * filename and the id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
