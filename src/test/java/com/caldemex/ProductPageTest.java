/*
 * Opens the product page from a list, from a web link and by product id, then walks the pincode
 * screen, the date and slot spinners and the gift message. For a guest, Add to cart starts
 * AddOnActivity with the cart line as CARTDATA JSON. For a logged-in user, Buy now writes the line
 * to the shop's cart and passes its id as CID, which the test checks through the shop's API. The
 * pincode tests check when a pincode closes the screen, when it is refused, and when it is only
 * requested with a note. pids and day turn saved and shown values into the forms the assertions
 * compare.
 */
package com.caldemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.caldemex.activity.AddOnActivity;
import com.caldemex.activity.DeepLinkActivity;
import com.caldemex.activity.HomeActivity;
import com.caldemex.activity.ProductActivity;
import com.caldemex.activity.SelectPincodeActivity;
import com.caldemex.activity.SelectedProductActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** The product page: opened from a list or a web link, the pincode, date, slot and gift message, Add to cart and Buy now. */
public class ProductPageTest extends ProductTestBase {

    @Test
    public void openedFromAListOrAWebLinkShowsTheProductAndRemembersIt() {
        ProductActivity list = launch(ProductActivity.class, new Intent().putExtra("TYPE", "BEST").putExtra("ID", "NOT").putExtra("NAME", "Bestseller"));
        RecyclerView products = list.findViewById(R.id.rvinproduct);
        // Waits until the list's adapter exists and has items before tapping the first one.
        waitUntil(() -> products.getAdapter() != null && products.getAdapter().getItemCount() > 0);
        SelectedProductActivity page = productPage(tap(item(products, 0).findViewById(R.id.pcv))).get();
        assertEquals("Chocolate Truffle Cake", text(page, R.id.spname));
        assertEquals("₹599", text(page, R.id.spsprize));
        assertEquals("Half Kg", ((Spinner) page.findViewById(R.id.spsize)).getSelectedItem());
        assertEquals("the main and other images, a page each", 3, ((ViewPager) page.findViewById(R.id.spimages)).getAdapter().getCount());
        assertEquals("Message on cake", text(page, R.id.spmsgtitle));
        assertTrue(shown(page.findViewById(R.id.spmsgll)));

        // a web link opens the page through the link screen; back from it goes home
        forgetStarted();
        // The link carries the product id 114 in its pid query parameter.
        launch(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/product?pid=114")));
        Intent link = nextStarted();
        assertEquals("deep", link.getStringExtra("FROM"));
        SelectedProductActivity linked = productPage(link).get();
        assertEquals("Ferrero Rocher Hamper", text(linked, R.id.spname));
        assertFalse("no gift message for this product", shown(linked.findViewById(R.id.spmsgll)));
        // A page opened with FROM set to "deep" goes home on back instead of to a list.
        assertOpens(HomeActivity.class, tap(linked.findViewById(R.id.backinsp)));

        // both are remembered for the home's recently viewed, the last one last
        assertEquals("[\"101\",\"114\"]", pids(prefs("RVIEW").getString("rview", "")));
    }

    @Test
    public void guestChoosesPincodeDateSlotAndMessageThenAddsToCart() throws Exception {
        ActivityController<SelectedProductActivity> controller = productPage("101");
        SelectedProductActivity page = controller.get();
        // Add to cart with no pincode chosen stops at a toast.
        page.findViewById(R.id.spaddtocart).performClick();
        assertEquals("Please select delivery pincode", ShadowToast.getTextOfLatestToast());

        ActivityController<SelectPincodeActivity> pin = pincodeScreen(page);
        // The pincode screen is told this product's type, "0".
        assertEquals("0", pin.get().getIntent().getStringExtra("PTYPE"));
        submitPincode(pin.get(), "411057");
        assertTrue(pin.get().isFinishing());
        resume(controller);
        // The label carries the pincode and its ₹99 extra charge.
        assertEquals("Deliver to 411057 (₹99 extra, change)", text(page, R.id.sppincode));

        Spinner dates = page.findViewById(R.id.spdate);
        Spinner slots = page.findViewById(R.id.spslot);
        dates.setSelection(1);
        // The idle lets the slot spinner refill for the chosen date before a slot is picked.
        idle(20);
        slots.setSelection(4);
        assertEquals("Fixed Time Delivery 15:00 - 16:00 (₹200)", slots.getSelectedItem());
        ((EditText) page.findViewById(R.id.spmsg)).setText("Happy Birthday Asha");
        // The 19-character message leaves 6, so the counter counts down from 25.
        assertEquals("Left 6", text(page, R.id.spmsgcounter));

        // Tapping arms the cart reminder flag and hands the cart line to AddOnActivity.
        Intent addOns = tap(page.findViewById(R.id.spaddtocart));
        assertOpens(AddOnActivity.class, addOns);
        assertTrue("the cart reminder is armed", prefs("NOTIFICATION").getBoolean("searchNset", false));
        assertEquals("101", addOns.getStringExtra("PID"));
        assertEquals(599, addOns.getIntExtra("PRODUCTPRIZE", 0));
        assertEquals("cart", addOns.getStringExtra("FOR"));
        JSONObject line = new JSONObject(addOns.getStringExtra("CARTDATA"));
        assertEquals("411057", line.getString("pincode"));
        assertEquals("2", line.getString("pincode_id"));
        // The delivery date is sent as yyyy-MM-dd, converted here from the spinner's label.
        assertEquals(day(dates.getSelectedItem()), line.getString("delivery_date"));
        assertEquals("5", line.getString("delivery_time_id"));
        // The charge is the ₹99 pincode extra plus the ₹200 slot: 99 + 200 = 299.
        assertEquals("299", line.getString("delivery_charge"));
        assertEquals("Message on cake", line.getString("message"));
        assertEquals("Happy Birthday Asha", line.getString("user_message"));
        assertEquals(0, line.getJSONArray("add_on_product").length());
    }

    @Test
    public void loggedInUserPicksASuggestedPincodeAndBuysNow() throws Exception {
        logIn();
        ActivityController<SelectedProductActivity> controller = productPage("112");
        SelectedProductActivity page = controller.get();
        ActivityController<SelectPincodeActivity> pin = pincodeScreen(page);
        AutoCompleteTextView field = pin.get().findViewById(R.id.pinaddinselected);
        // the pick must not lean on the layout's length limit, which cuts "110001 - New Delhi" to six
        field.setFilters(new InputFilter[0]);
        field.setText("11");
        // Typing "11" narrows the shop's suggestions to a single entry.
        waitUntil(() -> field.getAdapter().getCount() == 1);
        field.showDropDown();
        idle(20);
        field.setListSelection(0);
        // Completing with that suggestion picks 110001 and closes the pincode screen.
        field.performCompletion();
        assertTrue(pin.get().isFinishing());
        resume(controller);
        assertEquals("Deliver to 110001 (₹49 extra, change)", text(page, R.id.sppincode));

        Intent addOns = tap(page.findViewById(R.id.spbuynow));
        assertEquals("buy", addOns.getStringExtra("FOR"));
        // Buy now adds the line to the shop's cart, so the saved cart count becomes 1.
        assertEquals(1, prefs("CARTCOUNT").getInt("cartcount", 0));
        JSONArray cart = call("GET", "cart/1", null).getJSONArray("cart");
        assertEquals(1, cart.length());
        // The id passed on is the cart line the shop just stored.
        assertEquals(cart.getJSONObject(0).getString("cart_id"), addOns.getStringExtra("CID"));
        assertEquals("110001", cart.getJSONObject(0).getString("pincode"));
        assertEquals("4", cart.getJSONObject(0).getString("pincode_id"));
        assertEquals("8", cart.getJSONObject(0).getString("delivery_time_id"));
    }

    @Test
    public void anUnknownPincodeIsRequestedWithItsNoteAndAServedOneIsNot() {
        ActivityController<SelectedProductActivity> controller = productPage("101");
        ActivityController<SelectPincodeActivity> pin = pincodeScreen(controller.get());
        // A five-digit pincode is refused before any request is made.
        submitPincode(pin.get(), "41100");
        assertEquals("Please enter valid pincode", ShadowToast.getTextOfLatestToast());

        // 110001 is served by courier only: for a cake it is a request, and the note says so
        submitPincode(pin.get(), "110001");
        View note = pin.get().findViewById(R.id.pinnote);
        waitUntil(() -> shown(note));
        // A requested pincode leaves the screen open, since it cannot be used yet.
        assertFalse(pin.get().isFinishing());

        // a recreated screen has no list, so a served pincode goes to the server too; it is not requested
        pin.recreate();
        SelectPincodeActivity again = pin.get();
        submitPincode(again, "411001");
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // A served pincode, checked with the shop, shows no request note.
        assertFalse(shown(again.findViewById(R.id.pinnote)));
    }

    private static String day(Object label) throws Exception {
        // Locale.ENGLISH keeps the day and month names parsing the same on any device locale.
        SimpleDateFormat shown = new SimpleDateFormat("EEE, d MMM yyyy", Locale.ENGLISH);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(shown.parse(label.toString()));
    }

    private static String pids(String rview) {
        try {
            JSONArray list = new JSONArray(rview);
            JSONArray pids = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                // Each saved entry is an object, and only its pid is kept, in saved order.
                pids.put(list.getJSONObject(i).getString("pid"));
            }
            return pids.toString();
        } catch (Exception e) {
            // A parse failure fails the test with the raw saved text attached.
            throw new AssertionError(rview, e);
        }
    }
}
