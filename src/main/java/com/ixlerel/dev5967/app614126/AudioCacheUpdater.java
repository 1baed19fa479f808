/*
 * Updates a persisted audio cache map on a background worker. A SET_DOWNLOADED request loads the
 * map from the named cache file, marks the given key as downloaded at the given path, and saves
 * the map back. The outcome is reported as SAVED, CANCELLED or ERROR through local broadcasts that
 * carry the request's extras. onStartCommand runs on the main thread before each intent is queued,
 * so it enters foreground mode and handles CANCEL at once. The worker and onDestroy share
 * cacheTask and isForeground.
 */
package com.ixlerel.dev5967.app614126;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * The same id is used for every startForeground call, so repeated requests update one
     * notification instead of stacking new ones.
     */
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcastManager;
    /**
     * Token of the load or save now running on the worker. The worker writes it, and CANCEL and
     * onDestroy read it from the main thread.
     */
    private CancellationToken cacheTask;
    /**
     * Lets onDestroy and the end of onHandleIntent stop foreground mode only after it was started.
     */
    private boolean isForeground;
    private static String CHANNEL_ID = "audio_cache";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // for api 8.0 notifications support
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26, and this one must exist before onStartCommand posts the
        // foreground notification to CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            // Low importance, with badge, lights and vibration off, keeps the saving notice quiet.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            // Sets whether notification posted to this channel should vibrate.
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }
	
	@Override
    public void onDestroy() {
    	// Cancelling lets a load or save still running on the worker end early when the service is
    	// torn down.
    	if (cacheTask != null) {
    		cacheTask.cancel();
    		cacheTask = null;
    	}
    	if (isForeground) {
    		stopForeground(true);
            isForeground = false;
    	}
    	super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// From API 26 a service started in the foreground must call startForeground promptly,
			// so this runs for every non-null intent, CANCEL included.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
						.setContentTitle(getString(R.string.audio_notification_saving)) // Title message top row.
						.setContentText("") // message when looking at the notification, second row
						.setCategory(NotificationCompat.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp) // required
						.setShowWhen(false)
						.build();
				isForeground = true;
				startForeground(NOTIFICATION_ID, notification);
			}
			final String action = intent.getAction();
			if (action != null) {
				// Cancelling the token makes the worker's load or save report cancellation;
				// stopSelf then stops the service, and onDestroy cancels again and clears
				// cacheTask.
				if (action.equals("com.ixlerel.dev5967.app614126.AudioCacheUpdater.action.CANCEL")) {
					if (cacheTask != null) {
		    			cacheTask.cancel();
		    		}
		    		stopForeground(true);
		            isForeground = false;
					stopSelf();
				}
			}
		}
		// The superclass queues the intent for onHandleIntent, so a CANCEL intent also reaches the
		// worker, where it is ignored.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		// The labelled block lets each cancel, error and success path jump straight to the
		// foreground cleanup at the end.
		handle:
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev5967.app614126.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
				final String cacheFilename = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.AUDIO_CACHE_FILENAME");
				// All three extras must be present and non-empty; if one is missing, an ERROR
				// broadcast goes out and the cache is not touched.
				if (cacheFilename != null && cacheFilename.length() > 0) {
		            final String key = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.KEY");
		            if (key != null && key.length() > 0) {
		            	final String outFilename = intent.getStringExtra("com.ixlerel.dev5967.app614126.extra.PATH");
		            	if (outFilename != null && outFilename.length() > 0) {
		            		//save to music cache
		                	final AudioCacheMap audioCacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
		                    // The worker keeps its own reference: onDestroy may null the field.
		                    final CancellationToken loadTask = cacheTask = new SimpleCancellationToken();
		                    // A FileNotFoundException is swallowed, so an absent cache file still
		                    // leads to marking and saving the map as constructed; any other
		                    // IOException ends with ERROR.
		                    try {
								audioCacheMap.load(this, cacheFilename, loadTask);
								if (loadTask != null) {
									if (loadTask.isCancelled()) {
										sendCancelledBroadcast(intent);
										cacheTask = null;
										break handle;
									}
								}
								cacheTask = null;
		                    } catch (FileNotFoundException ignored) {
		                    } catch (IOException e) {
		                    	e.printStackTrace();
		                    	sendErrorBroadcast(intent);
		                    	cacheTask = null;
		    					break handle;
		                    }
		                    // The three updates are applied in memory only and are written
		                    // together by the single save below.
		                    audioCacheMap.setFilePath(key, outFilename);
		                    audioCacheMap.setDownloaded(key, true);
		                    audioCacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

		            		if (cacheFilename != null && cacheFilename.length() > 0) {
		            			// A fresh token is published so that CANCEL during the save can
		            			// stop it; a cancelled save sends CANCELLED instead of SAVED.
		            			final CancellationToken saveTask = cacheTask = new SimpleCancellationToken();
		            			try {
									audioCacheMap.save(this, cacheFilename, saveTask);
									if (saveTask.isCancelled()) {
										sendCancelledBroadcast(intent);
										break handle;
									}
									cacheTask = null;
									// SAVED carries the request's extras, so receivers can match
									// the result to the key and path they asked for.
									final Intent broadcastIntent = new Intent();
									broadcastIntent.setAction("com.ixlerel.dev5967.app614126.AudioCacheUpdater.broadcast.SAVED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									if (intent != null) {
										broadcastIntent.putExtras(intent.getExtras());	
									}
									broadcastManager.sendBroadcast(broadcastIntent);
									break handle;
		            			} catch (IOException e) {
									e.printStackTrace();
								}
		            		}
		            		
		            		// Reached only when save threw an IOException, since the success and
		            		// cancel paths break out first.
		            		sendErrorBroadcast(intent);
		            	} else {
		            		sendErrorBroadcast(intent);	
		            	}
		            } else {
		            	sendErrorBroadcast(intent);
		            }
				} else {
					sendErrorBroadcast(intent);
	            }
			} else if ("com.ixlerel.dev5967.app614126.AudioCacheUpdater.action.CANCEL".equals(action)) {
	            // nothing to do here, cancelling is handled in onStartCommand
	        }
		}
		// Runs after every intent, so the foreground notification is removed once each request
		// finishes.
		if (isForeground) {
			stopForeground(true);
            isForeground = false;
		}
	}

	/**
	 * Result broadcasts stay local to this app and echo the original extras, so listeners can tell
	 * which request ended.
	 */
	private void sendCancelledBroadcast(final Intent intent) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixlerel.dev5967.app614126.AudioCacheUpdater.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcastIntent.putExtras(intent.getExtras());	
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sent for missing extras, load failures and save failures, with the same extras as the other
	 * results.
	 */
	private void sendErrorBroadcast(final Intent intent) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixlerel.dev5967.app614126.AudioCacheUpdater.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcastIntent.putExtras(intent.getExtras());	
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
