/*
 * Keeps an ordered list of tracks with a current track, repeat and shuffle modes, and maps each
 * play position to the stored list through an optional shuffle order. Builder makes a playlist
 * straight from four parallel string resource arrays. PlaylistExpander makes one from the same
 * arrays after fetching each remote M3U or PLS entry and putting the tracks it lists in its place.
 * PlaylistStore saves a playlist, with its current track and shuffle order, as JSON in the app's
 * files folder and rebuilds it from there. The store and the expander can be cancelled from
 * another thread, and each has a synchronized setState that never lets a later state replace
 * CANCELLED.
 */
package com.ixlerel.dev5967.app614126;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * An ordered list of tracks with a current track, repeat and shuffle modes. Positions are the
 * places of the tracks in the order they are played and shown: the order of the resource arrays,
 * or the shuffled order while the play mode is SHUFFLE.
 */
public class Playlist {

    /**
     * Read by nextTrack and previousTrack to decide what happens at the ends of the list and when
     * a track completes.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlayMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Playlist itself never acts on this value: Builder sets it, and PlaylistStore writes it out
     * and reads it back.
     */
    public enum UpdateMode {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Why the player moves on: a MANUAL skip leaves a track repeated with ONE_TRACK, a COMPLETED
     * track is played again.
     */
    public enum SkipReason {
        MANUAL,
        COMPLETED
    }

    /**
     * One generator shared by every playlist; shuffle draws all its random orders from it.
     */
    private static final Random random = new Random();

    /** The identity of the playlist; its asset tracks lie in the assets folder of that name. */
    public String id;
    public String title;
    public String creator;
    public String image;
    public String annotation;
    public String info;
    public String folder;
    public String ownerClassName;
    public UpdateMode updateMode = UpdateMode.MANUAL;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state while this playlist is played; the rows show it. */
    public AudioService.State state = AudioService.State.Stopped;

    /**
     * Always kept in the order it was given in, even in SHUFFLE mode; shuffling only rewrites
     * shuffleOrder, and currentTrack indexes this list.
     */
    private final List<AudioItem> tracks;
    /** Position to track index while the play mode is SHUFFLE; null until shuffled. */
    private int[] shuffleOrder;
    /** Index in tracks of the current track, -1 for none. */
    private int currentTrack = -1;

    Playlist(String id, String title, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        // The constructor copies the list, so later changes to the caller's list don't reach the
        // playlist.
        this.tracks = new ArrayList<>(tracks);
    }

    public int getTrackCount() {
        return tracks.size();
    }

    public boolean isValidIndex(int position) {
        return position >= 0 && position < tracks.size();
    }

    public AudioItem getTrack(int position) {
        // Converts a play position to a list index through trackAt, and gives null rather than
        // throwing when the position is out of range.
        return isValidIndex(position) ? tracks.get(trackAt(position)) : null;
    }

    public String getTrackUri(int position) {
        final AudioItem item = getTrack(position);
        return item != null ? item.uri : null;
    }

    /**
     * @return the position of the current track, or -1 when there is none
     */
    public int getCurrentTrackIndex() {
        if (currentTrack < 0) {
            return -1;
        }
        // Shuffled, the position is where currentTrack sits in shuffleOrder; for example, with
        // shuffleOrder [2, 0, 1] and currentTrack 0, the result is position 1.
        if (isShuffled()) {
            for (int position = 0; position < shuffleOrder.length; position++) {
                if (shuffleOrder[position] == currentTrack) {
                    return position;
                }
            }
        }
        // In SEQUENTIAL mode a position and a list index are the same number.
        return currentTrack;
    }

    public AudioItem getCurrentTrack() {
        return getTrack(getCurrentTrackIndex());
    }

    /**
     * @return false, leaving the current track, when the position holds no track
     */
    public boolean setCurrentTrack(int position) {
        if (!isValidIndex(position)) {
            return false;
        }
        // Stores the list index rather than the position, so a later reshuffle or a change of play
        // mode keeps the same track current.
        currentTrack = trackAt(position);
        return true;
    }

    public boolean isCurrentTrack(int position) {
        // The -1 check stops "no track" from matching when nothing is current, because
        // getCurrentTrackIndex also returns -1 in that case.
        return position != -1 && position == getCurrentTrackIndex();
    }

