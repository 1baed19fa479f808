/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * to in-process receivers through local broadcasts. Every status change is also written to private
 * shared preferences, so other components can query it through getStatus without binding to the
 * service. Load reads a Playlist.PlaylistStore, checks its age and publishes the result as the
 * static current playlist. Expand builds a new playlist from four string-array resources plus the
 * current playlist's metadata, and can then save it; save writes the current playlist. Cancel
 * requests arrive in onStartCommand on the main thread and set volatile state that the worker
 * checks between steps, so expand and save depend on whatever an earlier load or
 * setCurrentPlaylist left behind.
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

public class Audioplayer_1583010642_3e0403f7f3_PlaylistManager extends IntentService {

    /**
     * Shared prefix for action and broadcast names; getActionPrefix returns it unchanged.
     */
    private static final String NAME_PREFIX = "com.ixlerel.dev5967.app614126.Audioplayer_1583010642_3e0403f7f3.PlaylistManager.";

    /**
     * Name of the private preferences file that holds only the persisted status under
     * PREF_KEY_STATUS.
     */
    private static final String SHARED_PREFS_NAME = "com.ixlerel.dev5967.app614126.Audioplayer_1583010642_3e0403f7f3.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Extras use a shorter prefix than actions and broadcasts, so callers and receivers must use
     * these constants rather than build the names themselves.
     */
    private static final String EXTRA_PREFIX = "com.ixlerel.dev5967.app614126.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Read from incoming load, expand and save intents, and echoed back in loaded, not-loaded,
     * saved and some error broadcasts.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Read only by load; a value of zero or below skips the age check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Honoured only by expand; when true, the expanded playlist is written to EXTRA_FILENAME
     * afterwards.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String BROADCAST_PREFIX = NAME_PREFIX + "broadcast.";
    /**
     * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in
     * this process see them.
     */
    public static final String BROADCAST_ERROR =  BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =  BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =  BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =  BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =  BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String ACTION_PREFIX = NAME_PREFIX + "action.";
    public static final String ACTION_LOAD =  ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND =  ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE =  ACTION_PREFIX + "SAVE";
    /**
     * Handled in onStartCommand, before the intent reaches the work queue.
     */
    public static final String ACTION_CANCEL =  ACTION_PREFIX + "CANCEL";

