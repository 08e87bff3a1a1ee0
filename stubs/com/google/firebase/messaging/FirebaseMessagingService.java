/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the app's service that takes
 * each push. deliver() plays the cloud's part: it starts the app's service with a push's data,
 * as Google Play services would when a push arrives.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage message) {
    }

    /** Hands a push carrying data to the app's FirebaseMessagingService. */
    public static void deliver(Context context, Map<String, String> data) {
        Bundle extras = new Bundle();
        for (Map.Entry<String, String> e : data.entrySet()) extras.putString(e.getKey(), e.getValue());
        Intent intent = new Intent(ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
            context.startService(new Intent(intent).setClassName(context, info.serviceInfo.name).putExtras(extras));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction()) && intent.getExtras() != null) {
            Map<String, String> data = new HashMap<>();
            // Every extra becomes data here, while Firebase leaves out its own keys, such as
            // "from" and those starting with "google.".
            for (String key : intent.getExtras().keySet()) data.put(key, intent.getStringExtra(key));
            onMessageReceived(new RemoteMessage(data));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
