/*
 * Runs an audio download cache as an Android service. It holds the current AudioCacheMap, names it
 * after a cache file, and drives separate loader, saver, updater and downloader services through
 * in-process local broadcasts. Clients reach it in two ways: start intents handled in
 * onStartCommand, or direct calls through the binder. The four inner receivers registered in
 * onCreate turn each worker's results back into map updates and outgoing AudioCache broadcasts.
 * Maps are also kept in a static registry keyed by file name, so a map can be found by name while
 * a save or load is running. Unsaved changes are found by comparing lastChangeTime with
 * lastSaveTime. Each started download raises downloadCount and keeps a foreground notification up
 * until the count returns to zero, at which point a save starts if one is needed.
 */
package com.ixlerel.dev5967.app614126;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ixlerel.dev5967.app614126.AudioCacheMap.DeleteCallback;
import com.ixlerel.dev5967.app614126.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Android keeps at most one running instance of a service per process. All state here belongs to
 * that instance except cacheMaps, which is static and so outlives it.
 */
public class AudioCacheService extends Service implements StatusReporter {
    private static final String PREF_FILE = "AudioCacheService";
    /**
     * A SharedPreferences key is this prefix plus a cache file name. When set, it marks that file
     * as not found, and loadAndMerge() never asks for it again.
     */
    private static final String PREF_NOTFOUND = "notfound_";
    /**
     * Capacity given to every AudioCacheMap this service creates; getMaxCacheSize() reports it
     * too.
     */
    private static final int MAX_CACHE_SIZE = 1024;

