// Stand-in for Google Sign-In's GoogleSignInAccount (com.google.android.gms.auth.api.signin):
// the account that the device's account app (the host) returned in its activity result.
// The app calls getIdToken(); getId, getEmail and getDisplayName are read by the Firebase Auth
// stand-in to sign that account in.
package com.google.android.gms.auth.api.signin;

import android.os.Bundle;
import android.text.TextUtils;

public final class GoogleSignInAccount {

    private final String id;
    private final String idToken;
    private final String email;
    private final String displayName;

    GoogleSignInAccount(Bundle extras) {
        idToken = extras.getString(GoogleSignIn.EXTRA_ID_TOKEN);
        String accountId = extras.getString(GoogleSignIn.EXTRA_ID);
        id = TextUtils.isEmpty(accountId) ? idToken : accountId;
        email = extras.getString(GoogleSignIn.EXTRA_EMAIL);
        String name = extras.getString(GoogleSignIn.EXTRA_DISPLAY_NAME);
        if (TextUtils.isEmpty(name)) {
            String given = extras.getString(GoogleSignIn.EXTRA_GIVEN_NAME, "");
            String family = extras.getString(GoogleSignIn.EXTRA_FAMILY_NAME, "");
            name = (given + " " + family).trim();
        }
        displayName = name;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
