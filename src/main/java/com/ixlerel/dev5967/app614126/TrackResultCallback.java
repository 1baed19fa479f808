package com.ixlerel.dev5967.app614126;

/**
 * Passes a lookup result for the item it was created with to outer.
 */
final class TrackResultCallback implements DataLoader.ResultCallback {
	final Audioplayer_1583008823_85665d5011 outer;
	final AudioItem item;

	TrackResultCallback(final Audioplayer_1583008823_85665d5011 outer_, final AudioItem item_) {
		outer = outer_;
		item = item_;
	}

	@Override
	public final void onResult(final ResultItem result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(final String error, final int code) {
		// only codes -3 and -1 keep the error text
		if (code == -3 || code == -1) {
			// Other codes are dropped, leaving any earlier lastTrackInfoHtml unchanged.
			outer.lastTrackInfoHtml = error;
		}
	}
}
