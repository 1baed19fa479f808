package com.ixlerel.dev5967.app614126;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Audioplayer_1583008823_85665d5011 host;

    ErrorToastRunnable(Audioplayer_1583008823_85665d5011 host) {
        this.host = host;
    }

    /**
     * Closes the waiting dialog and shows a long toast instead of the track info dialog.
     */
    @Override
    public final void run() {
        host.removeDialog(Audioplayer_1583008823_85665d5011.DIALOG_WAITING_FOR_TRACK_INFO);
        Toast.makeText(host, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
