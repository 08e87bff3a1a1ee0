/*
 * Handles Google sign-in for the SNS layer. The constructor builds a GoogleSignInClient that asks
 * for email, loginWithPermission launches its sign-in activity with request code 32500 and marks
 * the login as pending, and onActivityResult turns that result into a session or a mapped error.
 * The outcome then goes to the listener stored by doLogin, so doLogin must run before the result
 * arrives. getLogin lazily restores a session from the last signed-in account, and clearSession
 * signs out and drops that cached state.
 */
package com.pelvador.ilib.share.sns.google;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.pelvador.ilib.share.sns.LoginHandler;
import com.pelvador.ilib.share.sns.SnsSession;
import com.pelvador.log.Logger;

class GoogleSnsProvider extends LoginHandler {

    private static final String TAG = "b";

    private GoogleSignInClient signInClient;
    private SnsSession.LoginListener callback;
    /**
     * Set only while a sign-in started here is outstanding, so a 32500 result arriving at any
     * other time is ignored. It is cleared on completion and on logout.
     */
    private boolean loginPending;

    private GoogleSnsProvider() {
        final GoogleSignInOptions so = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // GgProvider.appContext must be set before getInstance() is first called, since the holder
        // runs this constructor at that point.
        signInClient = GoogleSignIn.getClient(GgProvider.appContext, so);
    }

    private static class GoogleSnsProviderHolder {
        private static final GoogleSnsProvider INSTANCE = new GoogleSnsProvider();
    }
    public static GoogleSnsProvider getInstance() {
        return GoogleSnsProviderHolder.INSTANCE;
    }

    private void clearSession() {
        Logger.verbose(TAG, "[SNS:Google] logout");
        // signOut() runs asynchronously and its task is not awaited; the local session is cleared
        // immediately regardless.
        signInClient.signOut();
        login = null;
        loginPending = false;
    }

    @Override
    public SnsSession getLogin() {
        // The session is cached once found. An account without an ID is ignored, and null is
        // returned so callers treat it as not logged in.
        if (login == null) {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(GgProvider.appContext);
            if (account != null && !TextUtils.isEmpty(account.getId()))
                login = new GoogleSnsAccount(account);
        }
        return login;
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        Logger.error(TAG, "[SNS:Google] onActivityResult, request=%d, result=%d", reqCode, resultCode);
        // 32500: request code of the Google sign-in activity
        if (reqCode == 32500 && loginPending) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            SnsSession.LoginResult result;
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                login = new GoogleSnsAccount(account);
                result = new SnsSession.LoginResult(login, null);
            } catch (ApiException e) {
                Logger.error(TAG, "[SNS:Google] login failed, code="+e.getStatusCode());
                // On failure the result carries whatever session getLogin() still returns,
                // possibly an earlier account, together with the mapped error. That error can be
                // null for status 0 or -1.
                result = new SnsSession.LoginResult(getLogin(), GoogleSnsRequest.toSnsException(e));
            }
            loginPending = false;
            if (callback != null)
                callback.onLoginCompleted(result);
        }
    }

    @Override
    public void logout(Activity act) {
        clearSession();
    }

    @Override
    public void loginWithPermission(final Activity act, int permission) {
        Logger.verbose(TAG, "[SNS:Google] loginWithPermissionA, permission="+permission);
        Intent intent = signInClient.getSignInIntent();
        loginPending = true;
        act.startActivityForResult(intent, 32500);
    }

    @Override
    protected void doLogin(SnsSession.LoginListener listener) {
        callback = listener;
    }
}
