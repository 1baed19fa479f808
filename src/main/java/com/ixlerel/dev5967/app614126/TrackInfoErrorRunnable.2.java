package com.ixlerel.dev5967.app614126;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be read.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1583010071_be99541e3a outer;
    TrackInfoErrorRunnable(final Audioplayer_1583010071_be99541e3a outer_) {
        outer = outer_;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
