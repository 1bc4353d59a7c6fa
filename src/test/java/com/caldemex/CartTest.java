/*
 * Exercises YourCartActivity for two kinds of cart: a guest cart stored as JSON under cart in the
 * CART preferences, and a logged-in cart posted to the shop server through call. Cart lines are
 * built by line and its variants, so each test sets up exactly the products, add-ons, pincodes and
 * delivery slots it needs; pids and lines reduce a cart to its product ids or its line count. Most
 * tests launch the screen, read rows with item, tap delete, shop or checkout buttons, then check
 * the screen that opens, the totals shown or the cart as stored. The failure tests stop the shop
 * so that loads and removals fail.
 */
package com.caldemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.caldemex.activity.HomeActivity;
import com.caldemex.activity.SelectAddressActivity;
import com.caldemex.activity.YourCartActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The cart: the guest cart and the server cart grouped by delivery, removing, shopping more and checking out. */
public class CartTest extends ProductTestBase {

    /**
     * An add-on of two greeting cards at 49 each, attached to the truffle line; the total counts
     * it as 2 x 49 = 98.
     */
    private static final String CARD = "{\"add_on_product_id\":\"201\",\"add_on_product_name\":\"Greeting Card\",\"add_on_product_price\":\"49\","
            + "\"add_on_product_qty\":\"2\",\"add_on_product_image\":\"http://localhost:8089/img/addon-card.png\"}";

    @Test
    public void guestCartIsGroupedByDeliveryAndProceedsToLogin() throws Exception {
        // The truffle and Belgian lines share pincode, date and slot; the mug, stored between
        // them, differs in pincode, date and delivery.
        storeGuestCart(truffleWithCards(), mug(), belgian());
        YourCartActivity screen = launch(YourCartActivity.class, new Intent());
        RecyclerView rows = screen.findViewById(R.id.rvinyourcart);
        assertEquals(3, rows.getAdapter().getItemCount());

        // the two cakes for the same slot share one delivery, shown under the second; the mug is a gift of its own
        View truffle = item(rows, 0);
        View belgian = item(rows, 1);
        View mug = item(rows, 2);
        assertEquals("Chocolate Truffle Cake", text(truffle, R.id.cart_pname));
        // As the first line of the shared delivery, the truffle carries the GIFT 1 header but
        // hides its delivery block. The Belgian cake hides the gift header and shows the delivery.
        assertEquals("GIFT 1", text(truffle, R.id.gifttv));
        assertFalse(shown(truffle.findViewById(R.id.deliveryll)));
        // A single add-on row for the card line, although its quantity is 2.
        assertEquals(1, ((LinearLayout) truffle.findViewById(R.id.cart_addonll)).getChildCount());
        assertEquals("Belgian Chocolate Cake", text(belgian, R.id.cart_pname));
        assertFalse(shown(belgian.findViewById(R.id.giftll)));
        assertTrue(shown(belgian.findViewById(R.id.deliveryll)));
        assertEquals("GIFT 2", text(mug, R.id.gifttv));
        assertEquals("Qty : 2", text(mug, R.id.cart_pqty));
        // Shown for product_type 1 with delivery Courier.
        assertEquals("Courier Product (Free)", text(mug, R.id.cart_type));

        // 599 + 2 x 49 + 799 + 2 x 349; the mug's pincode charge is the remote-area charge
        assertEquals("₹2194", text(screen, R.id.totalprizeincart));
        // Shipping reads Free. The mug's 49 shows as the pincode charge in the remote-area row, so
        // the grand total is 2194 + 49 = 2243.
        assertEquals("Free", text(screen, R.id.shippingincart));
        assertEquals("₹49", text(screen, R.id.pinshippingincart));
        assertTrue(shown(screen.findViewById(R.id.remotell)));
        assertEquals("₹2243", text(screen, R.id.grandtotalincart));
        // laid out with the amounts, not with the empty texts of before
        idle(50);
        assertTrue(screen.findViewById(R.id.grandtotalincart).getWidth() > 0);
        assertTrue(screen.findViewById(R.id.pinshippingincart).getWidth() > 0);
        // The cart count stored is the number of lines, 3, not the quantity of items.
        assertEquals(3, prefs("CARTCOUNT").getInt("cartcount", 0));

        assertOpens(HomeActivity.class, tap(screen.findViewById(R.id.shopmorebelow)));
        // A guest's checkout goes to HomeActivity to log in, with N set to 4, from set to
        // CHECKOUT, and the first line's pincode. cartResponse lists the ids in display order, so
        // the mug, stored second, comes last.
        Intent login = tap(screen.findViewById(R.id.proceedtocheckout));
        assertOpens(HomeActivity.class, login);
        assertEquals("4", login.getStringExtra("N"));
        assertEquals("CHECKOUT", login.getStringExtra("from"));
        assertEquals("411001", login.getStringExtra("pin"));
        JSONArray cart = new JSONArray(login.getStringExtra("cartResponse"));
        assertEquals("[\"101\",\"102\",\"112\"]", pids(cart));
    }

