package com.ixlerel.dev5967.app614126;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous file download requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * The URI indicating the content to be downloaded.
     */
    private static final String EXTRA_FROM_URI = "com.ixlerel.dev5967.app614126.extra.FROM_URI";
    /**
     * The timestamp of the cancel/download request.
     */
    private static final String EXTRA_TIMESTAMP = "com.ixlerel.dev5967.app614126.extra.TIMESTAMP";
    /**
     * The absolute path to the local file where data is to be written into.
     */
    private static final String EXTRA_TO_PATH = "com.ixlerel.dev5967.app614126.extra.TO_PATH";
    /**
     * The 'Accept' header to be sent with the URI indicating the content to be downloaded.
     */
    private static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev5967.app614126.extra.ACCEPT_HEADER";
    /**
     * Any optional list of MIME types that, if encountered in the response, will abort the
     * operation.
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev5967.app614126.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Whether or not any existing file is to be overwritten.
     */
    private static final String EXTRA_OVERWRITE = "com.ixlerel.dev5967.app614126.extra.OVERWRITE";

    /**
     * The action requesting that the current download be cancelled.
     * Without EXTRA_FROM_URI any download is cancelled; otherwise the URI must match the current one
     * and an optional EXTRA_TIMESTAMP must not be older than the current request.
     */
    private static final String ACTION_CANCEL = "com.ixlerel.dev5967.app614126.FileDownloader.action.CANCEL";
    /**
     * Any PRIOR CANCEL action with a request timestamp lower than the new request will be ignored.
     */
    private volatile long requestTimestamp;
    /**
     * The the URI of the content currently downloaded.
     */
    private volatile String currentUri;
    /**
     * Whether or not cancellation is requested.
     */
    private volatile boolean cancelRequested;

    /**
     * Various actions that may be broadcasted to any subscribers (registered with the LocalBroadcastManager).
     */
    static final String BROADCAST_ACTION_DOWNLOADING = "com.ixlerel.dev5967.app614126.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_ACTION_PROGRESS = "com.ixlerel.dev5967.app614126.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_ACTION_CANCELLED = "com.ixlerel.dev5967.app614126.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ACTION_DOWNLOADED = "com.ixlerel.dev5967.app614126.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_ACTION_ERROR = "com.ixlerel.dev5967.app614126.FileDownloader.broadcast.ERROR";

    /**
     * The error message accompanying the BROADCAST_ACTION_ERROR action.
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev5967.app614126.extra.ERROR_MESSAGE";
    /**
     * The cumulative progress (number of bytes downloaded so far).
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev5967.app614126.extra.PROGRESS_BYTES";
    /**
     * The total size of the download.
     */
    private static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev5967.app614126.extra.TOTAL_BYTES";
    /**
     * Set on the worker thread and read from the main thread by onStartCommand and onDestroy, so a
     * cancel can reach a running download.
     */
    volatile DownloadProgressListener downloadListener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // onProgress then reports cancellation and onHandleIntent broadcasts CANCELLED instead of
        // DOWNLOADED.
        cancelRequested = true;

        if (downloadListener != null) {
            downloadListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind the running download.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // Zero on either side means no timestamp, which always matches. With a request
                    // at 1000, a cancel stamped 900 is ignored and one stamped 1000 is honoured.
                    boolean relevantTimestamp = (timestamp == 0L) || (requestTimestamp == 0L) || (timestamp >= requestTimestamp);

                    // A null URI cancels whatever is running. An empty URI never matches anything.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && relevantTimestamp)) {
                        cancelRequested = true;

                        if (downloadListener != null) {
                            downloadListener.cancelled = true;
                        }

                        // currentUri is null if no request has been handled yet.
                        broadcastCancelled(currentUri, intent);

                        stopSelf();
                    }
                }
            }
        }
        // Every intent, cancel included, still goes to IntentService, which queues it for
        // onHandleIntent; onHandleIntent ignores a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(@SuppressWarnings("NullableProblems") Intent intent) {
        // A cancel was acted on in onStartCommand; it is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel of an earlier request does not carry over to this one.
        cancelRequested = false;
        // Volatile fields written here on the worker thread are what onStartCommand compares a
        // cancel against.
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // An absent flag means overwrite.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File targetFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the success path, so a cancelled request reports CANCELLED even when a
        // file was returned.
        if (cancelRequested) {
            broadcastCancelled(currentUri, intent);
            return;
        }

        // Null means an error was already broadcast by downloadFile.
        if (targetFile != null) {
            final Intent downloadedIntent = new Intent();

            downloadedIntent.setAction(BROADCAST_ACTION_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null) {
                // The request extras are copied first, so the URI and resolved absolute path below
                // replace any same-named values.
                downloadedIntent.putExtras(intent.getExtras());
            }

            downloadedIntent.putExtra(EXTRA_FROM_URI, currentUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, targetFile.getAbsolutePath());

            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    /**
     * Downloads a file from the given uri.
     *
     * @param uri                   Url of the source.
     * @param toPath                Path (to a file or directory) where to restore the file.
     * @param acceptHeader          Optional 'Accept' header.
     * @param unacceptableMimeTypes Optional MIME types that abort the download.
     * @param overwrite             True to overwrite an existing file.
     * @param intent                The request, whose extras are passed along with the broadcasts.
     * @return The target file, or null on error.
     */
    private File downloadFile(final String uri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent intent) {
        if (uri != null && toPath != null) {
            File outFile = new File(toPath);

            // For a directory target the file name is guessed from the URI. The exception thrown
            // here is not caught in this class.
            if (outFile.isDirectory()) {
                String filename = URLUtil.guessFileName(uri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                outFile = new File(outFile, filename);
            }

            // An existing file is returned as is. No DOWNLOADING broadcast is sent, but the caller
            // still reports DOWNLOADED.
            if (!overwrite && outFile.exists()) {
                return outFile;
            }

            final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // If the lock cannot be taken, the download continues without it.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException uoex) {
                        uoex.printStackTrace();
                    }
                }

                final Intent downloadingIntent = new Intent();

                downloadingIntent.setAction(BROADCAST_ACTION_DOWNLOADING);
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null) {
                    downloadingIntent.putExtras(intent.getExtras());
                }

                downloadingIntent.putExtra(EXTRA_FROM_URI, uri);
                downloadingIntent.putExtra(EXTRA_TO_PATH, outFile.getAbsolutePath());

                broadcastManager.sendBroadcast(downloadingIntent);

                // Kept in a field so cancel and onDestroy can flag the running transfer. It
                // carries its own copy of the request intent.
                downloadListener = new DownloadProgressListener(uri, new Intent(intent));

                DownloadUtils.download(uri, outFile, acceptHeader, unacceptableMimeTypes, downloadListener);

                return outFile;
            } catch (final IOException ie) {
                ie.printStackTrace();
                broadcastError(uri, ie.getMessage(), intent);
            } finally {
                // The lock is released on every exit, including on exceptions.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    private void broadcastCancelled(final String uri, final Intent intent) {
        final Intent cancelIntent = new Intent();

        cancelIntent.setAction(BROADCAST_ACTION_CANCELLED);
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null && intent.getExtras() != null) {
            cancelIntent.putExtras(intent.getExtras());
        }

        cancelIntent.putExtra(EXTRA_FROM_URI, uri);

        broadcastManager.sendBroadcast(cancelIntent);
    }

    private void broadcastError(final String uri, final String errorMessage, final Intent intent) {
        final Intent errorIntent = new Intent();

        errorIntent.setAction(BROADCAST_ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            errorIntent.putExtras(intent.getExtras());
        }

        errorIntent.putExtra(EXTRA_FROM_URI, uri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Relays transfer progress as PROGRESS broadcasts and reports cancellation back through
     * onProgress.
     */
    final class DownloadProgressListener implements DownloadUtils.DownloadCallback {
        private String fromUri;
        private long totalBytes;
        private Intent requestIntent;

        volatile boolean cancelled;

        DownloadProgressListener(final String fromUri, final Intent intent) {
            this.fromUri = fromUri;
            this.requestIntent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Uses 5% of the total size, with a minimum of 2 MiB and a maximum of 8 MiB. A 100 MB
            // total gives 5 MB, 10 MB or an unknown total of 0 gives 2,097,152 bytes, and a
            // total of several GB gives 8,388,608 bytes.
            return Math.min(Math.max((int) (totalBytes * 0.05d), 1024 * 1024 * 2), 1024 * 1024 * 8);
        }

        @Override
        public final void setTotalBytes(final long maxValue) {
            totalBytes = maxValue;
        }

        @Override
        public final boolean onProgress(final long value) {
            // After cancellation, no more progress broadcasts are sent.
            if (!cancelled) {

                final Intent intent = new Intent();

                intent.setAction(BROADCAST_ACTION_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                if (requestIntent != null) {
                    intent.putExtras(requestIntent.getExtras());
                }

                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, value);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

                broadcastManager.sendBroadcast(intent);
            }
            // True tells the caller that cancellation was requested.
            return cancelled;
        }
    }
}
