package com.pelvador.ilib.network;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * Holds what the network layer needs from the app: its context, cache folder, executor and the
 * server's base URL. The application sets it up once, before the first request.
 */
public final class NetworkInit {
    /** Default-preferences key that overrides the server URL given to init. */
    public static final String KEY_SERVER_URL = "server_url";

    private static Context context;
    private static String serverUrl;

    private NetworkInit() { }

    public static void init(Context appContext, String defaultServerUrl) {
        // The application context, so the static field keeps no activity alive.
        context = appContext.getApplicationContext();
        serverUrl = defaultServerUrl;
    }

    public static Context getContext() {
        return context;
    }

    public static File getCacheDir() {
        // context is null until init; getCacheDir and getServerUrl throw NullPointerException
        // before it.
        return context.getCacheDir();
    }

    public static Executor getExecutor() {
        return AsyncTask.THREAD_POOL_EXECUTOR;
    }

    /** The base URL that request paths are resolved against, ending in '/'. */
    public static String getServerUrl() {
        // Read on every call, so a changed preference takes effect on the next request.
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_SERVER_URL, serverUrl);
        return url.endsWith("/") ? url : url + "/";
    }
}
