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

/**
 * IntentService that runs LOAD, EXPAND and SAVE one intent at a time on its worker thread. CANCEL
 * is acted on in onStartCommand on the main thread, so it can reach a job that is already running.
 * Each status change is also written to SharedPreferences, so getStatus can read it from other
 * components without binding.
 */
public class Audioplayer_1583008770_8b3a3c6aa2_PlaylistManager extends IntentService {

    /**
     * SharedPreferences filename for storing status data about the
     * PlaylistManager
     */
    private static final String PREFS_FILENAME =
            "com.ixlerel.dev5967.app614126.Audioplayer_1583008770_8b3a3c6aa2.PlaylistManager";

    private static final String ACTION_PREFIX =
            "com.ixlerel.dev5967.app614126.Audioplayer_1583008770_8b3a3c6aa2.PlaylistManager.";

    // Intent actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    // Error broadcast status
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Negative broadcast status
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    // Positive broadcast status
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    // Extra data in intents
    private static final String EXTRA_PREFIX = "com.ixlerel.dev5967.app614126.PlaylistManager.extra.";

    /**
     * Extra keys use a prefix different from ACTION_PREFIX, so senders and receivers must use
     * these constants rather than build the keys themselves.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * 24 * 3,600,000 = 86,400,000 ms, one day, which still fits in an int. It applies only when a
     * LOAD intent has no max-age extra; createLoadIntent always sends 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600000;

    /**
     * Used for broadcasting messages
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Playlist currently held in memory.
     */
    private static Playlist playlist;

    /**
     * Returns the action prefix for the service
     *
     * @return The action prefix string
     */
    public static String getActionPrefix() {
        // Broadcast actions also start with this prefix, followed by "broadcast.".
        return ACTION_PREFIX;
    }

    /**
     * Used for storing playlist internally
     *
     * @param newPlaylist The new playlist.
     */
    static void setPlaylist(Playlist newPlaylist) {
        // The playlist is static, so it is shared by every instance of the service and outlives a
        // stopped service.
        playlist = newPlaylist;
    }

    /**
     * Returns current playlist held in playlist manager
     *
     * @return The playlist held in the pool.
     */
    static Playlist getPlaylist() {
        return Audioplayer_1583008770_8b3a3c6aa2_PlaylistManager.playlist;
    }

    // Used for cancelling current action.
    private volatile boolean cancelled;

    // Status of playlist worker. Used for querying via activity.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // PlaylistStore used for loading and saving playlists to disk.
    private volatile Playlist.PlaylistStore storage;

