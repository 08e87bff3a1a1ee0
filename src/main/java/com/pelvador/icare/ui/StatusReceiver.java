/*
 * Receives ACTION_RECEIVER broadcasts and passes their integer "status" extra to a StatusListener;
 * broadcasts with other actions are ignored.
 */
package com.pelvador.icare.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class StatusReceiver extends BroadcastReceiver {
	public final static String TAG = "i";
	public final static String ACTION_RECEIVER = StatusReceiver.class.getName() + ".ACTION_RECEIVER";

	public interface StatusListener {
		public void onStatusChanged(int id);
	}

	private StatusListener listener;

	public StatusReceiver(StatusListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ACTION_RECEIVER)) {
			Bundle data = intent.getExtras();
			// getInt yields 0 when the "status" key is missing, but the extras bundle itself must
			// be present.
			int id = data.getInt("status");
			if (listener != null)
				listener.onStatusChanged(id);
		}
	}
}
