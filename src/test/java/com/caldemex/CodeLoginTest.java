/*
 * Exercises login with a texted code, starting from My Account. askCode validates the mobile,
 * answers the SMS permission request as the host would, and follows to the code screen. The code
 * then arrives through a built SMS broadcast or is typed in. waitOutTheCodeTwice advances the main
 * looper past the resend waits until the password-login option shows. Guest-checkout tests put a
 * cart in the CART preferences and check that login carries the checkout on to the address form
 * and empties the local cart.
 */
package com.caldemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Telephony;
import android.widget.EditText;

import com.caldemex.activity.HomeActivity;
import com.caldemex.activity.LoginOtpVerifyActivity;
import com.caldemex.activity.MainActivity;
import com.caldemex.activity.SelectAddressActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.time.Duration;

import shopstub.ShopServer;

/** Login with a texted code: My Account asks for it, the code screen takes it from the message or as typed. */
public class CodeLoginTest extends AccountTestBase {

    /**
     * One gift in the same JSON shape as the shop's cart lines. It is stored locally and also
     * passed as the screen's cartResponse extra.
     */
    private static final String GUEST_CART = "[{\"product_id\":\"101\",\"pincode\":\"411001\",\"product_qty\":\"1\","
            + "\"delivery_date\":\"2026-12-20\",\"delivery_time_id\":\"1\",\"add_on_product\":[]}]";

