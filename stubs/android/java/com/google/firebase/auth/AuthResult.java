// Stand-in for Firebase Auth's AuthResult (com.google.firebase.auth): the app only names it as the
// result type of signInWithCredential's Task.
package com.google.firebase.auth;

public interface AuthResult {
}
