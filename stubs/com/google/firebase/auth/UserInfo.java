// Stand-in for Firebase Auth's UserInfo (Firebase's auth service is not rebuilt): one provider a
// user is signed in through.
package com.google.firebase.auth;

public class UserInfo {

    private final String m_providerId;

    UserInfo(String providerId) {
        m_providerId = providerId;
    }

    public String getProviderId() {
        return m_providerId;
    }
}
