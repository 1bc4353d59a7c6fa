/*
 * Tests MainActivity's login and sign-up forms against the stub shop, from field checks through to
 * the user data stored afterwards. Each test types into fields and clicks by id, then checks field
 * errors, toasts, the stored user and the screen that opens. The "from" extra decides the panel:
 * "forlogin" shows the login form, and no extra shows sign-up. The forgot-password test stops the
 * shop mid-way and reassigns the shop field to a fresh server, so later helpers reach the running
 * one.
 */
package com.caldemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.caldemex.activity.HomeActivity;
import com.caldemex.activity.MainActivity;
import com.caldemex.activity.OtpVerificationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shopstub.ShopServer;

/** The login screen (MainActivity): password login, registration, forgot password. */
public class LoginTest extends AccountTestBase {

    /** MainActivity as the code screen's "Login with Email / Password" opens it. */
    private static MainActivity loginScreen() {
        // The "forlogin" extra is what makes the login panel show instead of sign-up.
        return launch(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("from", "forlogin"));
    }

    @Test
    public void logsInWithEmailOrMobileAfterTheFieldChecks() {
        MainActivity login = loginScreen();
        assertTrue(shown(login.findViewById(R.id.loginll)));
        assertFalse(shown(login.findViewById(R.id.signupll)));

        // Empty fields are checked in order, email first, then password, each only once the one
        // before it passes.
        click(login, R.id.login_signup_btn);
        assertEquals("Email required...", String.valueOf(error(login, R.id.email_login)));
        type(login, R.id.email_login, "asha@example.com");
        click(login, R.id.login_signup_btn);
        assertEquals("Password required...", String.valueOf(error(login, R.id.password_login)));

        type(login, R.id.password_login, "wrong");
        click(login, R.id.login_signup_btn);
        waitForToast("Incorrect password");
        // A refused login stores no user id.
        assertEquals("", stored().getUserId());

        // A mobile number in the email field logs in as well.
        type(login, R.id.email_login, "9876543210");
        type(login, R.id.password_login, "cake1234");
        click(login, R.id.login_signup_btn);
        opens(HomeActivity.class);
        assertEquals("Login Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("1", stored().getUserId());
        assertEquals(TOKEN, stored().getToken());
    }

    @Test
    public void registersWithAConfirmedPasswordAndShowsTheShopsRefusal() {
        MainActivity signup = launch(MainActivity.class, new Intent(app(), MainActivity.class));
        assertTrue(shown(signup.findViewById(R.id.signupll)));
        type(signup, R.id.firstname_reg, "Ravi");
        type(signup, R.id.lastname_reg, "Rao");
        type(signup, R.id.mobile_reg, "9876543210");
        // An address without a dot in its domain fails the format check before the two passwords
        // are compared.
        type(signup, R.id.email_reg, "ravi@example");
        type(signup, R.id.pass_reg, "secret1");
        type(signup, R.id.cpass_reg, "secret2");
        click(signup, R.id.login_signup_btn);
        assertEquals("Please enter valid email address...", String.valueOf(error(signup, R.id.email_reg)));
        type(signup, R.id.email_reg, "ravi@example.com");
        click(signup, R.id.login_signup_btn);
        assertEquals("Password not matched...", String.valueOf(error(signup, R.id.cpass_reg)));

        type(signup, R.id.cpass_reg, "secret1");
        click(signup, R.id.login_signup_btn);
        // The shop's refusal is shown as a toast, and no user is stored.
        waitForToast("This mobile number is already registered");
        assertEquals("", stored().getUserId());

        // signup_btn (kept hidden by the layout) checks no confirmation itself: the shop must get it and refuse
        type(signup, R.id.mobile_reg, "9123456789");
        type(signup, R.id.cpass_reg, "secret2");
        click(signup, R.id.signup_btn);
        waitForAnswer();
        // The refused request stores no user.
        assertEquals("", stored().getUserId());

        type(signup, R.id.cpass_reg, "secret1");
        click(signup, R.id.login_signup_btn);
        opens(HomeActivity.class);
        // The new account gets the next user id, and the first name entered on the form is stored
        // with it.
        assertEquals("2", stored().getUserId());
        assertEquals("Ravi", stored().getFirstName());
        assertEquals(1, signUps("DEFAULT"));
    }

    @Test
    public void forgotPasswordSetsANewPasswordToLogInWith() throws Exception {
        MainActivity login = loginScreen();
        click(login, R.id.forgot_login);
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.fpemail)).setText("nobody@example.com");
        ask.findViewById(R.id.fpsendemail).performClick();
        // An unknown address gets the shop's message as a toast and no screen opens.
        waitForToast("No account found with this email or mobile number");

        click(login, R.id.forgot_login);
        ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.fpemail)).setText("asha@example.com");
        ask.findViewById(R.id.fpsendemail).performClick();
        OtpVerificationActivity reset = follow(OtpVerificationActivity.class);
        assertEquals("OTP sent to asha@example.com", ShadowToast.getTextOfLatestToast());

        // A wrong code keeps the reset screen on verification; FIRST_CODE is the code the shop
        // sent, and it reveals the new-password fields.
        type(reset, R.id.otpEtforreset, "11111");
        click(reset, R.id.verifyotp);
        assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
        type(reset, R.id.otpEtforreset, FIRST_CODE);
        click(reset, R.id.verifyotp);
        assertTrue(shown(reset.findViewById(R.id.newpassll)));
        type(reset, R.id.newpassforreset, "fresh99");
        type(reset, R.id.confirmpassforreset, "fresh99");
        // Stopping the shop makes the first save fail with the try-again toast; the new server on
        // the default port then takes the retry.
        shop.stop();
        click(reset, R.id.savenewpass);
        waitForAnswer();
        assertEquals(app().getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
        shop = ShopServer.start(ShopServer.DEFAULT_PORT);
        click(reset, R.id.savenewpass);

        MainActivity again = follow(MainActivity.class);
        assertTrue(shown(again.findViewById(R.id.loginll)));
        type(again, R.id.email_login, "asha@example.com");
        type(again, R.id.password_login, "fresh99");
        click(again, R.id.login_signup_btn);
        opens(HomeActivity.class);
        assertEquals("1", stored().getUserId());
    }

    @Test
    public void closingTheLoginScreenShowsTheInstallReferral() {
        // The stored referral is shown as a toast when the login screen closes, before the home
        // opens.
        prefs("INSTALL").edit().putString("REF", "FRIEND42").commit();
        MainActivity login = loginScreen();
        click(login, R.id.closelogin);
        assertEquals("FRIEND42", ShadowToast.getTextOfLatestToast());
        opens(HomeActivity.class);
    }
}