    /** Types the mobile on My Account, asks for the code and grants the text-message permissions as the host. */
    private static LoginOtpVerifyActivity askCode(HomeActivity home, String mobile) {
        type(home, R.id.mobile_number_home, mobile);
        click(home, R.id.getotpcv);
        String[] sms = {Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS};
        Intent request = nextStarted();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertArrayEquals(sms, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // Grants the permissions on the app before feeding the result back, so later permission
        // checks agree with the result.
        shadowOf((Application) app()).grantPermissions(sms);
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, sms)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}));
        // Only a granted result leads on to the code screen.
        return follow(LoginOtpVerifyActivity.class);
    }

    /** Plays the phone network: an SMS-DELIVER PDU (GSM 03.40, 7-bit text) in an SMS_RECEIVED broadcast. */
    private static void textMessage(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        int[] head = {0x00, 0x04, 0x04, 0x81, 0x65, 0x57, 0x00, 0x00, 0x62, 0x21, 0x81, 0x21, 0x00, 0x00, 0x00, text.length()};
        for (int b : head) {
            pdu.write(b);   // no SMSC, deliver, sender 5675, PID, DCS 7-bit, time stamp, length in septets
        }
        // Packs 7-bit characters into bytes, low bits first. Two characters use 14 bits: one byte
        // is written in the loop, and the last 6 bits go out after it.
        int bits = 0;
        int acc = 0;
        for (char c : text.toCharArray()) {
            // Keeps the low seven bits of each char and places them above the bits still waiting
            // in acc.
            acc |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(acc & 0xff);
                acc >>>= 8;
                bits -= 8;
            }
        }
        // Flushes the remaining bits, padded with zeros in the high bits.
        if (bits > 0) {
            pdu.write(acc & 0xff);
        }
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", (Serializable) new Object[]{pdu.toByteArray()})
                .putExtra("format", "3gpp");
        app().sendBroadcast(sms);
    }

    /** The code screen's fall-back: after two waits for the code, "Login with Email / Password" shows. */
    private static void waitOutTheCodeTwice(LoginOtpVerifyActivity code, String mobile) {
        assertFalse(code.findViewById(R.id.resendforlogin).isEnabled());
        // Advances 31 seconds of main looper time to end the first wait, which enables resend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(code.findViewById(R.id.resendforlogin).isEnabled());
        click(code, R.id.resendforlogin);
        waitForToast("OTP sent to +91 " + mobile);
        // The fall-back row appears only after the wait that follows a resend.
        assertFalse(shown(code.findViewById(R.id.afterresendll)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(shown(code.findViewById(R.id.afterresendll)));
    }

    private static void assertCheckoutGoesOn(Intent address) throws Exception {
        assertEquals("CHECKOUT", address.getStringExtra("from"));
        assertEquals("411001", address.getStringExtra("pin"));
        assertEquals("101", new JSONObject(address.getStringExtra("cartResponse")).getJSONArray("cart")
                .getJSONObject(0).getString("product_id"));
        // The local cart is emptied and the count is kept at 1, so the cart now lives on the shop.
        assertEquals("", prefs("CART").getString("cart", ""));
        assertEquals(1, prefs("CARTCOUNT").getInt("cartcount", 0));
    }

    private static HomeActivity guestCheckout() {
        prefs("CART").edit().putString("cart", GUEST_CART).commit();
        // The extras are the same ones the cart passes on the way to checkout.
        return myAccount("from", "CHECKOUT", "cartResponse", GUEST_CART, "pno", "0", "pin", "411001");
    }

    @Test
    public void logsInWithTheCodeFromTheTextMessage() {
        HomeActivity home = myAccount();
        // The logout view is shown, which is the state in which My Account offers code login here.
        assertTrue(shown(home.findViewById(R.id.logoutuser)));
        click(home, R.id.getotpcv);
        assertEquals("Please enter Mobile number", ShadowToast.getTextOfLatestToast());
        type(home, R.id.mobile_number_home, "0987654321");
        click(home, R.id.getotpcv);
        assertEquals("Invalid Mobile number", ShadowToast.getTextOfLatestToast());
        type(home, R.id.mobile_number_home, "98765");
        click(home, R.id.getotpcv);
        assertEquals("Please enter correct Mobile number", ShadowToast.getTextOfLatestToast());

        LoginOtpVerifyActivity code = askCode(home, "9876543210");
        textMessage("Your Caldemex login code is " + FIRST_CODE);
        // The broadcast should fill the code field by itself, and the login then runs without a
        // click.
        waitUntil(() -> FIRST_CODE.equals(((EditText) code.findViewById(R.id.otpEtforlogin)).getText().toString()));
        opens(HomeActivity.class);
        assertEquals("1", stored().getUserId());
        // Login via code is stored as "3".
        assertEquals("3", stored().getLoginVia());
    }

    @Test
    public void aNewNumberResendsTheCodeTakesItTypedAndSwitchesToPasswordLogin() {
        // Puts a referral code on the install before the first request.
        prefs("INSTALL").edit().putString("REF", "ASHA500").commit();
        LoginOtpVerifyActivity code = askCode(myAccount(), "9123456780");
        waitOutTheCodeTwice(code, "9123456780");

        // The password screen opens, but the code screen behind it still takes a typed code below.
        click(code, R.id.loginwithpasscv);
        MainActivity login = follow(MainActivity.class);
        assertTrue(shown(login.findViewById(R.id.loginll)));

        type(code, R.id.otpEtforlogin, "11111");    // the shop does not see the code: only the screen checks it
        // A wrong code stores no user even after the screen has had time to react.
        idle(300);
        assertEquals("", stored().getUserId());
        type(code, R.id.otpEtforlogin, FIRST_CODE);
        opens(HomeActivity.class);
        // a new user, with the install's referral as the first request carried it
        assertEquals("2", stored().getUserId());
        assertEquals("ASHA500", shop.userValue("9123456780", "referral_code"));
        // The referral is cleared locally once it has been sent with the new user.
        assertEquals("", prefs("INSTALL").getString("REF", null));
    }

    @Test
    public void aGuestAtCheckoutLoggedInByCodeHasTheCartUploaded() throws Exception {
        LoginOtpVerifyActivity code = askCode(guestCheckout(), "9876543210");
        type(code, R.id.otpEtforlogin, FIRST_CODE);
        assertCheckoutGoesOn(opens(SelectAddressActivity.class));
    }

    @Test
    public void aFailedResendCanBeTriedAgainAndAFailedCartUploadSaysSo() throws Exception {
        // The cart names a product the shop no longer sells, so the upload after login fails.
        String cart = GUEST_CART.replace("\"101\"", "\"999\"");    // a product the shop no longer sells
        prefs("CART").edit().putString("cart", cart).commit();
        LoginOtpVerifyActivity code = askCode(myAccount("from", "CHECKOUT", "cartResponse", cart, "pno", "0", "pin", "411001"), "9876543210");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        shop.stop();
        click(code, R.id.resendforlogin);
        waitForToast(app().getString(R.string.try_again));
        // After a failed resend, the button stays enabled for another try.
        assertTrue(code.findViewById(R.id.resendforlogin).isEnabled());

        // Restarts the shop on the default port and replaces the field, so later calls reach it.
        shop = ShopServer.start(ShopServer.DEFAULT_PORT);   // the network is back
        click(code, R.id.resendforlogin);
        waitForToast("OTP sent to +91 9876543210");
        type(code, R.id.otpEtforlogin, FIRST_CODE);
        // The login succeeds, but the cart upload fails, and that is reported with the same retry
        // toast.
        waitForToast(app().getString(R.string.try_again));
    }

    @Test
    public void aGuestAtCheckoutSwitchingToPasswordLoginKeepsTheCheckout() throws Exception {
        LoginOtpVerifyActivity code = askCode(guestCheckout(), "9876543210");
        waitOutTheCodeTwice(code, "9876543210");
        click(code, R.id.loginwithpasscv);
        MainActivity login = follow(MainActivity.class);
        assertTrue(shown(login.findViewById(R.id.loginll)));
        type(login, R.id.email_login, "asha@example.com");
        type(login, R.id.password_login, "cake1234");
        click(login, R.id.login_signup_btn);
        // Password login started from the code screen still carries the checkout extras to the
        // address form.
        assertCheckoutGoesOn(opens(SelectAddressActivity.class));
    }
}
