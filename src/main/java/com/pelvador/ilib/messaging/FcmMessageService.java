package com.pelvador.ilib.messaging;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Hands each received push on to the app as the broadcast
 * "com.pelvador.fcm.ACTION_RECV_MESSAGE" with the PushMessage in "gcm-content".
 */
public class FcmMessageService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Intent intent = new Intent("com.pelvador.fcm.ACTION_RECV_MESSAGE");
        // PushMessage is Parcelable, which lets it travel as an intent extra.
        intent.putExtra("gcm-content", new PushMessage(message.getData()));
        // Only receivers in this app's own package get the push data.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
