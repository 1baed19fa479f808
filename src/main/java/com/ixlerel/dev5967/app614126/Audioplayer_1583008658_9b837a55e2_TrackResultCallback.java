/*
 * Bridges a stream lookup to the activity: a result is passed on together with the item it was
 * requested for, and a failing status keeps the stream's URL in lastTrackInfoUri.
 */
package com.ixlerel.dev5967.app614126;

final class Audioplayer_1583008658_9b837a55e2_TrackResultCallback implements DataLoader.ResultCallback {
	final Audioplayer_1583008823_85665d5011 audioplayer;
	final AudioItem item;
	
	Audioplayer_1583008658_9b837a55e2_TrackResultCallback(
			Audioplayer_1583008823_85665d5011 activity, AudioItem item) {
		audioplayer = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ResultItem resultItem) {
		// The item comes from construction, so a result is always shown under the track that asked
		// for it.
		audioplayer.showTrackInfo(item, resultItem);
	}

	@Override
	public final void onStatus(String url, int errorCode) {
		// For -1 and -3 the failing URL is stored on the activity; -2 and any other code are
		// ignored.
		switch (errorCode) {
			case ShoutcastMetadataTask.STATUS_NO_ANSWER:
			case ShoutcastMetadataTask.STATUS_NOT_SHOUTCAST:
				audioplayer.lastTrackInfoUri = url;
				break;

			case -2:
				break;
		}
	}
}
