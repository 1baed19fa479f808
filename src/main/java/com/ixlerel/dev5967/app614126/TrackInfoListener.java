/*
 * Handles the result of a track info lookup for one AudioItem. It closes the waiting dialog and
 * fills the activity's track info fields, taking title and description from the item and artist,
 * album and year from the result. It then populates and shows the views and opens the track info
 * dialog.
 */
package com.ixlerel.dev5967.app614126;

final class TrackInfoListener implements TrackInfoCallback {
    final Audioplayer_1583008823_85665d5011 outer;
    final AudioItem item;
    TrackInfoListener(final Audioplayer_1583008823_85665d5011 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(Audioplayer_1583008823_85665d5011.DIALOG_WAITING_FOR_TRACK_INFO);
        outer.resetTrackInfoViews();
        outer.trackInfoTitle = item.title;
        // A null trackInfo still shows the info dialog, with artist, album and year empty rather than
        // null.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared in this path, whatever the result holds.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.populateTrackInfoViews();
        // The flag is set before the views are shown and the dialog opens.
        outer.showingTrackInfo = true;
        outer.showTrackInfoViews();
        outer.showDialog(Audioplayer_1583008823_85665d5011.DIALOG_TRACK_INFO);
    }
}
