/*
 * Passes a DataLoader result to the host's showTrackInfo for the given item. For the two
 * ShoutcastMetadataTask status codes checked below, it stores the message as the host's
 * lastTrackInfoUri.
 */
package com.ixlerel.dev5967.app614126;

final class ResultCallbackListener implements DataLoader.ResultCallback {
    final Audioplayer_1583008823_85665d5011 host;
    final AudioItem item;

    ResultCallbackListener(Audioplayer_1583008823_85665d5011 host,
                                          AudioItem item) {
        this.host = host;
        this.item = item;
    }

    @Override
    public final void onResult(ResultItem result) {
        host.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String msg, int errorCode) {
        // All other status codes are ignored.
        if (errorCode == ShoutcastMetadataTask.STATUS_NOT_SHOUTCAST
                || errorCode == ShoutcastMetadataTask.STATUS_NO_ANSWER) {
            host.lastTrackInfoUri = msg;
        }
    }
}
