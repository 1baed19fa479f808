package com.ixlerel.dev5967.app614126;

final class TrackInfoListener implements TrackInfoCallback {
    final Audioplayer_1583010071_be99541e3a outer;
    final AudioItem item;
    TrackInfoListener(final Audioplayer_1583010071_be99541e3a outer_, final AudioItem item_) {
        outer = outer_;
        item = item_;
    }
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.infoTitle = item.title;
        // A null trackInfo still shows dialog 2, with artist, album and genre empty rather than
        // null.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        // The comment field is always cleared, whatever trackInfo holds.
        outer.infoComment = "";
        outer.infoPath = item.path;
        outer.setTrackInfo();
        outer.localInfoReady = true;
        outer.resetUI();
        outer.showDialog(2);
    }
}
