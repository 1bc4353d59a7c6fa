/*
 * Tests the order screens against the stub shop, logged in by the @Before hook, with order 1 in
 * the shop's seed. placeOrder posts orders straight to the shop before a screen opens, so the list
 * shows them, and orders() waits until at least two rows are laid out. Detail tests start
 * SelectedOrderActivity with orderIntent's extras and read the first part through part(). Failure
 * paths stop the shop and use givesUp, which also resets the toast record so that a later check
 * cannot pass on an old toast.
 */
package com.caldemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caldemex.activity.MyOrderActivity;
import com.caldemex.activity.PaymentFailedActivity;
import com.caldemex.activity.PaymentOptionActivity;
import com.caldemex.activity.RaiseQueryActivity;
import com.caldemex.activity.SelectedOrderActivity;
import com.caldemex.adapter.OrderAdapter;
import com.caldemex.model.OrderData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * My orders, logged in as Asha: the list and each order's state, one order in full, rating a
 * delivered part, a query about a part, and paying an unpaid order again. Order 1 (CDX1001) is in
 * the shop's seed: paid and delivered, not rated, with a tracking link.
 */
public class OrdersTest extends AppTest {

    @Before
    public void login() {
        logIn();
    }

    @Test
    public void theListShowsEachOrdersStateAndAnOrderOpensWithItsPartsChargesAndTracking() throws Exception {
        // The new unpaid order is listed above the seeded one, so the list runs newest first.
        placeOrder("2026-12-20");
        RecyclerView list = orders();
        View unpaid = list.getChildAt(0);
        assertEquals("Order I'd : CDX1002", label(unpaid, R.id.onotv));
        assertEquals("Pending", label(unpaid, R.id.pstatusTv));
        assertTrue(shown(unpaid.findViewById(R.id.paybtn)));
        View paid = list.getChildAt(1);
        assertEquals("Order I'd : CDX1001", label(paid, R.id.onotv));
        assertEquals("Paid", label(paid, R.id.pstatusTv));
        assertEquals("Total Amount : ₹798", label(paid, R.id.oamountTv));
        assertEquals("Order placed on : 2024-02-13", label(paid, R.id.odateTv));
        // A paid row hides its pay button; only unpaid rows offer it.
        assertFalse(shown(paid.findViewById(R.id.paybtn)));

        paid.findViewById(R.id.ordercv).performClick();
        SelectedOrderActivity order = follow(SelectedOrderActivity.class);
        View part = part(order);
        assertEquals("CDX1001", text(order, R.id.titleinselectedorder));
        assertEquals("Suborder I'd : CDX1001-1", label(part, R.id.selected_sub_order_no));
        assertEquals("Order Delivered", label(part, R.id.so_status));
        View product = ((LinearLayout) part.findViewById(R.id.selected_order_ll)).getChildAt(0);
        assertEquals("Red Velvet Cake", label(product, R.id.so_pname));
        assertEquals("Qty : 1", label(product, R.id.so_pqty));
        View addOn = ((LinearLayout) part.findViewById(R.id.selected_add_on_order_ll)).getChildAt(0);
        assertEquals("Greeting Card", label(addOn, R.id.so_addon_pname));
        assertEquals("₹798", text(order, R.id.so_subtotal));
        // With no discount the discount row is hidden and the grand total equals the subtotal.
        assertFalse(shown(order.findViewById(R.id.so_discountll)));
        assertEquals("₹798", text(order, R.id.so_grandtotal));

        TextView tracking = part.findViewById(R.id.so_url);
        assertTrue(shown(tracking));
        tracking.performClick();
        // The tracking text opens its link with a VIEW intent.
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://track.example.in/CDX1001-1", view.getDataString());
    }

