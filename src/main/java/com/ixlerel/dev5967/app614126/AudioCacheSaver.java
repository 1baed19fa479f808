/*
 * IntentService that writes a registered cache map to its file on the worker thread and reports
 * each outcome as a local broadcast. On API 26 and up, every started request first puts the
 * service in the foreground with a saving notification. The foreground state is dropped after each
 * handled request and in onDestroy, and isForeground makes stopForeground run only when needed.
 */
package com.ixlerel.dev5967.app614126;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME (see {@link AudioCacheService#getCacheMap}) to the
 * app's file of that name, and reports SAVED, CANCELLED or ERROR with the request's extras.
 * AudioCacheService starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.ixlerel.dev5967.app614126.extra.FILENAME";

    private LocalBroadcastManager broadcastManager;
    /**
     * Set and cleared on the worker thread but read in onDestroy on the main thread, hence
     * volatile.
     */
    private volatile CancellationToken cacheTask;
    private boolean isForeground;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a save still running; the worker then reports CANCELLED.
        if (cacheTask != null) {
            cacheTask.cancel();
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started through startForegroundService, so on API 26 and up it must go foreground
        // promptly. AudioCacheService has created the "audio_cache" channel.
        if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            isForeground = true;
            // The resource id serves as the notification id; stopForeground(true) later removes
            // this notification as well.
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        // The superclass queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // A map that was never registered cannot be saved, so the request is reported as ERROR
            // and nothing is written.
            if (map == null) {
                sendBroadcast("ERROR", intent);
            } else {
                final CancellationToken token = new SimpleCancellationToken();
                cacheTask = token;
                try {
                    map.save(this, fileName, token);
                    // save returns normally when cancelled, so the token alone decides between
                    // CANCELLED and SAVED.
                    sendBroadcast(token.isCancelled() ? "CANCELLED" : "SAVED", intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    sendBroadcast("ERROR", intent);
                }
                cacheTask = null;
            }
        }
        // Runs after every request, failed or empty ones included, so the notification goes away
        // once the work is done.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    private void sendBroadcast(String name, Intent intent) {
        // Same action scheme as AudioCacheLoader with this class's name, e.g.
        // "...AudioCacheSaver.broadcast.SAVED".
        final Intent broadcastIntent = new Intent("com.ixlerel.dev5967.app614126.AudioCacheSaver.broadcast." + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
