package com.ixlerel.dev5967.app614126;

final class Audioplayer_1583008658_9b837a55e2$18 implements Runnable {
	final Audioplayer_1583008823_85665d5011 audioplayer;
	final AudioItem item;
	
	Audioplayer_1583008658_9b837a55e2$18(Audioplayer_1583008823_85665d5011 activity, AudioItem item) {
		audioplayer = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		audioplayer.resetTrackInfoViews();
		audioplayer.showTrackInfoViews();
		audioplayer.trackInfoTitle = item.title;
		audioplayer.trackInfoArtist = "";
		audioplayer.trackInfoAlbum = "";
		audioplayer.trackInfoYear = "";
		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = item.description;
		audioplayer.populateTrackInfoViews();
		audioplayer.showingTrackInfo = true;
		audioplayer.showDialog(2);
	}
}
