/*
 * Facebook implementation of LoginHandler, held as a lazily created singleton. The constructor
 * fills the static permission table shared with FbSession and sets up the SDK's LoginManager and a
 * CallbackManager. doLogin registers a callback that turns the SDK's cancel, error and success
 * outcomes into SnsSession.LoginResult values for the LoginHandler wrapper. loginWithPermission
 * starts the SDK login for one permission set, and onActivityResult must be forwarded here so the
 * CallbackManager can deliver the outcome. getLogin rebuilds the session from the SDK's current
 * token whenever none is held.
 */
package com.pelvador.ilib.share.sns.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.pelvador.ilib.share.sns.LoginHandler;
import com.pelvador.ilib.share.sns.SnsException;
import com.pelvador.ilib.share.sns.SnsSession;
import com.pelvador.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

class FbLoginHandler extends LoginHandler {
    private static final String TAG = "b";
    /**
     * Index 0 holds the read permissions and index 1 the publish permissions; the same index is
     * the mode used by loginWithPermission and FbSession.hasPermission.
     */
    static List<Collection<String>> permissions;
    LoginManager loginManager;
    CallbackManager callbackManager;

    /**
     * Holder idiom: the instance and the permission table are created on the first call, and class
     * initialization makes that happen only once, even across threads.
     */
    public static FbLoginHandler getInstance() {
		return FbLoginHandlerHolder.INSTANCE;
	}

	private static class FbLoginHandlerHolder {
		private static final FbLoginHandler INSTANCE = new FbLoginHandler();
	}

    private FbLoginHandler() {
        // Assigns the static field, so the table exists only after this constructor has run.
        permissions = new ArrayList<>(2);
        permissions.add(Arrays.asList(new String[]{"public_profile"}));
        permissions.add(Arrays.asList(new String[]{"publish_actions"}));
        loginManager = LoginManager.getInstance();
        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * Builds a log line from the token's string form and the recently granted and denied
     * permission sets.
     */
    private String describeResult(LoginResult result) {
        return "{accToken=" + result.getAccessToken().toString() +
                ", granted=" + Arrays.toString(result.getRecentlyGrantedPermissions().toArray()) +
                ", denied=" + Arrays.toString(result.getRecentlyDeniedPermissions().toArray()) + "}";
    }

    private void clearSession() {
        Logger.verbose(TAG, "[SNS:FB] logout");
        loginManager.logOut();
        // Drops the cached session so that getLogin() re-reads the current token.
        login = null;
    }

    @Override
    public SnsSession getLogin() {
		// Rebuilds the session from the SDK's current token when nothing is held; it stays null
		// when that token is missing or expired.
		if (login == null) {
			login = FbSession.fromToken();
		}
		return login;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.debug2(TAG, "[SNS:FB] onActivityResult, request=%d, result=%d", requestCode, resultCode);
		// Without this call, the callback registered in doLogin never fires and the login listener
		// gets no result.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void logout(final Activity activity) {
		// Logs out through LoginManager and drops the cached session.
		clearSession();
	}

	@Override
	public void loginWithPermission(final Activity activity, final int mode) {
		Logger.verbose(TAG, "[SNS:FB] loginWithPermissionA, permission=" + mode);
        // A mode outside the table is ignored and no callback follows. For example, mode 1 sends
        // publish_actions through the publish login call.
        if((mode >= 0) && (mode < permissions.size())) {
            Collection<String> targetPermissions = permissions.get(mode);
            try {
                if (mode == 0) {
                    loginManager.logInWithReadPermissions(activity, targetPermissions);
                } else if(mode == 1) {
                    loginManager.logInWithPublishPermissions(activity, targetPermissions);
                }
            } catch(Exception ex) {
                Logger.getInstance().log(Logger.Level.DEBUG, TAG, "[SNS:FB] loginWithPermissionA error!", ex);
            }
        }
	}

    @Override
    protected void doLogin(final SnsSession.LoginListener listener) {
		// Registers on the shared CallbackManager on every call. The listener is the wrapper from
		// LoginHandler.login, which records the session or clears it when an error is set.
		loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onCancel() {
				Logger.verbose(TAG, "[SNS:FB] login/onCancel");
				// Reports code 3 along with the current session; because error is set,
				// LoginHandler then clears its stored session.
				SnsSession.LoginResult canceled = new SnsSession.LoginResult(getLogin(), new SnsException(3, "Cancelled"));
				listener.onLoginCompleted(canceled);
			}

			@Override
			public void onError(FacebookException error) {
				Logger.verbose(TAG, "[SNS:FB] login/onError, exception=" + error.toString());
				// FacebookSnsRequest.toSnsException maps the SDK error to an SnsException.
				SnsException ex = FacebookSnsRequest.toSnsException(error);
				SnsSession.LoginResult component = new SnsSession.LoginResult(getLogin(), ex);
				listener.onLoginCompleted(component);
			}

			@Override
			public void onSuccess(LoginResult loginResult) {
				// Validity is judged from the SDK's current token, not from the token in
				// loginResult.
				AccessToken token = AccessToken.getCurrentAccessToken();
				boolean expired = (token == null || token.isExpired());
				SnsSession.LoginResult result;
				if (!expired) {
					Logger.verbose(TAG, "[SNS:FB] login/onSuccess, result=" + describeResult(loginResult));
					result = new SnsSession.LoginResult(new FbSession(loginResult), null);
				} else {
					Logger.error(TAG, "[SNS:FB] login/onSuccess?? Token still expires!");
					SnsException err = new SnsException(2, "Token still expires! Revoke app from FB and try again.");
					if (token != null) {
						// When a token exists, its granted permissions are revoked by an
						// asynchronous Graph API DELETE on /me/permissions. No answer is awaited:
						// logout and result delivery continue right away.
						new GraphRequest(token, "/me/permissions", null, HttpMethod.DELETE).executeAsync();
					}
					loginManager.logOut();
					// Reset so that getLogin() re-reads the current token after the logout.
					login = null;
					result = new SnsSession.LoginResult(getLogin(), err);
				}
				listener.onLoginCompleted(result);
			}
		});
	}
}
