package com.ixlerel.dev5967.app614126;

final class TrackInfoLoadListener implements TrackInfoCallback {
    final Audioplayer_1583008969_f7369cd23f outer;
    final AudioItem item;

    TrackInfoLoadListener(Audioplayer_1583008969_f7369cd23f outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. All fields are set before
        // refreshTrackInfoView so the view shows this item.
        outer.removeDialog(3);
        outer.clearTrackInfo();

        outer.trackInfoTitle = (item.title);

        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoView();
        outer.showingTrackInfo = true;
        outer.updateTrackInfoState();
        outer.showDialog(2);
    }
}
