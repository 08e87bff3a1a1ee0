/*
 * Unpacks push messages sent as ACTION_RECEIVER broadcasts and routes command payloads to a
 * GcmListener. The PushMessage extra must have a topic containing "ilife" and a message. That
 * message is parsed by AccountStore.BroadcastExtras, and its message text is read as JSON. The cmd
 * then goes to onCommandResult or onCommandParameter.
 */
package com.pelvador.icare.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelvador.ilib.AccountStore;
import com.pelvador.ilib.messaging.PushMessage;

import java.util.Map;

import org.json.JSONObject;

public class GcmReceiver extends BroadcastReceiver {
	public final static String TAG = "e";
	public final static String ACTION_RECEIVER = GcmReceiver.class.getName() + ".ACTION_RECEIVER";

	/**
	 * Both callbacks default to doing nothing, so a subclass overrides only the kind it handles.
	 */
	public abstract static class GcmListener {
		public void onCommandResult(String cmd, long result, String data, AccountStore.BroadcastExtras ext) { }
		public void onCommandParameter(String cmd, String parameter, AccountStore.BroadcastExtras ext) { }
	}

	private GcmListener listener;

	public GcmReceiver(GcmListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with any other action are ignored.
		if (intent.getAction().equals(ACTION_RECEIVER)) {
			PushMessage m = intent.getParcelableExtra("gcm-content");
			Map data = m.getData();
			Log.v(TAG, "[GCM] data=" + data);
			if (data.containsKey("topic") &&
					((String)data.get("topic")).indexOf("ilife") != -1 &&
					data.containsKey("message")) {
				AccountStore.BroadcastExtras result =
						AccountStore.BroadcastExtras.parse(context, (String)data.get("message"));
				// Any failure while parsing the JSON or reading cmd, result or parameter is
				// swallowed, so a malformed payload is dropped without a callback.
				try {
					JSONObject obj = new JSONObject(result.message);
					String cmd = obj.getString("cmd");
					// A "result" key marks a command result with its data (none in a reply made by
					// PalStickerCache.sendCommandWithResult); otherwise the payload carries a parameter.
					if (obj.has("result")) {
						long res = obj.getLong("result");
						// optString accepts a missing data key instead of throwing, unlike the
						// getString calls around it.
						String resultData = obj.optString("data");
						if (listener != null && result != null)
							listener.onCommandResult(cmd, res, resultData, result);
					} else {
						String param = obj.getString("parameter");
						if (listener != null && result != null)
							listener.onCommandParameter(cmd, param, result);
					}
				} catch (Exception e) {
				}
			}
		}
	}


}
