package com.ixlerel.dev5967.app614126;

import android.widget.Toast;

final class Audioplayer_1583008770_8b3a3c6aa2$19 implements Runnable {
    final Audioplayer_1583008823_85665d5011 outer;
    Audioplayer_1583008770_8b3a3c6aa2$19(final Audioplayer_1583008823_85665d5011 this$0) {
        this.outer = this$0;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and reports the failure. Duration 1 is Toast.LENGTH_LONG.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
