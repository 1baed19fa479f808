/*
 * Opens the track info dialog when no details could be looked up, using only what the item itself
 * carries, and takes the place of the waiting dialog. All of the activity's track info fields are
 * set before populateTrackInfoViews runs, and showingTrackInfo is raised before showDialog.
 */
package com.ixlerel.dev5967.app614126;

final class Audioplayer_1583008770_8b3a3c6aa2_TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1583008823_85665d5011 outer;
    final AudioItem audioItem;
    Audioplayer_1583008770_8b3a3c6aa2_TrackInfoFallbackRunnable(
            final Audioplayer_1583008823_85665d5011 activity, final AudioItem item) {
        this.outer = activity;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        // Opens the info dialog with only the title and path.
        this.outer.removeDialog(Audioplayer_1583008823_85665d5011.DIALOG_WAITING_FOR_TRACK_INFO);
        this.outer.resetTrackInfoViews();
        this.outer.showTrackInfoViews();
        this.outer.trackInfoTitle = this.audioItem.title;
        // Artist, album, year and comment are blanked so that values from an earlier track do not
        // linger.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        // The description comes from the item, not from a lookup, which is the same source the
        // listener uses when a lookup succeeds.
        this.outer.trackInfoDescription = this.audioItem.description;
        this.outer.populateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audioplayer_1583008823_85665d5011.DIALOG_TRACK_INFO);
    }
}
