// Stand-in for Google Sign-In's GoogleSignInClient (Google's sign-in screen is not rebuilt): gives
// the intent that starts the sign-in screen.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    /** The Google sign-in screen's action; it answers with GoogleSignIn.EXTRA_ID_TOKEN. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "com.google.android.gms.auth.SERVER_CLIENT_ID";
    public static final String EXTRA_REQUEST_EMAIL = "com.google.android.gms.auth.REQUEST_EMAIL";

    private final GoogleSignInOptions m_options;

    GoogleSignInClient(GoogleSignInOptions options) {
        m_options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .putExtra(EXTRA_SERVER_CLIENT_ID, m_options.m_serverClientId)
                .putExtra(EXTRA_REQUEST_EMAIL, m_options.m_requestEmail);
    }
}
