/*
 * Stand-in for Firebase Cloud Messaging's FirebaseInstanceId (not served beside the support
 * library 28). The token is made here, once per install, and kept in preferences; when it is
 * first made, the app's FirebaseInstanceIdService hears of it through onTokenRefresh.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";
    private static FirebaseInstanceId instance;
    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
        return instance;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            // A random UUID is made here at once, while Firebase's getToken may return null until
            // its server has issued one.
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
            Intent intent = new Intent(ACTION_TOKEN_REFRESH).setPackage(context.getPackageName());
            for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
                context.startService(new Intent(intent).setClassName(context, info.serviceInfo.name));
            }
        }
        return token;
    }
}