    @Test
    public void guestRemovesAnAddOnThenAProductThenShopsAgain() throws Exception {
        storeGuestCart(truffleWithCards(), belgian());
        YourCartActivity screen = launch(YourCartActivity.class, new Intent());
        View truffle = item(screen.findViewById(R.id.rvinyourcart), 0);
        LinearLayout addOns = truffle.findViewById(R.id.cart_addonll);
        // Removing the card add-on reopens the cart screen and rewrites the stored cart with an
        // empty add_on_product array.
        assertOpens(YourCartActivity.class, tap(addOns.getChildAt(0).findViewById(R.id.cart_addon_pdelete)));
        JSONArray cart = new JSONArray(prefs("CART").getString("cart", ""));
        assertEquals(0, cart.getJSONObject(0).getJSONArray("add_on_product").length());
        assertEquals("[\"101\",\"102\"]", pids(cart));

        // Relaunching reads the updated preference: 599 + 799 = 1398 now that the cards are gone.
        screen = launch(YourCartActivity.class, new Intent());
        assertEquals("₹1398", text(screen, R.id.totalprizeincart));
        assertOpens(YourCartActivity.class, tap(item(screen.findViewById(R.id.rvinyourcart), 1).findViewById(R.id.cart_pdelete)));
        assertEquals("[\"101\"]", pids(new JSONArray(prefs("CART").getString("cart", ""))));

        // Removing the last line leaves the cart empty, which shows nocartdatall and a shop-now
        // button back to home.
        screen = launch(YourCartActivity.class, new Intent());
        assertOpens(YourCartActivity.class, tap(item(screen.findViewById(R.id.rvinyourcart), 0).findViewById(R.id.cart_pdelete)));
        screen = launch(YourCartActivity.class, new Intent());
        assertTrue(shown(screen.findViewById(R.id.nocartdatall)));
        assertOpens(HomeActivity.class, tap(screen.findViewById(R.id.shopnow)));
    }

    @Test
    public void serverCartRemovesAnAddOnAndAProductAndProceedsToTheAddress() throws Exception {
        logIn();
        // The logged-in user's cart is posted straight to the shop and then loaded by the screen:
        // 1496 = 599 + 2 x 49 + 799.
        call("POST", "cart", new JSONObject().put("user_id", "1").put("cart", new JSONArray().put(truffleWithCards()).put(belgian())));
        YourCartActivity screen = serverCart();
        RecyclerView rows = screen.findViewById(R.id.rvinyourcart);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("₹1496", text(screen, R.id.totalprizeincart));

        LinearLayout addOns = item(rows, 0).findViewById(R.id.cart_addonll);
        assertOpens(YourCartActivity.class, tap(addOns.getChildAt(0).findViewById(R.id.cart_addon_pdelete)));
        // serverLines reads the cart back from the shop to prove that the removal reached it.
        assertEquals(0, serverLines().getJSONObject(0).getJSONArray("add_on_product").length());

        screen = serverCart();
        // proceed is taken before the removal opens a new screen. The loop below taps it again and
        // again until the cartResponse it sends counts one line.
        View proceed = screen.findViewById(R.id.proceedtocheckout);
        assertOpens(YourCartActivity.class, tap(item(screen.findViewById(R.id.rvinyourcart), 1).findViewById(R.id.cart_pdelete)));
        assertEquals("[\"101\"]", pids(serverLines()));

        // this screen, if the user comes back to it, checks out the cart as the server now has it
        Intent[] address = new Intent[1];
        waitUntil(() -> {
            forgetStarted();
            proceed.performClick();
            address[0] = shadowOf((Application) app()).getNextStartedActivity();
            return lines(address[0].getStringExtra("cartResponse")) == 1;
        });
        // A logged-in checkout goes to SelectAddressActivity instead of the login.
        assertOpens(SelectAddressActivity.class, address[0]);
        assertEquals("CHECKOUT", address[0].getStringExtra("from"));
        assertEquals("411001", address[0].getStringExtra("pin"));
    }

