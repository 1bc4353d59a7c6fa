/*
 * Drives the checkout screens against the local shop while logged in as user 1. Most tests put a
 * cart on the shop with cart() and start the address screen or the address list with the extras
 * that checkout passes. Each started activity is then followed to the next one. The address tests
 * check the prefilled or validated form, what the shop stores, and the toast shown when the shop
 * is stopped. The delivery-detail tests check each gift row, the totals, coupons and sender
 * fields, and then read the ORDER JSON handed to the payment screen.
 */
package com.caldemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caldemex.activity.AddOnActivity;
import com.caldemex.activity.DeliveryDetailsActivity;
import com.caldemex.activity.MyAddressActivity;
import com.caldemex.activity.PaymentOptionActivity;
import com.caldemex.activity.SelectAddressActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Checkout, logged in as Asha: the shipping address (SelectAddressActivity, the address list) and
 * the delivery details up to the payment screen.
 */
public class CheckoutTest extends AppTest {

    @Before
    public void login() {
        // Runs before every test, so each screen acts for user 1, the id that the cart and
        // address/1 calls below post and read.
        logIn();
    }

    // ---- address at checkout

    @Test
    public void checkoutFillsTheSavedAddressOfTheCartPincodeAndGoesOnToDeliveryDetails() throws Exception {
        // The cart's only gift is at 411001, a pincode with a saved address, so the form is
        // expected to fill itself in from the shop.
        SelectAddressActivity sa = launch(SelectAddressActivity.class, checkout(cart("101,411001,2026-12-20,1"), "411001"));
        EditText name = sa.findViewById(R.id.safname);
        // Fields are filled after the address list arrives, so the checks wait for the first name
        // before reading anything.
        waitUntil(() -> name.length() > 0);
        assertEquals("Asha", name.getText().toString());
        assertEquals("Flat 302, Lotus Residency, FC Road", text(sa, R.id.saadd));
        assertEquals("411001", text(sa, R.id.sapin));
        assertEquals("Verma", text(sa, R.id.salname));
        assertEquals("asha@example.com", text(sa, R.id.saemail));
        assertEquals("Maharashtra", text(sa, R.id.sastate));
        assertEquals("India", text(sa, R.id.sacountry));

        // Saving goes straight on to the delivery details, with one row for the one gift in the
        // cart.
        sa.findViewById(R.id.sasave).performClick();
        DeliveryDetailsActivity dd = follow(DeliveryDetailsActivity.class);
        assertEquals(1, rows(dd).getChildCount());
        assertAddress(row(dd, 0), "Asha Verma", "Pune", "411001");
        // Reads the shop's stored address back, to show that the fields which are not on the
        // delivery row were saved too.
        JSONObject saved = call("GET", "address/1", null).getJSONArray("address").getJSONObject(0);
        assertEquals("Verma", saved.getString("last_name"));
        assertEquals("asha@example.com", saved.getString("email"));
        assertEquals("Maharashtra", saved.getString("state"));
    }

