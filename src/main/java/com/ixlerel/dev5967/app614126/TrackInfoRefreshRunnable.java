package com.ixlerel.dev5967.app614126;

final class TrackInfoRefreshRunnable implements Runnable {

    final Audioplayer_1583008823_85665d5011 player;
    final AudioItem item;

    TrackInfoRefreshRunnable(Audioplayer_1583008823_85665d5011 player,
                             AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * Shows only the item's own title and description, with every other field cleared. Unlike
     * TrackInfoLoadListener, it shows the views before setting and populating the fields.
     */
    @Override
    public final void run() {

        // Remove progress dialog
        player.removeDialog(Audioplayer_1583008823_85665d5011.DIALOG_WAITING_FOR_TRACK_INFO);

        // Reset all views
        player.resetTrackInfoViews();
        player.showTrackInfoViews();

        // Set view member variables
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;

        // Populate track info dialog
        player.populateTrackInfoViews();

        // Mark track info as showing
        player.showingTrackInfo = true;

        // Show track info dialog
        player.showDialog(Audioplayer_1583008823_85665d5011.DIALOG_TRACK_INFO);
    }
}
