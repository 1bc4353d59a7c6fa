// Stand-in for Google Sign-In's GoogleSignIn (com.google.android.gms.auth.api.signin), written
// from the app's call sites: getClient and getSignedInAccountFromIntent.
//
// The host (the device's account app) answers the sign-in intent, action
// "com.google.android.gms.auth.api.signin.GOOGLE_SIGN_IN", with a result Intent whose extras hold
// the account: "idToken", "email", "displayName" (or "givenName" and "familyName"), "id".
// No result Intent -> the Task fails with ApiException(CANCELED); a result without "idToken" ->
// ApiException(SIGN_IN_REQUIRED). Accounts are remembered by id token for the Firebase Auth
// stand-in (findAccountByIdToken, stand-in plumbing that the app does not call).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public final class GoogleSignIn {

    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.GOOGLE_SIGN_IN";
    static final String EXTRA_ID_TOKEN = "idToken";
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_DISPLAY_NAME = "displayName";
    static final String EXTRA_GIVEN_NAME = "givenName";
    static final String EXTRA_FAMILY_NAME = "familyName";
    static final String EXTRA_ID = "id";

    private static final Map<String, GoogleSignInAccount> accounts = new HashMap<String, GoogleSignInAccount>();

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        Bundle extras = data.getExtras();
        if (extras == null || TextUtils.isEmpty(extras.getString(EXTRA_ID_TOKEN))) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(extras);
        synchronized (accounts) {
            accounts.put(account.getIdToken(), account);
        }
        return Tasks.forResult(account);
    }

    // Stand-in plumbing for the Firebase Auth stand-in: the account an id token was issued for.
    public static GoogleSignInAccount findAccountByIdToken(String idToken) {
        synchronized (accounts) {
            return accounts.get(idToken);
        }
    }
}