    /**
     * Volatile because the worker thread replaces it on each load or save while onStartCommand and
     * onDestroy read it and mark it cancelled on the main thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * Assigned only by expand; a load also checks it, so an expander cancelled earlier in this
     * instance's life makes a later load report cancellation.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true here; it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory mirror of the persisted status; its name is sent in error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives the service instance between intents; expand and save operate on it,
     * and it is replaced after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Lets other package code choose the playlist that a later expand or save will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The string names the IntentService worker thread.
     */
    public Audioplayer_1583010642_3e0403f7f3_PlaylistManager() {
        super("Audioplayer_1583010642_3e0403f7f3_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every branch ends in a broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store being written during a save is left to finish; otherwise a store that is still
        // reading or writing is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
                playlistStore.state = Playlist.PlaylistStore.PlaylistLoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null, so it is checked before reading its action.
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel has to be handled here because IntentService handles queued intents one at a
            // time, so a cancel waiting behind a long load would only run after that load
            // finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.PlaylistLoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping triggers onDestroy, which cancels any expander that is still pending or
                // running.
                stopSelf();
            }
        }
        // The base class queues the intent for onHandleIntent, so a cancel intent is queued too
        // and ignored there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before reading so that isLoadingOrExpanding reports true while the
                // read is in progress.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the default is one day; createLoadIntent always
                // supplies zero instead.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L // one day
                );
                // A null filename sends an error broadcast without a filename extra, while an
                // empty one is still included.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation can come from the flag, from the store marked cancelled by
                    // onStartCommand, or from an expander cancelled earlier.
                    if (!cancelled
                            && (playlistStore == null || !playlistStore.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            return; // just returning from ACTION_LOAD branch
                        }
                        else {
                            // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers can turn this name back into a PlaylistStatus with
                            // valueOf.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                    }
                    else {
                        // if cancelled; not continuing to the next steps
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
                else {
                    // no filename; don't continue to the next step...
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken as a snapshot so that a concurrent setCurrentPlaylist cannot change the
                // source playlist partway through.
                final Playlist originPlaylist = currentPlaylist;
                if (originPlaylist != null) {
                    final String playlistId = originPlaylist.id;
                    // Each id defaults to 0, which is never a valid resource, and getStringArray
                    // throws NotFoundException for it, so callers must supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId =  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check: with the save flag set, doSave is true,
                    // and savePlaylist(playlist, null) then fails its own check and broadcasts
                    // ERROR_SAVING.
                    final boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // double checking that we can continue...
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originPlaylist.id);
                        return;
                    }
                    else if (originPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(originPlaylist.id, originPlaylist.title);
                            if (expander != null) {
                                // get filesList, titlesList, and descriptions
                                String[] filesList = resources.getStringArray(filesResId);
                                String[] titlesList = resources.getStringArray(titlesResId);
                                String[] descriptionsList = resources.getStringArray(descResId);
                                String[] trackTypesList = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the origin's creator, image,
                                // annotation and info.
                                expander.creator = originPlaylist.creator;
                                expander.image = originPlaylist.image;
                                expander.annotation = originPlaylist.annotation;
                                expander.info = originPlaylist.info;
                                expandedPlaylist =
                                        expander.expand(filesList, titlesList, descriptionsList, trackTypesList)
                                                .toPlaylist();
                            }
                        }
                    }
                    // An expander cancelled during expand() discards any result it built and
                    // reports CANCELLED_EXPANDING with the origin id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (expandedPlaylist != null) {
                        // AudioService is notified before receivers get the expanded broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Without a save, control falls through to the return below and the status
                        // stays EXPANDED.
                        if (doSave) {
                            // the expanded playlist is saved, not the origin one
                            savePlaylist(expandedPlaylist, filename);
                            return; // just returning from ACTION_EXPAND branch
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // no playlist to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set here and again inside savePlaylist; a null current playlist goes straight to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist loadedPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
                return; // just returning from ACTION_SAVE branch
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // A new store is created for each load and published before reading, so a cancel arriving
        // mid-read can mark it.
        playlistStore = new Playlist.PlaylistStore();
        Playlist result = null;
        if (playlistStore != null) {
            try {
                // Sampled before the read, so the time spent reading is not counted in the file's
                // age.
                final long nowMillis = System.currentTimeMillis();
                playlistStore.read(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    final long fileAgeMillis = nowMillis - playlistStore.timestamp;
                    // Example: with maxAgeMillis 86400000 and a timestamp two hours old, the age
                    // is 7200000, which is within the limit, so the load is FRESH. A timestamp in
                    // the future gives a negative age and STALE. With maxAgeMillis 0 the load is
                    // always fresh.
                    if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
                        result = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is passed to AudioService.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Success returns early after the saved broadcast; a null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // While the status is SAVING, onDestroy leaves this store alone, so the write is not
            // marked cancelled.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) { return; }
            try {
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each status change updates both the in-memory field and the preferences, in that order.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(PREF_KEY_STATUS, newStatus);
    }

    private void persistStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences sharedPreferences = getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_PRIVATE
        );
        if (sharedPreferences != null) {
            final SharedPreferences.Editor ed = sharedPreferences.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                // commit() writes synchronously on the worker thread, so the status is on disk
                // before the next step runs.
                ed.commit();
            }
        }
    }

    /**
     * Reads the persisted status rather than the field, so any component with a ContextWrapper can
     * call it; without a stored value it returns UNKNOWN, and the stored string must be a
     * PlaylistStatus name, as persistStatus writes it.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = cw.getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_PRIVATE
        );
        if (sharedPreferences != null && sharedPreferences.contains(PREF_KEY_STATUS)) {
            return PlaylistStatus.valueOf(sharedPreferences.getString(
                    PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()
            ));
        }
        return defaultValue;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * Both helpers here and isExpanding rely only on the last persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent for this service with the given filename.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        final Intent playlistLoadIntent = new Intent(
                ACTION_LOAD, null, context,
                Audioplayer_1583010642_3e0403f7f3_PlaylistManager.class
        );
        playlistLoadIntent.putExtra(EXTRA_FILENAME, filename);
        playlistLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the staleness check
        return playlistLoadIntent;
    }

    /**
     * The saved broadcast carries only the filename.
     */
    private void broadcastSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Includes the current status so receivers can tell failures apart; null arguments are left
     * out rather than sent as extras.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the prefix without the "action." segment, so it matches both action and broadcast
     * names.
     */
    public static String getActionPrefix() { return NAME_PREFIX; }
}
