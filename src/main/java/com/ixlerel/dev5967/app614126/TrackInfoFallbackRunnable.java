package com.ixlerel.dev5967.app614126;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1583008823_85665d5011 host;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audioplayer_1583008823_85665d5011 host,
                                            AudioItem item) {
        this.host = host;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only title and location. showTrackInfoViews runs here before the
     * fields are filled.
     */
    @Override
    public final void run() {
        Audioplayer_1583008823_85665d5011 host = this.host;
        host.removeDialog(3);
        host.resetTrackInfoViews();
        host.showTrackInfoViews();
        host.trackInfoTitle = item.title;
        host.trackInfoArtist = "";
        host.trackInfoAlbum = "";
        host.trackInfoYear = "";
        host.trackInfoShoutcast = "";
        host.trackInfoDescription = item.description;
        host.populateTrackInfoViews();
        host.showingTrackInfo = true;
        host.showDialog(2);
    }
}