    @Test
    public void aDeliveredPartIsRatedOnceWithStarsAndWords() throws Exception {
        SelectedOrderActivity order = launch(SelectedOrderActivity.class, orderIntent());
        TextView rate = part(order).findViewById(R.id.ratethisproduct);
        assertTrue(shown(rate));
        rate.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View submit = dialog.findViewById(R.id.submitreview);
        // Stars are checked before words, and each refusal leaves the dialog open.
        submit.performClick();
        assertEquals("Please select star", ShadowToast.getTextOfLatestToast());
        ((RatingBar) dialog.findViewById(R.id.ratingbaringivereview)).setRating(4);
        submit.performClick();
        assertEquals("Please write a review", ShadowToast.getTextOfLatestToast());
        ((TextView) dialog.findViewById(R.id.writeareview)).setText("Soft and fresh");
        submit.performClick();

        waitUntil(() -> !dialog.isShowing());
        assertEquals("ALREADY RATED", rate.getText().toString());
        // The review is read back from the shop, which shows it was stored there and not only
        // displayed.
        JSONObject review = call("GET", "order_1/single_order/1", null).getJSONArray("orders").getJSONObject(0).getJSONObject("review");
        assertEquals("4", review.getString("rate"));
        assertEquals("Soft and fresh", review.getString("review"));

        // A freshly opened order shows the part as rated and disabled, so that state comes from
        // the shop.
        TextView again = part(launch(SelectedOrderActivity.class, orderIntent())).findViewById(R.id.ratethisproduct);
        assertEquals("ALREADY RATED", again.getText().toString());
        assertFalse(again.isEnabled());
    }

