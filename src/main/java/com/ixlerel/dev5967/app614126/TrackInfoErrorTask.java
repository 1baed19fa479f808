package com.ixlerel.dev5967.app614126;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1583008823_85665d5011 outer;

    TrackInfoErrorTask(Audioplayer_1583008823_85665d5011 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // The waiting dialog is removed, then a long toast reports the failure, with outer as the
        // toast's Context.
        outer.removeDialog(Audioplayer_1583008823_85665d5011.DIALOG_WAITING_FOR_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
