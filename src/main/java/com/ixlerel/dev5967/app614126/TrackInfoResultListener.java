package com.ixlerel.dev5967.app614126;

final class TrackInfoResultListener implements DataLoader.ResultCallback {

    final Audioplayer_1583008823_85665d5011 player;
    final AudioItem item;

    TrackInfoResultListener(Audioplayer_1583008823_85665d5011 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(ResultItem track) {

        // Show details of the track
        player.showTrackInfo(item, track);
    }

    /**
     * Only result codes -3 and -1 store the text. Any other code leaves the previous
     * lastTrackInfoUri in place.
     */
    @Override
    public final void onStatus(String resultText, int result) {

        // Keep the text for the result codes -3 and -1
        if (result == ShoutcastMetadataTask.STATUS_NOT_SHOUTCAST
                || result == ShoutcastMetadataTask.STATUS_NO_ANSWER) {

            // Store string as last track info
            player.lastTrackInfoUri = resultText;
        }
    }
}
