// Stand-in for Firebase Auth's GoogleAuthProvider (Firebase's auth service is not rebuilt): turns a
// Google id token (or else an access token) into a credential.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken != null ? idToken : accessToken);
    }
}
