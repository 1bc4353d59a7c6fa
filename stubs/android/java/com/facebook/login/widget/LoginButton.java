// Stand-in for Facebook Login's LoginButton (com.facebook.login.widget), a Button used from a
// layout. Written from the app's call sites: setPermissions, setLoginBehavior, registerCallback,
// and a click (performClick). A click starts the host's Facebook login for result: an Intent with
// action "com.facebook.login.FACEBOOK_LOGIN" (extras "permissions", "login_behavior") and request
// code CallbackManager.LOGIN_REQUEST_CODE; the result goes through CallbackManager.onActivityResult.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

    static final String ACTION_LOGIN = "com.facebook.login.FACEBOOK_LOGIN";

    private final ArrayList<String> permissions = new ArrayList<String>();
    private LoginBehavior loginBehavior = LoginBehavior.WEB_ONLY;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (TextUtils.isEmpty(getText())) {
            setText("Continue with Facebook");
        }
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startLogin();
            }
        });
    }

    public void setPermissions(List<String> permissions) {
        this.permissions.clear();
        this.permissions.addAll(permissions);
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerLoginCallback(callback);
    }

    private void startLogin() {
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof Activity)) {
            Log.w("LoginButton", "no activity to start the Facebook login from");
            return;
        }
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", permissions);
        intent.putExtra("login_behavior", loginBehavior.name());
        ((Activity) context).startActivityForResult(intent, CallbackManager.LOGIN_REQUEST_CODE);
    }
}
