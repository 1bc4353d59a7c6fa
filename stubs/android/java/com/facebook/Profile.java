// Stand-in for Facebook's Profile (com.facebook): the app only asks getCurrentProfile() whether
// someone is logged in with Facebook. Set by CallbackManager on a login, cleared by
// LoginManager.logOut (through setCurrentProfile, stand-in plumbing).
package com.facebook;

public final class Profile {

    private static Profile current;

    private final String id;
    private final String name;

    Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static synchronized Profile getCurrentProfile() {
        return current;
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        current = profile;
    }

    @Override
    public String toString() {
        return "Profile(" + id + ", " + name + ")";
    }
}
