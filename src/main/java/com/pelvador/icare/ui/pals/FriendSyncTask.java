/*
 * Fetches the paired-friend list on an AsyncTask, saves it as a new FriendStore, and reports an
 * int code to a ResultListener on the UI thread. doInBackground calls syncFriends, which builds an
 * ApiRequest2.getPairedList request whose callback parses the response and writes the code into
 * the static lastResult. syncFriends starts each run by setting lastResult to 10 and returns
 * whatever value it holds after execute returns. onPostExecute passes that value to the listener
 * unless the task was cancelled. Server error codes 6 and 1 also set a token-expired flag in the
 * default shared preferences.
 */
package com.pelvador.icare.ui.pals;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.pelvador.ilib.network.v2.ApiRequest;
import com.pelvador.ilib.network.v2.ApiRequest2;
import com.pelvador.ilib.network.v2.ApiResponse;
import com.pelvador.ilib.network.v2.NetAccessToken;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendSyncTask extends AsyncTask {
    private static String TAG = "a";
    /**
     * Held weakly so the task does not keep a Context alive; if it has been collected, syncFriends
     * returns 10 without sending a request.
     */
    private WeakReference<Context> contextRef;
    private ResultListener listener;
    /**
     * Static, so every instance reads and writes the same value.
     */
    private static int lastResult;
    /**
     * Preference key that the error path sets to true.
     */
    public static String KEY_TOKEN_EXPIRED = "MA_KEY_TOKEN_EXPIRED";
    public FriendSyncTask(Context context, ResultListener listener) {
        contextRef = new WeakReference<Context>(context);
        this.listener = listener;
    }

    /**
     * Returns 10 without a request when there is no token, the token is not usable, or the context
     * is gone.
     */
    protected Integer syncFriends(String... params) {
        lastResult = 10;
        NetAccessToken netAccessToken = NetAccessToken.getCurrent();

        if (netAccessToken == null || netAccessToken.isUsable() == false || contextRef.get() == null)
            return lastResult;

        // Captured as final for the callback; from here on the Context is held strongly.
        final Context context = contextRef.get();

        // get newest care list from server
        ApiRequest apiRequest = ApiRequest2.getPairedList(
                0, 20, new ApiRequest.ResponseListener(){
                    @Override
                    public void onResponse(ApiResponse response){
                        if (response.getError() == null){
                            JSONObject json = response.getJson();
                            try {
                                long result = json.getLong("result");
                                // Only result 0 counts as success. A non-zero result, or a
                                // JSONException, leaves lastResult at 10.
                                if (result == 0) {
                                    if (json.has("data")) {
                                        JSONArray data = json.getJSONArray("data");
                                        // A fresh store holds only the entries from this response.
                                        FriendStore store = new FriendStore();
                                        for (int i = 0; i < data.length(); i++) {
                                            JSONObject o = data.getJSONObject(i);
                                            FriendItem f = new FriendItem();
                                            // Entries lacking uid, care_time or paired_time make
                                            // updateFromJson return false; they are skipped, and
                                            // the rest are still saved.
                                            if (f.updateFromJson(o)) {
                                                store.add(f);
                                            }
                                        }
                                        FriendStore.save(context, store);
                                    }

                                    // Set to 0 even when the response has no data array, in which
                                    // case nothing is saved.
                                    lastResult = (int)result;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // The error's code replaces 10 as the result.
                            lastResult = response.getError().code;
                            // check is token expired
                            if (lastResult == 6 ||
                                    lastResult == 1) {

                                // apply() writes the flag asynchronously.
                                SharedPreferences sharedPref =
                                        PreferenceManager.getDefaultSharedPreferences(context);
                                // set to expired
                                sharedPref.edit()
                                        .putBoolean(KEY_TOKEN_EXPIRED, true).apply();

                            }
                        }
                    }
                });

            // When no request is built, lastResult is still 10.
            if (apiRequest != null)
                apiRequest.execute();
            else
                return lastResult;

        return lastResult;
    }

    /**
     * Drops the result if the task was cancelled or no listener was given.
     */
    protected void deliverResult(Integer result) {
        if (!isCancelled() && listener != null) {
            listener.onResult(result);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Copies Object[] into String[]; a non-String argument would throw ArrayStoreException.
        return syncFriends(Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object o) {
        // The cast holds because doInBackground returns syncFriends' Integer.
        deliverResult((Integer) o);
    }

    public interface ResultListener {
        public void onResult(int result);
    }
}
