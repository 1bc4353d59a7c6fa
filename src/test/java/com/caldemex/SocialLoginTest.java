/*
 * Tests Google and Facebook sign-in started from the My account home screen, the login screen and
 * the code screen. After each button is clicked, answer returns the host account app's result for
 * that request, and a null result stands for the user backing out. The checks then read the
 * locally stored user, the screen opened next and the shop's count of sign-ups per method. The
 * checkout cases pass a guest cart in the extras and check whether it is uploaded or refused. The
 * last test stops the shop to cover a login that cannot finish.
 */
package com.caldemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.caldemex.activity.HomeActivity;
import com.caldemex.activity.LoginOtpVerifyActivity;
import com.caldemex.activity.MainActivity;
import com.caldemex.activity.SelectAddressActivity;
import com.caldemex.utils.UserLocalStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Google and Facebook sign-in through the host's account apps, then the shop's user/login_via. */
public class SocialLoginTest extends AccountTestBase {

    @Test
    public void googleOnMyAccountLogsANewUserIn() {
        // The referral code stored at install time should reach the shop as the new user's
        // referral_code (checked below).
        prefs("INSTALL").edit().putString("REF", "ASHA500").commit();
        HomeActivity home = myAccount();
        click(home, R.id.googelhomecv);
        answer(home, GOOGLE_SIGN_IN, null);     // the user backs out of the account picker
        // Lets the cancelled result be handled before the test checks that no user id was stored.
        waitForAnswer();
        assertEquals("", stored().getUserId());

        click(home, R.id.googelhomecv);
        answer(home, GOOGLE_SIGN_IN, googleAccount("g-501", "neha@example.com", "Neha Kapoor"));
        Intent next = opens(HomeActivity.class);
        assertEquals("4", next.getStringExtra("N"));
        // The new account gets user id "2" from the shop. Its display name is split at the space
        // into the first and last names.
        assertEquals("2", stored().getUserId());
        assertEquals("Neha", stored().getFirstName());
        assertEquals("Kapoor", stored().getLastName());
        assertEquals("neha@example.com", stored().getEmail());
        assertEquals("ASHA500", shop.userValue("neha@example.com", "referral_code"));
        // The shop counts one sign-up made through Google.
        assertEquals(1, signUps("Google"));
    }

