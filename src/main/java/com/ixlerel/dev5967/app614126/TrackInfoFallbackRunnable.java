/*
 * A Runnable that replaces the waiting dialog with the track info dialog, using only the
 * AudioItem. Title and description come from the item, and artist, album, year and the ShoutCast
 * field are set to empty strings.
 */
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
     * Shows the info dialog with only title and location. showTrackInfoViews runs here before the
     * fields are filled.
     */
    @Override
    public final void run() {
        host.removeDialog(Audioplayer_1583008823_85665d5011.DIALOG_WAITING_FOR_TRACK_INFO);
        host.resetTrackInfoViews();
        host.showTrackInfoViews();
        host.trackInfoTitle = item.title;
        host.trackInfoArtist = "";
        host.trackInfoAlbum = "";
        host.trackInfoYear = "";
        host.trackInfoShoutcast = "";
        host.trackInfoDescription = item.description;
        // This follows the assignments because it fills the views from the host's fields;
        // showingTrackInfo is set before the dialog is requested.
        host.populateTrackInfoViews();
        host.showingTrackInfo = true;
        host.showDialog(Audioplayer_1583008823_85665d5011.DIALOG_TRACK_INFO);
    }
}
