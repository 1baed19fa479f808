/*
 * Shares one helper among the lookups: readTrackInfo turns a MediaMetadataRetriever that has
 * already been given its data source into a TrackInfo.
 */
package com.ixlerel.dev5967.app614126;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track info lookups: ShoutcastMetadataTask (a live stream's server stats),
 * AssetMetadataTask and RemoteMetadataTask (a file's embedded tags). The activity keeps the
 * running one in trackInfoTask and cancels it when the wait is cancelled or the screen goes away;
 * a cancelled task reports nothing.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Artist, album and year of the file the retriever is set to; null when it has none of them.
     */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Null comes back only when all three tags are missing. With one tag present the others
        // stay null in the TrackInfo; for example, an artist-only file gives a null album and
        // year.
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }
}
