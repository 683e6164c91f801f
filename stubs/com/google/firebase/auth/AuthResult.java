// Stand-in for Firebase Auth's AuthResult (Firebase's auth service is not rebuilt): the result of a
// sign-in; its caller only looks at whether the task succeeded.
package com.google.firebase.auth;

public class AuthResult {
}
