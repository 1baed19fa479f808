/*
 * Replaces the waiting dialog with the track-info dialog on the outer activity. It fills the
 * track-info fields from the AudioItem's title and description and blanks every other field.
 */
package com.ixlerel.dev5967.app614126;

final class ShowTrackInfoTask implements Runnable {
    final Audioplayer_1583008823_85665d5011 outer;
    final AudioItem item;

    ShowTrackInfoTask(Audioplayer_1583008823_85665d5011 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void run() {
        outer.removeDialog(Audioplayer_1583008823_85665d5011.DIALOG_WAITING_FOR_TRACK_INFO);
        outer.resetTrackInfoViews();
        outer.showTrackInfoViews();
        outer.trackInfoTitle = item.title;
        // Only the title and description come from the item. The artist, album, year and shoutcast
        // fields are cleared before populateTrackInfoViews reads them.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.populateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(Audioplayer_1583008823_85665d5011.DIALOG_TRACK_INFO);
    }
}
