/*
 * Logged-in state of one network: it reports login and permission status and creates requests
 * bound to it. LoginResult pairs the session with an error, and LoginHandler keeps the session
 * only when error is null.
 */
package com.pelvador.ilib.share.sns;

public interface SnsSession {
    boolean isLoggedIn();

    boolean hasPermission(int permission);

    SnsRequest createRequest();

    interface LoginListener {
        void onLoginCompleted(LoginResult result);
    }

    class LoginResult {
        public SnsException error;
        public SnsSession login;

        public LoginResult(SnsSession login, SnsException error) {
            this.login = login;
            this.error = error;
        }

        public String toString() {
            return String.format("{login=%s, error=%s}", login, error);
        }
    }
}
