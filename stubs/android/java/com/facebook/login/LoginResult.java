// Stand-in for Facebook Login's LoginResult (com.facebook.login): carries the access token to
// FacebookCallback.onSuccess. The constructor is stand-in plumbing for CallbackManager.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
