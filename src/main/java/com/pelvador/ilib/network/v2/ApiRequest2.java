package com.pelvador.ilib.network.v2;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factories of the server's API calls. Each path is relative to the server URL. Calls made as the
 * logged-in user carry its "uid" and "token" and are null when no usable token is stored.
 * Text left "" and a gender of UNKNOWN mean "unchanged" to the profile calls, as does -1 for a
 * number.
 */
public class ApiRequest2 {
    /**
     * The default message path, relative to the server URL.
     */
    static final String PATH_MESSAGE = "message/send";

    ApiRequest2() {
    }

    /** A JSON object of key/value pairs; a null value leaves its key out. */
    static JSONObject params(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            // Arguments alternate key and value: params("a", 1, "b", null) gives {"a":1}. An odd
            // count throws ArrayIndexOutOfBoundsException, and a non-String key throws
            // ClassCastException.
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            // put refuses a null key or a NaN or infinite number; that is rethrown as a bad
            // argument.
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    /** A call as the logged-in user, or null without a usable token. */
    static ApiRequest userRequest(String path, JSONObject params, ApiRequest.ResponseListener listener) {
        // uid and token are added to the given params object itself.
        return withAuth(NetAccessToken.getCurrent(), path, params, false, listener);
    }

    private static ApiRequest withAuth(NetAccessToken token, String path, JSONObject params, boolean givesToken,
                                       ApiRequest.ResponseListener listener) {
        // An expired token gives null as well, so callers must check for null before executing.
        if (token == null || !token.isUsable()) {
            return null;
        }
        try {
            // Existing uid or token keys in the caller's object are overwritten.
            params.put("uid", token.getUserId());
            params.put("token", token.getToken());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return new ApiRequest(path, params, givesToken, listener);
    }

    /** The listener, then the hook that holds at answer time. */
    static ApiRequest.ResponseListener withHook(final ApiRequest.ResponseListener listener, final int hook) {
        return new ApiRequest.ResponseListener() {
            @Override
            public void onResponse(ApiResponse response) {
                // The caller's listener runs before the hook.
                if (listener != null) {
                    listener.onResponse(response);
                }
                // The hook field is read when the answer arrives, so a hook set after the request
                // was made still runs. 0 is pairHook, 1 releasePairingHook, and any other value
                // pairedSettingsHook.
                ApiRequest.ResponseListener h = hook == 0 ? CareApi.pairHook
                        : hook == 1 ? CareApi.releasePairingHook : CareApi.pairedSettingsHook;
                if (h != null) {
                    h.onResponse(response);
                }
            }
        };
    }

    /** Renews the token's session; its answer is saved as the current token. */
    public static ApiRequest addAuthParams(NetAccessToken token, ApiRequest.ResponseListener listener) {
        // Uses the token passed in rather than the current one, so a token that is not current can
        // also be renewed.
        return withAuth(token, "user/refresh_token", new JSONObject(), true, listener);
    }

    public static ApiRequest loginWithEncryptedPassword(String account, String password, ApiRequest.ResponseListener listener) {
        // Carries no uid or token, so it works without a stored token.
        return new ApiRequest("user/login", params("account", account, "password", password), true, listener);
    }

    /** Logs in with a Facebook ("fb") or Google ("google") id, creating the account at first. */
    public static ApiRequest bindAccountWithDefaults(String appType, String snsUserId, String userName, XorMask.Gender gender,
                                                     ApiRequest.ResponseListener listener) {
        // gender must not be null: getCode is called on it here.
        return new ApiRequest("user/sns_login", params("app_type", appType, "user_id", snsUserId,
                "user_name", userName, "user_gender", gender.getCode()), true, listener);
    }

    /** Logs in to this device's quick account, creating it at first; the answer's value1/value2 are its login. */
    public static ApiRequest loginQuickExperience(String loginName, XorMask.Gender gender, String userName, String alias,
                                                  String intro, String region, ApiRequest.ResponseListener listener) {
        return new ApiRequest("user/quick_login", params("login_name", loginName, "user_gender", gender.getCode(),
                "user_name", userName, "alias", alias, "intro", intro, "region", region), true, listener);
    }

    public static ApiRequest createAccount(String account, String password, String userName, XorMask.Gender gender,
                                           ApiRequest.ResponseListener listener) {
        // givesToken is false, so creating an account does not log in.
        return new ApiRequest("user/create", params("account", account, "password", password,
                "user_name", userName, "user_gender", gender.getCode()), false, listener);
    }

    public static ApiRequest resetPassword(String account, ApiRequest.ResponseListener listener) {
        return new ApiRequest("user/reset_password", params("account", account), false, listener);
    }

    public static ApiRequest logout(ApiRequest.ResponseListener listener) {
        return userRequest("user/logout", new JSONObject(), listener);
    }

    public static ApiRequest deleteAccount(ApiRequest.ResponseListener listener) {
        return userRequest("user/delete", new JSONObject(), listener);
    }

    /** Links a Facebook or Google id to the logged-in account. */
    public static ApiRequest bindAppAccount(String appType, String snsUserId, ApiRequest.ResponseListener listener) {
        return userRequest("user/bind_app", params("app_type", appType, "user_id", snsUserId), listener);
    }

    /**
     * @param password a new password, or with an '@' a new login e-mail
     * @param timeZone the device's offset from UTC in seconds
     */
    public static ApiRequest updateUserProfile(String userName, XorMask.Gender gender, String password, int sharingPermission,
                                               String emergencyName, String emergencyRelation, String emergencyPhone,
                                               String emergencyEmail, int timeZone, ApiRequest.ResponseListener listener) {
        // A null text is left out of the JSON, while "" is sent and means unchanged.
        JSONObject params = params("user_name", userName, "user_gender", gender.getCode(), "password", password,
                "sharing_permission", sharingPermission, "emergency_name", emergencyName,
                "emergency_relation", emergencyRelation, "emergency_phone", emergencyPhone,
                "emergency_email", emergencyEmail, "time_zone", timeZone);
        return userRequest("user/update_profile", params, listener);
    }

    public static ApiRequest updateProfileWithSettings(String userName, XorMask.Gender gender, String password,
                                                       int sharingPermission, ApiRequest.ResponseListener listener) {
        JSONObject params = params("user_name", userName, "user_gender", gender.getCode(), "password", password,
                "sharing_permission", sharingPermission);
        return userRequest("user/update_profile", params, listener);
    }

    /** Uploads the picture as JPEG; the answer's user_icon_url is where it is served. */
    public static ApiRequest updateUserIcon(Bitmap picture, ApiRequest.ResponseListener listener) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG quality 90 of 100.
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // NO_WRAP keeps the base64 on one line inside the JSON string. The image grows by a third,
        // e.g. 300 KB of JPEG becomes 400 KB of text.
        return userRequest("user/update_icon", params("icon", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)), listener);
    }

