/*
 * Runs when the track info lookup fails: it closes the waiting dialog on the activity and shows a
 * long toast instead of the info dialog.
 */
package com.ixlerel.dev5967.app614126;

import android.widget.Toast;

final class Audioplayer_1583008658_9b837a55e2_TrackInfoErrorRunnable implements Runnable {
	/**
	 * The activity whose dialog is closed, also used as the toast's context.
	 */
	final Audioplayer_1583008823_85665d5011 audioplayer;

	Audioplayer_1583008658_9b837a55e2_TrackInfoErrorRunnable(
			Audioplayer_1583008823_85665d5011 activity) {
		audioplayer = activity;
	}

	@Override
	public final void run() {
		// Closes the waiting dialog and shows a long toast instead; the info dialog is not opened.
		audioplayer.removeDialog(Audioplayer_1583008823_85665d5011.DIALOG_WAITING_FOR_TRACK_INFO);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
