/*
 * Fetches tag information for one remote track. doInBackground points a MediaMetadataRetriever at
 * the first URL given and turns what it finds into a TrackInfo with readTrackInfo. onPostExecute
 * then passes that result, null included, to the callback given at construction.
 */
package com.ixlerel.dev5967.app614126;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the embedded tags of a remote file, executed on its URL, and hands them to the callback:
 * null when the file has none or can't be read.
 */
final class RemoteMetadataTask extends MetadataTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    RemoteMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // A new retriever for each run, released in the finally block on every path, including
        // failures.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // the form with headers is the one that reads from a network URL
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // no answer, or not a file the retriever can read
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // The callback also receives null, so it must handle a track with no tags.
        callback.onTrackInfo(trackInfo);
    }
}
