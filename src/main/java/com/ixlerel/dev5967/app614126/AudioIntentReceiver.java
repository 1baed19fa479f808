/*
 * Receives broadcasts through a no-argument constructor and discards each intent without reading
 * it or its context.
 */
package com.ixlerel.dev5967.app614126;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

	public AudioIntentReceiver() {
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// intentionally does nothing
	}
}
