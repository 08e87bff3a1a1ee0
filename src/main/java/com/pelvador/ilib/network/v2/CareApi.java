package com.pelvador.ilib.network.v2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The care calls: pairing, paired settings, messages and push tokens, with hooks that see every
 * pairing, release and settings answer (the caller's listener runs first).
 */
public class CareApi extends ApiRequest2 {
    /**
     * The hooks are public and static, so one assignment sees the answers of every later call,
     * after the caller's own listener.
     */
    public static ApiRequest.ResponseListener pairHook;
    public static ApiRequest.ResponseListener releasePairingHook;
    public static ApiRequest.ResponseListener pairedSettingsHook;

    private CareApi() {
    }

    /** Registers this device's push token for the logged-in user; null arguments are left out. */
    public static ApiRequest uploadPushToken(String pushToken, String deviceId, String language,
                                             ApiRequest.ResponseListener listener) {
        return userRequest("push/token", params("push_token", pushToken, "device_id", deviceId, "language", language), listener);
    }

    /** Pushes the message JSON (e.g. {"data":{"topic":..,"message":..}}) to one user. */
    public static ApiRequest sendMessage(long targetUid, JSONObject message, ApiRequest.ResponseListener listener) {
        try {
            // The message is copied through its text so that adding target_uid leaves the caller's
            // object unchanged.
            JSONObject params = new JSONObject(message.toString());
            params.put("target_uid", targetUid);
            return userRequest(PATH_MESSAGE, params, listener);
        } catch (JSONException e) {
            // Turned into an unchecked exception so callers need not catch JSONException.
            throw new IllegalArgumentException(e);
        }
    }

    /** Starts caring for the user; the answer is that user's paired entry, keyed by target_uid. */
    public static ApiRequest pair(long targetUid, ApiRequest.ResponseListener listener) {
        // The answer goes through withHook, so pairHook also sees it.
        return userRequest("care/pair", params("target_uid", targetUid), withHook(listener, 0));
    }

    /** Stores paired settings given as [{target_uid, paired_settings}]. */
    public static ApiRequest updatePairedSettings(JSONArray data, ApiRequest.ResponseListener listener) {
        return userRequest("care/paired_settings", params("data", data), withHook(listener, 2));
    }
}
