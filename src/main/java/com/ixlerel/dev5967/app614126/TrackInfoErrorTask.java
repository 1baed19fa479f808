package com.ixlerel.dev5967.app614126;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1583008823_85665d5011 outer;

    TrackInfoErrorTask(Audioplayer_1583008823_85665d5011 outer) {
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