    // PlaylistExpander used to expand playlist items.
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Default constructor
     */
    public Audioplayer_1583008770_8b3a3c6aa2_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Audioplayer_1583008770_8b3a3c6aa2_PlaylistManager");
    }

    /**
     * The broadcast manager is created here, before any intent reaches onHandleIntent, which
     * relies on it being set.
     */
    @Override
    public void onCreate() {

        // Call superclass method
        super.onCreate();

        // Initialize broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A store in SAVING status is left alone, so a running save is not cut short. Loads and
     * expansions are cancelled.
     */
    @Override
    public void onDestroy() {

        // Check playlist storage status
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isReading() || storage.isWriting())) {

            // Cancel further work
            storage.state = Playlist.PlaylistStore.PlaylistLoadState.CANCELLED;
        }

        // Check playlist expander
        if (expander != null && (expander.isRunning() || expander.isPending())) {

            // Cancel further work
            expander.cancel();
        }

        // Call super method
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy. The cancel intent is still passed to super and later reaches
     * the empty CANCEL branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Check intent and if it contains cancel message
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            // Set cancel flag
            cancelled = true;

            // Cancel storage work
            if (storage != null) storage.state = Playlist.PlaylistStore.PlaylistLoadState.CANCELLED;

            // Cancel expander work
            if (expander != null) expander.cancel();

            // stopSelf with no start id stops the service even with intents still queued.
            // onDestroy then cancels whatever work is still running.
            stopSelf();

        }

        // Call superclass method
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Check intent
        if (intent == null) return;

        // Get action
        String action = intent.getAction();

        // Handle load action
        if (ACTION_LOAD.equals(action)) {

            // Set status
            setStatus(PlaylistStatus.LOADING);

            // Get intent properties
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent. Zero or less turns the
            // age check off.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            // Check filename
            if (filename == null || "".equals(filename)) {

                // Set status
                setStatus(PlaylistStatus.ERROR_LOADING);

                // Send broadcast
                broadcastError(filename, null);

                return;
            }

            // Try to load playlist
            Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);

            // Check cancelled flags or storage state
            if (cancelled || storage != null && storage.isCancelled() || expander != null && expander.isCancelled()) {

                // Set status
                setStatus(PlaylistStatus.CANCELLED_LOADING);

                // Send broadcast
                broadcastError(filename, null);

                // Returns before the playlist is published, so a cancelled load leaves the static
                // playlist unchanged.
                return;
            }

            // Check load status
            if (loaded == null) {

                // Broadcast not loaded message
                Intent notLoadedIntent = new Intent();
                // EXTRA_STATUS tells receivers why nothing loaded: NOT_FOUND, STALE or
                // ERROR_LOADING.
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(notLoadedIntent);

                return;
            }

            // Check playlist
            if (loaded != null) {

                // Create broadcast intent
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Set static field
                playlist = loaded;

                // Add extras
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);

                // Broadcast message
                broadcastManager.sendBroadcast(loadedIntent);
            }

        }

        //Handle expand action
        else if (ACTION_EXPAND.equals(action)) {

            // Set status
            setStatus(PlaylistStatus.EXPANDING);

            // Get current playlist instance
            Playlist playlist = getPlaylist();
            // Expansion needs a playlist from an earlier load or setPlaylist. Without one, it
            // fails at once.
            if (playlist == null) {

                // Set status
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                // Send broadcast
                broadcastError(null, null);
                return;
            }

            // Save playlist id for potential broadcast
            String playlistId = playlist.id;

            // Get intent properties
            int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            // A missing resource-id extra gives 0, which is not a valid resource id, so
            // getStringArray below would throw Resources.NotFoundException.
            int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename passes this check, but
            // savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expanded = null; // Expanded playlist instance
            if (cancelled) {

                // Set status
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                // Send broadcast
                broadcastError(null, playlist.id);
                return;
            } else {

                // Check playlist
                if (playlist != null) {

                    // Get resources
                    Resources res = getResources();
                    if (res != null) {

                        // Initialize expander
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {

                            // Get string resources
                            String[] files = res.getStringArray(filesArrayId);
                            String[] titles = res.getStringArray(titlesArrayId);
                            String[] descriptions = res.getStringArray(descriptionsArrayId);
                            String[] trackTypes = res.getStringArray(trackTypesArrayId);

                            // Initialize expander
                            expander.creator = playlist.creator;
                            expander.image = playlist.image;
                            expander.annotation = playlist.annotation;
                            expander.info = playlist.info;

                            // Try to expand playlist
                            expanded = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                        }
                    }
                }
            }

            // Check cancelled state
            if (expander != null && expander.isCancelled()) {

                // Set status
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                // Send broadcast
                broadcastError(null, playlistId);

                // Returns before the static playlist is replaced and before AudioService is told
                // anything.
                return;
            }

            // Check playlist
            if (expanded != null) {

                // Set status
                setStatus(PlaylistStatus.EXPANDED);

                // Notify audio service about the playlist
                AudioService.onPlaylistExpanded(expanded);

                // Create broadcast intent
                Intent expandedIntent = new Intent();
                // Receivers get EXPANDED before any save result. With saving on, the final status
                // becomes SAVED or ERROR_SAVING instead of EXPANDED.
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Store playlist in memory
                Audioplayer_1583008770_8b3a3c6aa2_PlaylistManager.playlist = expanded;

                // Add extras
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                // Broadcast message
                broadcastManager.sendBroadcast(expandedIntent);

                // Check for postprocessing
                if (saveAfterExpanding) {

                    // Save playlist to disk
                    savePlaylist(expanded, filename);
                }
            } else {

                // Set status
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                // Send broadcast
                broadcastError(null, playlistId);
            }

        }

        // Handle save action
        else if (ACTION_SAVE.equals(action)) {

            // Saves the in-memory playlist. When none is held, the result is ERROR_SAVING and an
            // error broadcast.
            setStatus(PlaylistStatus.SAVING);

            // Get playlist to store on disk
            Playlist playlist = getPlaylist();

            // Get filename
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Save playlist to disk
            savePlaylist(playlist, filename);

        }

        // Handle cancel action
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Loads a playlist from disk. A playlist older than the given maximum age
     * is not read and the status is set to stale.
     *
     * @param filename        Filename.
     * @param maxAgeMillisecs Maximum age in milliseconds, zero or less accepts any age.
     * @return The loaded playlist or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        // Loaded playlist
        Playlist playlist = null;

        // Create playlist storage
        storage = new Playlist.PlaylistStore();
        if (storage == null) return playlist;

        // Storage is assigned to the field before loading, so a cancel can reach it. The age is
        // measured against the time taken before the load. Example: with a max age of 86,400,000
        // and a timestamp 90,000,000 ms old, the result is STALE and null. A future timestamp
        // gives a negative age, which also counts as stale.
        try {

            // Get current time
            long now = System.currentTimeMillis();

            // Try to load playlist
            storage.read(this, filename);

            // Check cancelled state
            if (!storage.isCancelled() && !storage.isFailed()) {

                // Get playlist age
                long age = now - storage.timestamp;

                // Check maximum age
                if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {

                    // Read playlist
                    playlist = storage.getPlaylist(this);
                    // FRESH is set only after getPlaylist returns. If it throws, the IOException
                    // handler sets ERROR_LOADING instead.
                    setStatus(PlaylistStatus.FRESH);

                    // Notify audio service about the playlist
                    AudioService.onPlaylistLoaded(playlist);

                } else {

                    // Set status
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (storage.isFailed()) {

                // Set status
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException fnfe) {

            // Set status
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException ioe) {

            // Print stacktrace
            ioe.printStackTrace();

            // Set status
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Returns null when the playlist is stale, missing, cancelled, failed to load, or the
        // store reports an error.
        return playlist;

    }

    /**
     * Used to store playlist to disk.
     *
     * @param playlist Playlist to store
     * @param filename Passed in filename
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Check playlist and filename
        boolean success = false;
        // The disk is written only with a non-null playlist and a non-empty filename. Otherwise
        // the method goes straight to ERROR_SAVING.
        if (playlist != null && !(filename == null || "".equals(filename))) {

            // Set status
            setStatus(PlaylistStatus.SAVING);

            // Create store
            storage = new Playlist.PlaylistStore(playlist);
            if (storage == null) return;

            // While status is SAVING, onDestroy does not cancel this store.
            try {

                // Store playlist
                storage.write(this, filename);
                // Success is set only when save returns without an IOException.
                success = true;

            } catch (IOException e) {

                // Print stack trace
                e.printStackTrace();
            }
        }

        // Set status
        if (success) {

            // Set status to saved
            setStatus(PlaylistStatus.SAVED);

            // Broadcast saved message
            broadcastSaved(filename);

        } else {

            // Set status to error
            setStatus(PlaylistStatus.ERROR_SAVING);

            //Send out error broadcast message
            broadcastError(filename, null);
        }

    }

    /**
     * Simple method that handles status update and stores status in preferences using
     * static key "STATUS".
     *
     * @param status Status to store in preferences
     */
    private void setStatus(PlaylistStatus status) {
        // The status is kept in memory for this instance and also persisted for static readers.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Saves playlist manager status to shared preferences.
     *
     * @param key The key to use for storing status
     */
    private void saveStatus(String key, PlaylistStatus status) {

        // Get shared preferences instance
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);

        // Check prefs
        if (prefs == null) return;

        // Get shared preferences editor
        SharedPreferences.Editor prefsEditor = prefs.edit();

        // commit writes synchronously, so the new status can be read as soon as this returns. The
        // call runs on the worker thread or in lifecycle callbacks.
        if (prefsEditor != null) {

            // Store status
            prefsEditor.putString(key, status.name());

            // Commit changes
            prefsEditor.commit();
        }
    }

    /**
     * Return status of playlist manager stored in shared preferences.
     *
     * @param context The context to determine preferences from.
     * @return Current status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        // Set default status
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Get shared preferences instance
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);

        // Check prefs
        if (prefs != null && prefs.contains("STATUS")) {

            // Get status
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        }

        // Returns UNKNOWN when nothing has been stored yet. A stored name that matches no constant
        // makes valueOf throw IllegalArgumentException.
        return status;
    }

    /**
     * Determines whether playlist manager is busy expanding playlist by testing status.
     * @param context The context to determine preferences from.
     * @return True in case status equals expanding, otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted value, so the answer does not depend on a running service instance.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether playlist manager is busy by testing status on either
     * loading or expanding.
     * @param context The context to determine preferences from.
     * @return True in case status equals loading or expanding, otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // LOADING is replaced by FRESH, STALE, NOT_FOUND or an error once loading ends.
        PlaylistStatus status = getStatus(context);
        return  status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether playlist manager is busy by testing status on either
     * saving or expanding.
     * @param context The context to determine preferences from.
     * @return True in case status equals saving or expanding, otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        // After a save finishes, the stored value is SAVED or ERROR_SAVING, so this returns false.
        PlaylistStatus status = getStatus(context);
        return  status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Used for creating intent for loading playlists in a static context.
     *
     * @param context  The context to determine package and class from.
     * @param filename The playlist filename. Can be null.
     * @return Intent The intent instance built from given parameters.
     */
    static Intent createLoadIntent(Context context, String filename) {

        // Create intent
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583008770_8b3a3c6aa2_PlaylistManager.class);

        // Add filename extra
        intent.putExtra(EXTRA_FILENAME, filename);

        // Add maximum age (0 disables the age check)
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        // A max age of 0 means any playlist age is accepted, however old.
        return intent;
    }

    /**
     * Broadcasts playlist saved message with filename as additional data
     *
     * @param filename The playlist filename.
     */
    private void broadcastSaved(String filename) {

        // Create intent
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add filename
        intent.putExtra(EXTRA_FILENAME, filename);

        // Broadcast message
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts generic error message with filename or playlist id as additional data
     * depending on current context state. Status extra will hold information on which
     * internal operation produced the error.
     *
     * @param filename   The playlist filename. Can be null.
     * @param playlistId The playlist id. Can be null.
     */
    private void broadcastError(String filename, String playlistId) {

        // Create intent
        Intent intent = new Intent();
        // EXTRA_STATUS carries the current status, so callers must set the status before calling
        // this method.
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add status extra
        intent.putExtra(EXTRA_STATUS, status.name());

        // Add filename extra
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        // Add playlist id extra
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcast message
        broadcastManager.sendBroadcast(intent);
    }
}