    @Test
    public void aNewAddressIsCheckedFieldByFieldThenSavedForTheGift() throws Exception {
        // 411057 has no saved address, so the form starts empty apart from the pincode, which
        // comes from the cart.
        SelectAddressActivity sa = launch(SelectAddressActivity.class, checkout(cart("101,411057,2026-12-20,1"), "411057"));
        // Waits for the ADDRES preferences to hold an addres entry before reading the fields, so
        // the checks do not run ahead of the screen's load.
        waitUntil(() -> prefs("ADDRES").contains("addres"));
        assertEquals("411057", text(sa, R.id.sapin));
        assertEquals("", text(sa, R.id.safname));

        View save = sa.findViewById(R.id.sasave);
        save.performClick();
        // Save is clicked repeatedly, and each click reports the first field still failing. This
        // is address first, then the mobile number.
        assertEquals("Enter address", error(sa, R.id.saadd));
        type(sa, R.id.saadd, "12 Blue Ridge, Phase 1");
        type(sa, R.id.sacity, "Hinjewadi");
        type(sa, R.id.safname, "Ravi");
        type(sa, R.id.samno, "98765");
        save.performClick();
        // "98765" is too short and gets the length message. The next value, "0987654321", has ten
        // digits but a leading 0, which gets a different message.
        assertEquals("Enter valid mobile no.", error(sa, R.id.samno));
        type(sa, R.id.samno, "0987654321");
        save.performClick();
        assertEquals("Invalid Mobile number", error(sa, R.id.samno));
        type(sa, R.id.samno, "9123456780");
        type(sa, R.id.saamno, "+919123456");
        save.performClick();
        // The alternate mobile is checked too when filled in. Clearing it lets the save go
        // through, so that field is optional.
        assertEquals("Invalid Mobile number", error(sa, R.id.saamno));
        type(sa, R.id.saamno, "");
        // None of the failed saves has started another screen.
        assertNull(shadowOf((Application) app()).getNextStartedActivity());

        save.performClick();
        DeliveryDetailsActivity dd = follow(DeliveryDetailsActivity.class);
        assertAddress(row(dd, 0), "Ravi", "Hinjewadi", "411057");
        // The shop now has two addresses: the one saved before and Ravi's new one.
        assertEquals(2, call("GET", "address/1", null).getJSONArray("address").length());
    }

    @Test
    public void anAddressChosenFromTheListGoesToTheGiftsOfItsPincode() throws Exception {
        MyAddressActivity list = launch(MyAddressActivity.class, addressList(cart("101,411001,2026-12-20,1")));
        // Opened from checkout, the list's row button reads "Select" instead of acting as delete.
        View row = addressRow(list);
        TextView select = row.findViewById(R.id.deletebtn);
        assertEquals("Select", select.getText().toString());

        select.performClick();
        DeliveryDetailsActivity dd = follow(DeliveryDetailsActivity.class);
        assertAddress(row(dd, 0), "Asha Verma", "Pune", "411001");
    }

    @Test
    public void anAddressEditedFromTheListAtCheckoutOpensDeliveryDetailsWithTheCart() throws Exception {
        MyAddressActivity list = launch(MyAddressActivity.class, addressList(cart("101,411001,2026-12-20,1")));
        addressRow(list).findViewById(R.id.editbtn).performClick();
        // Edit from the list goes to the address form, which carries the checkout on to the
        // delivery details after saving.
        SelectAddressActivity sa = follow(SelectAddressActivity.class);
        assertEquals("Verma", text(sa, R.id.salname));
        type(sa, R.id.sacity, "Pune City");

        sa.findViewById(R.id.sasave).performClick();
        DeliveryDetailsActivity dd = follow(DeliveryDetailsActivity.class);
        assertEquals(1, rows(dd).getChildCount());
        // The row shows the edited city, and there is still only one gift row.
        assertAddress(row(dd, 0), "Asha Verma", "Pune City", "411001");
    }

    @Test
    public void anAddressAddedFromElsewhereTakesATypedPincode() throws Exception {
        // Started without checkout extras, so no pincode is handed in and the pincode field must
        // stay editable.
        SelectAddressActivity sa = launch(SelectAddressActivity.class, new Intent(app(), SelectAddressActivity.class));
        assertTrue(sa.findViewById(R.id.sapin).isEnabled());
        type(sa, R.id.sapin, "411057");
        type(sa, R.id.saadd, "12 Blue Ridge, Phase 1");
        type(sa, R.id.sacity, "Hinjewadi");
        type(sa, R.id.safname, "Ravi");
        type(sa, R.id.samno, "9123456780");
        sa.findViewById(R.id.sasave).performClick();
        nextStarted();
        // The new address is the second entry in the shop's list, after the saved one.
        assertEquals("411057", call("GET", "address/1", null).getJSONArray("address").getJSONObject(1).getString("pincode"));
    }

