package com.ixlerel.dev5967.app614126;

final class TrackInfoResultListener implements ResultFetcher.ResultCallback {
    final Audioplayer_1583008969_f7369cd23f outer;
    final AudioItem item;

    TrackInfoResultListener(Audioplayer_1583008969_f7369cd23f outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onResult(ResultItem resultItem) {
        outer.showTrackInfo(item, resultItem);
    }

    @Override
    public void onResponse(String rawData, int result) {
        // Only result codes -3 and -1 keep the raw response. Any other code leaves the previous
        // lastTrackInfoHtml in place.
        if (result == -3 || result == -1) {
            outer.lastTrackInfoHtml = rawData;
        }
    }
}
