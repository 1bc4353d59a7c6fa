/*
 * Checks the add-on screen that follows Add to cart or Buy now, both for a guest and for a
 * logged-in user. Each test opens the screen from an intent built by toAddOns, ticks rows and
 * changes their counts, and compares the count, add-on price and total lines. It then follows
 * Continue to the cart, to login or to the address screen. Where a product's add-ons matter, the
 * shop is restarted from an edited copy of its seed. A guest's cart is checked in the CART
 * preferences, and a user's cart is read back from the shop.
 */
package com.caldemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caldemex.activity.AddOnActivity;
import com.caldemex.activity.DeliveryDetailsActivity;
import com.caldemex.activity.HomeActivity;
import com.caldemex.activity.SelectAddressActivity;
import com.caldemex.activity.YourCartActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import shopstub.ShopServer;

/** The add-on screen after Add to cart or Buy now: ticks, counts, totals and where Continue leads. */
public class AddOnTest extends ProductTestBase {

    @Test
    public void guestTicksAddOnsChangesCountsAndContinuesToTheCart() throws Exception {
        // Gives product 101 exactly these six add-ons, in this order, so row 0 is add-on 201 and
        // row 5 is add-on 206.
        restartShopWithAddOns("101", "201", "202", "203", "204", "205", "206");
        AddOnActivity screen = addOnScreen(toAddOns("101", "411001", R.id.spaddtocart));
        RecyclerView rows = screen.findViewById(R.id.rvinaddon);
        item(rows, 0).findViewById(R.id.aocheck).performClick();
        // Ticking a row adds one of that add-on: the add-on price is 49, and the total of 648
        // shows the product itself counts for 599.
        assertTotals(screen, "1 Add Ons", "₹49", "TOTAL ₹648");
        // the balloons at the end, then back up: the card's row is bound again and keeps its own entry
        item(rows, 5).findViewById(R.id.aocheck).performClick();
        View card = item(rows, 0);
        card.findViewById(R.id.plus).performClick();
        card.findViewById(R.id.plus).performClick();
        // Two taps on plus bring the card to 3. With the one add-on at the end, the count is 4,
        // the price is 246 = 3 x 49 + 99, and the total is 845 = 599 + 246.
        assertTotals(screen, "4 Add Ons", "₹246", "TOTAL ₹845");
        card.findViewById(R.id.minus).performClick();
        assertEquals("2", text(card, R.id.count));
        // Minus takes one card back off: 2 x 49 + 99 = 197, and the total is 796.
        assertTotals(screen, "3 Add Ons", "₹197", "TOTAL ₹796");
        assertEquals("Continue with 3 Add Ons", text(screen, R.id.continuebtn));

        assertOpens(YourCartActivity.class, tap(screen.findViewById(R.id.continuebtn)));
        JSONArray cart = new JSONArray(prefs("CART").getString("cart", ""));
        assertEquals(1, cart.length());
        // The guest cart keeps each ticked row with its count, in row order.
        assertEquals("[[\"201\",\"2\"],[\"206\",\"1\"]]", addOns(cart.getJSONObject(0).getJSONArray("add_on_product")));
        // The cart count is one product line, whatever its add-ons.
        assertEquals(1, prefs("CARTCOUNT").getInt("cartcount", 0));
    }

