/*
 * Maps each CurrentUser value to a fixed key in the USERDATA preferences. storeUserData writes all
 * twelve values and getLoggedInUser reads them back, with "" for any key that is missing.
 * clearUserData empties the whole file.
 */
package com.caldemex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.caldemex.model.CurrentUser;

/**
 * Keeps the logged-in user in the USERDATA preferences. Logged out, every field reads "".
 */
public class UserLocalStore {

    /**
     * The order must match both the values array in storeUserData and the constructor arguments
     * v[0] to v[11]. Index 5 holds the password and index 11 the token.
     */
    private static final String[] KEYS = {"user_id", "first_name", "last_name", "email", "mobile_no", "password",
            "gender", "wallet", "user_status", "login_id", "login_via", "token"};
    SharedPreferences userLocalDatabase;

    public UserLocalStore(Context context) {
        userLocalDatabase = context.getSharedPreferences("USERDATA", Context.MODE_PRIVATE);
    }

    public void storeUserData(CurrentUser user) {
        String[] values = {user.getUserId(), user.getFirstName(), user.getLastName(), user.getEmail(), user.getMobileNo(),
                user.getPass(), user.getGender(), user.getWallet(), user.getUserStatus(), user.getLoginId(),
                user.getLoginVia(), user.getToken()};
        SharedPreferences.Editor editor = userLocalDatabase.edit();
        // All twelve writes go through one editor and are applied together, so a reader never sees
        // part of a user.
        for (int i = 0; i < KEYS.length; i++) {
            editor.putString(KEYS[i], values[i]);
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getLoggedInUser call straight after storeUserData already sees the new values.
        editor.apply();
    }

    public CurrentUser getLoggedInUser() {
        String[] v = new String[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            v[i] = userLocalDatabase.getString(KEYS[i], "");
        }
        return new CurrentUser(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11]);
    }

    public void clearUserData() {
        SharedPreferences.Editor editor = userLocalDatabase.edit();
        // clear() removes every key in USERDATA, including any that are not in KEYS.
        editor.clear();
        editor.apply();
    }
}