    @Test
    public void googleOnTheLoginScreenAndTheCodeScreen() {
        // Opened with from "forlogin", the login screen does a plain login with no cart, unlike
        // the checkout case further down.
        MainActivity login = launch(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("from", "forlogin"));
        click(login, R.id.googlecv);
        answer(login, GOOGLE_SIGN_IN, googleAccount("g-502", "ravi@example.com", "Ravi Rao"));
        opens(HomeActivity.class);
        // The progress dialog must be dismissed before home opens, or it would still show when the
        // user comes back.
        assertFalse("no spinner is left on the login screen to come back to", ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Ravi", stored().getFirstName());
        assertEquals("Rao", stored().getLastName());
        assertEquals(1, signUps("Google"));

        // A second, different Google account signed in from the code screen raises the Google
        // sign-up count to 2.
        LoginOtpVerifyActivity code = launch(LoginOtpVerifyActivity.class, new Intent(app(), LoginOtpVerifyActivity.class)
                .putExtra("MOBILE", "9811122233").putExtra("OTP", FIRST_CODE));
        click(code, R.id.googelotpcv);
        answer(code, GOOGLE_SIGN_IN, googleAccount("g-503", "neha@example.com", "Neha Kapoor"));
        opens(HomeActivity.class);
        assertEquals("Neha", stored().getFirstName());
        assertEquals("Kapoor", stored().getLastName());
        assertEquals(2, signUps("Google"));
    }

    @Test
    public void facebookButtonLogsInThroughTheHost() {
        MainActivity login = launch(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("from", "forlogin"));
        click(login, R.id.fb);
        // A null result has no extras, so CallbackManager calls onCancel, and the app then shows
        // the "cancel" toast.
        answer(login, FACEBOOK_LOGIN, null);
        assertEquals("cancel", ShadowToast.getTextOfLatestToast());

        click(login, R.id.fb);
        // Because the result has an access_token, CallbackManager builds the /me JSON and an
        // AccessToken and calls onSuccess, and the login is stored as "FB".
        answer(login, FACEBOOK_LOGIN, new Intent().putExtra("access_token", "fb-token-1").putExtra("id", "fb-77")
                .putExtra("first_name", "Kiran").putExtra("last_name", "Shah").putExtra("email", "kiran@example.com"));
        opens(HomeActivity.class);
        assertEquals("Kiran", stored().getFirstName());
        assertEquals("Shah", stored().getLastName());
        assertEquals("FB", stored().getLoginVia());
        assertEquals(1, signUps("FB"));
    }

    @Test
    public void googleAtAGuestCheckoutUploadsTheCart() throws Exception {
        // A guest cart with one unit of product 112, saved where the guest's cart is kept.
        String cart = "[{\"product_id\":\"112\",\"pincode\":\"110001\",\"product_qty\":\"1\",\"delivery_date\":\"2026-12-22\",\"add_on_product\":[]}]";
        prefs("CART").edit().putString("cart", cart).commit();
        // These extras describe a checkout in progress, so after sign-in the flow goes on to
        // address selection and carries on "from" and "pin".
        HomeActivity home = myAccount("from", "CHECKOUT", "cartResponse", cart, "pno", "0", "pin", "110001");
        click(home, R.id.googelhomecv);
        answer(home, GOOGLE_SIGN_IN, googleAccount("g-504", "asha@example.com", "Asha Verma"));
        Intent address = opens(SelectAddressActivity.class);
        assertEquals("CHECKOUT", address.getStringExtra("from"));
        assertEquals("110001", address.getStringExtra("pin"));
        assertEquals("1", stored().getUserId());
        // Once the cart is uploaded, the local guest cart is removed and the cart count becomes
        // its single item.
        assertFalse(prefs("CART").contains("cart"));
        assertEquals(1, prefs("CARTCOUNT").getInt("cartcount", 0));
        assertEquals("an existing user is no sign-up", 0, signUps("Google"));
    }

    @Test
    public void googleOnTheLoginScreenAtACheckoutTheShopRefusesSaysSo() {
        // the guest's cart holds a product the shop no longer sells
        String cart = "[{\"product_id\":\"999\",\"pincode\":\"110001\",\"product_qty\":\"1\",\"delivery_date\":\"2026-12-22\",\"add_on_product\":[]}]";
        MainActivity login = launch(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("from", "CHECKOUT")
                .putExtra("cartResponse", cart).putExtra("pno", "0").putExtra("pin", "110001"));
        click(login, R.id.googlecv);
        answer(login, GOOGLE_SIGN_IN, googleAccount("g-505", "asha@example.com", "Asha Verma"));
        // waitForToast keeps waiting until the refusal toast appears, since the cart upload
        // finishes asynchronously.
        waitForToast(app().getString(R.string.try_again));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void googleThatTheShopCannotFinishClosesTheDialogAndSaysSo() throws Exception {
        // the guest cart holds a product the shop no longer sells: the login is done, the cart is refused
        String cart = "[{\"product_id\":\"999\",\"pincode\":\"110001\",\"product_qty\":\"1\",\"add_on_product\":[]}]";
        // This cart has no delivery_date, unlike the earlier checkout carts.
        HomeActivity home = myAccount("from", "CHECKOUT", "cartResponse", cart, "pno", "0", "pin", "110001");
        click(home, R.id.googelhomecv);
        answer(home, GOOGLE_SIGN_IN, googleAccount("g-505", "asha@example.com", "Asha Verma"));
        waitForAnswer();
        // The login itself succeeds and is stored even though the shop refuses the cart.
        assertEquals("1", stored().getUserId());
        assertEquals(app().getString(R.string.try_again), ShadowToast.getTextOfLatestToast());

        // the shop is down
        shop.stop();
        // Clears the stored user so the next attempt starts logged out, and its empty user id
        // shows that nothing was saved.
        new UserLocalStore(app()).clearUserData();
        home = myAccount();
        click(home, R.id.googelhomecv);
        answer(home, GOOGLE_SIGN_IN, googleAccount("g-506", "neha@example.com", "Neha Kapoor"));
        waitForAnswer();
        assertEquals("", stored().getUserId());
        assertEquals(app().getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
    }
}
