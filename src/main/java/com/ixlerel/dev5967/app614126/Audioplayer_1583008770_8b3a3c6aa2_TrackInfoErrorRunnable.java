/*
 * Runs when the track info lookup fails, closing the waiting dialog on the activity and showing a
 * long toast instead of the info dialog.
 */
package com.ixlerel.dev5967.app614126;

import android.widget.Toast;

final class Audioplayer_1583008770_8b3a3c6aa2_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1583008823_85665d5011 outer;
    Audioplayer_1583008770_8b3a3c6aa2_TrackInfoErrorRunnable(
            final Audioplayer_1583008823_85665d5011 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        // Closes the waiting dialog and reports the failure.
        this.outer.removeDialog(Audioplayer_1583008823_85665d5011.DIALOG_WAITING_FOR_TRACK_INFO);
        // The long toast is the only sign of the failure, since no info dialog follows.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
