// Stand-in for Facebook Login's LoginBehavior (com.facebook.login): the value the app sets on the
// LoginButton.
package com.facebook.login;

public enum LoginBehavior {
    WEB_ONLY
}
