// Stand-in for Facebook's CallbackManager (com.facebook), written from the app's call sites:
// Factory.create() and onActivityResult. LoginButton starts the host's Facebook login (action
// "com.facebook.login.FACEBOOK_LOGIN") for result with LOGIN_REQUEST_CODE; the host's result
// Intent carries the extras "access_token" and the /me fields "id", "first_name", "last_name",
// "email" (optional "name"). A token -> FacebookCallback.onSuccess(LoginResult); an "error"
// extra -> onError; otherwise onCancel. registerLoginCallback and LOGIN_REQUEST_CODE are stand-in
// plumbing for LoginButton.
package com.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.login.LoginResult;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallbackManager {

    public static final int LOGIN_REQUEST_CODE = 0xFB01;

    private FacebookCallback<LoginResult> loginCallback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private CallbackManager() {
    }

    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || loginCallback == null) {
            return false;
        }
        Bundle extras = data == null ? null : data.getExtras();
        if (extras != null && !TextUtils.isEmpty(extras.getString("error"))) {
            loginCallback.onError(new FacebookException(extras.getString("error")));
            return true;
        }
        if (extras == null || TextUtils.isEmpty(extras.getString("access_token"))) {
            loginCallback.onCancel();
            return true;
        }
        JSONObject me = new JSONObject();
        try {
            String first = extras.getString("first_name", "");
            String last = extras.getString("last_name", "");
            String name = extras.getString("name");
            me.put("id", extras.getString("id", ""));
            me.put("first_name", first);
            me.put("last_name", last);
            me.put("name", TextUtils.isEmpty(name) ? (first + " " + last).trim() : name);
            if (extras.getString("email") != null) {
                me.put("email", extras.getString("email"));
            }
        } catch (JSONException e) {
            loginCallback.onError(new FacebookException(e.getMessage()));
            return true;
        }
        AccessToken token = new AccessToken(extras.getString("access_token"), me);
        Profile.setCurrentProfile(new Profile(me.optString("id"), me.optString("name")));
        loginCallback.onSuccess(new LoginResult(token));
        return true;
    }
}