    /**
     * Moves to the track to play next. A COMPLETED track stays current with ONE_TRACK; after the
     * last track only ALL_TRACKS starts again at the first.
     *
     * @return false, leaving the current track, when there is nothing more to play
     */
    public boolean nextTrack(SkipReason reason) {
        if (tracks.isEmpty()) {
            return false;
        }
        final int position = getCurrentTrackIndex();
        // With ONE_TRACK, only a completed track is played again; a MANUAL skip falls through to
        // the normal move. With no current track there is nothing to repeat.
        if (reason == SkipReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && position != -1) {
            return true;
        }
        // With no current track the position is -1, so the first call moves to position 0.
        if (position + 1 < tracks.size()) {
            return setCurrentTrack(position + 1);
        }
        // At the last position, for example position 2 of 3 tracks, ALL_TRACKS wraps around to 0
        // and every other mode returns false.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            return setCurrentTrack(0);
        }
        return false;
    }

    /**
     * Moves to the track before the current one; before the first only ALL_TRACKS goes to the
     * last.
     *
     * @return false, leaving the current track, when there is no track before
     */
    public boolean previousTrack() {
        if (tracks.isEmpty()) {
            return false;
        }
        final int position = getCurrentTrackIndex();
        // A position of 0 or -1 (no current track) can only wrap around to the last track, and
        // only under ALL_TRACKS.
        if (position > 0) {
            return setCurrentTrack(position - 1);
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            return setCurrentTrack(tracks.size() - 1);
        }
        return false;
    }

