// Stand-in for Firebase Auth's FacebookAuthProvider (com.google.firebase.auth): getCredential from
// a Facebook access token, as the app calls it.
package com.google.firebase.auth;

public final class FacebookAuthProvider {

    static final String PROVIDER = "facebook.com";

    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(PROVIDER, accessToken);
    }
}
