/*
 * Background task that opens the bundled file's byte range in a MediaMetadataRetriever and
 * converts the tags through readTrackInfo. onPostExecute then passes the result, or null on
 * failure, to the TrackInfoCallback.
 */
package com.ixlerel.dev5967.app614126;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded tags of a bundled file, executed on its AssetFileDescriptor (which it
 * closes), and hands them to the callback: null when the file has none or can't be read.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used; any further arguments are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the file's bytes inside the app package, where an asset
            // descriptor points.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource refuses a file it can't read
            return null;
        } finally {
            // Runs after the return value is computed, so the retriever and the descriptor are
            // freed on success and failure alike. Each close is tried on its own, so one failing
            // does not skip the other.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
