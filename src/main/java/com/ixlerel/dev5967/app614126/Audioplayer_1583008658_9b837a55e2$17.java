package com.ixlerel.dev5967.app614126;

final class Audioplayer_1583008658_9b837a55e2$17 implements TrackInfoCallback {
	final Audioplayer_1583008658_9b837a55e2 audioplayer;
	final AudioItem item;
	
	Audioplayer_1583008658_9b837a55e2$17(Audioplayer_1583008658_9b837a55e2 activity, AudioItem item) {
		audioplayer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Closes dialog 3 and shows dialog 2 with the track details. A null trackInfo blanks
		// artist, album and genre, so values from an earlier track are not shown.
		audioplayer.removeDialog(3);
		Audioplayer_1583008658_9b837a55e2.access$4500(audioplayer);
		audioplayer.infoTitle = item.title;
		if (trackInfo != null) {
			audioplayer.infoArtist = trackInfo.artist;
			audioplayer.infoAlbum = trackInfo.album;
			audioplayer.infoGenre = trackInfo.genre;
		} else {
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoGenre = "";
		}
		audioplayer.infoComment = "";
		audioplayer.infoSource = item.source;
		Audioplayer_1583008658_9b837a55e2.access$4300(audioplayer);
		audioplayer.infoActionsEnabled = true;
		Audioplayer_1583008658_9b837a55e2.access$4700(audioplayer);
		audioplayer.showDialog(2);
	}
}
