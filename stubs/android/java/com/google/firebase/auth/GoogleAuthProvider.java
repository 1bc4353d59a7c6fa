// Stand-in for Firebase Auth's GoogleAuthProvider (com.google.firebase.auth): getCredential from a
// Google id token, as the app calls it.
package com.google.firebase.auth;

public final class GoogleAuthProvider {

    static final String PROVIDER = "google.com";

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(PROVIDER, idToken);
    }
}
