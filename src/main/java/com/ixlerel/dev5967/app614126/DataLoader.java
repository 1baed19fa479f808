/*
 * A lookup reports through ResultCallback: onResult with the found data, or onStatus with a
 * numeric status and the URL it concerns.
 */
package com.ixlerel.dev5967.app614126;

/**
 * Holds the callback through which a live stream's server data lookup (ShoutcastMetadataTask)
 * reports its result.
 */
interface DataLoader {

    /**
     * Receives a stream lookup's result, and its status codes: -1 when the server gave no answer,
     * -3 when the answer was not a Shoutcast one; both come with the stream's URL.
     */
    interface ResultCallback {

        void onResult(ResultItem result);

        void onStatus(String url, int status);
    }
}
