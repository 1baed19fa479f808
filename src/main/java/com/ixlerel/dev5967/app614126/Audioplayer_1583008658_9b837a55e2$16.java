package com.ixlerel.dev5967.app614126;

final class Audioplayer_1583008658_9b837a55e2$16 implements TrackResolver.ResultCallback {
	final Audioplayer_1583008658_9b837a55e2 audioplayer;
	final AudioItem item;
	
	Audioplayer_1583008658_9b837a55e2$16(Audioplayer_1583008658_9b837a55e2 activity, AudioItem item) {
		audioplayer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackResolved(ResultItem resultItem) {
		Audioplayer_1583008658_9b837a55e2.access$2900(audioplayer, item, resultItem);
	}

	@Override
	public final void onErrorCode(String url, int errorCode) {
		// For -1 and -3 the failing URL is stored on the activity; -2 and any other code are
		// ignored.
		switch (errorCode) {
			case -1:
			case -3:
				audioplayer.errorUrl = url;
				break;

			case -2:
				break;
		}
	}
}
