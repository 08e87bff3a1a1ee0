/*
 * Facebook session state. Apart from the stored LoginResult, every method reads the SDK's
 * process-wide current access token. An FbSession therefore reflects whichever token is current
 * when it is called, not the one it was created from. Permission checks use the mode index of
 * FbLoginHandler's permission table.
 */
package com.pelvador.ilib.share.sns.facebook;

import android.text.TextUtils;

import com.facebook.AccessToken;
import com.pelvador.ilib.share.sns.SnsRequest;
import com.pelvador.ilib.share.sns.SnsSession;
import com.pelvador.log.Logger;

import java.util.Arrays;
import java.util.Collection;

class FbSession implements SnsSession {
    private static final String TAG = "a";

    com.facebook.login.LoginResult result;

    FbSession(com.facebook.login.LoginResult result) {
        this.result = result;
    }

    /**
     * Returns null when there is no current token or it has expired; otherwise wraps the token and
     * its granted and declined permissions in a new LoginResult.
     */
    static FbSession fromToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null && !token.isExpired()) {
            com.facebook.login.LoginResult result = new com.facebook.login.LoginResult(token, token.getPermissions(), token.getDeclinedPermissions());
            return new FbSession(result);
        }
        return null;
    }

    // Returns true when the token is missing, expired or has no user ID.
    @Override
    public boolean isLoggedIn() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || token.isExpired()) {
            Logger.warn(TAG, "isExpired=true, re-login first!");
            return true;
        }

        // A valid token with an empty user ID gets the same answer as a missing one.
        String userId = token.getUserId();
        if (TextUtils.isEmpty(userId)) {
            Logger.warn(TAG, "isExpired=true, invalid UserID!");
            return true;
        }

        return false;
    }

    @Override
    public boolean hasPermission(int mode) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Needs a current token and a mode inside the table; for example, mode 0 is true only when
        // the token's permissions include public_profile. Expiry is not checked here, and
        // FbLoginHandler.getInstance() must already have run so that the table is filled.
        if(token != null && (mode >= 0 && mode < FbLoginHandler.permissions.size())) {
            Collection<String> permission = FbLoginHandler.permissions.get(mode);
            return token.getPermissions().containsAll(permission);
        }
        return false;
    }

    @Override
    public SnsRequest createRequest() {
        // Creates a new request object on each call.
        return new FacebookSnsRequest();
    }

    public String getUserId() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Returns null when there is no current token.
        return token != null ? token.getUserId() : null;
    }

    public String toString() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        String userId = null;
        String perms = null;
        String tokenStr = null;
        if (token != null) {
            userId = token.getUserId();
            // The token value itself is never printed; a placeholder stands in when a token is
            // present.
            tokenStr = token.getToken() != null ? "<redacted>" : null;
            perms = Arrays.toString(token.getPermissions().toArray());
        }
        return getClass().getSimpleName() + " {userId="+userId + ", perms="+perms+", token=" + tokenStr + "}";
    }
}
