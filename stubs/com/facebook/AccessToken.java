// Stand-in for the Facebook SDK's AccessToken (Facebook's services are not rebuilt): the token a
// Facebook login gives.
package com.facebook;

public final class AccessToken {

    private final String m_token;

    public AccessToken(String token) {
        m_token = token;
    }

    public String getToken() {
        return m_token;
    }
}
