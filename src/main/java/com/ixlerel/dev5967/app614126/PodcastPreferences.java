/*
 * Reads which PlayerType the player uses from the default shared preferences, under the
 * player_type key.
 */
package com.ixlerel.dev5967.app614126;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored PlayerType name, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored string that is not a PlayerType name makes valueOf throw
        // IllegalArgumentException instead of falling back to STREAM.
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
