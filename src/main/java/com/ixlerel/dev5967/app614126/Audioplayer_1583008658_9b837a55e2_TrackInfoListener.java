/*
 * Takes the result of a track's tag lookup and turns it into the info dialog. It copies the item's
 * title and description and the found artist, album and year onto the activity's track info
 * fields, fills the views from them and then shows the dialog. The item is fixed at construction,
 * so the result always appears under the track it was requested for.
 */
package com.ixlerel.dev5967.app614126;

final class Audioplayer_1583008658_9b837a55e2_TrackInfoListener implements TrackInfoCallback {
	final Audioplayer_1583008823_85665d5011 audioplayer;
	final AudioItem item;
	
	Audioplayer_1583008658_9b837a55e2_TrackInfoListener(
			Audioplayer_1583008823_85665d5011 activity, AudioItem item) {
		audioplayer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Closes the waiting dialog and shows the info dialog with the track details. A null
		// trackInfo blanks artist, album and year, so values from an earlier track are not shown.
		audioplayer.removeDialog(Audioplayer_1583008823_85665d5011.DIALOG_WAITING_FOR_TRACK_INFO);
		audioplayer.resetTrackInfoViews();
		audioplayer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			// Each field of a non-null trackInfo may still be null, because
			// MetadataTask.readTrackInfo returns a TrackInfo as soon as any one tag is present.
			audioplayer.trackInfoArtist = trackInfo.artist;
			audioplayer.trackInfoAlbum = trackInfo.album;
			audioplayer.trackInfoYear = trackInfo.year;
		} else {
			audioplayer.trackInfoArtist = "";
			audioplayer.trackInfoAlbum = "";
			audioplayer.trackInfoYear = "";
		}
		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = item.description;
		audioplayer.populateTrackInfoViews();
		audioplayer.showingTrackInfo = true;
		audioplayer.showTrackInfoViews();
		audioplayer.showDialog(Audioplayer_1583008823_85665d5011.DIALOG_TRACK_INFO);
	}
}
