package com.ixlerel.dev5967.app614126;

/**
 * Passes a lookup result for the item it was created with to outer.
 */
final class TrackResultCallback implements TrackLookup.ResultCallback {
	final Audioplayer_1583010071_be99541e3a outer;
	final AudioItem item;

	TrackResultCallback(final Audioplayer_1583010071_be99541e3a outer_, final AudioItem item_) {
		outer = outer_;
		item = item_;
	}

	@Override
	public final void onResult(final ResultItem result) {
		outer.handleTrackResult(item, result);
	}

	@Override
	public final void onError(final String error, final int code) {
		// only codes -3 and -1 keep the error text
		if (code == -3 || code == -1) {
			// Other codes are dropped, leaving any earlier trackInfoError unchanged.
			outer.trackInfoError = error;
		}
	}
}