    /**
     * Registry of maps by cache file name. putCacheMap creates it lazily. It is static, so maps
     * registered here stay reachable after onDestroy drops the instance's own cacheMap reference.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the file the current cacheMap belongs to. It stays empty until changeCurrentFile()
     * switches to a named file.
     */
    private String currentFileName = "";
    /**
     * Name of a load waiting to start. A finished, cancelled or failed save starts it, and a
     * direct startLoader() for the same name clears it.
     */
    private String pendingFileName = "";
    /**
     * Name of the load in flight, used to drop duplicate starts and stale results. It starts null,
     * and onCreate sets it to the empty string, meaning idle.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight, used like loadingFileName: startSaver skips a repeat request for
     * it, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    private AudioCacheMap cacheMap;
    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through it, so none of
     * them leave the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Ids with a started or running download. The field is null whenever the set would be empty,
     * and addPending recreates it.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    
    /**
     * Stamped on every status change and after every finished load or merge. isSaveNeeded()
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a save starts and copied into lastSaveTime only when that save reports SAVED.
     */
    private long saveStartTime;
    /**
     * Started downloads not yet finished. The foreground notification stays up while this is above
     * zero.
     */
    private int downloadCount;
    /**
     * Handed to every map this service creates or adopts. It turns the map's delete results into a
     * DELETED broadcast, or into an ERROR broadcast that carries the item id in the FILE extra.
     */
    private DeleteCallback deleteCallback = new DeleteCallback() {
        @Override
        public void onDelete(String id, String path, boolean success) {
            if (success) {
                broadcastDeleted(id, path);
            } else {
                broadcastErrorMessage(id, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Attached to whichever map is current. It marks the cache dirty, broadcasts STATUS_CHANGE
     * with the status name and item id, and passes the event on to statusListener when one is set.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String id, Status status) {
            // Stamping here makes isSaveNeeded() true after any status change. For example, a
            // download moving from QUEUED to DOWNLOADING is enough to make the next conditional
            // save run.
            lastChangeTime = System.currentTimeMillis();

            localBroadcastManager.sendBroadcast(
                    new Intent()
                            .setAction("com.ixlerel.dev5967.app614126.AudioCache.broadcast.STATUS_CHANGE")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.ixlerel.dev5967.app614126.extra.STATUS", status.name())
                            .putExtra("com.ixlerel.dev5967.app614126.extra.FILE", id)
            );

            if (statusListener != null) {
                statusListener.onStatusChanged(id, status);
            }
        }
    };
    private StatusListener statusListener;
    
    

    /**
     * The map is built here without a statusListener; onCreate attaches cacheStatusListener once
     * localBroadcastManager exists, which that listener needs.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteCallback);
    }



    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before anything below registers receivers, and before any status change is
        // broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Initialised here with this context. onCreate runs before onStartCommand or any binding,
        // so it comes before startDownload and deleteCachedFile check connectivity.
        NetworkChecker.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only on Android O and later. The id "audio_cache" must match the channel
        // passed to NotificationCompat.Builder in getNotificationBuilder().
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel cacheChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            cacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            cacheChannel.setShowBadge(false);
            cacheChannel.enableLights(false);
            cacheChannel.enableVibration(false);
            notificationManager.createNotificationChannel(cacheChannel);
        }

        // Replaces a null map, or AudioCacheMap.EMPTY, with a fresh map of MAX_CACHE_SIZE before
        // the listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteCallback);
        }
        cacheMap.statusListener = cacheStatusListener;

        // Downloader results for every item. FileDownloaderReceiver then sorts them by the cache
        // file name each download was tagged with in startDownload.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5967.app614126.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev5967.app614126.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev5967.app614126.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev5967.app614126.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev5967.app614126.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5967.app614126.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev5967.app614126.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev5967.app614126.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The empty string means no save is in flight. startSaver compares requested names
                // against it.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5967.app614126.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev5967.app614126.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev5967.app614126.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev5967.app614126.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // The empty string means no load is in flight. startLoader and the loader receiver
                // compare names against it.
                loadingFileName = "";
            }
        }

        // Results from AudioCacheUpdater, which records downloads tagged with a cache file other
        // than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5967.app614126.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev5967.app614126.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev5967.app614126.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every branch keys off the action string. An action not listed here only keeps the
        // service started.
        String action = intent.getAction();

        if (action.equals("com.ixlerel.dev5967.app614126.AudioCache.action.START")) {
            // starting the service is all this action does
        } else if (action.equals("com.ixlerel.dev5967.app614126.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME extra falls back to the current file name. If both are
            // empty, startSaver does nothing.
            String fileName = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped while lastChangeTime is not newer than
            // lastSaveTime.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev5967.app614126.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isSaveNeeded()) {
                saveCache(fileName);
            }

        } else if (action.equals("com.ixlerel.dev5967.app614126.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as SAVE_CACHE. startLoader then ignores an empty name, or a name that
            // is already loading.
            String fileName = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            startLoader(fileName);

        } else if (action.equals("com.ixlerel.dev5967.app614126.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.ixlerel.dev5967.app614126.AudioCache.action.DOWNLOAD")) {
            // The FROM_URI extra is the item id. It is both the map key and the source the
            // downloader fetches.
            String id = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev5967.app614126.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5967.app614126.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev5967.app614126.extra.AUTOPLAY_INTENT");
            // The boolean result of startDownload is dropped on this path; callers see the outcome
            // only through broadcasts.
            startDownload(id, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.ixlerel.dev5967.app614126.AudioCache.action.DELETE")) {
            String id = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.FROM_URI");
            deleteCachedFile(id);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents arrive.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save. The SAVED, CANCELLED or ERROR result
        // of that save therefore reaches no receiver of this instance, and lastSaveTime is not
        // updated.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Goes through startSaver, which registers cacheMap in the static registry under
        // currentFileName before this method drops its own reference.
        saveIfNeeded();

        // Clearing the callbacks stops a map that lives on in cacheMaps from calling into this
        // destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance, through which clients
        // call the public methods directly.
        return new ServiceBinder<>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }





    /**
     * Every call raises downloadCount. startForeground reuses the same notification id, so one
     * notification stands for all running downloads, and PROGRESS updates replace it in place.
     */
    private void showForegroundNotification(Notification notification) {
        ++downloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }


    /**
     * Saves under currentFileName, so while no file is current startSaver gets an empty name and
     * does nothing.
     */
    private void saveIfNeeded() {
        if (isSaveNeeded()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Saves unconditionally, whether or not anything changed since the last save.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Needs a non-empty name and a map. A repeat request for the name already saving is ignored,
     * while a save for a different name starts alongside. The map is registered under the name so
     * it can be found with getCacheMap().
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                putCacheMap(fileName, map);
                intent.putExtra("com.ixlerel.dev5967.app614126.extra.FILENAME", fileName);
                savingFileName = fileName;
                saveStartTime = System.currentTimeMillis();

                // ContextCompat uses startForegroundService on Android O and later, so
                // AudioCacheSaver must enter the foreground soon after it starts.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Ignores an empty name and the name already loading. The loader is told only the file name;
     * the LOADED result comes back through AudioCacheLoaderReceiver.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev5967.app614126.extra.FILENAME", fileName);

                loadingFileName = fileName;

                startService(intent);

                // A direct load of the waiting name satisfies the pending request, so the saver
                // receivers won't start it a second time.
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }


    /**
     * Registers a cache map under the given file name; a null map removes the entry.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        // A null or empty name is ignored. ConcurrentHashMap accepts no null values, so a null map
        // removes the entry instead of being stored.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has ever been registered, or when
     * nothing is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }


    /**
     * fileName must not be null. A file flagged as not found, or the current file, is never loaded
     * for merging. Unlike startLoader this leaves loadingFileName alone, so it can run beside a
     * normal load.
     */
    public final void loadAndMerge(String fileName) {
        boolean already = false;
        if (fileName.length() > 0) {
            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
                if (preferences != null) {
                    already = preferences.getBoolean(PREF_NOTFOUND + fileName, false);
                }
            }
            // Once markNotFound has set the flag for this name, every later call returns here
            // without starting the loader.
            if (!already) {
                if (!fileName.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.ixlerel.dev5967.app614126.extra.FILENAME", fileName);
                    // The loader receiver reads MERGE_AND_DELETE from the result broadcast to
                    // choose between the merge path and a normal load.
                    intent.putExtra("com.ixlerel.dev5967.app614126.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    private void switchCache(String fileName, boolean isNeedLoadAndMerge) {
        AudioCacheMap map = getCacheMap(fileName);
        // The fresh map is registered before the loader starts, so when LOADED arrives
        // switchCache() finds a map for this name. The map is then the same object as cacheMap, so
        // nothing is merged then; when merging is asked for, the outgoing map's entries are carried
        // into the fresh map here, and the loader adds the file's other entries to it.
        if (map == null) {
            AudioCacheMap outgoing = cacheMap;
            cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteCallback);
            if (isNeedLoadAndMerge && outgoing != null) {
                cacheMap.mergeFrom(outgoing);
            }
            cacheMap.statusListener = cacheStatusListener;
            putCacheMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusListener = cacheStatusListener;
            // Merging is skipped when the registered map is the current one already, so a map is
            // never merged into itself.
            if (isNeedLoadAndMerge) {
                if (cacheMap != null) {
                    if (map != cacheMap) {
                        map.mergeFrom(cacheMap);
                    }
                }
            }
            cacheMap = map;
        }
        // Set last in both branches. The loader's LOADED broadcast arrives later and is compared
        // against this name.
        currentFileName = fileName;
    }

    /**
     * fileName must not be null, and the current name is a no-op. For example, with
     * currentFileName "a" and a call for "b", map "a" is registered and saved, then "b" is
     * switched to without merging.
     */
    public final void changeCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    // The outgoing map is registered under its own name before the switch, so it
                    // stays reachable by name while its save runs.
                    putCacheMap(currentFileName, cacheMap);
                    saveCache(currentFileName);
                    switchCache(fileName, false);
                } else {
                    // No file was current yet, so entries gathered in the unnamed map are merged
                    // into the new file's map. For example, downloads made before the first
                    // changeCurrentFile("a") end up in map "a".
                    switchCache(fileName, true);
                }
            } else {
                // With no map at all there is nothing to carry over.
                switchCache(fileName, false);
            }
        }
    }








    /**
     * The cache counts as dirty when the last change is newer than the last finished save.
     * lastChangeTime is stamped by every status change and by every finished load or merge.
     * lastSaveTime is set only by the saver's SAVED broadcast, to the time that save started. So a
     * save that was cancelled or failed leaves the cache dirty.
     */
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set ignores duplicates, so repeated DOWNLOADING events for one id keep a single entry.
     */
    private void addPending(String id) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(id);
    }

