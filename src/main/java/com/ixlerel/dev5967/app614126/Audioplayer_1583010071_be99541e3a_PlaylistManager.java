/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, handling
 * queued intents one at a time and keeping the current playlist in a static field that other
 * classes also read and write. onHandleIntent dispatches on the action: LOAD reads a stored
 * playlist and checks its age, EXPAND builds a new playlist from four string-array resources plus
 * the current playlist's details, and SAVE writes the current playlist. Each status change is also
 * written to private SharedPreferences, so the static helpers can report it without a service
 * instance. Results leave as local broadcasts. CANCEL is caught on the main thread in
 * onStartCommand and sets flags that the worker checks after loading or expanding.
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

public class Audioplayer_1583010071_be99541e3a_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it in setStatus while onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Will always be non-null
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request on the main thread and read by the worker; nothing in this class
	 * sets it back to false, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives any one service instance. EXPAND and SAVE read it, and it is replaced
	 * after a fresh LOAD or a successful EXPAND.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1583010071_be99541e3a_PlaylistManager() {
		super("Audioplayer_1583010071_be99541e3a_PlaylistManager");
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager; onCreate runs before any intent is handled, so
		// it is set before first use.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store is only marked cancelled while it is still reading or writing, and never while
		// the status is SAVING, so a write already in progress can finish.
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isReading() || playlistStore.isWriting())) {
			// Stop a pending load, but never interrupt saving
			playlistStore.state = Playlist.PlaylistStore.PlaylistLoadState.CANCELLED;
		}

		if (expander != null) {
			final boolean expanding = expander.isPending() || expander.isRunning();
			if (expanding) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL can flag work that the
	 * worker is already doing. The intent still goes to super, so it is queued and later reaches
	 * the empty CANCEL branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancel requests are handled here, before they reach the work queue
		if (intent != null && Action.CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistStore.PlaylistLoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Action.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(Extras.FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 86400000L);

				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

					// Three cancel signals are checked: the CANCEL flag, the store's own state,
					// and an expander from an earlier EXPAND on this instance.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Action.BROADCAST_PLAYLIST_LOADED_FRESHLY);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast goes out, so
							// receivers can fetch it with getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(Extras.FILENAME, fileName);
							broadcastIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Action.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// At this point status is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(Extras.STATUS, status.name());
							broadcastIntent.putExtra(Extras.FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					// No/empty name supplied in Intent extras
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (Action.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				// Use the currently loaded playlist
				final Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist != null) {
					final String playlistId = loadedPlaylist.id;

					final int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Extras.FILENAME);
					// !"".equals(null) is true, so a null filename with the flag set still gives
					// true; savePlaylist then rejects the null name and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in the field rather than a local so that onStartCommand and
							// onDestroy can cancel it while expand runs.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copy the loaded playlist's details into the expander
								expander.creator = loadedPlaylist.creator;
								expander.image = loadedPlaylist.image;
								expander.annotation = loadedPlaylist.annotation;
								expander.info = loadedPlaylist.info;

								playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}

					// The expander is still null here only when getResources returned null;
					// playlist is then null too, which leads to ERROR_EXPANDING.
					if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded result.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Action.BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving runs after the broadcast, and savePlaylist moves the status
							// on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Nothing loaded that could be expanded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Action.SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or no filename, savePlaylist skips the write and
				// broadcasts ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(Extras.FILENAME));
			} else if (Action.CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only when it is fresh. Otherwise it returns null, and the status is
	 * STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING if the read was cancelled;
	 * onHandleIntent then sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// The time is taken before the read, so the read's own duration does not add to
				// the age.
				final long now = System.currentTimeMillis();
				playlistStore.read(this, fileName);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					final long age = now - playlistStore.timestamp;
					// For example, with maxAgeMillis 86400000 and a timestamp 90000000 ms before
					// now, the age exceeds the limit and the playlist is STALE. A timestamp in the
					// future gives a negative age, which is also STALE. A limit of zero or less
					// skips the check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// AudioService hears of the playlist here, before onHandleIntent
						// broadcasts it.
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The new store replaces the field, so onDestroy sees it writing with status SAVING
			// and leaves it alone.
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				// On success it returns early. Invalid arguments and an IOException both fall
				// through to ERROR_SAVING and an error broadcast with the filename.
				playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Kept in memory for the broadcasts and persisted for getStatus, which other components call
	 * with their own context.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(StorageKeys.STATUS, status);
	}

	private void saveStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences sp = this.getSharedPreferences(
				"com.ixlerel.dev5967.app614126.Audioplayer_1583010071_be99541e3a.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before the caller goes
				// on to broadcast.
				spe.commit();
			}
		}
	}

	public static String getPrefix() {
		// The Action strings are built from this prefix, and it equals the preferences file name
		// plus a trailing dot.
		return "com.ixlerel.dev5967.app614126.Audioplayer_1583010071_be99541e3a.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. Because the value is persisted, it can
	 * report the status left by an earlier run.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences(
				"com.ixlerel.dev5967.app614126.Audioplayer_1583010071_be99541e3a.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains(StorageKeys.STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(StorageKeys.STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @return true if status is {@link PlaylistStatus#EXPANDING}
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if status is {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if status is {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent loadPlaylistIntent = new Intent(Action.LOAD, null, context,
				Audioplayer_1583010071_be99541e3a_PlaylistManager.class);
		loadPlaylistIntent.putExtra(Extras.FILENAME, fileName);
		// A maximum age of 0 disables the staleness check, so any readable stored playlist counts
		// as fresh.
		loadPlaylistIntent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
		return loadPlaylistIntent;
	}

	private void broadcastSaved(final String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(Action.BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(Extras.FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void broadcastError(final String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(Action.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn why the request failed from the current status name; filename and id are
		// added only when non-null.
		errorIntent.putExtra(Extras.STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(Extras.FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(Extras.PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	protected interface Action {
		public static final String CANCEL = getPrefix() + "action.CANCEL";
		public static final String LOAD = getPrefix() + "action.LOAD";
		public static final String EXPAND = getPrefix() + "action.EXPAND";
		public static final String SAVE = getPrefix() + "action.SAVE";
		public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
		/**
		 * The action string ends in PLAYLIST_LOADED, not PLAYLIST_LOADED_FRESHLY, so receivers
		 * must match the constant, not its name.
		 */
		public static final String BROADCAST_PLAYLIST_LOADED_FRESHLY = getPrefix() + "broadcast.PLAYLIST_LOADED";
		public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
		public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
		public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	}

	public interface Extras {
		/**
		 * These keys use a shorter prefix than the Action strings, without the
		 * Audioplayer_1583010071_be99541e3a part.
		 */
		public static final String PLAYLIST_ID = "com.ixlerel.dev5967.app614126.PlaylistManager.extra.PLAYLIST_ID";
		public static final String STATUS = "com.ixlerel.dev5967.app614126.PlaylistManager.extra.STATUS";
		public static final String FILENAME = "com.ixlerel.dev5967.app614126.PlaylistManager.extra.FILENAME";
		public static final String MAX_AGE_MILLISECS = "com.ixlerel.dev5967.app614126.PlaylistManager.extra.MAX_AGE_MILLISECS";
		public static final String FILES_RES_ID = "com.ixlerel.dev5967.app614126.PlaylistManager.extra.FILES_RES_ID";
		public static final String TITLES_RES_ID = "com.ixlerel.dev5967.app614126.PlaylistManager.extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = "com.ixlerel.dev5967.app614126.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = "com.ixlerel.dev5967.app614126.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String SAVE_AFTER_EXPANDING = "com.ixlerel.dev5967.app614126.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}

	private interface StorageKeys {
		public static final String STATUS = "STATUS";
	}
}
