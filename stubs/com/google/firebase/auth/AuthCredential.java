// Stand-in for Firebase Auth's AuthCredential (Firebase's auth service is not rebuilt): a sign-in
// provider's token, named by its provider.
package com.google.firebase.auth;

public class AuthCredential {

    private final String m_provider;
    final String m_token;

    AuthCredential(String provider, String token) {
        m_provider = provider;
        m_token = token;
    }

    public String getProvider() {
        return m_provider;
    }
}