    /**
     * Safe to call with a null id or before any download was added; both return false.
     */
    final boolean isPending(String id) {
        return pendingDownloads != null && id != null && pendingDownloads.contains(id);
    }

    /**
     * Starts downloading an item into the cache.
     *
     * @param id of AudioItem
     * @return true if the download was started, is already pending or the file is already cached, otherwise false
     */
    public final boolean download(String id) {
        return startDownload(id, false, false, null);
    }

    /**
     * Built once and reused. Callers overwrite the content text and progress on each use. It is
     * ongoing, so it stays in place while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the id is pending, already cached with its file present, or newly started.
     * It returns false for no map, an empty id, or no network. overwrite only skips the cache
     * check below.
     */
    public final boolean startDownload(String id, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so a second request for an id in flight returns true without starting
        // another download or raising downloadCount.
        if (isPending(id)) {
            return true;
        }

        if (cacheMap == null || id == null || id.length() == 0) {
            return false;
        }

        // A cached entry whose file still exists is reported READY with ALREADY_IN_CACHE, even
        // offline. If the file is gone, the code falls through and downloads it again.
        if (!overwrite) {
            if (cacheMap.isCached(id)) {
                String path = cacheMap.getFilePath(id);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(id, Status.READY);
                    broadcastAlreadyInCache(id, path);
                    return true;
                }
            }
        }

