/*
 * IntentService that handles each request by taking the registered map for the file name, or
 * building one sized by AudioCacheService.getMaxCacheSize(). It fills the map from the file under
 * a fresh cancellation token and registers it only when the load completes uncancelled. Every
 * outcome becomes a local broadcast carrying the request's extras.
 */
package com.ixlerel.dev5967.app614126;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the app's cache file FILENAME into the map registered under that name (a new map is
 * registered when there is none, see {@link AudioCacheService#putCacheMap}), and reports LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras, MERGE_AND_DELETE included.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.ixlerel.dev5967.app614126.extra.FILENAME";

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     * Requests are handled one at a time, so this holds at most the running load.
     */
    private volatile CancellationToken cacheTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a load still running; the worker then reports CANCELLED.
        if (cacheTask != null) {
            cacheTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A request without a file name cannot be loaded, so it is reported as ERROR at once.
        if (fileName == null || fileName.length() == 0) {
            sendBroadcast("ERROR", intent);
            return;
        }
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            // A fresh map gets no DeleteCallback, so evictions during its load delete files
            // without reporting them.
            map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        }
        final CancellationToken token = new SimpleCancellationToken();
        cacheTask = token;
        try {
            map.load(this, fileName, token);
            if (token.isCancelled()) {
                sendBroadcast("CANCELLED", intent);
            } else {
                // A cancelled or failed load never registers the map; an existing map is put again
                // under the same name.
                AudioCacheService.putCacheMap(fileName, map);
                sendBroadcast("LOADED", intent);
            }
        } catch (FileNotFoundException e) {
            sendBroadcast("FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            sendBroadcast("ERROR", intent);
        }
        cacheTask = null;
    }

    private void sendBroadcast(String name, Intent intent) {
        // The action is this class's name plus ".broadcast." and the outcome, e.g.
        // "...AudioCacheLoader.broadcast.LOADED"; the default category lets receivers that filter
        // on it match.
        final Intent broadcastIntent = new Intent("com.ixlerel.dev5967.app614126.AudioCacheLoader.broadcast." + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
