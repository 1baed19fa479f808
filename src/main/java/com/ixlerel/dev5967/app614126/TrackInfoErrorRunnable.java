package com.ixlerel.dev5967.app614126;

import android.widget.Toast;

/**
 * Removes the waiting dialog and shows a long toast saying the track info could not be read.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1583008823_85665d5011 player;

    TrackInfoErrorRunnable(Audioplayer_1583008823_85665d5011 player) {
        this.player = player;
    }

    /**
     * Removes the waiting dialog and shows a long toast. No track info fields or views are changed.
     */
    @Override
    public final void run() {

        // Remove progress dialog
        player.removeDialog(Audioplayer_1583008823_85665d5011.DIALOG_WAITING_FOR_TRACK_INFO);

        // Show toast message
        Toast.makeText(
                player,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
