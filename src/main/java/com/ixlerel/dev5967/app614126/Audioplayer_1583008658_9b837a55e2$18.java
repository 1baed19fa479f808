package com.ixlerel.dev5967.app614126;

final class Audioplayer_1583008658_9b837a55e2$18 implements Runnable {
	final Audioplayer_1583008658_9b837a55e2 audioplayer;
	final AudioItem item;
	
	Audioplayer_1583008658_9b837a55e2$18(Audioplayer_1583008658_9b837a55e2 activity, AudioItem item) {
		audioplayer = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		Audioplayer_1583008658_9b837a55e2.access$4500(audioplayer);
		Audioplayer_1583008658_9b837a55e2.access$4700(audioplayer);
		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoGenre = "";
		audioplayer.infoComment = "";
		audioplayer.infoSource = item.source;
		Audioplayer_1583008658_9b837a55e2.access$4300(audioplayer);
		audioplayer.infoActionsEnabled = true;
		audioplayer.showDialog(2);
	}
}
