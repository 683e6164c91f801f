// Stand-in for Google Sign-In's GoogleSignInOptions (Google's sign-in service is not rebuilt): what
// the sign-in screen is asked for.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false);

    final String m_serverClientId;
    final boolean m_requestEmail;

    private GoogleSignInOptions(String serverClientId, boolean requestEmail) {
        m_serverClientId = serverClientId;
        m_requestEmail = requestEmail;
    }

    public static final class Builder {
        private String m_serverClientId;
        private boolean m_requestEmail;

        public Builder(GoogleSignInOptions options) {
            m_serverClientId = options.m_serverClientId;
            m_requestEmail = options.m_requestEmail;
        }

        /**
         * This stub accepts any id, including null or empty, and lets a later call replace it.
         * Google Sign-In rejects an empty id and a second, different one.
         */
        public Builder requestIdToken(String serverClientId) {
            m_serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            m_requestEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(m_serverClientId, m_requestEmail);
        }
    }
}
