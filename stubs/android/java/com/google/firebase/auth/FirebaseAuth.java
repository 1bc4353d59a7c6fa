// Stand-in for Firebase Auth's FirebaseAuth (com.google.firebase.auth), written from the app's call
// sites: getInstance, signInWithCredential, getCurrentUser, signOut. It signs in the user whose
// Google (or Facebook) credential it is given, looking the account up by its token in the Google
// Sign-In (or Facebook) stand-in, and answers with a real play-services Task. An unknown token
// fails the Task.
package com.google.firebase.auth;

import android.util.Log;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final String TAG = "FirebaseAuth";
    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user = null;
        if (GoogleAuthProvider.PROVIDER.equals(credential.provider)) {
            GoogleSignInAccount account = GoogleSignIn.findAccountByIdToken(credential.token);
            if (account != null) {
                user = new FirebaseUser(account.getId(), account.getEmail(), account.getDisplayName());
            }
        } else if (FacebookAuthProvider.PROVIDER.equals(credential.provider)) {
            AccessToken token = AccessToken.findByToken(credential.token);
            if (token != null) {
                user = new FirebaseUser(token.getUserId(), token.getEmail(), token.getName());
            }
        }
        if (user == null) {
            Log.w(TAG, "signInWithCredential: unknown " + credential.provider + " credential");
            return Tasks.forException(new IllegalArgumentException("Unknown " + credential.provider + " credential"));
        }
        synchronized (this) {
            currentUser = user;
        }
        Log.i(TAG, "signed in " + user.getUid() + " via " + credential.provider);
        return Tasks.forResult(new AuthResult() {
        });
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
