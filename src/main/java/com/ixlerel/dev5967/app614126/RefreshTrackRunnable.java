package com.ixlerel.dev5967.app614126;

/**
 * Fills the same fields as TrackInfoListener does for a null result, then shows dialog 2.
 */
final class RefreshTrackRunnable implements Runnable {
    final Audioplayer_1583010071_be99541e3a outer;
    final AudioItem item;
    RefreshTrackRunnable(final Audioplayer_1583010071_be99541e3a outer_, final AudioItem item_) {
        outer = outer_;
        item = item_;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.resetUI();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        outer.setTrackInfo();
        outer.localInfoReady = true;
        outer.showDialog(2);
    }
}