        if (!NetworkChecker.isConnected()) {
            return false;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // This runs only for a download that is started, whose completion handlers lower
        // downloadCount again.
        showForegroundNotification(notification);

        // QUEUED is set before the downloader starts, so clients see the item queued even before
        // the downloader reports anything.
        cacheMap.setStatus(id, Status.QUEUED);

        // The result of mkdirs() is not checked.
        File dir = new File(cacheMap.getDirectory());
        dir.mkdirs();

        // The path is generated, stored in the map, and then read back below, so the downloader
        // writes exactly where the map expects the file.
        String filePath = cacheMap.generateFilePath(id);
        cacheMap.setFilePath(id, filePath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.ixlerel.dev5967.app614126.extra.FROM_URI", id);
        intent.putExtra("com.ixlerel.dev5967.app614126.extra.TO_PATH", cacheMap.getFilePath(id));
        intent.putExtra("com.ixlerel.dev5967.app614126.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.ixlerel.dev5967.app614126.extra.AUTOPLAY", autoplay);
        // Tags the download with the file that is current now. The receivers compare this tag with
        // currentFileName to decide whether the result belongs to the current map or goes to
        // AudioCacheUpdater.
        intent.putExtra("com.ixlerel.dev5967.app614126.extra.AUDIO_CACHE_FILENAME", currentFileName);
        long now = System.currentTimeMillis();
        intent.putExtra("com.ixlerel.dev5967.app614126.extra.TIMESTAMP", now);
        if (autoplayIntent != null) {
            intent.putExtra("com.ixlerel.dev5967.app614126.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // Always false for the downloader. The overwrite argument only decides whether the cache
        // check above runs.
        intent.putExtra("com.ixlerel.dev5967.app614126.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.ixlerel.dev5967.app614126.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);

        // Added after the service starts. The completion handlers use isPending() to decide
        // whether this download counts against downloadCount.
        addPending(id);

        return true;
    }

    /**
     * Only asks FileDownloader to cancel. The status change and the downloadCount decrement happen
     * when its CANCELLED broadcast arrives. Items in any state other than QUEUED or DOWNLOADING
     * are left alone.
     */
    public final void cancelDownload(String id) {
        if (cacheMap == null || id == null || id.length() == 0) {
            return;
        }
        Status status = cacheMap.getStatus(id);
        if (status == Status.QUEUED || status == Status.DOWNLOADING) {
            Intent intent = new Intent("com.ixlerel.dev5967.app614126.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.ixlerel.dev5967.app614126.extra.FROM_URI", id);
            long now = System.currentTimeMillis();
            intent.putExtra("com.ixlerel.dev5967.app614126.extra.TIMESTAMP", now);
            intent.putExtra("com.ixlerel.dev5967.app614126.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * Returns true whenever the item is cached, even though deletion finishes later or is skipped
     * for an empty path. Returns false for no map, an empty id, or no network connection.
     */
    public final boolean deleteCachedFile(final String id) {
        boolean result = false;

        if (cacheMap == null || id == null || id.length() == 0) {
            return result;
        }

        if (!NetworkChecker.isConnected()) {
            return result;
        }

        if (cacheMap.isCached(id)) {
            result = true;

            final String path = cacheMap.getFilePath(id);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The listener updates the map and broadcasts only once FileDeleter reports,
                    // so clients learn the outcome from DELETED or ERROR, not from the return
                    // value.
                    new FileDeleter(new FileDeleter.DeleteListener() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(id, false);
                                cacheMap.setStatus(id, Status.READY);
                                broadcastDeleted(id, path);
                            } else {
                                broadcastErrorMessage(id, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so the map is updated directly and no DELETED
                    // broadcast is sent.
                    cacheMap.setDownloaded(id, false);
                    cacheMap.setStatus(id, Status.READY);
                }
            }
        }

        return result;
    }






    // MAIN FUNCTIONS FOR CLIENTS


    /**
     * @return cache directory, or an empty string if there is no cache map
     */
    public final String getCacheDirectory() {
        // Returns the empty string after onDestroy has cleared cacheMap.
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }


    /**
     * With no map, callers get CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(String id) {
        if (cacheMap != null) {
            return cacheMap.getItem(id);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String id) {
        if (cacheMap != null) {
            return cacheMap.isTracked(id);
        }
        return false;
    }



    /**
     * Check if a file is in cache.
     *
     * @param id of AudioObject
     * @return true if file is in cache
     */
    public final boolean isCached(String id) {
        if (cacheMap != null) {
            return cacheMap.isCached(id);
        }
        return false;
    }

    /**
     * These setters do nothing while no map is held, for example after onDestroy.
     */
    public final void setDownloaded(String id, boolean isDownloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(id, isDownloaded);
        }
    }

    public final void setProgress(String id, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(id, progress);
        }
    }

    public final void setStatus(String id, Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(id, status);
        }
    }

    public final void setProgressAndStatus(String id, int progress, Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(id, progress, status);
        }
    }

    /**
     * Get full file path. Returns an empty string if there is no cache map.
     * To check is this file cached correctly use method {@link #isCached(String)}.
     *
     * @param id of AudioItem
     * @return a full path to file on local filesystem
     */
    public final String getFilePath(String id) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(id);
        }
        return "";
    }

    public final String getFileName(String id) {
        if (cacheMap != null) {
            return cacheMap.getFileName(id);
        }
        return "";
    }



    /**
     * Same capacity this service passes to each map it creates.
     */
    static int getMaxCacheSize() {
        return MAX_CACHE_SIZE;
    }




    // BROADCASTS


    final void broadcastDownloaded(String id, String path) {
        // Also sent for downloads forwarded to AudioCacheUpdater once the updater reports SAVED.
        localBroadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.ixlerel.dev5967.app614126.AudioCache.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.ixlerel.dev5967.app614126.extra.FROM_URI", id)
                        .putExtra("com.ixlerel.dev5967.app614126.extra.TO_PATH", path)
        );
    }