    @Test
    public void anAddressListTheShopCannotSendClosesTheLoadingDialogAndSaysSo() throws Exception {
        String cart = cart("101,411001,2026-12-20,1");
        // Stopping the shop makes every later call fail; the cart was built before that.
        shop.stop();
        launch(SelectAddressActivity.class, checkout(cart, "411001"));
        // The loading dialog must be dismissed even though the load failed.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app().getString(R.string.try_again), ShadowToast.getTextOfLatestToast());

        // Clears the first toast, so the second check cannot pass on a leftover message.
        ShadowToast.reset();
        launch(MyAddressActivity.class, addressList(cart));
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app().getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAddressThatCannotBeDeletedSaysSo() throws Exception {
        MyAddressActivity list = launch(MyAddressActivity.class, new Intent(app(), MyAddressActivity.class));
        View row = addressRow(list);
        // The list has already loaded its rows, so only the delete call meets the stopped shop.
        shop.stop();
        row.findViewById(R.id.deletebtn).performClick();
        // Delete asks for confirmation first, and the call starts only after the positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app().getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
    }

    // ---- delivery details

    @Test
    public void eachGiftGroupGetsAnAddressAQuantityAndAMessageAndTheOrderCarriesThem() throws Exception {
        DeliveryDetailsActivity dd = deliveryDetails(cart("101,411001,2026-12-20,1", "112,110001,2026-12-22,8"));
        // The second gift is at 110001, where there is no saved address, so its row offers to add
        // one instead.
        assertEquals("GIFT 2", ((TextView) row(dd, 1).findViewById(R.id.gifttvindd)).getText().toString());
        assertTrue(shown(row(dd, 1).findViewById(R.id.dd_noshippingdetail)));
        dd.findViewById(R.id.placeorder).performClick();
        // Placing the order while a gift has no address only shows a toast.
        assertEquals("Please select shipping address", ShadowToast.getTextOfLatestToast());
        type(row(dd, 0), R.id.dd_msgtext, "Happy Birthday");
        type(row(dd, 1), R.id.dd_msgtext, "For Mom");

        // Adding the second gift's address leaves the screen, and the messages typed above must
        // survive the round trip.
        row(dd, 1).findViewById(R.id.dd_noshippingdetail).performClick();
        SelectAddressActivity sa = follow(SelectAddressActivity.class);
        waitUntil(() -> prefs("ADDRES").contains("addres"));
        // The form takes the pincode of the gift whose row was clicked, not the first gift's.
        assertEquals("110001", text(sa, R.id.sapin));
        type(sa, R.id.saadd, "4 Janpath");
        type(sa, R.id.sacity, "New Delhi");
        type(sa, R.id.safname, "Meera");
        type(sa, R.id.samno, "9988776655");
        sa.findViewById(R.id.sasave).performClick();
        dd = follow(DeliveryDetailsActivity.class);
        assertAddress(row(dd, 0), "Asha Verma", "Pune", "411001");
        assertAddress(row(dd, 1), "Meera", "New Delhi", "110001");

        ((Spinner) row(dd, 0).findViewById(R.id.dd_spinner)).setSelection(1);
        // Lets the totals recompute after the quantity change. Selection 1 is quantity 2, so 2 ×
        // 599 + 349 for the second gift gives 1547.
        idle(100);
        assertEquals("₹1547", text(dd, R.id.dd_subtotal));
        assertEquals("₹1596", text(dd, R.id.dd_grandtotal));
        // the messages typed before the address screen are in their boxes again
        assertEquals("Message on cake", ((TextView) row(dd, 0).findViewById(R.id.dd_msg_title)).getText().toString());
        assertEquals("Happy Birthday", text(row(dd, 0), R.id.dd_msgtext));
        // "Happy Birthday" has 14 characters and 11 are left, so this gift's message limit is 25.
        assertEquals("Left 11", ((TextView) row(dd, 0).findViewById(R.id.dd_msgcounter)).getText().toString());
        assertEquals("For Mom", text(row(dd, 1), R.id.dd_msgtext));

        dd.findViewById(R.id.placeorder).performClick();
        Intent pay = nextStarted();
        assertEquals(PaymentOptionActivity.class.getName(), pay.getComponent().getClassName());
        JSONObject order = new JSONObject(pay.getStringExtra("ORDER"));
        JSONArray lines = order.getJSONArray("order");
        assertEquals("2", lines.getJSONObject(0).getString("product_qty"));
        assertEquals("Happy Birthday", lines.getJSONObject(0).getString("message"));
        assertEquals("Message on cake", lines.getJSONObject(0).getString("message_title"));
        assertEquals("For Mom", lines.getJSONObject(1).getString("message"));
        // The first line refers to the saved address by its id. The second line carries the
        // address object of the one just added.
        assertEquals("1", lines.getJSONObject(0).getString("shipping_address_id"));
        assertEquals("110001", lines.getJSONObject(1).getJSONObject("shipping_address").getString("pincode"));
        // The order total equals the grand total shown on screen, not the subtotal.
        assertEquals("1596", order.getString("total_order_amount"));
        assertEquals("yes", order.getString("multi_product"));
        assertFalse("courier to 110001 has no cash on delivery", pay.getBooleanExtra("COD", true));
        assertEquals("2000", pay.getStringExtra("MIN"));
    }

    @Test
    public void addOnsChosenOnTheAddOnScreenComeBackToTheGiftAndCanBeRemoved() throws Exception {
        DeliveryDetailsActivity dd = deliveryDetails(cart("101,411001,2026-12-20,1"));
        row(dd, 0).findViewById(R.id.dd_makeit).performClick();
        // The add-on list loads from the shop, so the test waits for at least two rows before
        // ticking the first two.
        AddOnActivity addOns = follow(AddOnActivity.class);
        RecyclerView rv = addOns.findViewById(R.id.rvinaddon);
        waitUntil(() -> rv.getChildCount() > 1);
        ((CheckBox) item(rv, 0).findViewById(R.id.aocheck)).setChecked(true);
        ((CheckBox) item(rv, 1).findViewById(R.id.aocheck)).setChecked(true);
        addOns.findViewById(R.id.continuebtn).performClick();

        dd = follow(DeliveryDetailsActivity.class);
        LinearLayout addOnRows = row(dd, 0).findViewById(R.id.dd_addonll);
        assertEquals(2, addOnRows.getChildCount());
        assertEquals("Greeting Card", ((TextView) addOnRows.getChildAt(0).findViewById(R.id.dd_addon_pname)).getText().toString());
        // The two add-ons add 78 to the cake's 599.
        assertEquals("₹677", text(dd, R.id.dd_subtotal));
        assertAddress(row(dd, 0), "Asha Verma", "Pune", "411001");

        // one after the other: the second row has moved up to the first place
        addOnRows.getChildAt(0).findViewById(R.id.dd_addon_pdelete).performClick();
        addOnRows.getChildAt(0).findViewById(R.id.dd_addon_pdelete).performClick();
        assertEquals(0, addOnRows.getChildCount());
        // With both add-ons removed, the subtotal is back to the cake alone.
        assertEquals("₹599", text(dd, R.id.dd_subtotal));
        dd.findViewById(R.id.placeorder).performClick();
        JSONObject line = new JSONObject(nextStarted().getStringExtra("ORDER")).getJSONArray("order").getJSONObject(0);
        // The order line still carries an add_on_product array, now empty.
        assertEquals(0, line.getJSONArray("add_on_product").length());
    }

    @Test
    public void removingAGiftRebuildsTheScreenWithTheOthersMessagesButTheLastGiftStays() throws Exception {
        // Both gifts share a pincode and date, so one saved address serves both. The subtotal is
        // 599 + 499.
        DeliveryDetailsActivity dd = deliveryDetails(cart("101,411001,2026-12-20,1", "105,411001,2026-12-20,1"));
        assertEquals("₹1098", text(dd, R.id.dd_subtotal));
        type(row(dd, 0), R.id.dd_msgtext, "Hi");
        type(row(dd, 1), R.id.dd_msgtext, "Enjoy");
        // Deleting a gift does not edit the screen in place: it starts the screen anew with the
        // remaining order.
        row(dd, 0).findViewById(R.id.dd_pdelete).performClick();

        // the gift that stays keeps its own message
        Intent here = nextStarted();
        // The restart carries the order as JSON under "orderResponse", and its first line is now
        // the gift that stayed.
        JSONObject carried = new JSONObject(here.getStringExtra("orderResponse")).getJSONArray("order").getJSONObject(0);
        assertEquals("Message on cake", carried.getString("message_title"));
        assertEquals("Enjoy", carried.getString("message"));
        // The test launches the started intent itself, to see the rebuilt screen.
        dd = launch(DeliveryDetailsActivity.class, here);
        assertEquals(1, rows(dd).getChildCount());
        assertEquals("Pineapple Cake", ((TextView) row(dd, 0).findViewById(R.id.dd_pname)).getText().toString());
        assertEquals("Enjoy", text(row(dd, 0), R.id.dd_msgtext));
        // Only the 499 gift is left.
        assertEquals("₹499", text(dd, R.id.dd_subtotal));
        assertAddress(row(dd, 0), "Asha Verma", "Pune", "411001");

        row(dd, 0).findViewById(R.id.dd_pdelete).performClick();
        assertEquals("Minimum 1 gift required to place order", ShadowToast.getTextOfLatestToast());
        // Deleting the last gift is refused with a toast, and no screen is started.
        assertNull(shadowOf((Application) app()).getNextStartedActivity());
    }

    @Test
    public void couponsKeepTheirMinimumTheirCapAndTheirKind() throws Exception {
        DeliveryDetailsActivity dd = deliveryDetails(cart("101,411001,2026-12-20,1"));
        // Lets the screen finish loading before the coupon dialog is used.
        idle(100);
        TextView msg = coupon(dd, "FLAT100");
        // At a subtotal of 599, FLAT100 fails its 999 minimum, and the discount field keeps its
        // placeholder.
        assertEquals("Minimum order amount value to use this coupon is ₹999", msg.getText().toString());
        assertEquals("Add Coupon", text(dd, R.id.dd_discount));
        assertEquals("Invalid coupon code", coupon(dd, "NOPE").getText().toString());
        assertEquals("This coupon has expired", coupon(dd, "WELCOME50").getText().toString());

        ((Spinner) row(dd, 0).findViewById(R.id.dd_spinner)).setSelection(3);
        idle(100);
        assertEquals("₹2396", text(dd, R.id.dd_subtotal));
        coupon(dd, "CAKE15");
        assertEquals("15% of 2396 is 359, capped at 300", "₹300", text(dd, R.id.dd_discount));
        // The grand total is 2396 less the capped 300.
        assertEquals("₹2096", text(dd, R.id.dd_grandtotal));
        // A second coupon replaces the first rather than adding to it. The discount becomes 100.
        coupon(dd, "FLAT100");
        assertEquals("₹100", text(dd, R.id.dd_discount));
        assertEquals("Coupon code applied", text(dd, R.id.dd_applycoupon));

        dd.findViewById(R.id.placeorder).performClick();
        JSONObject order = new JSONObject(nextStarted().getStringExtra("ORDER"));
        assertEquals("FLAT100", order.getString("coupon_code"));
        assertEquals("100", order.getString("discount_amount"));
        // 2396 less the 100 discount gives 2296.
        assertEquals("2296", order.getString("total_order_amount"));
    }

    @Test
    public void senderDetailsAreCheckedAndCanBeTheRecipientsOrHidden() throws Exception {
        SelectAddressActivity sa = launch(SelectAddressActivity.class, checkout(cart("101,411001,2026-12-20,1"), "411001"));
        waitUntil(() -> ((EditText) sa.findViewById(R.id.safname)).length() > 0);
        // Changes the recipient from the prefilled user, so the sender and recipient differ.
        type(sa, R.id.safname, "Ravi");
        type(sa, R.id.samno, "9123456780");
        sa.findViewById(R.id.sasave).performClick();
        DeliveryDetailsActivity dd = follow(DeliveryDetailsActivity.class);

        // The sender fields start with the logged-in user.
        assertEquals("Asha", text(dd, R.id.dd_b_name));
        CheckBox same = dd.findViewById(R.id.checkboxsame);
        assertTrue(shown(same));
        // Ticking copies the recipient into the sender fields, and unticking brings back the
        // user's own details.
        same.setChecked(true);
        assertEquals("Ravi", text(dd, R.id.dd_b_name));
        assertEquals("9123456780", text(dd, R.id.dd_b_mobile));
        same.setChecked(false);
        assertEquals("Asha", text(dd, R.id.dd_b_name));
        assertEquals("9876543210", text(dd, R.id.dd_b_mobile));

        View place = dd.findViewById(R.id.placeorder);
        // A single space counts as empty for the sender name.
        type(dd, R.id.dd_b_name, " ");
        place.performClick();
        assertEquals("Sender name required...", error(dd, R.id.dd_b_name));
        type(dd, R.id.dd_b_name, "Asha V");
        type(dd, R.id.dd_b_mobile, "0876543210");
        place.performClick();
        assertEquals("Invalid Mobile number...", error(dd, R.id.dd_b_mobile));
        // A number that is too short gets a toast rather than an error on the field, unlike the
        // leading-0 case above.
        type(dd, R.id.dd_b_mobile, "98765");
        place.performClick();
        assertEquals("Please enter correct Mobile number", ShadowToast.getTextOfLatestToast());
        type(dd, R.id.dd_b_mobile, "9876543210");
        type(dd, R.id.dd_b_email, "asha@");
        place.performClick();
        assertEquals("Invalid email address...", error(dd, R.id.dd_b_email));
        type(dd, R.id.dd_b_email, "asha@example.com");
        // None of these failed attempts started the payment screen.
        assertNull(shadowOf((Application) app()).getNextStartedActivity());

        ((CheckBox) dd.findViewById(R.id.checkbox)).setChecked(true);
        place.performClick();
        // The sender is carried in the order's sender_info object.
        JSONObject sender = new JSONObject(nextStarted().getStringExtra("ORDER")).getJSONObject("sender_info");
        assertEquals("Asha V", sender.getString("full_name"));
        assertEquals("false", sender.getString("sender_info_show"));
    }

    @Test
    public void aGiftWithALimitButNoMessageTitleShowsNoMessageBox() throws Exception {
        // This cart line gives a message_char_limit but no message title.
        JSONObject line = new JSONObject().put("product_id", "114").put("pincode", "411001")
                .put("delivery_date", "2026-12-22").put("delivery_time_id", "8").put("message_char_limit", "20");
        // Posted directly because cart() has no way to pass extra fields.
        call("POST", "cart", new JSONObject().put("user_id", "1").put("cart", new JSONArray().put(line)));
        DeliveryDetailsActivity dd = deliveryDetails(call("GET", "cart/1", null).toString());
        assertEquals(1, rows(dd).getChildCount());
        // With no title, the row hides its message box even though a limit is set.
        assertFalse(shown(row(dd, 0).findViewById(R.id.dd_msgll)));
        assertEquals("₹1299", text(dd, R.id.dd_subtotal));
    }

    // ---- helpers

    /** Puts the lines (product,pincode,date,slot) in Asha's cart on the shop; its reply to GET cart/1, as the cart hands it on. */
    static String cart(String... lines) throws Exception {
        // Each line is split on commas as product, pincode, date, time slot. A line with fewer
        // than four fields throws.
        JSONArray cart = new JSONArray();
        for (String line : lines) {
            String[] f = line.split(",");
            cart.put(new JSONObject().put("product_id", f[0]).put("pincode", f[1]).put("delivery_date", f[2]).put("delivery_time_id", f[3]));
        }
        // Replaces the user's cart on the shop. The returned string is the shop's own reply,
        // including any fields it adds.
        call("POST", "cart", new JSONObject().put("user_id", "1").put("cart", cart));
        return call("GET", "cart/1", null).toString();
    }

    /** What the cart's "proceed to checkout" starts. */
    static Intent checkout(String cart, String pin) {
        // pno is 0 and pin is the pincode whose saved address the form looks for.
        return new Intent(app(), SelectAddressActivity.class).putExtra("from", "CHECKOUT").putExtra("cartResponse", cart)
                .putExtra("pno", "0").putExtra("pin", pin);
    }

    /** What the address screen starts after a registration at checkout. */
    static Intent addressList(String cart) {
        return new Intent(app(), MyAddressActivity.class).putExtra("from", "CHECKOUT").putExtra("cartResponse", cart);
    }

    /** Checkout of the cart (its first gift at a pincode with Asha's saved address) up to the delivery details. */
    static DeliveryDetailsActivity deliveryDetails(String cart) throws Exception {
        // Uses the first gift's pincode, so the form prefills only when a saved address exists
        // there.
        String pin = new JSONObject(cart).getJSONArray("cart").getJSONObject(0).getString("pincode");
        SelectAddressActivity sa = launch(SelectAddressActivity.class, checkout(cart, pin));
        // Waits for the prefill, then saves it unchanged.
        waitUntil(() -> ((EditText) sa.findViewById(R.id.safname)).length() > 0);
        sa.findViewById(R.id.sasave).performClick();
        return follow(DeliveryDetailsActivity.class);
    }

    private static TextView coupon(DeliveryDetailsActivity dd, String code) {
        // Clicking the discount field opens the coupon dialog, and the latest dialog is taken to
        // be that one.
        dd.findViewById(R.id.dd_discount).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.couponcoeEt)).setText(code);
        dialog.findViewById(R.id.couponsubmit).performClick();
        TextView msg = dialog.findViewById(R.id.cmsg);
        // A rejected code writes a message into the dialog, and an accepted one may close it. The
        // wait ends on either, so the returned view can be empty.
        waitUntil(() -> msg.length() > 0 || !dialog.isShowing());
        return msg;
    }

    private static View addressRow(MyAddressActivity list) {
        RecyclerView rv = list.findViewById(R.id.rvinmyaddress);
        // The list loads from the shop, so this waits for the first row to be bound.
        waitUntil(() -> rv.getChildCount() > 0);
        return rv.getChildAt(0);
    }

    static LinearLayout rows(DeliveryDetailsActivity dd) {
        // One child per gift, in cart order.
        return dd.findViewById(R.id.ddll);
    }

    static View row(DeliveryDetailsActivity dd, int i) {
        return rows(dd).getChildAt(i);
    }

    private static void assertAddress(View row, String name, String city, String pin) {
        assertTrue(shown(row.findViewById(R.id.dd_shippingdetall)));
        assertFalse(shown(row.findViewById(R.id.dd_noshippingdetail)));
        // The name is trimmed before comparing; city and pincode must match exactly.
        assertEquals(name, ((TextView) row.findViewById(R.id.dd_s_name)).getText().toString().trim());
        assertEquals(city, ((TextView) row.findViewById(R.id.dd_s_city)).getText().toString());
        assertEquals(pin, ((TextView) row.findViewById(R.id.dd_s_pin)).getText().toString());
    }

    private static String error(Activity screen, int id) {
        CharSequence e = ((TextView) screen.findViewById(id)).getError();
        // Returns null when the field shows no error.
        return e == null ? null : e.toString();
    }
}