    @Test
    public void minusAndUntickChangeOnlyTheirOwnRowForTheServerCart() throws Exception {
        logIn();
        AddOnActivity screen = addOnScreen(toAddOns("101", "411001", R.id.spaddtocart));
        RecyclerView rows = screen.findViewById(R.id.rvinaddon);
        View card = item(rows, 0);
        View candles = item(rows, 1);
        card.findViewById(R.id.aocheck).performClick();
        candles.findViewById(R.id.aocheck).performClick();

        // the card back to none: it is unticked and cannot go below zero, the candles stay
        card.findViewById(R.id.minus).performClick();
        // The card was ticked with a count of 1, and one tap on minus brings it to 0.
        assertEquals("0", text(card, R.id.count));
        // Minus is disabled at zero, so the count can never go negative.
        assertFalse(card.findViewById(R.id.minus).isEnabled());
        assertFalse(((CheckBox) card.findViewById(R.id.aocheck)).isChecked());
        // Only the candles are left: 29, and the total is 628 = 599 + 29.
        assertTotals(screen, "1 Add Ons", "₹29", "TOTAL ₹628");

        // the teddy in, the candles out, one more teddy: only the two teddies go to the cart
        View teddy = item(rows, 2);
        teddy.findViewById(R.id.aocheck).performClick();
        candles.findViewById(R.id.aocheck).performClick();
        teddy.findViewById(R.id.plus).performClick();
        assertOpens(YourCartActivity.class, tap(screen.findViewById(R.id.continuebtn)));
        // A logged-in user's cart is read back from the shop rather than from the CART
        // preferences, and the unticked candles are not in it.
        JSONArray cart = call("GET", "cart/1", null).getJSONArray("cart");
        assertEquals("[[\"203\",\"2\"]]", addOns(cart.getJSONObject(0).getJSONArray("add_on_product")));
    }

    @Test
    public void buyNowLeadsAGuestToLoginAndAUserToTheAddress() throws Exception {
        AddOnActivity guest = addOnScreen(toAddOns("102", "411001", R.id.spbuynow));
        // A guest is sent to the home screen's account tab, with the checkout origin, the pin and
        // the cart carried along for after login.
        Intent login = tap(guest.findViewById(R.id.continuebtn));
        assertOpens(HomeActivity.class, login);
        assertEquals("4", login.getStringExtra("N"));
        assertEquals("CHECKOUT", login.getStringExtra("from"));
        assertEquals("411001", login.getStringExtra("pin"));
        // For a guest, the carried cart is a JSON array of lines.
        assertEquals("102", new JSONArray(login.getStringExtra("cartResponse")).getJSONObject(0).getString("product_id"));

        logIn();
        AddOnActivity user = addOnScreen(toAddOns("102", "411057", R.id.spbuynow));
        // Row 2 of product 102 is add-on 205, as the check below shows.
        item(user.findViewById(R.id.rvinaddon), 2).findViewById(R.id.aocheck).performClick();
        Intent address = tap(user.findViewById(R.id.continuebtn));
        assertOpens(SelectAddressActivity.class, address);
        assertEquals("CHECKOUT", address.getStringExtra("from"));
        assertEquals("411057", address.getStringExtra("pin"));
        // For a logged-in user, the cart extra is an object holding a cart array, unlike the
        // guest's bare array.
        JSONObject line = new JSONObject(address.getStringExtra("cartResponse")).getJSONArray("cart").getJSONObject(0);
        assertEquals("[[\"205\",\"1\"]]", addOns(line.getJSONArray("add_on_product")));
    }

