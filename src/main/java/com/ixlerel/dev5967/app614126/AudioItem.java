/*
 * Parcelable value for one playlist track. It holds the display texts, the tag fields and a Type
 * that decides where the player reads the track from and whether it may be downloaded or shared.
 * For playback, two items are the same track when type and uri match; title and tags do not count.
 */
package com.ixlerel.dev5967.app614126;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri of an asset track is relative to the playlist's folder under
 * the app's assets; the uri of a remote file or a live stream is its web address.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as the playlist's track-types array names it ("asset", "remote",
     * "stream").
     */
    public enum Type {
        /** A file bundled in the app's assets. */
        ASSET,
        /** A file on a web server; it can be downloaded. */
        REMOTE,
        /** A live stream; it has no end and cannot be downloaded. */
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Reads a name of the track-types array, e.g. "stream" gives STREAM. An unknown name
         * throws IllegalArgumentException.
         */
        public static Type fromName(String name) {
            // Locale.US keeps the upper-casing independent of the device language. For example, "
            // Remote " gives REMOTE, and null throws NullPointerException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * empty() hands out this single instance to every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String uri;
    public String description;
    /**
     * The tag fields start as "" because the constructor does not set them.
     */
    public String album = "";
    public String artist = "";
    public String year = "";
    public Type type;

    public AudioItem(String title, String uri, String description, Type type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    /**
     * The one shared item that stands for no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only a remote file can be downloaded: an asset is already on the device and a live stream
     * has no end.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /**
     * A web address can be shared with others; an asset path means nothing outside the app.
     */
    public boolean hasShareableUri() {
        return !isAsset() && uri != null
                && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * The same track: same kind and same uri.
     */
    public boolean isSameAs(AudioItem other) {
        // Titles are not compared, so the same uri under a new title is still the same track; two
        // null uris match.
        return other != null && type == other.type
                && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    /**
     * Like isSameAs, and true for two nulls.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so both must change
     * together. The type travels by enum name.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        uri = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