    /** Looks accounts up by [{app_type, user_id}]; the answer's data holds one entry each, in order. */
    public static ApiRequest queryAccounts(JSONArray accounts, ApiRequest.ResponseListener listener) {
        return userRequest("user/query_accounts", params("data", accounts), listener);
    }

    /** A page of friends; result 4 means more follow. */
    public static ApiRequest getFriends(int offset, int limit, ApiRequest.ResponseListener listener) {
        // ApiError.fromJson makes every result but 0 an error, 4 included, so check the code
        // before treating the answer as a failure.
        return userRequest("friend/list", params("offset", offset, "limit", limit), listener);
    }

    public static ApiRequest requestFriend(long uid, ApiRequest.ResponseListener listener) {
        return userRequest("friend/request", params("target_uid", uid), listener);
    }

    public static ApiRequest acceptFriend(long uid, ApiRequest.ResponseListener listener) {
        return userRequest("friend/accept", params("target_uid", uid), listener);
    }

    public static ApiRequest unfriend(long uid, ApiRequest.ResponseListener listener) {
        return userRequest("friend/remove", params("target_uid", uid), listener);
    }

    /** A page of the users the logged-in user cares for, after anchor; next_anchor 0 ends the list. */
    public static ApiRequest getPairedList(long anchor, int limit, ApiRequest.ResponseListener listener) {
        return userRequest("care/paired_list", params("anchor", anchor, "limit", limit), listener);
    }

    public static ApiRequest releasePairing(long targetUid, ApiRequest.ResponseListener listener) {
        // Hook 1: releasePairingHook runs after the listener.
        return userRequest("care/release", params("target_uid", targetUid), withHook(listener, 1));
    }

    /**
     * A page of a cared user's raw records put since startAnchor (server time, seconds).
     *
     * @param type a record type, or -1 for all
     * @param nextAnchor 0 for the first page, then the previous answer's next_anchor
     */
    public static ApiRequest downloadRawData(long targetUid, long startAnchor, int type, long nextAnchor, int limit,
                                             ApiRequest.ResponseListener listener) {
        // type -1 and nextAnchor 0 are sent as plain numbers, and the server reads them as all
        // types and the first page.
        return userRequest("care/raw_data", params("target_uid", targetUid, "start_anchor", startAnchor, "type", type,
                "next_anchor", nextAnchor, "limit", limit), listener);
    }

    /**
     * Posts a push message for other users: its JSON names them in "target_uid" or "to_uids".
     *
     * @param url the message path, absolute or relative to the server URL; null for the default
     */
    public static ApiRequest sendMessage(String url, JSONObject message, ApiRequest.ResponseListener listener) {
        try {
            // The copy keeps the added uid and token out of the caller's object, and overwrites
            // any uid or token key the message has. An absolute url works because ApiRequest
            // resolves the path with new URL(base, path).
            return userRequest(url != null ? url : PATH_MESSAGE, new JSONObject(message.toString()), listener);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
