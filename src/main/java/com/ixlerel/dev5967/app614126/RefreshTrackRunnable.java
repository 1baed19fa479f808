package com.ixlerel.dev5967.app614126;

/**
 * Fills the same fields as TrackInfoListener does for a null result, then shows dialog 2.
 */
final class RefreshTrackRunnable implements Runnable {
    final Audioplayer_1583008823_85665d5011 outer;
    final AudioItem item;
    RefreshTrackRunnable(final Audioplayer_1583008823_85665d5011 outer_, final AudioItem item_) {
        outer = outer_;
        item = item_;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfoViews();
        outer.showTrackInfoViews();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.populateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
