/*
 * All fields are final and set only by the constructor. The year is kept as text, not as a number.
 */
package com.ixlerel.dev5967.app614126;

/**
 * The embedded tags of an audio file shown in the track info dialog.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
