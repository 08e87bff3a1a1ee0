/*
 * Forwards every broadcast it receives to one CallbackListener without looking at the intent's
 * action or extras; a null listener makes delivery do nothing.
 */
package com.pelvador.icare.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallbackReceiver extends BroadcastReceiver {
	private final static String TAG = "h";

	public interface CallbackListener {
		public void onTriggered();
	}

	private CallbackListener listener;

	public CallbackReceiver(CallbackListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener != null) {
			listener.onTriggered();
		}
	}
}
