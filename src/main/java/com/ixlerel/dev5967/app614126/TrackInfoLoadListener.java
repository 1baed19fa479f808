package com.ixlerel.dev5967.app614126;

final class TrackInfoLoadListener implements TrackInfoCallback {

    final Audioplayer_1583008823_85665d5011 player;
    final AudioItem item;

    TrackInfoLoadListener(Audioplayer_1583008823_85665d5011 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * A null trackInfo still shows the dialog, with empty artist, album and year. The title and
     * description always come from the item, and the Shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Remove progress dialog; the info dialog is shown only once all fields are set and
        // populated.
        player.removeDialog(Audioplayer_1583008823_85665d5011.DIALOG_WAITING_FOR_TRACK_INFO);

        // Reset all views
        player.resetTrackInfoViews();

        // Set view member variables
        player.trackInfoTitle = item.title;

        // Check trackInfo null
        if (trackInfo != null) {

            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        } else {

            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }

        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;

        // Populate track info dialog
        player.populateTrackInfoViews();

        // Show track info views
        player.showingTrackInfo = true;
        // showingTrackInfo is set before the views are shown.
        player.showTrackInfoViews();

        // Show track info dialog
        player.showDialog(Audioplayer_1583008823_85665d5011.DIALOG_TRACK_INFO);
    }
}
