/*
 * Holds one parsed stats line in immutable fields. The integer fields are read directly within the
 * package, and the title is read through getSongTitle.
 */
package com.ixlerel.dev5967.app614126;

/**
 * A Shoutcast server's answer to /7.html:
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
final class ResultItem {

    /**
     * A shared sentinel that empty() always returns. Callers can test for it with ==, and a real
     * result whose values are all zero is still a different object.
     */
    private static final ResultItem EMPTY = new ResultItem(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ResultItem(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one result that stands for "no server data"; the activity compares against it.
     */
    static ResultItem empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
