/*
 * Uploads each cared user's alert rules to the server in one request, off the main thread.
 * doInBackground loads the saved settings and turns every cared item into a pair of its owner's
 * uid and its rules as encoded text. It sends the pairs as one batch and keeps the response's
 * error code, or 0 when there is none. onPostExecute then passes that code to the callback on the
 * main thread.
 */
package com.pelvador.icare.ui.notifications;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvador.ilib.AppAccount;
import com.pelvador.ilib.MCare;
import com.pelvador.ilib.network.DeviceInfo;
import com.pelvador.ilib.network.v2.ApiError;
import com.pelvador.ilib.network.v2.ApiRequest;
import com.pelvador.ilib.network.v2.ApiResponse;
import com.pelvador.ilib.network.v2.CareApi;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads the alert rules of every cared user as their paired settings, in one call. The result
 * is 0 on success, else the server's error code (6 without a login).
 */
public class NotifySyncTask extends AsyncTask<String, Void, Integer> {
    public interface ResultCallback {
        void onResult(int res);
    }

    private final Context context;
    private final ResultCallback callback;

    public NotifySyncTask(Context context, ResultCallback callback) {
        // The application context is kept, so a running task does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(String... params) {
        NotifySettings settings = NotifySettings.load(context);
        JSONArray data = new JSONArray();
        try {
            for (MCare.HealthItem item : AppAccount.getInstance(context).getCaredItems()) {
                String text = NotifySettings.toText(settings.getRules(item.owner.uid));
                data.put(new JSONObject().put("target_uid", item.owner.uid)
                        .put("paired_settings", DeviceInfo.encode(text)));
            }
        } catch (Exception e) {
            // Any failure while building the batch is reported as a connection failure, and no
            // request is sent.
            return ApiError.CONNECTION_FAILURE;
        }
        // A one-element array lets the anonymous listener write a value the method reads. The
        // method returns it once execute returns, and it stays 0 if the listener has not run by
        // then.
        final int[] result = {0};
        ApiRequest request = CareApi.updatePairedSettings(data, new ApiRequest.ResponseListener() {
            @Override
            public void onResponse(ApiResponse response) {
                ApiError error = response.getError();
                result[0] = error != null ? error.code : 0;
            }
        });
        if (request == null)
            return 6;
        request.execute();
        return result[0];
    }

    @Override
    protected void onPostExecute(Integer res) {
        // Runs on the main thread with the code from doInBackground, so the callback must not be
        // null.
        callback.onResult(res);
    }
}
