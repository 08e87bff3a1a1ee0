/*
 * When a broadcast with the push-receive action arrives, passes its PushMessage to AccountStore,
 * then re-broadcasts the same message under GcmReceiver.ACTION_RECEIVER. Other actions are
 * ignored.
 */
package com.pelvador.icare.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvador.ilib.AccountStore;
import com.pelvador.ilib.messaging.PushMessage;

public class PushMessageReceiver extends BroadcastReceiver {
	private static final String TAG = "PushMessageReceiver";

	@Override
	public void onReceive(Context context, Intent i) {
		String action = i.getAction();
		if ("com.pelvador.fcm.ACTION_RECV_MESSAGE".equals(action)) {
			PushMessage msg = i.getParcelableExtra("gcm-content");
			Context ctx = context.getApplicationContext();
			AccountStore.handlePushMessage(ctx, msg);
			Intent rx = new Intent(GcmReceiver.ACTION_RECEIVER);
			rx.putExtra("gcm-content", msg);
			// setPackage limits the re-broadcast to receivers in this app.
			rx.setPackage(ctx.getPackageName());
			ctx.sendBroadcast(rx);
		}
	}
}
