package com.pelvador.ilib.network.v2;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import com.pelvador.ilib.network.DeviceInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response to a single API request of a batch.
 */

public class ApiResponse {
    private static final String TAG = "r";
    private final ApiRequest request;
    private final JSONObject json;
    private final ApiError error;

    /**
     * responser constructor
     *
     * @param request the request this response belongs to
     * @param json    the response JSON, may be null
     * @param error   the error, null if there was none
     */
    private ApiResponse(final ApiRequest request, final JSONObject json, final ApiError error) {
        this.request = request;
        this.json = json;
        this.error = error;
    }

    /**
     * The response carries neither a request nor JSON; only the error is set.
     */
    static ApiResponse fromException(final Exception ex) {
        return new ApiResponse(null, null, ApiError.fromException(ex));
    }

    /**
     * Returns exactly one response per request, in request order. A status of 400 or more turns
     * every request into an error response built from the body text.
     */
    static List<ApiResponse> parseResponses(final InputStream is, final int responseCode, final String type,
                                            final RequestBatch requests) throws IOException, JSONException {
        // Only this exact content type is read as encoded; any other type, including null, is read
        // as plain text.
        final boolean encrypted = "application/x.mascodec+json".equals(type);
        final String respBody = DeviceInfo.readString(is, encrypted);

        // 當返回 400 以上時進行錯誤處理
        // 回傳錯誤之回應, 判斷為失敗, 建立錯誤訊息
        if (responseCode >= 400) {
            return errorsForStatus(requests, responseCode, respBody);
        }

        final JSONObject responseJSON = new JSONObject(respBody);
        final int numResponses = requests.size();
        final List<ApiResponse> responses = new ArrayList<>(numResponses);

        // A single request gets its reply under "api" rather than "apis". Wrapping it in a
        // one-element "apis" array lets the loop below handle both shapes.
        if (numResponses == 1) {
            final JSONObject apiJSON = responseJSON.getJSONObject("api");

            responseJSON.remove("api");

            // (re)construct JSON as if a batch request
            final JSONArray apisJSON = new JSONArray();
            apisJSON.put(apiJSON);
            responseJSON.put("apis", apisJSON);
        }

        final JSONArray apisJSON = responseJSON.getJSONArray("apis");
        // A count mismatch throws. In fromConnection it is caught and becomes one error per
        // request.
        if (apisJSON.length() != numResponses) {
            throw new RuntimeException("Unexpected number of results");
        }

        ApiResponse resp;
        ApiRequest req;
        for (int i = 0; i < apisJSON.length(); i++) {
            req = requests.requestAt(i);
            // A malformed element fails only its own request, and the rest still parse. Only
            // successfully parsed responses are handed back through setResponse.
            try {
                final JSONObject apiJSON = apisJSON.getJSONObject(i);
                final ApiError error = ApiError.fromJson(apiJSON);
                resp = new ApiResponse(req, apiJSON, error);

                // The request objects now know about the corresponding responses
                req.setResponse(resp);
            } catch (JSONException ex) {
                resp = new ApiResponse(req, null, ApiError.fromException(ex));
            }

            // The contract: the size of the responses list equal the size of requests
            responses.add(resp);
        }// End of "for"

        return responses;
    }// End of parseResponses()

    static List<ApiResponse> fromConnection(final HttpURLConnection conn,
                                            final RequestBatch requests) {
        InputStream is = null;

        // A cancelled batch never touches the connection; every request gets an EmptyException
        // error.
        if (requests.isCancelled()) {
            return errorsForException(requests, new EmptyException());
        }

        try {
            final int responseCode = conn.getResponseCode();
            String respContentType = null;
            if (responseCode >= 400) {
                // 當返回 400 (400 Bad Request) 以上時, 則改以錯誤流進行處理
                is = conn.getErrorStream();
            } else {
                // 當返回 200 <= x < 300 時, 取得 response 類別
                if (responseCode >= 200 && responseCode < 300) {
                    respContentType = conn.getContentType();
                }
                is = conn.getInputStream();
            }

            return parseResponses(is, responseCode, respContentType, requests);

        } catch (Exception ex) {

            // Any failure, including I/O, bad JSON or a count mismatch, still yields one error per
            // request, so the list size stays equal to the request count.
            return errorsForException(requests, ex);
        } finally {
            // Runs on every path. The stream is still null if getResponseCode threw.
            DeviceInfo.closeQuietly((Closeable) is);
        }
    }// End of fromConnection()

    /**
     * Each request gets its own ApiError, built from the same status and body.
     */
    static List<ApiResponse> errorsForStatus(final List<ApiRequest> requests,
                                             final int status, final String s) {
        final List<ApiResponse> responses = new ArrayList<>(requests.size());
        for (int i = 0, size = requests.size(); i < size; i++) {
            responses.add(new ApiResponse(requests.get(i), null,
                    ApiError.fromStatus(status, s)));
        }
        return responses;
    }

    /**
     * Each request gets its own ApiError, built from the same exception.
     */
    static List<ApiResponse> errorsForException(final List<ApiRequest> requests, final Exception ex) {
        final List<ApiResponse> responses = new ArrayList<>(requests.size());
        for (int i = 0, size = requests.size(); i < size; i++) {
            responses.add(new ApiResponse(requests.get(i), null,
                    ApiError.fromException(ex)));
        }
        return responses;
    }


    /**
     * The request to which this response is attached
     *
     * @return The ApiRequest instance associated with this ApiResponse.
     */
    public ApiRequest getRequest() {
        return this.request;
    }

    /**
     * Returns the JSON object holding the response for the given request. This is the request's element
     * of the "apis" array of the response.
     *
     * @return The portion of the response JSONObject corresponding to the associated ApiRequest.
     */
    public JSONObject getJson() {
        return this.json;
    }

    /**
     * Returns an ApiError object representing an error for this response.
     *
     * @return The ApiError associated with this response, null if there was no error.
     */
    public ApiError getError() {
        return this.error;
    }

    /**
     * Returns true if this response carries an error.
     *
     * @return True if this response is associated with an error, false otherwise.
     */
    public boolean hasError() {
        return error != null;
    }

    @Override
    public String toString() {
        return ("{"
                + "request=" + request
                + ", respJSON=" + json
                + ", error=" + error
                + " }");
    }
}
