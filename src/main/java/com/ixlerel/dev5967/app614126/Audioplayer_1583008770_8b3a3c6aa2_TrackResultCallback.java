/*
 * Passes a stream lookup's outcome to the activity. A result goes to showTrackInfo with the item
 * it was asked for, and a no-answer or not-Shoutcast status keeps the stream's URL in
 * lastTrackInfoUri.
 */
package com.ixlerel.dev5967.app614126;

final class Audioplayer_1583008770_8b3a3c6aa2_TrackResultCallback implements DataLoader.ResultCallback {
    final Audioplayer_1583008823_85665d5011 outer;
    final AudioItem audioItem;
    Audioplayer_1583008770_8b3a3c6aa2_TrackResultCallback(
            final Audioplayer_1583008823_85665d5011 activity, final AudioItem item) {
        this.outer = activity;
        this.audioItem = item;
    }

    @Override
    public final void onResult(final ResultItem response) {
        // Passes the result to the outer activity together with the item it was requested for.
        this.outer.showTrackInfo(this.audioItem, response);
    }

    @Override
    public final void onStatus(final String msg, final int errorCode) {
        // Only error codes -3 and -1 record the message; any other error is dropped without
        // notice.
        if (errorCode == ShoutcastMetadataTask.STATUS_NOT_SHOUTCAST
                || errorCode == ShoutcastMetadataTask.STATUS_NO_ANSWER) {
            // For these two codes msg carries the stream's URL, per DataLoader.ResultCallback, so
            // lastTrackInfoUri holds the stream that failed most recently.
            this.outer.lastTrackInfoUri = msg;
        }
    }
}
