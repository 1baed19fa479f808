package com.ixlerel.dev5967.app614126;

final class Audioplayer_1583008770_8b3a3c6aa2$16 implements ResultFetcher.ResultCallback {
    final Audioplayer_1583008770_8b3a3c6aa2 outer;
    final AudioItem audioItem;
    Audioplayer_1583008770_8b3a3c6aa2$16(final Audioplayer_1583008770_8b3a3c6aa2 this$0, final AudioItem item) {
        this.outer = this$0;
        this.audioItem = item;
    }

    @Override
    public final void onResult(final ResultItem response) {
        // Passes the result to the outer activity together with the item it was requested for.
        Audioplayer_1583008770_8b3a3c6aa2.access$2900(this.outer, this.audioItem, response);
    }

    @Override
    public final void onError(final String msg, final int errorCode) {
        // Only error codes -3 and -1 record the message; any other error is dropped without
        // notice.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.errorMessage = msg;
        }
    }
}