    @Test
    public void aLongCartCountsEveryRowOnceWhileScrolled() throws Exception {
        // Eight truffle lines, each with a distinct delivery_date so none share a delivery: 8 x
        // (599 + 98) = 5576.
        JSONObject[] lines = new JSONObject[8];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = truffleWithCards().put("delivery_date", "2026-12-2" + i);
        }
        storeGuestCart(lines);
        YourCartActivity screen = launch(YourCartActivity.class, new Intent());
        RecyclerView rows = screen.findViewById(R.id.rvinyourcart);
        assertEquals("₹5576", text(screen, R.id.totalprizeincart));
        // down and back up in steps, so the first row's view comes back from the pool and is bound again
        for (int p : new int[]{2, 4, 7, 5, 3, 0}) {
            rows.scrollToPosition(p);
            idle(20);
        }
        // The total must not change after scrolling, so rebinding a recycled row adds nothing
        // twice. The first row keeps its gift number and its single add-on.
        assertEquals("₹5576", text(screen, R.id.totalprizeincart));
        View first = item(rows, 0);
        assertEquals("GIFT 1", text(first, R.id.gifttv));
        assertEquals(1, ((LinearLayout) first.findViewById(R.id.cart_addonll)).getChildCount());
    }

    @Test
    public void aServerCartThatCannotLoadClosesTheDialogAndSaysSo() {
        logIn();
        // With the shop stopped, the logged-in cart load fails; the dialog must close and the
        // try-again toast must appear.
        shop.stop();
        launch(YourCartActivity.class, new Intent());
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app().getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGuestCartLineThatDoesNotReadIsLeftOutAndTheOthersShow() throws Exception {
        JSONObject unreadable = belgian();
        // Without delivery_time_charge the Belgian line cannot be read. It is dropped, and the
        // other two lines show in stored order.
        unreadable.remove("delivery_time_charge");
        storeGuestCart(unreadable, truffleWithCards(), mug());
        YourCartActivity screen = launch(YourCartActivity.class, new Intent());
        RecyclerView rows = screen.findViewById(R.id.rvinyourcart);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Chocolate Truffle Cake", text(item(rows, 0), R.id.cart_pname));
        assertEquals("Personalised Photo Mug", text(item(rows, 1), R.id.cart_pname));
    }

    @Test
    public void aRemovalThatFailsClosesTheWaitAndSaysSo() throws Exception {
        logIn();
        call("POST", "cart", new JSONObject().put("user_id", "1").put("cart", new JSONArray().put(truffleWithCards())));
        View truffle = item(serverCart().findViewById(R.id.rvinyourcart), 0);
        LinearLayout addOns = truffle.findViewById(R.id.cart_addonll);
        // The cart is loaded first, then the shop stops, so each delete that follows fails at the
        // server.
        shop.stop();
        for (View delete : new View[]{addOns.getChildAt(0).findViewById(R.id.cart_addon_pdelete), truffle.findViewById(R.id.cart_pdelete)}) {
            // Reset on each round, so the check sees the toast of this tap and not the last one.
            ShadowToast.reset();
            delete.performClick();
            // The wait dialog must be showing right after the tap and must close once the request
            // fails.
            Dialog wait = ShadowDialog.getLatestDialog();
            assertTrue(wait.isShowing());
            waitUntil(() -> !wait.isShowing());
            assertEquals(app().getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
        }
    }

    private static YourCartActivity serverCart() {
        YourCartActivity screen = launch(YourCartActivity.class, new Intent());
        RecyclerView rows = screen.findViewById(R.id.rvinyourcart);
        // Returns only once the list has an adapter, the point at which the logged-in cart has
        // been drawn.
        waitUntil(() -> rows.getAdapter() != null);
        return screen;
    }

    private static JSONArray serverLines() throws Exception {
        return call("GET", "cart/1", null).getJSONArray("cart");
    }

    private static void storeGuestCart(JSONObject... lines) {
        JSONArray cart = new JSONArray();
        for (JSONObject line : lines) {
            cart.put(line);
        }
        // commit, not apply, so the screen launched next reads the cart at once.
        prefs("CART").edit().putString("cart", cart.toString()).commit();
    }

    /** A cart line as the product and add-on screens write it: a cake for 411001, standard delivery 09:00-13:00. */
    private static JSONObject line(String pid, String name, String price) throws Exception {
        // product_type 0 with every charge at 0, so such a line adds only its price and its
        // add-ons to the total.
        return new JSONObject().put("product_id", pid).put("product_name", name).put("product_price", price)
                .put("product_image", "http://localhost:8089/img/product-" + pid + ".png").put("product_qty", "1").put("product_type", "0")
                .put("size", "").put("flavour", "").put("make_product", "").put("upload_photo", "")
                .put("message", "").put("message_char_limit", "").put("user_message", "")
                .put("pincode", "411001").put("pincode_id", "1").put("pincode_charge", "0").put("cod", "On")
                .put("delivery_date", "2026-12-20").put("delivery_id", "1").put("delivery", "Standard Delivery")
                .put("delivery_hrs_ago", "3").put("delivery_time_id", "1").put("delivery_from_time", "09:00")
                .put("delivery_to_time", "13:00").put("delivery_time_charge", "0").put("delivery_charge", "0")
                .put("add_on_product", new JSONArray());
    }

    private static JSONObject truffleWithCards() throws Exception {
        return line("101", "Chocolate Truffle Cake", "599").put("add_on_product", new JSONArray().put(new JSONObject(CARD)));
    }

    private static JSONObject belgian() throws Exception {
        return line("102", "Belgian Chocolate Cake", "799");
    }

    /** Two mugs by courier to 110001, which charges 49 for it. */
    private static JSONObject mug() throws Exception {
        // product_type 1, quantity 2 and COD off; its 49 charge is set both as pincode_charge and
        // delivery_charge.
        return line("112", "Personalised Photo Mug", "349").put("product_qty", "2").put("product_type", "1")
                .put("pincode", "110001").put("pincode_id", "4").put("pincode_charge", "49").put("cod", "Off")
                .put("delivery_date", "2026-12-22").put("delivery_id", "4").put("delivery", "Courier").put("delivery_hrs_ago", "24")
                .put("delivery_time_id", "8").put("delivery_from_time", "09:00").put("delivery_to_time", "21:00").put("delivery_charge", "49");
    }

    private static int lines(String cartResponse) {
        try {
            return new JSONObject(cartResponse).getJSONArray("cart").length();
        } catch (Exception e) {
            // A cartResponse that does not parse becomes an AssertionError carrying its text,
            // which ends the retry loop with what was sent.
            throw new AssertionError(cartResponse, e);
        }
    }

    private static String pids(JSONArray cart) throws Exception {
        // Product ids in cart order as a JSON array string, for example ["101","102"].
        JSONArray pids = new JSONArray();
        for (int i = 0; i < cart.length(); i++) {
            pids.put(cart.getJSONObject(i).getString("product_id"));
        }
        return pids.toString();
    }
}
