// Stand-in for Facebook's AccessToken (com.facebook): the token that the host's Facebook login
// returned, kept together with the /me fields (id, first_name, last_name, name, email) that came
// with it. The app calls getToken(); findByToken, getUserId, getEmail and getName are stand-in
// plumbing for the Firebase Auth stand-in.
package com.facebook;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class AccessToken {

    private static final Map<String, AccessToken> tokens = new HashMap<String, AccessToken>();

    private final String token;
    final JSONObject me;

    AccessToken(String token, JSONObject me) {
        this.token = token;
        this.me = me;
        synchronized (tokens) {
            tokens.put(token, this);
        }
    }

    public String getToken() {
        return token;
    }

    public static AccessToken findByToken(String token) {
        synchronized (tokens) {
            return tokens.get(token);
        }
    }

    public String getUserId() {
        return me.optString("id", null);
    }

    public String getEmail() {
        return me.optString("email", null);
    }

    public String getName() {
        return me.optString("name", null);
    }
}
