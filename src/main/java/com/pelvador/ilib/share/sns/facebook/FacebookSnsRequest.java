/*
 * Implements SnsRequest on the Facebook Graph API. Each public request first validates the stored
 * FbSession through checkLoginPermission; on failure the listener gets an error response at once
 * and no request is sent. Otherwise an async GraphRequest is issued, and its callback builds a
 * typed response through constructResponse, maps SDK errors with toSnsException, and parses the
 * JSON into SnsUser objects. getPerson resolves the current token's user ID and delegates to
 * sendGetPersonInfoRequest. For hex-looking IDs, that method chains a profile-picture download
 * that reuses the same PersonResponse, so one listener can be notified more than once.
 */
package com.pelvador.ilib.share.sns.facebook;

import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.FacebookAuthorizationException;
import com.facebook.internal.ImageDownloader;
import com.facebook.internal.ImageRequest;
import com.facebook.internal.ImageResponse;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookSdkNotInitializedException;
import com.facebook.GraphResponse;
import com.pelvador.ilib.share.sns.ShareContent;
import com.pelvador.ilib.share.sns.SnsException;
import com.pelvador.ilib.share.sns.SnsRequest;
import com.pelvador.ilib.share.sns.SnsUser;
import com.pelvador.log.Logger;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class FacebookSnsRequest implements SnsRequest {

    private static final String LOG_TAG = "c";

    static String appTag;
    /**
     * Double-checked locking on the class runs the package-name lookup at most once per process,
     * when appTag is still null. FbProvider.appContext must be set before the first instance is
     * created.
     */
    FacebookSnsRequest() {
        if (appTag == null) {
            synchronized (FacebookSnsRequest.class) {
                if (appTag == null) {
                     final String pkgName = FbProvider.appContext.getPackageName();
                     appTag = pkgName.endsWith("action.ilife") ? "igotulife" : "pqrsfitlog";
                }
            }
        }
    }

    /**
     * Returns null when a request may proceed, or an SnsException for the caller to pass to its
     * listener instead of throwing. The checks run in this order: code 6 when there is no session
     * or it has no user ID, code 2 from the isLoggedIn() test, and code 7 when hasPermission(perm)
     * is false.
     */
    private SnsException checkLoginPermission(int perm) {
        Logger.verbose(LOG_TAG, "[SNS:FB] checkLoginPermission, perm=" + perm);
        FbSession lastLogin = (FbSession) FbLoginHandler.getInstance().getLogin();
        Logger.verbose(LOG_TAG, "[SNS:FB] Last login=" + lastLogin);
        if (lastLogin == null || lastLogin.getUserId() == null) {
            final String msg = "Not login!";
            Logger.warn(LOG_TAG, "[SNS:FB] "+msg);
            return new SnsException(6, msg);
        }
        if (lastLogin.isLoggedIn()) {
            final String msg = "Login has expired!";
            Logger.warn(LOG_TAG, "[SNS:FB] "+msg);
            return new SnsException(2, msg);
        }
        if (!lastLogin.hasPermission(perm)) {
            final String msg = "Permission denied or leaked!";
            Logger.warn(LOG_TAG, "[SNS:FB] "+msg);
            return new SnsException(7, msg);
        }
        return null;
    }

    /**
     * @param e can be null
     * @return null if e is null
     */
    static SnsException toSnsException(Exception e) {
        // Tests run from most specific to least. SDK not initialized maps to 1; an authorization
        // exception, or any exception whose toString() contains "OAuthException", maps to 2;
        // cancellation maps to 3. Anything else becomes an SnsException built without a code, so
        // an exception of another type that mentions OAuthException in its text is still reported
        // as 2.
        if (e == null)
            return null;
        final String msg = e.toString();
        if (e instanceof FacebookSdkNotInitializedException) {
            return new SnsException(1, msg, e);
        }
        if (e instanceof FacebookAuthorizationException || msg.contains("OAuthException")) {
            return new SnsException(2, msg, e);
        }
        if (e instanceof FacebookOperationCanceledException) {
            return new SnsException(3, msg, e);
        }
        return new SnsException(msg, e);
    }

    /**
     * Creates the response by reflection, so respType must have a public constructor taking
     * (SnsRequest, SnsException). The error argument is null when the GraphResponse has no error.
     * If the constructor is missing or throws, the failure is logged and null is returned.
     */
    private <T extends Response> T constructResponse(GraphResponse resp, Class<T> respType) {
        FacebookRequestError err = resp.getError();
        try {
            Constructor<T> ctor = respType.getConstructor(SnsRequest.class, SnsException.class);
            return err == null
                ? ctor.newInstance(this, null)
                : ctor.newInstance(this, toSnsException(err.getException()));
        } catch (Exception e) {
            Logger.error2(LOG_TAG, "constructResponse, error", e);
        }
        return null;
    }

    private void sendGetUserPhotoRequest(final String userId, final boolean refresh,
            final PersonResponse resp0, final ResponseListener listener) {
        Logger.verbose(LOG_TAG, "[SNS:FB] sendGetUserPhotoRequest, userId="+userId);
        // Negative counts are reset to 0 first, so only values above 1 are taken as explicit pixel
        // sizes.
        if (SnsUser.createdCount < 0)  SnsUser.createdCount = 0;
        if (SnsUser.loadedCount < 0)   SnsUser.loadedCount = 0;
        // Each dimension falls back to 100dp separately. For example, with createdCount 0,
        // loadedCount 250 and density 2.0, the request asks for 200 by 250 pixels.
        final int wPx = SnsUser.createdCount > 1 ? SnsUser.createdCount
                : dpToPx(100),
                hPx = SnsUser.loadedCount > 1 ? SnsUser.loadedCount
                : dpToPx(100);
        // Reusing resp0 lets the repeated call fill the same response the caller already holds,
        // rather than starting a new one.
        final PersonResponse result = resp0 == null ? new PersonResponse(this, (SnsException) null) : resp0;
        if (result.person == null || result.person.userId == userId) {
            // do nothing
        } else {
            result.person = new SnsUser(userId, 1);
        }
        // The download is asynchronous, and refresh is passed as setAllowCachedRedirects, so the
        // first call allows cached redirects and the repeat does not.
        ImageDownloader.downloadAsync(
            new ImageRequest.Builder(FbProvider.appContext,
                ImageRequest.getProfilePictureUri(userId, wPx, hPx))
                .setAllowCachedRedirects(refresh).setCallerTag(this)
                .setCallback(new ImageRequest.Callback() {
                    @Override
                    public void onCompleted(ImageResponse resp) {
                        // A null ImageResponse error maps to a null snsEx, which marks success.
                        SnsException snsEx = toSnsException(resp.getError());
                        result.error = snsEx;
                        if (snsEx == null) {
                            result.person.image = resp.getBitmap();
                            // When resp.isCachedRedirect() is true the photo is fetched again with
                            // refresh=false, and the listener is only notified after that second
                            // call. Because the refresh flag is false on the repeat, the recursion
                            // stops there only if isCachedRedirect() depends on it.
                            if (resp.isCachedRedirect()) {
                                // repeat the request once with the flag cleared
                                sendGetUserPhotoRequest(userId, false, result, listener);
                                return;
                            }
                        }
                        // On failure the listener still receives result, with error set and the
                        // person's image left unchanged.
                        if (listener != null)
                            listener.onResponse(result);
                    }
                })
                .build());
    }

    private static boolean isHexString(String userId) {
        // The + quantifier requires at least one character, so an empty ID does not match. A
        // purely numeric ID does match, because digits are hex characters.
        return userId.matches("[0-9a-fA-F]+");
    }

    private static int dpToPx(int dpValue) {
        final float scale = FbProvider.appContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive input, e.g.
        // 100dp at density 2.625 gives 262.5 + 0.5, truncated to 263.
        return (int) (dpValue * scale + 0.5f);
    }

    private static SnsUser constructSnsPerson(String userId, JSONObject json, int imageFlag) {
        Logger.verbose(LOG_TAG, "constructSnsPerson, json=" + json);
        final String name = json.optString("name");
        final String genderStr = json.optString("gender");
        // The JSON "id" wins over the userId argument. For friend entries userId is null, so an
        // entry without "id" yields a user with a null ID.
        final String fbUserId = json.optString("id", userId);
        // 1: male, 0: female, -1: unknown
        final int gen = genderStr.equals("male") ? 1 : genderStr.equals("female") ? 0 : -1;
        final SnsUser p = new SnsUser(fbUserId, name, gen, imageFlag);
        // The explicit null default keeps absent fields null instead of the empty string optString
        // would otherwise return.
        p.locale = json.optString("locale",null);
        p.email = json.optString("email",null);
        return p;
    }

    private static List<SnsUser> parseFriends(final JSONArray jsonArray, final int imageFlag) {
        final List<SnsUser> out = new ArrayList<>();
        // A null array gives an empty list. Null slots and entries that are not JSON objects are
        // skipped rather than failing the whole parse.
        if (jsonArray != null)
            for (int i = 0; i < jsonArray.length(); ++i) {
                if (!jsonArray.isNull(i)) {
                    final JSONObject js = jsonArray.optJSONObject(i);
                    if (js != null) {
                        final SnsUser p = constructSnsPerson(null, js, imageFlag);
                        // Entries are kept only when hasUserId() accepts them, so friends whose
                        // JSON lacked an "id" are dropped here.
                        if (p != null && p.hasUserId()) {
                            out.add(p);
                        }
                    }
                }
            }
        return out;
    }

    @Override
    public void getFriends(final int friendType, final ResponseListener listener) {
        Logger.verbose(LOG_TAG, "[SNS:FB] sendGetMyFriendsRequest, type="+friendType);
        SnsException snsEx = checkLoginPermission(0);
        if (snsEx != null) {
            Logger.warn(LOG_TAG, "[SNS:FB] sendGetMyFriendsRequest, please re-login first");
            if (listener != null)
                listener.onResponse(new FriendsResponse(this, snsEx));
            return;
        }
        final AccessToken t = AccessToken.getCurrentAccessToken();
        final int friendFlag;
        final String reqPath;
        // friendType 1 selects taggable friends with flag 2, and 2 selects invitable friends with
        // flag 4. Any other value, including 0 or negatives, falls back to "me/friends" with flag
        // 1.
        switch (friendType) {
            case 1:
                friendFlag = 2;
                reqPath = "me/taggable_friends";
                break;
            case 2:
                friendFlag = 4;
                reqPath = "me/invitable_friends";
                break;
            default:
                friendFlag = 1;
                reqPath = "me/friends";
        }
        final GraphRequest req = GraphRequest.newGraphPathRequest(t, reqPath, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse resp) {
                Logger.verbose(LOG_TAG, "[SNS:FB] sendGetMyFriendsRequest/onCompleted, resp="+resp);
                final FriendsResponse result = constructResponse(resp, FriendsResponse.class);
                if (result.error == null) {
                    final JSONObject json = resp.getJSONObject();
                    // A missing body or "data" array passes null to parseFriends, which yields an
                    // empty list, not null.
                    final JSONArray jsa = json != null ? json.optJSONArray("data") : null;
                    result.friends = parseFriends(jsa, friendFlag);
                    Logger.verbose(LOG_TAG, "[SNS:FB] My Facebook friends="+ Arrays.toString(result.friends.toArray()));
                }
                if (listener != null)
                    listener.onResponse(result);
            }
        });
        req.executeAsync();
    }

    @Override
    public void publish(ShareContent content, ResponseListener listener) {
        // Publishing is not available through this request type, and every call throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public void getPerson(ResponseListener listener) {
        Logger.verbose(LOG_TAG, "[SNS:FB] sendGetAboutMeRequest");
        SnsException snsEx = checkLoginPermission(0);
        if (snsEx != null) {
            Logger.warn(LOG_TAG, "[SNS:FB] sendGetAboutMeRequest, please re-login first");
            if (listener != null)
                listener.onResponse(new PersonResponse(this, snsEx));
            return;
        }
        final AccessToken token = AccessToken.getCurrentAccessToken();
        final String meId = token.getUserId();
        // The login check is repeated inside sendGetPersonInfoRequest, which also rejects an empty
        // ID with code 8.
        sendGetPersonInfoRequest(meId, listener);
    }

    public void sendGetPersonInfoRequest(final String userId, final ResponseListener listener) {
        Logger.verbose(LOG_TAG, "[SNS:FB] sendGetPersonInfoRequest, userId="+userId);
        SnsException snsEx;
        // An empty or null ID is reported as code 8 before the login is checked.
        if (TextUtils.isEmpty(userId)) {
            snsEx = new SnsException(8, "No user ID");
        } else {
            snsEx = checkLoginPermission(0);
        }
        if (snsEx != null) {
            Logger.warn(LOG_TAG, "[SNS:FB] sendGetPersonInfoRequest, please re-login first");
            if (listener != null)
                listener.onResponse(new PersonResponse(this, snsEx));
            return;
        }
        final boolean isHexId = isHexString(userId);
        final AccessToken token = AccessToken.getCurrentAccessToken();
        // The current user is requested through the "me" path; any other ID is used directly as
        // the Graph path.
        final GraphRequest req = GraphRequest.newGraphPathRequest(token,
                userId.equals(token.getUserId()) ? "me" : userId,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse resp) {
                        Logger.verbose(LOG_TAG, "[SNS:FB] sendGetPersonInfoRequest/onCompleted, resp="+resp);
                        final PersonResponse result = constructResponse(resp, PersonResponse.class);
                        boolean isPhotoDlNeeded = false;
                        if (result.error == null) {
                            final JSONObject json = resp.getJSONObject();
                            // The photo follow-up is scheduled only for hex-looking IDs and only
                            // when someone will receive the result.
                            isPhotoDlNeeded = isHexId && listener != null;
                            result.person = constructSnsPerson(userId, json, 1);
                            Logger.verbose(LOG_TAG, "[SNS:FB] Facebook user profile="+result.person
                                    +", isPhotoDlNeeded="+isPhotoDlNeeded);
                        }
                        // The listener first gets the profile without a picture; when a photo
                        // download follows, it receives the same result object again after the
                        // image arrives.
                        if (listener != null)
                            listener.onResponse(result);
                        if (isPhotoDlNeeded)
                            sendGetUserPhotoRequest(result.person.userId, true, result, listener);
                    }
                });
        req.executeAsync();
    }

}
