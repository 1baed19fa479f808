/*
 * Checks Playlist navigation and ordering on playlists built by playlist(), a helper that
 * PlaylistManagerTest also uses. nextTrack and previousTrack return false when there is nowhere to
 * go, and the current track then stays put. getCurrentTrackIndex follows the play order: it
 * becomes 0 when shuffling puts the current track first, and it returns to the array index under
 * SEQUENTIAL.
 */
package com.ixlerel.dev5967.app614126;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The playlist's rules: navigation at the ends in each repeat mode, shuffle. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds count REMOTE tracks named T0, T1, … with distinct loopback URIs and empty
     * descriptions, passing id as both of the first two constructor arguments; a count of 0 gives
     * an empty playlist.
     */
    static Playlist playlist(String id, int count) {
        List<AudioItem> tracks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            tracks.add(new AudioItem("T" + i, "http://127.0.0.1/" + i + ".wav", "", AudioItem.Type.REMOTE));
        }
        return new Playlist(id, id, tracks);
    }

    @Test
    public void navigationAtTheEndsFollowsRepeatMode() {
        Playlist p = playlist("p", 3);
        // OFF: nothing after the last or before the first; the current track stays.
        p.setCurrentTrack(2);
        assertFalse(p.nextTrack(Playlist.SkipReason.COMPLETED));
        assertFalse(p.nextTrack(Playlist.SkipReason.MANUAL));
        assertEquals(2, p.getCurrentTrackIndex());
        p.setCurrentTrack(0);
        assertFalse(p.previousTrack());
        assertEquals(0, p.getCurrentTrackIndex());

        // ONE_TRACK: a completed track plays again, a manual skip moves on but does not wrap.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // The current track is still 0 from the OFF part, so a completed track replays track 0.
        assertTrue(p.nextTrack(Playlist.SkipReason.COMPLETED));
        assertEquals(0, p.getCurrentTrackIndex());
        assertTrue(p.nextTrack(Playlist.SkipReason.MANUAL));
        assertEquals(1, p.getCurrentTrackIndex());
        p.setCurrentTrack(2);
        assertFalse(p.nextTrack(Playlist.SkipReason.MANUAL));

        // ALL_TRACKS: both ends wrap.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The current track is 2 from the part above, so next wraps to 0 and previous then wraps
        // back to 2.
        assertTrue(p.nextTrack(Playlist.SkipReason.COMPLETED));
        assertEquals(0, p.getCurrentTrackIndex());
        assertTrue(p.previousTrack());
        assertEquals(2, p.getCurrentTrackIndex());

        // No current track yet: next starts at the first.
        Playlist fresh = playlist("f", 2);
        assertTrue(fresh.nextTrack(Playlist.SkipReason.MANUAL));
        assertTrue(fresh.isCurrentTrack(0));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndSequentialRestoresTheOrder() {
        Playlist p = playlist("p", 20);
        p.setCurrentTrack(7);
        AudioItem current = p.getCurrentTrack();
        p.playMode = Playlist.PlayMode.SHUFFLE;
        p.shuffle();
        assertSame(current, p.getCurrentTrack());
        // Shuffling moves the current track to the front of the play order, so its index is 0
        // while the object stays the same.
        assertEquals(0, p.getCurrentTrackIndex());
        Set<String> uris = new HashSet<>();
        for (int i = 0; i < p.getTrackCount(); i++) {
            uris.add(p.getTrackUri(i));
        }
        // Twenty distinct URIs after shuffling means no track was lost or duplicated.
        assertEquals(20, uris.size());
        // Another object of the same playlist in array order: same playlist, not the same order.
        Playlist other = playlist("p", 20);
        assertTrue(other.isSameAs(p) && other.isEqualTo(p));
        // other starts with T0 and p starts with T7, so their orders cannot match.
        assertFalse(other.hasSameOrder(p));

        p.playMode = Playlist.PlayMode.SEQUENTIAL;
        // SEQUENTIAL restores array order, putting T7 back at index 7, the same as other.
        assertEquals(7, p.getCurrentTrackIndex());
        assertTrue(other.hasSameOrder(p));

        // A playlist given the saved SHUFFLE mode without an order (just loaded) is shuffled too.
        other.setCurrentTrack(7);
        other.playMode = Playlist.PlayMode.SHUFFLE;
        // Setting SHUFFLE alone shuffles a playlist with no order yet, putting T7 first.
        assertEquals(0, other.getCurrentTrackIndex());
    }
}
