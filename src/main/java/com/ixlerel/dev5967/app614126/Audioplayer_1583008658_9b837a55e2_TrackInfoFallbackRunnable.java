/*
 * Opens the track info dialog from the item's own title and description when no looked-up details
 * are available, taking the place of the waiting dialog. Every track info field is set on the
 * activity before populateTrackInfoViews runs, and showingTrackInfo is raised before showDialog.
 */
package com.ixlerel.dev5967.app614126;

final class Audioplayer_1583008658_9b837a55e2_TrackInfoFallbackRunnable implements Runnable {
	final Audioplayer_1583008823_85665d5011 audioplayer;
	final AudioItem item;
	
	Audioplayer_1583008658_9b837a55e2_TrackInfoFallbackRunnable(
			Audioplayer_1583008823_85665d5011 activity, AudioItem item) {
		audioplayer = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audioplayer.removeDialog(Audioplayer_1583008823_85665d5011.DIALOG_WAITING_FOR_TRACK_INFO);
		audioplayer.resetTrackInfoViews();
		audioplayer.showTrackInfoViews();
		audioplayer.trackInfoTitle = item.title;
		// Artist, album, year and the comment are blanked so that values from an earlier track do
		// not show.
		audioplayer.trackInfoArtist = "";
		audioplayer.trackInfoAlbum = "";
		audioplayer.trackInfoYear = "";
		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = item.description;
		audioplayer.populateTrackInfoViews();
		audioplayer.showingTrackInfo = true;
		audioplayer.showDialog(Audioplayer_1583008823_85665d5011.DIALOG_TRACK_INFO);
	}
}
