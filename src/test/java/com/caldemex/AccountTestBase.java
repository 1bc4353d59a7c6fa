package com.caldemex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.caldemex.activity.HomeActivity;
import com.caldemex.model.CurrentUser;
import com.caldemex.utils.UserLocalStore;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** What the account tests share: typing, clicking, toasts, the stored user, and playing the sign-in hosts. */
public abstract class AccountTestBase extends AppTest {

    static final String GOOGLE_SIGN_IN = "com.google.android.gms.auth.api.signin.GOOGLE_SIGN_IN";
    static final String FACEBOOK_LOGIN = "com.facebook.login.FACEBOOK_LOGIN";
    /** The first code (login or password reset) the shop stand-in hands out after each start. */
    static final String FIRST_CODE = "82670";

    protected static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    protected static CharSequence error(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getError();
    }

    /** Waits for the toast that says text (the shop's answer has come back). */
    protected static void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the app's loading dialog (the latest dialog) is closed: the shop has answered. */
    protected static void waitForAnswer() {
        waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d == null || !d.isShowing();
        });
    }

    /** The screen the app opens next, not run (its own tests run it). */
    protected static Intent opens(Class<?> screen) {
        Intent next = nextStarted();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    protected static CurrentUser stored() {
        return new UserLocalStore(app()).getLoggedInUser();
    }

    /** The home screen on its My Account tab, with the extras a caller adds (pairs of name, value). */
    protected static HomeActivity myAccount(String... extras) {
        Intent intent = new Intent(app(), HomeActivity.class).putExtra("N", "4");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return launch(HomeActivity.class, intent);
    }

    /** Plays the host: takes the intent the screen started for result and answers it with data. */
    protected static void answer(Activity screen, String action, Intent data) {
        Intent request = nextStarted();
        assertEquals(action, request.getAction());
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, data);
    }

    /** A Google account as the device's account app returns it. */
    protected static Intent googleAccount(String id, String email, String name) {
        return new Intent().putExtra("idToken", "token-" + id).putExtra("id", id).putExtra("email", email)
                .putExtra("displayName", name);
    }

    /** How many sign-ups the app reported to analytics with this method. */
    protected static int signUps(String method) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.startsWith("sign_up") && item.msg.contains("method=" + method)) {
                n++;
            }
        }
        return n;
    }
}