    /**
     * Sent when startDownload finds the file already cached on disk, in place of starting a
     * download.
     */
    private void broadcastAlreadyInCache(String id, String path) {
        localBroadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.ixlerel.dev5967.app614126.AudioCache.broadcast.ALREADY_IN_CACHE")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.ixlerel.dev5967.app614126.extra.FROM_URI", id)
                        .putExtra("com.ixlerel.dev5967.app614126.extra.TO_PATH", path)
        );
    }

    /**
     * Sent after a normal load or a merge; FILENAME is the file that was loaded.
     */
    final void broadcastLoaded(String fileName) {
        localBroadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.ixlerel.dev5967.app614126.AudioCache.broadcast.LOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.ixlerel.dev5967.app614126.extra.FILENAME", fileName)
        );
    }

    /**
     * Shared by loader and saver cancellations, so FILENAME alone does not say which of them was
     * cancelled.
     */
    final void broadcastCancelled(String fileName) {
        localBroadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.ixlerel.dev5967.app614126.AudioCache.broadcast.CANCELLED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.ixlerel.dev5967.app614126.extra.FILENAME", fileName)
        );
    }


    final void broadcastDeleted(String id, String path) {
        localBroadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.ixlerel.dev5967.app614126.AudioCache.broadcast.DELETED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.ixlerel.dev5967.app614126.extra.FROM_URI", id)
                        .putExtra("com.ixlerel.dev5967.app614126.extra.TO_PATH", path)
        );
    }


    /**
     * Carries an empty FILE and no ERROR_MESSAGE. Loader, saver, downloader and updater failures
     * without a message all share this form.
     */
    final void broadcastError() {
        localBroadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.ixlerel.dev5967.app614126.AudioCache.broadcast.ERROR")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.ixlerel.dev5967.app614126.extra.FILE", "")
        );
    }

    /**
     * Callers pass the item id as fileName, so the FILE extra holds an id here.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        localBroadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.ixlerel.dev5967.app614126.AudioCache.broadcast.ERROR")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.ixlerel.dev5967.app614126.extra.ERROR_MESSAGE", errorMessage)
                        .putExtra("com.ixlerel.dev5967.app614126.extra.FILE", fileName)
        );
    }










    // RECEIVERS

    private static void markNotFound(Context context, String fileName) {
        // Static so it can take the service as an explicit context. apply() writes in the
        // background, and loadAndMerge() reads the flag back through SharedPreferences.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOTFOUND + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles loader results. MERGE_AND_DELETE in a result chooses between merging a file into the
     * current map and finishing a normal load of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5967.app614126.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    final boolean isMergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev5967.app614126.extra.MERGE_AND_DELETE", false);
                    boolean isHandled = false;
                    // Merge path: the map loaded for fileName absorbs the current map, becomes
                    // the current map and is registered under currentFileName. The file it came
                    // from is deleted and flagged as not found, so loadAndMerge() never loads it
                    // again. Its own registry entry is then dropped.
                    if (isMergeAndDelete) {
                        // A merge result for the file that is current now is not merged; for a
                        // non-merge load it reaches the normal path below.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap loadedMap = getCacheMap(fileName);
                            if (loadedMap != null) {
                                isHandled = true;
                                if (loadedMap != null) {
                                    loadedMap.deleteCallback = deleteCallback;
                                    loadedMap.statusListener = cacheStatusListener;
                                    if (loadedMap != cacheMap) {
                                        if (cacheMap != null) {
                                            loadedMap.mergeFrom(cacheMap);
                                        }
                                    }
                                    cacheMap = loadedMap;
                                    putCacheMap(currentFileName, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged file is removed.
                                final File file = getFileStreamPath(fileName);
                                final String pathname = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteListener() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // the merged file's removal needs no follow-up
                                        }
                                    }).execute(pathname);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                            }
                        }
                    }
                    // isHandled is set only when a merge found a registered map. A merge LOADED
                    // without one is ignored.
                    if (isHandled) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    } else if (!isMergeAndDelete && fileName.equals(currentFileName)) {
                        // switchCache finds the map registered for this name and adopts it,
                        // merging the current map only if it is a different object.
                        switchCache(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        // Stamped so the freshly loaded state counts as unsaved until the next
                        // save finishes.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev5967.app614126.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.FILENAME");
                // Only the load in flight is reported; results for other names are ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev5967.app614126.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.FILENAME");
                final boolean isMergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev5967.app614126.extra.MERGE_AND_DELETE", false);
                // A missing merge source is flagged so loadAndMerge() stops asking for it. No
                // error is broadcast.
                if (isMergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev5967.app614126.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev5967.app614126.extra.MERGE_AND_DELETE", false);
                // Merge errors are dropped without setting the flag, so a later loadAndMerge() for
                // the same file tries again.
                if (!isMergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results only for the save in flight. Each outcome frees savingFileName and
     * then starts a waiting load if one is queued.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5967.app614126.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.FILENAME");
                // Results for a name other than savingFileName come from an earlier save and are
                // ignored.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Changes made while the save ran are newer than its start, so they still
                    // count as unsaved.
                    lastSaveTime = saveStartTime;

                    localBroadcastManager.sendBroadcast(
                            new Intent()
                                    .setAction("com.ixlerel.dev5967.app614126.AudioCache.broadcast.SAVED")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.ixlerel.dev5967.app614126.extra.FILENAME", fileName)
                    );

                    savingFileName = "";

                    // The waiting load starts only after the save ends, so the load does not run
                    // while the save is in flight.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev5967.app614126.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev5967.app614126.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Handles downloader results. Each is applied to the current map when the download was tagged
     * with the current file, or when the id is tracked in the current map anyway.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Echo of the AUDIO_CACHE_FILENAME tag that startDownload or cancelDownload put into
            // the downloader intent.
            String cacheFileName = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFileName = cacheFileName != null && cacheFileName.equals(currentFileName);

            if ("com.ixlerel.dev5967.app614126.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String id = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.FROM_URI");
                if (id != null && id.length() > 0 && (isCurrentFileName || cacheMap.isTracked(id))) {
                    String path = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.TO_PATH");
                    cacheMap.setStatus(id, Status.DOWNLOADING);
                    // Marks the id pending, so a startDownload for it during the transfer returns
                    // true without queuing it again.
                    addPending(id);
                    localBroadcastManager.sendBroadcast(
                            new Intent()
                                    .setAction("com.ixlerel.dev5967.app614126.AudioCache.broadcast.DOWNLOADING")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.ixlerel.dev5967.app614126.extra.FROM_URI", id)
                                    .putExtra("com.ixlerel.dev5967.app614126.extra.TO_PATH", path)
                    );
                }
            }
            if ("com.ixlerel.dev5967.app614126.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String id = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.FROM_URI");
                if (id == null || id.length() == 0) {
                    return;
                }
                if (isCurrentFileName || cacheMap.isTracked(id)) {
                    String path = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.TO_PATH");
                    cacheMap.setDownloaded(id, true);
                    cacheMap.setStatus(id, Status.DOWNLOADED);
                    // Autoplay fires only after the map shows the item as downloaded.
                    boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5967.app614126.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev5967.app614126.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A PendingIntent whose target has been cancelled throws
                                // CanceledException; the catch keeps that from escaping onReceive.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is no longer available
                            }
                        }
                    }
                    // isCounted must be read before the id is removed from pendingDownloads below,
                    // because isPending() would then return false.
                    boolean isCounted = isCurrentFileName || isPending(id);
                    // The set is dropped once empty; addPending recreates it on the next download.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(id);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(id, path);
                    // Example: two started downloads give a count of 2. The first DOWNLOADED
                    // brings it to 1 and the notification stays; the second brings it to 0, which
                    // saves if needed and leaves the foreground.
                    if (isCounted) {
                        --downloadCount;
                        if (downloadCount <= 0) {
                            // Clamping at zero keeps extra completion events from driving the
                            // count negative.
                            downloadCount = 0;

                            saveIfNeeded();

                            // Passing true also removes the notification.
                            stopForeground(true);
                        }
                    }
                }
                // Runs for any download tagged with another file, including one whose id is also
                // tracked here. All downloader extras are copied, then KEY and PATH are added for
                // AudioCacheUpdater.
                if (!isCurrentFileName) {
                    // the item belongs to another cache file, let the updater record it there
                    String filePath = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.TO_PATH");
                    if (cacheFileName != null && !cacheFileName.isEmpty() && id != null && !id.isEmpty() && filePath != null && !filePath.isEmpty()) {
                        Intent updaterIntent = new Intent("com.ixlerel.dev5967.app614126.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.ixlerel.dev5967.app614126.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        updaterIntent.putExtra("com.ixlerel.dev5967.app614126.extra.KEY", id);
                        updaterIntent.putExtra("com.ixlerel.dev5967.app614126.extra.PATH", filePath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.ixlerel.dev5967.app614126.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String id = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.FROM_URI");
                if (id != null && id.length() > 0 && (isCurrentFileName || cacheMap.isTracked(id))) {
                    long progress = intent.getLongExtra("com.ixlerel.dev5967.app614126.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.ixlerel.dev5967.app614126.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.TO_PATH");
                    String fileName = "";
                    if (path != null) {
                        // Takes the part after the last '/', or failing that the last '\\'. For
                        // example, "/data/cache/a.mp3" becomes "a.mp3", and a path with neither
                        // separator is used whole.
                        int slash = path.lastIndexOf('/');
                        if (slash < 0) {
                            slash = path.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            fileName = path.substring(slash + 1);
                        } else {
                            fileName = path;
                        }
                    }

                    // The byte counts are cast to int for the progress bar. Notifying with the
                    // startForeground id updates the foreground notification in place.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.ixlerel.dev5967.app614126.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String id = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.FROM_URI");
                if (id != null && id.length() > 0 && (isCurrentFileName || cacheMap.isTracked(id))) {
                    // The map shows CANCELLED even for a download that was not counted here.
                    cacheMap.setStatus(id, Status.CANCELLED);
                    // Only downloads tagged with the current file, or still pending, lower
                    // downloadCount, the same rule DOWNLOADED uses.
                    if (isCurrentFileName || isPending(id)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(id);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --downloadCount;
                        if (downloadCount <= 0) {
                            downloadCount = 0;

                            saveIfNeeded();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev5967.app614126.FileDownloader.broadcast.ERROR".equals(action)) {
                String id = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.FROM_URI");
                if (id != null && id.length() > 0 && (isCurrentFileName || cacheMap.isTracked(id))) {
                    cacheMap.setStatus(id, Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.ERROR_MESSAGE");
                    // A message from the downloader is sent in the ERROR_MESSAGE extra, with the id
                    // in FILE. Without one, a generic ERROR is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        localBroadcastManager.sendBroadcast(
                                new Intent()
                                        .setAction("com.ixlerel.dev5967.app614126.AudioCache.broadcast.ERROR")
                                        .addCategory(Intent.CATEGORY_DEFAULT)
                                        .putExtra("com.ixlerel.dev5967.app614126.extra.ERROR_MESSAGE", errorMessage)
                                        .putExtra("com.ixlerel.dev5967.app614126.extra.FILE", id)
                        );
                    } else {
                        broadcastError();
                    }
                    // Same release rule as CANCELLED, applied after the error has been broadcast.
                    if (isCurrentFileName || isPending(id)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(id);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --downloadCount;
                        if (downloadCount <= 0) {
                            downloadCount = 0;

                            saveIfNeeded();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads tagged with another cache file. These never
     * touch the current map; they only finish the download's bookkeeping and the notification
     * count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5967.app614126.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // KEY carries the item id that FileDownloaderReceiver put there when it forwarded
                // the download.
                String id = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.KEY");
                if (id == null || id.length() == 0) {
                    return;
                }
                String filePath = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.PATH");
                // AUTOPLAY and AUTOPLAY_INTENT are read from the updater's broadcast, which comes
                // from the downloader extras copied into the updater intent.
                boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5967.app614126.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev5967.app614126.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // the autoplay target is no longer available
                        }
                    }
                }
                // Only pending ids count here. There is no current-file condition, because these
                // results belong to other files.
                boolean isCounted = isPending(id);
                if (pendingDownloads != null) {
                    pendingDownloads.remove(id);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                broadcastDownloaded(id, filePath);
                if (isCounted) {
                    --downloadCount;
                    if (downloadCount <= 0) {
                        downloadCount = 0;

                        saveIfNeeded();

                        stopForeground(true);
                    }
                }
            } else if ("com.ixlerel.dev5967.app614126.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String id = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.KEY");
                if (id == null || id.length() == 0) {
                    return;
                }
                // A cancelled or failed update releases the download the same way, but sends no
                // broadcast to clients.
                if (isPending(id)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(id);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --downloadCount;
                    if (downloadCount <= 0) {
                        downloadCount = 0;

                        saveIfNeeded();

                        stopForeground(true);
                    }
                }
            } else if ("com.ixlerel.dev5967.app614126.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String id = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.KEY");
                if (id == null || id.length() == 0) {
                    return;
                }
                if (isPending(id)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(id);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --downloadCount;
                    if (downloadCount <= 0) {
                        downloadCount = 0;

                        saveIfNeeded();

                        stopForeground(true);
                    }
                }
            }
        }
    }
}
