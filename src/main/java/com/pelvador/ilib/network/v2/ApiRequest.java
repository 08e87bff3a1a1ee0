package com.pelvador.ilib.network.v2;

import android.os.Looper;

import com.pelvador.ilib.network.NetworkInit;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * One call of the server's API: a path, its JSON parameters and a listener for the answer. The
 * parameters are POSTed as a JSON body to the path resolved against the server URL; the answer
 * is {"api":{...}}, whose "result" is 0 on success. No call runs on the main thread: there every
 * run method goes asynchronous, and asynchronous answers reach the listener on the main thread.
 * Off the main thread the blocking run methods return after the listener has run.
 */
public class ApiRequest {
    /** Server code of a missing or stale token. */
    static final int RESULT_NO_TOKEN = 6;

    public interface ResponseListener {
        void onResponse(ApiResponse response);
    }

    private final String path;
    private final JSONObject params;
    private final boolean givesToken;
    private final ResponseListener listener;
    private ApiResponse response;

    /**
     * @param givesToken true for logins: a successful answer's uid and token become the current
     * NetAccessToken before the listener runs
     */
    ApiRequest(String path, JSONObject params, boolean givesToken, ResponseListener listener) {
        this.path = path;
        this.params = params;
        this.givesToken = givesToken;
        this.listener = listener;
    }

    /**
     * The request's own parameter, or defaultValue when it has none.
     */
    @SuppressWarnings("unchecked")
    public <T> T getParam(String key, T defaultValue) {
        Object value = params.opt(key);
        // Unchecked cast: a value of another type fails with ClassCastException where the caller
        // assigns it, not here.
        return value != null ? (T) value : defaultValue;
    }

    void setResponse(ApiResponse response) {
        this.response = response;
    }

    /** Blocks until the listener has run; on the main thread it runs asynchronously instead. */
    public void execute() {
        // Blocking network I/O on the main thread throws NetworkOnMainThreadException, so there
        // the request goes asynchronously and this returns at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            submit();
        } else {
            deliver(executeAndWait(new RequestBatch(this)));
        }
    }

    public void executeSync() {
        execute();
    }

    public void send() {
        execute();
    }

    public void executeAsync() {
        submit();
    }

    /** Runs asynchronously; the returned call can cancel it. */
    public ApiCall submit() {
        ApiCall call = new ApiCall(new RequestBatch(this));
        call.executeOnExecutor(NetworkInit.getExecutor());
        return call;
    }

    /** The HTTP exchange of a batch of one request, answered by one response. */
    static List<ApiResponse> executeAndWait(RequestBatch batch) {
        // Only the first request is sent; a batch built here holds one.
        ApiRequest request = batch.requestAt(0);
        HttpURLConnection conn;
        try {
            // Relative paths are appended to the base; a path starting with '/' replaces the base
            // path, and one with a scheme replaces the whole URL.
            URL url = new URL(new URL(NetworkInit.getServerUrl()), request.path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            // Closing the stream ends the body before the answer is read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(request.params.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ex) {
            // Failures before the body is sent, a bad URL included, become the batch's error
            // responses.
            return ApiResponse.errorsForException(batch, ex);
        }
        try {
            return ApiResponse.fromConnection(conn, batch);
        } finally {
            // Runs once fromConnection has read the answer, and also when it throws.
            conn.disconnect();
        }
    }

    /**
     * Hands each response to its request's listener. A login's new token is saved first; a token
     * the server refused is marked expired.
     */
    static void deliver(List<ApiResponse> responses) {
        for (ApiResponse response : responses) {
            ApiRequest request = response.getRequest();
            ApiError error = response.getError();
            // The token is saved before the listener runs, so a request the listener makes next
            // already gets it.
            if (error == null && request.givesToken) {
                JSONObject json = response.getJson();
                // Records which call gave the token.
                JSONObject reqData = new JSONObject(Collections.singletonMap("api", request.path));
                // A missing uid is stored as -1 and a missing token as "".
                NetAccessToken.save(new NetAccessToken(json.optLong("uid", -1), json.optString("token"), reqData));
            } else if (error != null && error.code == RESULT_NO_TOKEN) {
                NetAccessToken current = NetAccessToken.getCurrent();
                // Only a refusal of the current token expires it; a refusal of an older token
                // leaves a newer one alone.
                if (current != null && current.getToken().equals(request.params.optString("token"))) {
                    current.expire();
                }
            }
            if (request.listener != null) {
                request.listener.onResponse(response);
            }
        }
    }

    @Override
    public String toString() {
        return "{path=" + path + ", response=" + (response != null) + "}";
    }
}
