// Stand-in for Google Sign-In's GoogleSignInClient (com.google.android.gms.auth.api.signin),
// written from the app's call sites: getSignInIntent() and signOut(). The sign-in intent goes to
// the device's account app (the host), see GoogleSignIn for the action and the result extras.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        intent.putExtra("serverClientId", options.serverClientId);
        intent.putExtra("requestEmail", options.requestEmail);
        return intent;
    }

    public Task<Void> signOut() {
        Log.i("GoogleSignIn", "signOut");
        return Tasks.forResult(null);
    }
}
