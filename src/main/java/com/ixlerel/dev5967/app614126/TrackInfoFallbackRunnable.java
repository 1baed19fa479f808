package com.ixlerel.dev5967.app614126;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1583010642_3e0403f7f3 host;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audioplayer_1583010642_3e0403f7f3 host,
                                            AudioItem item) {
        this.host = host;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only title and location. prepareTrackInfoDialog runs here before the
     * fields are filled.
     */
    @Override
    public final void run() {
        Audioplayer_1583010642_3e0403f7f3 host = this.host;
        host.removeDialog(3);
        host.stopTrackInfoLookup();
        host.prepareTrackInfoDialog();
        host.trackTitle = item.title;
        host.trackArtist = "";
        host.trackAlbum = "";
        host.trackYear = "";
        host.trackComment = "";
        host.trackLocation = item.location;
        host.updateTrackInfo();
        host.trackInfoShown = true;
        host.showDialog(2);
    }
}