    @Test
    public void aQueryAboutAPartIsSentAndTheOrderShowsAgain() throws Exception {
        SelectedOrderActivity order = launch(SelectedOrderActivity.class, orderIntent());
        part(order).findViewById(R.id.raisequery).performClick();
        RaiseQueryActivity query = follow(RaiseQueryActivity.class);
        View submit = query.findViewById(R.id.submitquery);
        submit.performClick();
        assertEquals("Please write your query", ShadowToast.getTextOfLatestToast());
        type(query, R.id.queryinraisequery, "The card was missing from the box");
        submit.performClick();
        // The query screen finishing is the sign that the shop accepted the query.
        waitUntil(query::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your query about order CDX1001 has been received"));
    }

    @Test
    public void aReviewQueryListOrOrderThatFailsClosesTheLoadingAndSaysSo() throws Exception {
        SelectedOrderActivity order = launch(SelectedOrderActivity.class, orderIntent());
        View part = part(order);
        part.findViewById(R.id.ratethisproduct).performClick();
        Dialog review = ShadowDialog.getLatestDialog();
        ((RatingBar) review.findViewById(R.id.ratingbaringivereview)).setRating(4);
        ((TextView) review.findViewById(R.id.writeareview)).setText("Soft and fresh");
        // Review and query are both filled in before the shop stops, so each one fails only
        // because the shop is gone.
        part.findViewById(R.id.raisequery).performClick();
        RaiseQueryActivity query = follow(RaiseQueryActivity.class);
        type(query, R.id.queryinraisequery, "The card was missing from the box");
        shop.stop();

        review.findViewById(R.id.submitreview).performClick();
        givesUp();
        // The review dialog stays open after the failure, so the review can be sent again.
        assertTrue("the review can be sent again", review.isShowing());
        query.findViewById(R.id.submitquery).performClick();
        givesUp();
        assertFalse(query.isFinishing());
        // Loading the order list and a single order fail the same way: the loading dialog closes
        // and the toast says to try again.
        launch(MyOrderActivity.class, new Intent(app(), MyOrderActivity.class));
        givesUp();
        launch(SelectedOrderActivity.class, orderIntent());
        givesUp();
    }

    @Test
    public void anUnpaidOrderIsPaidAgainFromTheListUnlessItsDeliveryDatePassed() throws Exception {
        placeOrder("2026-12-20");
        // The top row, the order placed last, is refused with the expired message, while the
        // second row goes on to payment.
        placeOrder("2026-12-10");
        RecyclerView list = orders();
        list.getChildAt(0).findViewById(R.id.paybtn).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("It seems, some order have been expired, kindly reorder", message.getText().toString());

        list.getChildAt(1).findViewById(R.id.paybtn).performClick();
        PaymentOptionActivity pay = follow(PaymentOptionActivity.class);
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The total is the single cake's price posted by placeOrder.
        assertEquals("₹ 599", text(pay, R.id.totalamountinpo));
        pay.findViewById(R.id.upicv).performClick();
        // Choosing the UPI option leads to the failed-payment screen, and the shop records the
        // order's status as fail.
        follow(PaymentFailedActivity.class);
        assertEquals("fail", call("GET", "order_1/single_order/2", null).getString("payment_status"));
    }

    @Test
    public void anOrderWithAnEmptyNullOrDecimalDiscountOpens() {
        MyOrderActivity screen = launch(MyOrderActivity.class, new Intent(app(), MyOrderActivity.class));
        RecyclerView list = screen.findViewById(R.id.rvinmyorder);
        waitUntil(() -> list.getChildCount() > 0);
        // order 1 as a shop might list it, with each of these discounts
        String[] discounts = {"", "null", "10.5"};
        OrderData[] listed = new OrderData[3];
        for (int i = 0; i < 3; i++) {
            listed[i] = new OrderData("1", "CDX1001", "798", "2024-02-13 10:00:00", "paid", "false", "false", "false", discounts[i]);
        }
        // These rows replace the shop's, so each discount string goes through the same click path.
        list.setAdapter(new OrderAdapter(screen, Arrays.asList(listed)));
        // "" and "null" give 0 and "10.5" gives 11, so a decimal is rounded up to a whole number
        // before it goes into the int extra.
        int[] expected = {0, 0, 11};
        for (int i = 0; i < 3; i++) {
            forgetStarted();
            item(list, i).findViewById(R.id.ordercv).performClick();
            assertEquals(expected[i], nextStarted().getIntExtra("DISCOUNT", -1));
        }
    }

    /** An unpaid order of one Chocolate Truffle Cake for Asha's saved address, as the payment screen posts it. */
    private static void placeOrder(String deliveryDate) throws Exception {
        JSONObject line = new JSONObject().put("product_id", "101").put("product_qty", "1").put("product_price", "599")
                .put("pincode", "411001").put("delivery_date", deliveryDate).put("delivery_time_id", "1")
                .put("delivery_type", "Standard Delivery").put("shipping_address_id", "1").put("add_on_product", new JSONArray());
        JSONObject placed = call("POST", "order_1", new JSONObject().put("user_id", "1").put("coupon_code", "")
                .put("order", new JSONArray().put(line)));
        // The shop answers with status as the string "true", not a boolean.
        assertEquals("true", placed.getString("status"));
    }

    private static RecyclerView orders() {
        MyOrderActivity screen = launch(MyOrderActivity.class, new Intent(app(), MyOrderActivity.class));
        RecyclerView list = screen.findViewById(R.id.rvinmyorder);
        // More than one row means the seeded order and at least one placed order are both laid
        // out.
        waitUntil(() -> list.getChildCount() > 1);
        return list;
    }

    /** What a tap on order CDX1001 in the list starts. */
    private static Intent orderIntent() {
        // DISCOUNT is an int extra of 0, matching what the list sends for an order without a
        // discount.
        return new Intent(app(), SelectedOrderActivity.class).putExtra("OID", "1").putExtra("TITLE", "CDX1001").putExtra("DISCOUNT", 0);
    }

    private static View part(SelectedOrderActivity order) {
        LinearLayout parts = order.findViewById(R.id.selectedorderll);
        // Parts are added once the order loads, hence the wait for the first.
        waitUntil(() -> parts.getChildCount() > 0);
        return parts.getChildAt(0);
    }

    /** The loading dialog (the latest dialog) closes and the screen says to try again. */
    private static void givesUp() {
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app().getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
        // Clearing the toast record keeps the next givesUp from passing on this toast.
        ShadowToast.reset();
    }

    private static String label(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
