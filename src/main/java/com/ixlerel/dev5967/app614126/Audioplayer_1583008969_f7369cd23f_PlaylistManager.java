/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each chosen by the intent action. Every step records progress through setStatus, which keeps the
 * status in a field and also commits it to private SharedPreferences, so other components can
 * query it through readStatus and its helpers. Results go out as local broadcasts carrying a
 * filename, playlist id or status name. Loaded and expanded playlists are kept in the static
 * currentPlaylist, which EXPAND and SAVE then read as their input. CANCEL is acted on in
 * onStartCommand on the calling thread, so it can flag the running store or expander and stop the
 * service while earlier work is still running.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests
 * in a service on a separate handler thread.
 */
public class Audioplayer_1583008969_f7369cd23f_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives service instances; until a load or expand succeeds it stays null, and
	 * SAVE then reports ERROR_SAVING.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are written by onStartCommand and onDestroy on the main thread while
	 * onHandleIntent reads them on the worker thread; volatile makes those writes visible across
	 * the two threads.
	 */
	private volatile Playlist.PlaylistStore playlistStore = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	/**
	 * Set in onCreate; every broadcast helper dereferences it without a null check.
	 */
	private LocalBroadcastManager broadcastManager = null;

	private static final String PACKAGE = "com.ixlerel.dev5967.app614126";
	/**
	 * Name of the preferences file that holds the single STATUS key.
	 */
	private static final String PREFERENCES_NAME = PACKAGE + ".Audioplayer_1583008969_f7369cd23f.PlaylistManager";
	private static final String STATUS = "STATUS";
	private static final String EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";
	private static final String ACTION_LOAD = PACKAGE + ".Audioplayer_1583008969_f7369cd23f.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE + ".Audioplayer_1583008969_f7369cd23f.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE + ".Audioplayer_1583008969_f7369cd23f.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE + ".Audioplayer_1583008969_f7369cd23f.PlaylistManager.action.CANCEL";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = PACKAGE + ".Audioplayer_1583008969_f7369cd23f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".Audioplayer_1583008969_f7369cd23f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = PACKAGE + ".Audioplayer_1583008969_f7369cd23f.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".Audioplayer_1583008969_f7369cd23f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_ERROR = PACKAGE + ".Audioplayer_1583008969_f7369cd23f.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Every ACTION_ constant starts with this string, for example ACTION_BROADCAST_ERROR is this
	 * prefix plus "broadcast.ERROR"; the EXTRA_ keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return PACKAGE + ".Audioplayer_1583008969_f7369cd23f.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1583008969_f7369cd23f_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audioplayer_1583008969_f7369cd23f_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1583008969_f7369cd23f_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the recorded status is SAVING, the store is not switched to CANCELLED, so an
		// in-progress write keeps its state when the service is destroyed.
		if (this.status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
			playlistStore.state = Playlist.PlaylistStore.PlaylistLoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs before the intent is queued, so CANCEL takes effect even while
			// an earlier intent is still being handled.
			if (ACTION_CANCEL.equals(action)) {
				// The flag is never reset on this instance, so every later LOAD reports
				// CANCELLED_LOADING and every later EXPAND reports CANCELLED_EXPANDING.
				this.cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.PlaylistLoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The intent is still queued, CANCEL included; onHandleIntent ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * called on a separate handler thread within an IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms, one day, applies only when the extra is absent; createLoadIntent
				// passes 0, which turns off the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation can come from three places: the cancel flag, the store, or the
					// expander. Any one of them turns the result into CANCELLED_LOADING.
					if (!cancelled && (this.playlistStore == null || !this.playlistStore.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
						// playlistExpander keeps whatever an earlier EXPAND on this instance left
						// there, so a cancelled expansion also makes this load count as cancelled.
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							// The broadcast carries the status that loadPlaylist set, such as
							// STALE, NOT_FOUND or ERROR_LOADING.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever playlist the last load or expand stored; if none is
				// stored, the broadcast sent is ERROR_EXPANDING with no filename or id.
				Playlist sourcePlaylist = Audioplayer_1583008969_f7369cd23f_PlaylistManager.currentPlaylist;
				if (sourcePlaylist != null) {
					Playlist expandedPlaylist = null;
					String sourcePlaylistId = sourcePlaylist.id;
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns the save off, but a null filename passes this check,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before any resources are read, so a cancelled service builds no
					// expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// A new expander replaces the field for each request, so CANCEL and
							// onDestroy reach the current one.
							this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {
								// load playlist definition Resources
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);
								playlistExpander.creator = sourcePlaylist.creator;
								playlistExpander.image = sourcePlaylist.image;
								playlistExpander.annotation = sourcePlaylist.annotation;
								playlistExpander.info = sourcePlaylist.info;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}

					// Cancellation is checked first, so a cancelled expander is reported as
					// cancelled even if expand returned a playlist.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then the broadcast also stores the result as
						// currentPlaylist, and only then is the save done.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							// The save replaces the EXPANDED status with SAVED or ERROR_SAVING and
							// sends its own broadcast.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Set before any input check, so a null currentPlaylist still goes from SAVING to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audioplayer_1583008969_f7369cd23f_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the read was neither cancelled nor failed and its age fits; for
	 * example, with maxAge 86400000 and a timestamp 3600000 ms old, the result is FRESH, but with
	 * 90000000 ms the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;

		this.playlistStore = new Playlist.PlaylistStore();
		if (this.playlistStore != null) {
			try {
				// Taken before the read, so the time spent reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				this.playlistStore.read(this, filename);
				// When the store was cancelled, the status is left as it was and null is returned;
				// a failed store gives ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					long playlistAge = now - this.playlistStore.timestamp;
					// && binds tighter than ||, so maxAge <= 0 accepts any age, while a timestamp
					// in the future (negative age) otherwise counts as STALE.
					if (maxAgeMillisecs <= 0 || playlistAge >= 0 && playlistAge <= maxAgeMillisecs) {
						result = this.playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass; a missing file gives
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		return result;
	}

	/**
	 * A null playlist or a null or empty filename writes nothing and broadcasts ERROR_SAVING with
	 * that filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so that CANCEL acts on this write; onDestroy skips it while the
			// status is SAVING.
			this.playlistStore = new Playlist.PlaylistStore(playlist);
			if (this.playlistStore == null) {
				return;
			}
			try {
				this.playlistStore.write(this, filename);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Each change is written to preferences right away, so readStatus from another component sees
	 * the latest step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS, status);
	}

	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the stored status is current before the next
				// step runs.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the last status persisted by the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Gives UNKNOWN when no status was ever stored; a stored name that matches no constant
		// makes valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583008969_f7369cd23f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist becomes currentPlaylist before receivers hear of it, so a receiver that
			// reads getCurrentPlaylist gets this one.
			Audioplayer_1583008969_f7369cd23f_PlaylistManager.currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Audioplayer_1583008969_f7369cd23f_PlaylistManager.currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why no playlist came back.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always sent; filename and playlist id are added only when they are
		// non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
