/*
 * Takes the result of a track's tag lookup and shows it in the info dialog. The item's title and
 * description are combined with the found artist, album and year in the activity's track info
 * fields. The views are filled from those fields, and the dialog then replaces the waiting one.
 * The item is fixed at construction, so even a late result shows under the track it was requested
 * for.
 */
package com.ixlerel.dev5967.app614126;

final class Audioplayer_1583008770_8b3a3c6aa2_TrackInfoListener implements TrackInfoCallback {
    final Audioplayer_1583008823_85665d5011 outer;
    final AudioItem audioItem;
    Audioplayer_1583008770_8b3a3c6aa2_TrackInfoListener(
            final Audioplayer_1583008823_85665d5011 activity, final AudioItem item) {
        this.outer = activity;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo response) {
        // The waiting dialog is removed before the info dialog is shown.
        this.outer.removeDialog(Audioplayer_1583008823_85665d5011.DIALOG_WAITING_FOR_TRACK_INFO);
        this.outer.resetTrackInfoViews();
        this.outer.trackInfoTitle = this.audioItem.title;
        // A null response still opens the info dialog, with artist, album and year left blank.
        if (response != null) {
            // Each field of a response may itself be null, because MetadataTask.readTrackInfo
            // returns a TrackInfo as soon as any one tag is present.
            this.outer.trackInfoArtist = response.artist;
            this.outer.trackInfoAlbum = response.album;
            this.outer.trackInfoYear = response.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The comment is always cleared so that text from an earlier track does not linger.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        this.outer.populateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showTrackInfoViews();
        this.outer.showDialog(Audioplayer_1583008823_85665d5011.DIALOG_TRACK_INFO);
    }
}
