package com.ixlerel.dev5967.app614126;

final class TrackInfoCallbackListener implements TrackInfoCallback {
    final Audioplayer_1583010642_3e0403f7f3 host;
    final AudioItem item;

    TrackInfoCallbackListener(Audioplayer_1583010642_3e0403f7f3 host,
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
        Audioplayer_1583010642_3e0403f7f3 host = this.host;
        host.removeDialog(3);
        host.stopTrackInfoLookup();
        host.trackTitle = item.title;
        if (trackInfo != null) {
            host.trackArtist = trackInfo.artist;
            host.trackAlbum = trackInfo.album;
            host.trackYear = trackInfo.year;
        } else {
            host.trackArtist = "";
            host.trackAlbum = "";
            host.trackYear = "";
        }
        host.trackComment = "";
        host.trackLocation = item.location;
        host.updateTrackInfo();
        host.trackInfoShown = true;
        // This runs after the fields are set, unlike in TrackInfoFallbackRunnable.
        host.prepareTrackInfoDialog();
        host.showDialog(2);
    }
}
