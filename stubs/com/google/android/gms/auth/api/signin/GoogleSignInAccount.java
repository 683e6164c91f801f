// Stand-in for Google Sign-In's GoogleSignInAccount (Google's sign-in service is not rebuilt): the
// signed-in account, with the id token the sign-in screen gave.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String m_idToken;

    GoogleSignInAccount(String idToken) {
        m_idToken = idToken;
    }

    public String getIdToken() {
        return m_idToken;
    }
}
