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
     * Closes the waiting dialog, fills the track fields and then shows the info dialog. A null
     * trackInfo leaves artist, album and year empty. The comment is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        host.removeDialog(Audioplayer_1583008823_85665d5011.DIALOG_WAITING_FOR_TRACK_INFO);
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
        host.showDialog(Audioplayer_1583008823_85665d5011.DIALOG_TRACK_INFO);
    }
}
