package com.ixlerel.dev5967.app614126;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1583008969_f7369cd23f outer;

    TrackInfoErrorTask(Audioplayer_1583008969_f7369cd23f outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Dialog 3 is removed, then a long toast reports the failure, with outer as the toast's
        // Context.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
