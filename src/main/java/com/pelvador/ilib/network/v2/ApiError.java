package com.pelvador.ilib.network.v2;

import org.json.JSONObject;

/**
 * The error of one API request: the server's result code, an HTTP status of 400 or more, or
 * CONNECTION_FAILURE when no answer could be read.
 */
public class ApiError {
    public static final int CONNECTION_FAILURE = -1;

    public final int code;
    private final String message;

    private ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static ApiError fromException(Exception ex) {
        return new ApiError(CONNECTION_FAILURE, ex.toString());
    }

    /**
     * @return null when the element's "result" is 0
     */
    static ApiError fromJson(JSONObject apiJson) {
        int result = apiJson.optInt("result", CONNECTION_FAILURE);
        return result == 0 ? null : new ApiError(result, apiJson.optString("message"));
    }

    static ApiError fromStatus(int httpStatus, String body) {
        return new ApiError(httpStatus, body);
    }

    @Override
    public String toString() {
        return "Error " + code + (message == null || message.isEmpty() ? "" : ": " + message);
    }
}
