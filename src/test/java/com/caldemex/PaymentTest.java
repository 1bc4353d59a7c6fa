/*
 * Drives checkout from the delivery details into the payment screen, then checks the created order
 * and the wallet by calling the shop's API directly. Every test logs in first, then builds its
 * screen with paymentOptions. That helper places the order and returns only once the wallet label
 * is filled and the loading dialog has closed, so no assertion sees a half-loaded screen. Each
 * test reads the order with id "2", the one its checkout creates. The online options end on the
 * failed page unless a test calls onPaymentSuccess itself, and cash on delivery ends on the
 * success page.
 */
package com.caldemex;

import static com.caldemex.CheckoutTest.cart;
import static com.caldemex.CheckoutTest.deliveryDetails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.caldemex.activity.MyOrderActivity;
import com.caldemex.activity.PaymentFailedActivity;
import com.caldemex.activity.PaymentOptionActivity;
import com.caldemex.activity.PaymentSuccessActivity;
import com.razorpay.PaymentData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Payment, logged in as Asha: the order placed from the delivery details is created on the shop,
 * then paid online (the gateway stand-ins answer unpaid; only this test answers paid, through the
 * screen's own success callback), or by cash on delivery.
 */
public class PaymentTest extends AppTest {

    /**
     * Runs before each test so that placing the order and reading the wallet happen as a logged-in
     * user.
     */
    @Before
    public void login() {
        logIn();
    }

    @Test
    public void payingOnlineGoesToTheGatewayTheShopNamesAndAnUnpaidOrderLeadsToTheFailedPage() throws Exception {
        PaymentOptionActivity pay = paymentOptions(cart("101,411001,2026-12-20,1"));
        assertEquals("₹ 599", text(pay, R.id.totalamountinpo));
        assertEquals("500 points at 10 a rupee take 50 off", "₹ 549", text(pay, R.id.totalpayableamount));
        // Order "2" is the one this checkout just created, and it starts unpaid before any gateway
        // is tried.
        JSONObject order = order("2");
        assertEquals("unpaid", order.getString("payment_status"));
        assertEquals("Chocolate Truffle Cake", order.getJSONArray("orders").getJSONObject(0)
                .getJSONArray("order_product").getJSONObject(0).getString("product_name"));

        // The card option goes to the gateway, which does not complete, so the failed page opens
        // while the order stays unpaid.
        pay.findViewById(R.id.cdcv).performClick();
        PaymentFailedActivity failed = follow(PaymentFailedActivity.class);
        assertEquals("Razorpay, not completed", "unpaid", order("2").getString("payment_status"));
        // Try again only finishes the failed page, which returns to the same payment screen; that
        // is why pay can be clicked again below.
        failed.findViewById(R.id.tryagaininpaymentfailed).performClick();
        assertTrue(failed.isFinishing());

        // This option reports the cancellation to the shop, so the order's status becomes "fail"
        // rather than staying unpaid.
        pay.findViewById(R.id.upicv).performClick();
        failed = follow(PaymentFailedActivity.class);
        assertEquals("Instamojo, cancelled and reported", "fail", order("2").getString("payment_status"));
        failed.findViewById(R.id.myordersinpaymentfailed).performClick();
        assertEquals(MyOrderActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aPaymentTheGatewayConfirmsMarksTheOrderPaidAndSpendsTheWalletPoints() throws Exception {
        // The wallet box starts checked, so the points are applied from the first draw of the
        // total.
        PaymentOptionActivity pay = paymentOptions(cart("110,411001,2026-12-21,9"));
        CheckBox wallet = pay.findViewById(R.id.checkboxinpo);
        assertTrue(wallet.isChecked());
        // 2199 less the 50 the points take off gives 2149; unchecking the box restores the full
        // 2199.
        assertEquals("₹ 2149", text(pay, R.id.totalpayableamount));
        wallet.setChecked(false);
        assertEquals("₹ 2199", text(pay, R.id.totalpayableamount));
        assertFalse("over the cash-on-delivery limit of 2000", shown(pay.findViewById(R.id.codcv)));
        wallet.setChecked(true);
        assertEquals("₹ 2149", text(pay, R.id.totalpayableamount));

        // Net banking first lands on the failed page; only the direct success callback below moves
        // the screen on to the success page.
        pay.findViewById(R.id.nbcv).performClick();
        follow(PaymentFailedActivity.class);
        pay.onPaymentSuccess("pay_T1", new PaymentData("", "pay_T1", "sig_T1"));
        PaymentSuccessActivity success = follow(PaymentSuccessActivity.class);
        assertEquals("paid", order("2").getString("payment_status"));
        // The paid order used the points, so the wallet of user 1 drops to 0.
        assertEquals("0", call("GET", "profile/wallet/1", null).getString("user_wallet"));

        success.findViewById(R.id.myordersinpaymentsuccess).performClick();
        assertEquals(MyOrderActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void cashOnDeliveryIsOfferedWithoutWalletPointsAndConfirmsTheOrder() throws Exception {
        PaymentOptionActivity pay = paymentOptions(cart("101,411001,2026-12-20,1"));
        // Cash on delivery stays hidden while the wallet box is checked, although 599 is under the
        // limit, and appears once it is unchecked.
        assertFalse(shown(pay.findViewById(R.id.codcv)));
        ((CheckBox) pay.findViewById(R.id.checkboxinpo)).setChecked(false);
        assertTrue(shown(pay.findViewById(R.id.codcv)));

        pay.findViewById(R.id.codcv).performClick();
        follow(PaymentSuccessActivity.class);
        assertEquals("COD pending", order("2").getString("payment_status"));
        // Cash on delivery used no points, so the wallet still holds all 500.
        assertEquals("500", call("GET", "profile/wallet/1", null).getString("user_wallet"));
    }

    @Test
    public void aPaymentScreenThatCannotReachTheShopClosesItsLoadingDialogAndSaysSo() throws Exception {
        PaymentOptionActivity pay = paymentOptions(cart("101,411001,2026-12-20,1"));
        // The shop goes down after the screen has loaded, so the next click is the first request
        // that fails.
        shop.stop();
        pay.findViewById(R.id.upicv).performClick();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app().getString(R.string.try_again), ShadowToast.getTextOfLatestToast());

        // opened again with neither the order nor the wallet to be had
        prefs("WALLET").edit().clear().commit();
        // Resetting the toast makes the later check see a toast from the relaunched screen, not
        // the one left from the failed click.
        ShadowToast.reset();
        // Relaunching with the same intent repeats the order and wallet requests against the
        // stopped shop.
        pay = launch(PaymentOptionActivity.class, pay.getIntent());
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app().getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
        // With no wallet read, no points come off, so the payable equals the full 599.
        assertEquals("₹ 599", text(pay, R.id.totalpayableamount));
    }

    /** Checkout of the cart through the delivery details to the payment screen, once the order is created and the wallet read (its loading dialog gone). */
    private static PaymentOptionActivity paymentOptions(String cart) throws Exception {
        // Placing the order on the delivery details creates it on the shop and starts the payment
        // screen.
        deliveryDetails(cart).findViewById(R.id.placeorder).performClick();
        PaymentOptionActivity pay = follow(PaymentOptionActivity.class);
        CheckBox wallet = pay.findViewById(R.id.checkboxinpo);
        // The label gains this prefix only once the wallet response has been applied.
        waitUntil(() -> wallet.getText().toString().startsWith("Usable Points"));
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return pay;
    }

    /**
     * Returns the shop's JSON for one order, with its payment_status and an orders array holding
     * the products.
     */
    private static JSONObject order(String id) throws Exception {
        return call("GET", "order_1/single_order/" + id, null);
    }
}
