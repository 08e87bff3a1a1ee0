/*
 * Wraps a Google sign-in account as an SnsSession. It counts as logged in whenever an account
 * object is held, grants only permission 0, and hands out GoogleSnsRequest objects for requests.
 */
package com.pelvador.ilib.share.sns.google;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.pelvador.ilib.share.sns.SnsRequest;
import com.pelvador.ilib.share.sns.SnsSession;

import java.util.Locale;

class GoogleSnsAccount implements SnsSession {

    private static final String TAG = "a";

    GoogleSignInAccount account;

    GoogleSnsAccount(GoogleSignInAccount account) {
        this.account = account;
    }

    @Override
    public boolean isLoggedIn() {
        return account != null;
    }

    @Override
    public boolean hasPermission(int perm) {
        return perm == 0;
    }

    @Override
    public String toString() {
        // Dereferences account directly, so it needs a non-null account. The ID token prints as
        // null when the sign-in options did not request one.
        return String.format(Locale.US, "{userId=%s, token=%s}",
                account.getId(), account.getIdToken());
    }

    @Override
    public SnsRequest createRequest() {
        return new GoogleSnsRequest();
    }
}
