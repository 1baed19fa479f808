package com.ixlerel.dev5967.app614126;

final class ResultCallbackListener implements ResultRequest.ResultCallback {
    final Audioplayer_1583010642_3e0403f7f3 host;
    final AudioItem item;

    ResultCallbackListener(Audioplayer_1583010642_3e0403f7f3 host,
                                          AudioItem item) {
        this.host = host;
        this.item = item;
    }

    @Override
    public final void onResult(ResultItem result) {
        host.onResultReceived(item, result);
    }

    @Override
    public final void onError(String msg, int errorCode) {
        // Only codes -3 and -1 store the message on host. Any other error code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            host.lastErrorMessage = msg;
        }
    }
}