    /**
     * Makes a new random order for the SHUFFLE play mode. The current track stays current and
     * comes first, so the others all follow it.
     */
    public void shuffle() {
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            // The current list index is left out here and put at the front later. When
            // currentTrack is -1, no track is left out and the whole list is shuffled.
            if (i != currentTrack) {
                order.add(i);
            }
        }
        Collections.shuffle(order, random);
        if (currentTrack >= 0) {
            // Putting the current track first means that, after shuffling in the middle of a list,
            // every other track still comes after it. For example, with 4 tracks and currentTrack
            // 2, the result is [2, then 0, 1 and 3 in random order].
            order.add(0, currentTrack);
        }
        // The array always ends up the same length as tracks, which is the length isShuffled
        // checks for before it reshuffles.
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /**
     * True when the other playlist plays the same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.getTrackCount() != getTrackCount()) {
            return false;
        }
        // Compares position by position, so two playlists shuffled in different orders don't
        // match. The getTrack calls can also start a lazy shuffle on either playlist.
        for (int position = 0; position < getTrackCount(); position++) {
            if (!getTrack(position).isSameAs(other.getTrack(position))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same playlist: same id, whatever its tracks are now.
     */
    public boolean isSameAs(Playlist other) {
        // Two playlists that both have a null id count as the same playlist.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * The same playlist with the same tracks (uri, kind, title and description) in the order of
     * its arrays.
     */
    public boolean isEqualTo(Playlist other) {
        // Unlike hasSameOrder, this compares the stored list order and ignores the shuffle order,
        // the current track and the modes.
        if (!isSameAs(other) || other.tracks.size() != tracks.size()) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            final AudioItem a = tracks.get(i);
            final AudioItem b = other.tracks.get(i);
            if (!a.isSameAs(b) || !equal(a.title, b.title) || !equal(a.description, b.description)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the position of the same track (see AudioItem.isSameAs), or -1
     */
    public int indexOf(AudioItem item) {
        // The result is a play position, so in SHUFFLE mode it is a place in the shuffled order
        // and not a list index.
        for (int position = 0; position < getTrackCount(); position++) {
            if (getTrack(position).isSameAs(item)) {
                return position;
            }
        }
        return -1;
    }

    /**
     * @return the position of the first track with this uri, or -1
     */
    public int indexOfUri(String uri) {
        for (int position = 0; position < getTrackCount(); position++) {
            // Uses equal, so a null uri finds the first track whose uri is also null.
            if (equal(getTrack(position).uri, uri)) {
                return position;
            }
        }
        return -1;
    }

    /**
     * True when one of the arrays' entries is a remote M3U or PLS playlist, which must be fetched
     * to become tracks (see PlaylistExpander).
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesRes);
        final String[] files = res.getStringArray(filesRes);
        // When the two arrays differ in length, only the entries both arrays have are checked.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (needsFetch(AudioItem.Type.fromName(types[i]), files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks that the shared empty item, which stands for "no track" when playlists are compared
     * with the service's current item, still holds no track.
     */
    public static void validate() {
        final AudioItem empty = AudioItem.empty();
        if (!"".equals(empty.uri) || !"".equals(empty.title) || empty.type != AudioItem.Type.ASSET) {
            throw new IllegalStateException("AudioItem.empty() has been changed");
        }
    }

    /**
     * A playlist put in SHUFFLE mode without an order of its own (one just expanded or loaded,
     * given the saved mode) gets its random order now.
     */
    private boolean isShuffled() {
        // Shuffles lazily when the order is missing or its length doesn't match the tracks. This
        // covers a playlist switched to SHUFFLE after it was built, and a loaded one whose saved
        // order doesn't fit its tracks, so any getter can reshuffle.
        if (playMode == PlayMode.SHUFFLE
                && (shuffleOrder == null || shuffleOrder.length != tracks.size())) {
            shuffle();
        }
        return playMode == PlayMode.SHUFFLE;
    }

    private int trackAt(int position) {
        // Every position-based method reaches the list through here, so each of them can trigger
        // the lazy shuffle above.
        return isShuffled() ? shuffleOrder[position] : position;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * A web address whose path ends in .m3u or .pls, of a track that is not an asset.
     */
    static boolean needsFetch(AudioItem.Type type, String uri) {
        if (type == AudioItem.Type.ASSET || uri == null
                || !(uri.startsWith("http://") || uri.startsWith("https://"))) {
            return false;
        }
        String path = uri.toLowerCase(Locale.US);
        final int end = path.indexOf('?') >= 0 ? path.indexOf('?') : path.indexOf('#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    /**
     * Entry i of the four parallel arrays; a missing title or description is empty.
     */
    static AudioItem newTrack(String[] files, String[] titles, String[] descriptions,
                              String[] types, int i) {
        // Precondition: types must have an entry at every index that files has, while titles and
        // descriptions may be shorter.
        return new AudioItem(i < titles.length ? titles[i] : "", files[i],
                i < descriptions.length ? descriptions[i] : "", AudioItem.Type.fromName(types[i]));
    }

    /**
     * Builds a playlist from the resource arrays as they are, without fetching anything.
     */
    public static class Builder {
        /** Becomes the playlist's id and its asset folder. */
        public String name;
        /**
         * These defaults are copied into the playlist by build and can be set before it is called.
         */
        public UpdateMode updateMode = UpdateMode.MANUAL;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final String title;
        /**
         * Collects tracks across every addTracks call, in the order they were added.
         */
        private final List<AudioItem> tracks = new ArrayList<>();

        /**
         * The playlist's title is the app's name.
         */
        public Builder(Context context) {
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        /**
         * Appends to the tracks already added, so it can be called once for each set of arrays.
         */
        public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                 int typesRes) {
            final Resources res = context.getResources();
            final String[] files = res.getStringArray(filesRes);
            final String[] titles = res.getStringArray(titlesRes);
            final String[] descriptions = res.getStringArray(descriptionsRes);
            final String[] types = res.getStringArray(typesRes);
            // The files array decides how many tracks are added; shorter title and description
            // arrays are filled in with empty text by newTrack.
            for (int i = 0; i < files.length; i++) {
                tracks.add(newTrack(files, titles, descriptions, types, i));
            }
            return this;
        }

        public Playlist build() {
            // name becomes both the id and the folder, and may be null.
            final Playlist playlist = new Playlist(name, title, tracks);
            playlist.folder = name;
            playlist.updateMode = updateMode;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // No track is current yet at this point, so the whole list is shuffled.
            if (playMode == PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder, with the time it was
     * written. The state may be set to CANCELLED from another thread; a read or write then stops.
     */
    public static class PlaylistStore {

        public enum PlaylistLoadState {
            IDLE,
            READING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Other threads read this through the is* methods. Outside code can also assign CANCELLED
         * here directly, and after that setState refuses every other state.
         */
        public volatile PlaylistLoadState state = PlaylistLoadState.IDLE;
        /** When the playlist was written, in milliseconds since 1970. */
        public long timestamp;
        private Playlist playlist;
        /**
         * Kept after read until getPlaylist turns it into a playlist; null until a read succeeds,
         * and null again after a read that doesn't parse.
         */
        private JSONObject json;

        /** A store to read a playlist with. */
        public PlaylistStore() {
        }

        /** A store to write this playlist with. */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == PlaylistLoadState.READING;
        }

        public boolean isWriting() {
            return state == PlaylistLoadState.WRITING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == PlaylistLoadState.FAILED;
        }

        /**
         * Reads the file and its timestamp. A file that is not JSON leaves the store FAILED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void read(Context context, String filename) throws IOException {
            // A cancelled store returns at once without opening the file.
            if (!setState(PlaylistLoadState.READING)) {
                return;
            }
            final StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(
                    new FileInputStream(new File(context.getFilesDir(), filename)),
                    StandardCharsets.UTF_8)) {
                // Reads in 8192-character chunks and checks for a cancel between chunks; a
                // cancelled read returns and leaves the state CANCELLED.
                final char[] buffer = new char[8192];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            } catch (IOException e) {
                setState(PlaylistLoadState.FAILED);
                throw e;
            }
            try {
                json = new JSONObject(text.toString());
                // A file without a numeric "timestamp" field fails the same way as one that isn't
                // JSON.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                json = null;
                setState(PlaylistLoadState.FAILED);
                return;
            }
            // Through setState, so a cancel that came during parsing is not overwritten with DONE.
            setState(PlaylistLoadState.DONE);
        }

        /**
         * The playlist of the file read last, or null when nothing was read.
         *
         * @throws IOException when the file does not hold a playlist
         */
        public Playlist getPlaylist(Context context) throws IOException {
            if (json == null) {
                return null;
            }
            try {
                final JSONArray items = json.getJSONArray("tracks");
                final List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    final JSONObject item = items.getJSONObject(i);
                    // For tracks, a missing title or description reads back as an empty string,
                    // while a missing uri or type throws and becomes the IOException below.
                    final AudioItem track = new AudioItem(item.optString("title"),
                            item.getString("uri"), item.optString("description"),
                            AudioItem.Type.valueOf(item.getString("type")));
                    track.album = item.optString("album");
                    track.artist = item.optString("artist");
                    track.year = item.optString("year");
                    tracks.add(track);
                }
                // toJson writes null fields, and JSONObject.put with a null value leaves the key
                // out, so the null default here brings those fields back as null.
                final Playlist result = new Playlist(json.optString("id", null),
                        json.optString("title", null), tracks);
                result.creator = json.optString("creator", null);
                result.image = json.optString("image", null);
                result.annotation = json.optString("annotation", null);
                result.info = json.optString("info", null);
                result.folder = json.optString("folder", null);
                result.ownerClassName = json.optString("ownerClassName", null);
                // The three modes are required, and each must be the name of an enum constant.
                result.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
                result.playMode = PlayMode.valueOf(json.getString("playMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Optional, because toJson writes it only when the saved playlist had a shuffle
                // order. An order whose length doesn't match the tracks is replaced at first use
                // by isShuffled.
                final JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    result.shuffleOrder = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) {
                        result.shuffleOrder[i] = order.getInt(i);
                    }
                }
                // Restores a list index, not a position, because toJson saves the raw field.
                result.currentTrack = json.getInt("currentTrack");
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist: " + e.getMessage(), e);
            }
        }

        /**
         * Writes the playlist with the current time, through a temporary file so that a cancelled
         * or failed write leaves the old file as it was.
         */
        public void write(Context context, String filename) throws IOException {
            // Only a store made with PlaylistStore(Playlist) can write; toJson reads the playlist
            // field.
            if (!setState(PlaylistLoadState.WRITING)) {
                return;
            }
            // The same instant goes into the file and, after success, into timestamp, so a later
            // read of the file gives the same value.
            final long now = System.currentTimeMillis();
            final File file = new File(context.getFilesDir(), filename);
            final File temp = new File(context.getFilesDir(), filename + ".tmp");
            try {
                final String text = toJson(now).toString();
                // The writer is closed before the rename, so the temporary file is complete when
                // it replaces the target.
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp),
                        StandardCharsets.UTF_8)) {
                    writer.write(text);
                }
                // A cancel is only noticed between writing the temporary file and renaming it;
                // once renamed, the new file stays.
                if (isCancelled()) {
                    temp.delete();
                    return;
                }
                // When the rename fails the old file is left alone, and the catch below deletes
                // the temporary file and marks the store FAILED.
                if (!temp.renameTo(file)) {
                    throw new IOException("Cannot replace " + file);
                }
            } catch (JSONException | IOException e) {
                temp.delete();
                setState(PlaylistLoadState.FAILED);
                // JSONException is wrapped, so callers only have to handle IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            timestamp = now;
            setState(PlaylistLoadState.DONE);
        }

        private JSONObject toJson(long now) throws JSONException {
            final JSONObject result = new JSONObject();
            result.put("timestamp", now);
            result.put("id", playlist.id);
            result.put("title", playlist.title);
            result.put("creator", playlist.creator);
            result.put("image", playlist.image);
            result.put("annotation", playlist.annotation);
            result.put("info", playlist.info);
            result.put("folder", playlist.folder);
            result.put("ownerClassName", playlist.ownerClassName);
            result.put("updateMode", playlist.updateMode.name());
            result.put("playMode", playlist.playMode.name());
            result.put("repeatMode", playlist.repeatMode.name());
            // Saves the list index; getPlaylist restores it as it is.
            result.put("currentTrack", playlist.currentTrack);
            // Saving the order keeps a shuffled playlist in the same order after it is read back.
            if (playlist.shuffleOrder != null) {
                final JSONArray order = new JSONArray();
                for (int index : playlist.shuffleOrder) {
                    order.put(index);
                }
                result.put("shuffleOrder", order);
            }
            final JSONArray items = new JSONArray();
            // Tracks are saved in list order, not play order; the play order is rebuilt from
            // shuffleOrder.
            for (AudioItem track : playlist.tracks) {
                final JSONObject item = new JSONObject();
                item.put("title", track.title);
                item.put("uri", track.uri);
                item.put("description", track.description);
                item.put("album", track.album);
                item.put("artist", track.artist);
                item.put("year", track.year);
                // Saved by enum name so getPlaylist can read it back with valueOf.
                item.put("type", track.type.name());
                items.put(item);
            }
            result.put("tracks", items);
            return result;
        }

        /**
         * A store once cancelled stays cancelled.
         */
        private synchronized boolean setState(PlaylistLoadState newState) {
            // Synchronized, so that a cancel and a state change from another thread can't
            // interleave and overwrite CANCELLED.
            if (state == PlaylistLoadState.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }
    }

    /**
     * Turns the four resource arrays into a playlist, fetching each remote M3U or PLS playlist
     * entry over HTTP and putting its tracks in its place, with the entry's kind and description.
     */
    public static class PlaylistExpander {

        private enum State {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Fetch limits: 10 seconds to connect and 15 seconds between reads; going past either
         * throws an IOException, which fails the expansion.
         */
        private static final int CONNECT_TIMEOUT_MILLIS = 10000;
        private static final int READ_TIMEOUT_MILLIS = 15000;

        public final String id;
        public final String title;
        public String creator;
        public String image;
        public String annotation;
        public String info;
        /**
         * Filled in order while expand runs: plain entries are added directly, and fetched entries
         * add every track they list.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile State state = State.PENDING;
        /**
         * Set only while fetch is talking to a server, so that cancel on another thread can close
         * it; volatile so that thread sees the current value.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Stops the expansion, also in the middle of a fetch.
         */
        public void cancel() {
            // Assigned without setState; nothing here ever moves the state out of CANCELLED
            // afterwards.
            state = State.CANCELLED;
            // Read into a local once, because fetch may clear the field between the null check and
            // the disconnect.
            final HttpURLConnection current = connection;
            if (current != null) {
                // Disconnecting makes a blocked connect or read throw, which ends the fetch early.
                current.disconnect();
            }
        }

        /**
         * Runs the expansion; a failed fetch fails it all.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            // An expander cancelled before it starts returns unchanged.
            if (!setState(State.RUNNING)) {
                return this;
            }
            try {
                for (int i = 0; i < files.length; i++) {
                    // Checked between entries, so a cancel also stops work that has no fetch in
                    // progress.
                    if (isCancelled()) {
                        return this;
                    }
                    final AudioItem entry = newTrack(files, titles, descriptions, types, i);
                    if (needsFetch(entry.type, entry.uri)) {
                        // One fetch brings in all the tracks of that remote playlist in its place;
                        // an empty list adds nothing.
                        tracks.addAll(fetch(entry));
                    } else {
                        tracks.add(entry);
                    }
                }
                // Through setState, so a cancel made during the last entry stays CANCELLED and
                // toPlaylist gives null.
                setState(State.DONE);
            } catch (IOException e) {
                // After a cancel the closed connection ends up here too; that is no failure.
                if (setState(State.FAILED)) {
                    e.printStackTrace();
                }
            }
            // Returns itself so a caller can chain toPlaylist straight after expand.
            return this;
        }

        /**
         * @return the expanded playlist, or null unless the expansion ran to its end
         */
        public Playlist toPlaylist() {
            if (state != State.DONE) {
                return null;
            }
            // Each call builds a new Playlist from the collected tracks. Its modes are the class
            // defaults, and its folder is the id, as Builder does with name.
            final Playlist playlist = new Playlist(id, title, tracks);
            playlist.creator = creator;
            playlist.image = image;
            playlist.annotation = annotation;
            playlist.info = info;
            playlist.folder = id;
            return playlist;
        }

        private List<AudioItem> fetch(AudioItem entry) throws IOException {
            // A malformed address throws MalformedURLException, an IOException, so it fails the
            // whole expansion.
            final URL url = new URL(entry.uri);
            final HttpURLConnection c = (HttpURLConnection) url.openConnection();
            // Published before connecting, so a cancel can also cut off a connect that hangs.
            connection = c;
            try {
                c.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                c.setReadTimeout(READ_TIMEOUT_MILLIS);
                // getResponseCode connects and waits for the answer. Any status but 200 throws,
                // which fails the whole expansion.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + entry.uri);
                }
                final List<String> lines = new ArrayList<>();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        c.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are trimmed so the "[playlist]" check and the key prefixes in
                        // parse match even with stray spaces.
                        lines.add(line.trim());
                    }
                }
                return parse(entry, url, lines);
            } finally {
                // Cleared before disconnecting, so a later cancel won't touch a finished
                // connection.
                connection = null;
                c.disconnect();
            }
        }

        /**
         * PLS: FileN= and TitleN= lines. M3U: one address a line, each may follow an
         * "#EXTINF:length,title" line. Addresses are relative to the playlist's own.
         */
        private static List<AudioItem> parse(AudioItem entry, URL base, List<String> lines)
                throws IOException {
            final List<AudioItem> result = new ArrayList<>();
            // Anything that doesn't start with a "[playlist]" line, in any letter case, is read as
            // M3U.
            final boolean pls = !lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0));
            if (pls) {
                // TreeMap keeps numeric order, so File2 comes before File10. A number that appears
                // twice keeps its last line.
                final Map<Integer, String> files = new TreeMap<>();
                final Map<Integer, String> titles = new TreeMap<>();
                for (String line : lines) {
                    // Keys are matched in lower case, while the values are taken from the original
                    // line so their case is kept.
                    final String key = line.toLowerCase(Locale.US);
                    final int eq = line.indexOf('=');
                    // Lines without '=', such as the "[playlist]" header, are skipped. Other keys
                    // such as NumberOfEntries or Version fail both prefix tests and are ignored.
                    if (eq < 0) {
                        continue;
                    }
                    if (key.startsWith("file")) {
                        // For "File3=song.mp3", the number comes from the text between "file" and
                        // '=', giving 3, and the value is "song.mp3".
                        files.put(number(key.substring(4, eq)), line.substring(eq + 1).trim());
                    } else if (key.startsWith("title")) {
                        titles.put(number(key.substring(5, eq)), line.substring(eq + 1).trim());
                    }
                }
                // Only File lines make tracks; a Title with no matching File is dropped, and a
                // File with no Title gets the entry's title in track.
                for (Map.Entry<Integer, String> file : files.entrySet()) {
                    result.add(track(entry, base, file.getValue(), titles.get(file.getKey())));
                }
            } else {
                String title = null;
                for (String line : lines) {
                    if (line.startsWith("#EXTINF:")) {
                        final int comma = line.indexOf(',');
                        // For "#EXTINF:123,Song", the title is "Song". A line without a comma
                        // gives no title.
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        result.add(track(entry, base, line, title));
                        // A title applies only to the one address right after it.
                        title = null;
                    }
                }
            }
            return result;
        }

        private static int number(String digits) throws IOException {
            try {
                // Surrounding spaces are allowed; anything else that isn't a number, including an
                // empty one as in "File=", fails the whole expansion.
                return Integer.parseInt(digits.trim());
            } catch (NumberFormatException e) {
                throw new IOException("Bad PLS entry number: " + digits);
            }
        }

        private static AudioItem track(AudioItem entry, URL base, String address, String title)
                throws IOException {
            final String uri = new URL(base, address).toString();
            // A missing or empty listed title falls back to the entry's title; description and
            // type always come from the entry.
            return new AudioItem(title != null && title.length() > 0 ? title : entry.title, uri,
                    entry.description, entry.type);
        }

        /**
         * A cancelled expander stays cancelled.
         */
        private synchronized boolean setState(State newState) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }
    }
}
