/*
 * Base login flow for one network. login() wraps the caller's listener, and the subclass runs the
 * network login in doLogin and reports through that wrapper. The wrapper records the session in
 * login before forwarding the result. Only one caller listener is held at a time.
 */
package com.pelvador.ilib.share.sns;

import android.app.Activity;
import android.content.Intent;

import com.pelvador.log.Logger;

public abstract class LoginHandler {
	private static final String TAG = "c";
    protected SnsSession login;
	private SnsSession.LoginListener listener;

	public SnsSession getLogin() {
		return login;
	}

	protected abstract void doLogin(SnsSession.LoginListener listener);

	/**
	 * A null listener skips doLogin entirely, so no login starts; each call replaces any listener
	 * still pending.
	 */
	public void login(SnsSession.LoginListener listener) {
		this.listener = listener;
		if(listener != null) {
			doLogin(new SnsSession.LoginListener() {
				@Override
				public void onLoginCompleted(SnsSession.LoginResult result) {
					Logger.debug2(TAG, "[SNS] Login/onCompleted, result=%s", result);
                    // A result with an error clears the stored session even when the result
                    // carries one.
                    login = result.error == null ? result.login : null;

					SnsSession.LoginListener listener = LoginHandler.this.listener;
					if (listener != null) {
						listener.onLoginCompleted(result);
					}
					// Cleared after delivery, so a repeated completion is not forwarded unless
					// login() has since stored a new listener.
					LoginHandler.this.listener = null;
				}
			});
		}
	}

	/**
	 * Empty by default; handlers whose network answers through an activity result override it.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public abstract void logout(Activity activity);

	public abstract void loginWithPermission(Activity activity,int mode);
}
