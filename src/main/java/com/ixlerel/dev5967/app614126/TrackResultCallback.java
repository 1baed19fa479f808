package com.ixlerel.dev5967.app614126;

/**
 * Passes a lookup result for the item it was created with to outer.
 */
final class TrackResultCallback implements DataLoader.ResultCallback {
	final Audioplayer_1583008823_85665d5011 outer;
	final AudioItem item;

	TrackResultCallback(final Audioplayer_1583008823_85665d5011 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(final ResultItem result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(final String error, final int code) {
		// only codes -3 and -1 keep the error text
		if (code == ShoutcastMetadataTask.STATUS_NOT_SHOUTCAST
		        || code == ShoutcastMetadataTask.STATUS_NO_ANSWER) {
			// Other codes are dropped, leaving any earlier lastTrackInfoUri unchanged.
			outer.lastTrackInfoUri = error;
		}
	}
}
