package com.ixlerel.dev5967.app614126;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Audioplayer_1583008823_85665d5011 host;

    ErrorToastRunnable(Audioplayer_1583008823_85665d5011 host) {
        this.host = host;
    }

    /**
     * Closes dialog 3 and shows a long toast instead of the track info dialog.
     */
    @Override
    public final void run() {
        host.removeDialog(3);
        Toast.makeText(host, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
