package com.pelvador.ilib.messaging;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Keeps the push token: a new one is announced as the local broadcast "ACTION_TOKEN_REFRESH"
 * (RESULT 0, REFRESH true), which makes the app upload it.
 */
public class FcmTokenService extends FirebaseInstanceIdService {
    public static String getToken() {
        // Null while the instance has no token yet.
        return FirebaseInstanceId.getInstance().getToken();
    }

    /** The key under which an uploaded token is remembered: the token itself. */
    public static String getTokenKey() {
        // The same value as getToken, so a new token also means a new key, and the token is
        // uploaded again.
        return getToken();
    }

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent("ACTION_TOKEN_REFRESH");
        intent.putExtra("RESULT", 0);
        intent.putExtra("REFRESH", true);
        // A local broadcast, so only receivers in this process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
