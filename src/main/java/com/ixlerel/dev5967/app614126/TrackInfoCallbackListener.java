package com.ixlerel.dev5967.app614126;

final class TrackInfoCallbackListener implements TrackInfoCallback {
    final Audioplayer_1583008823_85665d5011 host;
    final AudioItem item;

    TrackInfoCallbackListener(Audioplayer_1583008823_85665d5011 host,
                                            AudioItem item) {
        this.host = host;
        this.item = item;
    }

    /**
     * Closes dialog 3, fills the track fields and then shows dialog 2. A null trackInfo leaves
     * artist, album and year empty. The comment is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audioplayer_1583008823_85665d5011 host = this.host;
        host.removeDialog(3);
        host.resetTrackInfoViews();
        host.trackInfoTitle = item.title;
        if (trackInfo != null) {
            host.trackInfoArtist = trackInfo.artist;
            host.trackInfoAlbum = trackInfo.album;
            host.trackInfoYear = trackInfo.year;
        } else {
            host.trackInfoArtist = "";
            host.trackInfoAlbum = "";
            host.trackInfoYear = "";
        }
        host.trackInfoShoutcast = "";
        host.trackInfoDescription = item.description;
        host.populateTrackInfoViews();
        host.showingTrackInfo = true;
        // This runs after the fields are set, unlike in TrackInfoFallbackRunnable.
        host.showTrackInfoViews();
        host.showDialog(2);
    }
}
