package com.pelvador.ilib.share.sns.facebook;

import android.text.TextUtils;

import com.facebook.AccessToken;
import com.pelvador.ilib.share.sns.SnsRequest;
import com.pelvador.ilib.share.sns.SnsSession;
import com.pelvador.log.Logger;

import java.util.Arrays;
import java.util.Collection;

/**
 * Reads the SDK's current access token on every call rather than caching it.
 */
class FbSession implements SnsSession {
    private static final String TAG = "a";

    com.pelvador.ilib.share.sns.LoginResult result;

    FbSession(com.pelvador.ilib.share.sns.LoginResult result) {
        this.result = result;
    }

    /**
     * Returns null when there is no token or the token has expired.
     */
    static FbSession fromToken() {
        AccessToken token = AccessToken.a();
        if (token != null && !token.j()) {
            com.pelvador.ilib.share.sns.LoginResult result = new com.pelvador.ilib.share.sns.LoginResult(token, token.d(), token.e());
            return new FbSession(result);
        }
        return null;
    }

    // Returns true when the token is missing, expired or has no user ID.
    @Override
    public boolean isLoggedIn() {
        AccessToken token = AccessToken.a();
        if (token == null || token.j()) {
            Logger.warn(TAG, "isExpired=true, re-login first!");
            return true;
        }

        String userId = token.i();
        if (TextUtils.isEmpty(userId)) {
            Logger.warn(TAG, "isExpired=true, invalid UserID!");
            return true;
        }

        return false;
    }

    @Override
    public boolean hasPermission(int mode) {
        AccessToken token = AccessToken.a();
        // Mode indexes FbLoginHandler.permissions. An out-of-range mode or missing token returns
        // false.
        if(token != null && (mode >= 0 && mode < FbLoginHandler.permissions.size())) {
            Collection<String> permission = FbLoginHandler.permissions.get(mode);
            // True only if every permission in the set was granted.
            return token.d().containsAll(permission);
        }
        return false;
    }

    @Override
    public SnsRequest createRequest() {
        return new FacebookSnsRequest();
    }

    public String getUserId() {
        AccessToken token = AccessToken.a();
        return token != null ? token.i() : null;
    }

    /**
     * Never prints the token itself, only whether one exists.
     */
    public String toString() {
        AccessToken token = AccessToken.a();
        String userId = null;
        String perms = null;
        String tokenStr = null;
        if (token != null) {
            userId = token.i();
            tokenStr = token.b() != null ? "<redacted>" : null;
            perms = Arrays.toString(token.d().toArray());
        }
        return getClass().getSimpleName() + " {userId="+userId + ", perms="+perms+", token=" + tokenStr + "}";
    }
}