    @Test
    public void aProductWithNoAddOnsStillLeadsOn() throws Exception {
        // No ids follow the product id, so product 115 is given an empty add-on list.
        restartShopWithAddOns("115");
        AddOnActivity screen = addOnScreen(toAddOns("115", "411001", R.id.spaddtocart));
        // With no rows, the total is the product's price alone.
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.rvinaddon)).getChildCount());
        assertEquals("TOTAL ₹999", text(screen, R.id.addontotal));
        assertOpens(YourCartActivity.class, tap(screen.findViewById(R.id.continuebtn)));
        // Continue still adds the bare product to the guest cart.
        assertEquals("115", new JSONArray(prefs("CART").getString("cart", "")).getJSONObject(0).getString("product_id"));
    }

    @Test
    public void addOnsThatCannotLoadCloseTheDialogAndSaySo() throws Exception {
        Intent intent = toAddOns("101", "411001", R.id.spaddtocart);
        // Shop is stopped before the launch, so the add-on list request fails; addOnScreen still
        // waits for the dialog to close.
        shop.stop();
        addOnScreen(intent);
        assertEquals(app().getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-xhdpi")
    public void addOnsPickedAtDeliveryDetailsComeBackOnceAfterScrollingNamesAndAll() throws Exception {
        // the card's name has an apostrophe, and the cake has six add-ons
        restartShopWith("\"Greeting Card\"", "\"Mom's Card\"",
                "[\"201\", \"202\", \"203\", \"205\"]", "[\"201\", \"202\", \"203\", \"204\", \"205\", \"206\"]");
        // The screen size set by Config is what makes scrolling to row 5 push row 0 off the
        // screen.
        logIn();
        // Opens delivery details for a one-line cart that CheckoutTest.cart builds from this text.
        DeliveryDetailsActivity dd = CheckoutTest.deliveryDetails(CheckoutTest.cart("101,411001,2026-12-20,1"));
        AddOnActivity screen = ddAddOns(dd);
        // Nothing has been picked yet, so the total is only the product's 599.
        assertEquals("TOTAL ₹599", text(screen, R.id.addontotal));
        View card = item(screen.findViewById(R.id.rvinaddon), 0);
        card.findViewById(R.id.aocheck).performClick();
        // One tick and one tap on plus leave the card with a count of 2.
        card.findViewById(R.id.plus).performClick();
        screen.findViewById(R.id.continuebtn).performClick();
        dd = follow(DeliveryDetailsActivity.class);
        LinearLayout picked = CheckoutTest.row(dd, 0).findViewById(R.id.dd_addonll);
        // The picked card comes back to delivery details with its apostrophe intact.
        assertEquals("Mom's Card", ((TextView) picked.getChildAt(0).findViewById(R.id.dd_addon_pname)).getText().toString());

        // the two cards are ticked again, once, also after the list went down to its end and back (the
        // phone lies sideways, so the card's row leaves the screen and is bound again)
        screen = ddAddOns(dd);
        RecyclerView rows = screen.findViewById(R.id.rvinaddon);
        // Opened again, the screen ticks the card with its count of 2: 2 x 49 = 98, and the total
        // is 697.
        assertTotals(screen, "2 Add Ons", "₹98", "TOTAL ₹697");
        // Reaching rows 2 and 5 and then row 0 again is the scroll down and back that the comment
        // above describes.
        item(rows, 2);
        item(rows, 5);
        assertEquals("2", text(item(rows, 0), R.id.count));
        // The totals are unchanged after the row is bound again, so the tick was not counted
        // twice.
        assertTotals(screen, "2 Add Ons", "₹98", "TOTAL ₹697");
        screen.findViewById(R.id.continuebtn).performClick();
        // Continue starts the next screen with the cart, whose add-on list holds the card once,
        // with a count of 2.
        JSONObject line = new JSONObject(nextStarted().getStringExtra("cartResponse")).getJSONArray("cart").getJSONObject(0);
        assertEquals("[[\"201\",\"2\"]]", addOns(line.getJSONArray("add_on_product")));
    }

    @Test
    public void continueCanBeTappedAgainAfterAFailure() throws Exception {
        logIn();
        AddOnActivity buy = addOnScreen(toAddOns("102", "411057", R.id.spbuynow));
        AddOnActivity cart = addOnScreen(toAddOns("101", "411001", R.id.spaddtocart));
        item(cart.findViewById(R.id.rvinaddon), 0).findViewById(R.id.aocheck).performClick();
        // Shop is stopped only after both screens have loaded, so only the Continue requests fail.
        shop.stop();
        // the add-ons sent to the cart, then the cart fetched for Buy now
        for (AddOnActivity screen : new AddOnActivity[]{cart, buy}) {
            ShadowToast.reset();
            View go = screen.findViewById(R.id.continuebtn);
            go.performClick();
            waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(app().getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
            // Continue is enabled again after the failure, so the user can tap it once more.
            assertTrue(go.isEnabled());
        }
    }

    /** Add-ons for the first gift of the delivery details. */
    private static AddOnActivity ddAddOns(DeliveryDetailsActivity dd) {
        // Tapping dd_makeit on the first delivery row opens the add-on screen for that gift.
        CheckoutTest.row(dd, 0).findViewById(R.id.dd_makeit).performClick();
        AddOnActivity screen = follow(AddOnActivity.class);
        RecyclerView rows = screen.findViewById(R.id.rvinaddon);
        // Waits for rows to appear, since the list is filled from the shop's answer.
        waitUntil(() -> rows.getChildCount() > 0);
        return screen;
    }

    private static AddOnActivity addOnScreen(Intent intent) {
        assertOpens(AddOnActivity.class, intent);
        AddOnActivity screen = launch(AddOnActivity.class, intent);
        // The screen's loading dialog closes once the add-on list has answered, whether the
        // request succeeded or failed.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    private static void assertTotals(AddOnActivity screen, String count, String price, String total) {
        assertEquals(count, text(screen, R.id.addoncount));
        assertEquals(price, text(screen, R.id.addonprice));
        assertEquals(total, text(screen, R.id.addontotal));
    }

    /** [[id, qty], ...] of a cart line's add-ons. */
    private static String addOns(JSONArray list) throws Exception {
        // Keeps only the id and the quantity of each add-on, in cart order, so comparisons ignore
        // every other field; one add-on 201 with a count of 2 gives [["201","2"]].
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            out.put(new JSONArray().put(list.getJSONObject(i).getString("add_on_product_id"))
                    .put(list.getJSONObject(i).getString("add_on_product_qty")));
        }
        return out.toString();
    }

    /** Starts the shop again from a copy of its seed with each text (first, third, ...) replaced by the next. */
    private void restartShopWith(String... texts) throws Exception {
        // Plain text replacement: texts[0] becomes texts[1], texts[2] becomes texts[3], and every
        // occurrence is replaced, so each text to find must appear verbatim in the seed.
        String seed = new String(Files.readAllBytes(Paths.get(ShopServer.DEFAULT_SEED)), StandardCharsets.UTF_8);
        for (int i = 0; i < texts.length; i += 2) {
            seed = seed.replace(texts[i], texts[i + 1]);
        }
        restartShop(seed);
    }

    /** Starts the shop again from a copy of its seed in which the product has just these add-ons. */
    private void restartShopWithAddOns(String pid, String... ids) throws Exception {
        // Parses the seed as JSON and sets add_ons on every product whose product_id matches; all
        // other products keep their own add-ons.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(ShopServer.DEFAULT_SEED)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement p : seed.getAsJsonArray("products")) {
            if (p.getAsJsonObject().get("product_id").getAsString().equals(pid)) {
                JsonArray addOns = new JsonArray();
                for (String id : ids) {
                    addOns.add(id);
                }
                // JsonObject.add replaces any add_ons member the product already had.
                p.getAsJsonObject().add("add_ons", addOns);
            }
        }
        restartShop(seed.toString());
    }

    /** Starts the shop again from this text of its seed. */
    private void restartShop(String seed) throws Exception {
        // The edited seed goes to a temporary file that is deleted when the JVM exits.
        File copy = File.createTempFile("seed", ".json");
        copy.deleteOnExit();
        Files.write(copy.toPath(), seed.getBytes(StandardCharsets.UTF_8));
        // The running server is stopped before the new one starts on the same port.
        shop.stop();
        // The property is set only around start and cleared in finally, even if start throws, so
        // it cannot carry over into later tests.
        System.setProperty("shopstub.seed", copy.getPath());
        try {
            // Reassigning shop makes later stop() calls reach the new server.
            shop = ShopServer.start(ShopServer.DEFAULT_PORT);
        } finally {
            System.clearProperty("shopstub.seed");
        }
    }
}
