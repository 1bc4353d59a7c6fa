// Stand-in for Firebase Auth's FirebaseUser (com.google.firebase.auth): the signed-in user, with
// the getters the app calls. Uid, e-mail and name come from the Google or Facebook account that the
// credential was made from; there is no phone number (null).
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;
    private final String email;
    private final String displayName;

    FirebaseUser(String uid, String email, String displayName) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhoneNumber() {
        return null;
    }
}
