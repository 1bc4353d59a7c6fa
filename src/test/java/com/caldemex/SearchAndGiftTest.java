/*
 * Drives the home screen's search bar and its "find your gift" entry through Robolectric, one
 * screen at a time. Each step taps a view, takes the Intent that tap started and launches the next
 * activity from it, so every screen runs on exactly what the screen before it sent. assertList
 * checks the kind, id and title a product list is opened with, and names reads the products that
 * list shows. The last test stops the shop first, so the load fails.
 */
package com.caldemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.caldemex.activity.FindYourGiftActivity;
import com.caldemex.activity.HomeActivity;
import com.caldemex.activity.ProductActivity;
import com.caldemex.activity.SearchActivity;
import com.caldemex.activity.SelectedFindGiftActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Search and "find your gift", from the home screen to the product list they lead to. */
public class SearchAndGiftTest extends BrowseTestBase {

    @Test
    public void searchSuggestsTheShopsCategoriesAndFindsWhatIsTyped() {
        HomeActivity home = openHome(null);
        SearchActivity search = launch(SearchActivity.class, tap(home.findViewById(R.id.searchbarmain)));
        LinearLayout suggested = search.findViewById(R.id.sdll);
        // The search screen should show four suggested categories. The second one (index 1) must
        // open the category list with id "2" named Flowers.
        assertEquals(4, suggested.getChildCount());
        Intent flowers = tap(suggested.getChildAt(1));
        assertList(flowers, "CAT", "2", "Flowers");
        assertEquals("search", flowers.getStringExtra("FROM"));

        // a blank search is ignored; a typed one lists what matches
        EditText bar = search.findViewById(R.id.searchbarinsearch);
        bar.setText("   ");
        // Clears the started intents recorded so far, so the null check below can only see
        // something the blank search started.
        forgetStarted();
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Gives any asynchronous start time to happen before the test asserts that none did.
        idle(20);
        assertNull(shadowOf((Application) app()).getNextStartedActivity());
        bar.setText("red velvet");
        Intent found = opened(() -> {
            bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            return true;
        });
        // The typed "red velvet" reaches the list as "red_velvet" (the space becomes an
        // underscore), with an empty title.
        assertList(found, "SEARCH", "red_velvet", "");
        ProductActivity list = openList(found);
        // Exactly one product must match the query.
        assertEquals(Arrays.asList("Red Velvet Cake"), names(list));

        // back from a search's list leads home
        assertOpens(HomeActivity.class, tap(list.findViewById(R.id.backinproduct)));
    }

    @Test
    public void findYourGiftLeadsFromAKindOfGiftToItsProducts() {
        HomeActivity home = openHome(null);
        FindYourGiftActivity kinds = launch(FindYourGiftActivity.class, tap(home.findViewById(R.id.findgiftll)));
        LinearLayout cards = kinds.findViewById(R.id.findgiftdatall);
        // The gift kinds load asynchronously, so the test waits until all three cards are added
        // before it indexes into them.
        waitUntil(() -> cards.getChildCount() == 3);

        // The third card (index 2) is the budget kind, and it opens a screen of its own instead of
        // a product list.
        Intent budget = tap(cards.getChildAt(2).findViewById(R.id.findgiftcv));
        assertOpens(SelectedFindGiftActivity.class, budget);
        assertEquals("By Budget", budget.getStringExtra("TITLE"));
        SelectedFindGiftActivity chosen = launch(SelectedFindGiftActivity.class, budget);
        LinearLayout rows = chosen.findViewById(R.id.findgiftdatallinselected);
        assertEquals(2, rows.getChildCount());

        // The first budget row opens gift list "6", which must show these three products in this
        // order.
        Intent under500 = tap(rows.getChildAt(0).findViewById(R.id.findgiftcv));
        assertList(under500, "GIFT", "6", "Under 500");
        assertEquals(Arrays.asList("Pineapple Cake", "Mixed Gerbera Bouquet", "Personalised Photo Mug"), names(openList(under500)));
    }

    @Test
    public void findYourGiftThatCannotLoadClosesTheDialogAndSaysSo() {
        // With the shop stopped the gift kinds cannot load. The screen must still close its
        // loading dialog and show the try_again toast.
        shop.stop();
        launch(FindYourGiftActivity.class, new Intent());
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app().getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
    }
}
