// Stand-in for Facebook Login's LoginManager (com.facebook.login), written from the app's call
// sites: getInstance().logOut(), which forgets the current Facebook profile.
package com.facebook.login;

import android.util.Log;

import com.facebook.Profile;

public final class LoginManager {

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logOut() {
        Log.i("LoginManager", "logOut");
        Profile.setCurrentProfile(null);
    }
}
