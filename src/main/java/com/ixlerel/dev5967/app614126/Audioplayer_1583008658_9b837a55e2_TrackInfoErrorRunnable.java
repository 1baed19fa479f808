package com.ixlerel.dev5967.app614126;

import android.widget.Toast;

final class Audioplayer_1583008658_9b837a55e2$19 implements Runnable {
	final Audioplayer_1583008823_85665d5011 audioplayer;

	Audioplayer_1583008658_9b837a55e2$19(Audioplayer_1583008823_85665d5011 activity) {
		audioplayer = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead; the info dialog is not opened.
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
	}
}
