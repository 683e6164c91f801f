// Stand-in for Firebase Auth's FirebaseUser (Firebase's auth service is not rebuilt): the signed-in
// user, listed under "firebase" and the provider signed in with, without a photo.
package com.google.firebase.auth;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class FirebaseUser {

    private final String m_uid;
    private final List<UserInfo> m_providerData;

    FirebaseUser(String uid, String providerId) {
        m_uid = uid;
        m_providerData = Arrays.asList(new UserInfo("firebase"), new UserInfo(providerId));
    }

    public String getUid() {
        return m_uid;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public List<? extends UserInfo> getProviderData() {
        return m_providerData;
    }
}
