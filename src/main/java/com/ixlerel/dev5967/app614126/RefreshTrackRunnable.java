/*
 * Shows the track info dialog for an AudioItem using only the item's own title and description. It
 * first closes the waiting dialog, then clears and shows the info views. Artist, album, year and
 * shoutcast are set to empty strings before the views are populated.
 */
package com.ixlerel.dev5967.app614126;

/**
 * Fills the same fields as TrackInfoListener does for a null result, then shows the info dialog.
 */
final class RefreshTrackRunnable implements Runnable {
    final Audioplayer_1583008823_85665d5011 outer;
    final AudioItem item;
    RefreshTrackRunnable(final Audioplayer_1583008823_85665d5011 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void run() {
        outer.removeDialog(Audioplayer_1583008823_85665d5011.DIALOG_WAITING_FOR_TRACK_INFO);
        outer.resetTrackInfoViews();
        // The views are shown before their fields are set; TrackInfoListener shows them only after
        // populating.
        outer.showTrackInfoViews();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.populateTrackInfoViews();
        // The flag is set before showDialog.
        outer.showingTrackInfo = true;
        outer.showDialog(Audioplayer_1583008823_85665d5011.DIALOG_TRACK_INFO);
    }
}
