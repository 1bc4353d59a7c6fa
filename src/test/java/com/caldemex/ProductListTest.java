/*
 * Opens ProductActivity with intents from listOf(type, id, name) for each source type, then sorts
 * through the sort dialog, switches grid and list, filters through FilterActivity and checks the
 * list kept in the PSP preferences. The helpers read names and prices from the recycler's item
 * views, so each check tests what is on screen. Filter round trips are driven by hand: the list's
 * controller is paused while FilterActivity is launched from the tapped intent, and resumed after
 * apply or clear finishes it. requestThreads counts live NetworkDispatcher threads, which shows
 * whether the list's request queue stops when the screen is destroyed.
 */
package com.caldemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.volley.NetworkDispatcher;
import com.caldemex.activity.FilterActivity;
import com.caldemex.activity.ProductActivity;
import com.caldemex.activity.YourCartActivity;
import com.google.android.material.slider.RangeSlider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Product lists: every source the app opens them with, sort, grid/list, filter, and the list kept between visits. */
public class ProductListTest extends BrowseTestBase {

    @Test
    public void listsLoadFromEverySourceTheAppOpensThemWith() {
        // The TTT extra supplies a tagline, which the list shows in its ttt view.
        ProductActivity combos = openList(listOf("CAT", "4", "Combos").putExtra("TTT", "Cake plus a little extra"));
        assertEquals(Arrays.asList("Cake & Roses Combo", "Chocolate Cake & Teddy Combo"), names(combos));
        assertEquals("Combos", ((TextView) combos.findViewById(R.id.titleinproduct)).getText().toString());
        assertTrue(shown(combos.findViewById(R.id.ttt)));

        assertEquals(Arrays.asList("Dozen Red Roses Bouquet", "Mixed Gerbera Bouquet"), names(openList(listOf("SUB", "21", "Bouquets"))));
        assertEquals(Arrays.asList("Chocolate Truffle Cake", "Belgian Chocolate Cake"), names(openList(listOf("INNER", "111", "Chocolate"))));
        assertEquals(Arrays.asList("Chocolate Truffle Cake", "Belgian Chocolate Cake", "Cushion with Name", "Ferrero Rocher Hamper"),
                names(openList(listOf("GIFT", "2", "For Him"))));
        assertEquals(Arrays.asList("Chocolate Truffle Cake", "Red Velvet Cake", "Anniversary Heart Cake", "Dozen Red Roses Bouquet",
                "Personalised Photo Mug", "Ferrero Rocher Hamper"), names(openList(listOf("BEST", "NOT", "Bestseller"))));
        assertEquals(Arrays.asList("Dozen Red Roses Bouquet", "Two-Tier Anniversary Cake", "Cake & Roses Combo"),
                names(openList(listOf("SEARCH", "roses", ""))));
        // The "B" type with id "0" lists every product, 17 of them.
        assertEquals(17, names(openList(listOf("B", "0", ""))).size());
    }

    @Test
    public void sortGridAndFilterReorderTheListAndItsButtonsOpenTheirScreens() {
        // Built through a controller rather than launched, so the test can pause and resume the
        // list around the filter screen.
        ActivityController<ProductActivity> screen = Robolectric.buildActivity(ProductActivity.class, listOf("CAT", "1", "Cakes")).setup();
        ProductActivity list = screen.get();
        View shimmer = list.findViewById(R.id.shimmer);
        // The shimmer is hidden once the products have loaded, so counting before this would race
        // the request.
        waitUntil(() -> shimmer.getVisibility() == View.GONE);
        RecyclerView products = list.findViewById(R.id.rvinproduct);
        assertEquals(9, products.getAdapter().getItemCount());

        // Row 0 of the sort dialog sorts by price, low to high, and its toast names the choice;
        // row 1 reverses it.
        sortBy(list, 0);
        assertEquals("Price Low to High", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(499, 599, 649, 749, 799, 999, 1099, 2199, 2699), prices(list));
        sortBy(list, 1);
        assertEquals(Arrays.asList(2699, 2199, 1099, 999, 799, 749, 649, 599, 499), prices(list));
        sortBy(list, 2);
        assertEquals(Arrays.asList("Red Velvet Cake", "Chocolate Truffle Cake"), names(list).subList(0, 2));
        // Row 3 sorts newest first, and that order is kept as the reference for the grid toggle
        // and the clear-filter step below.
        sortBy(list, 3);
        List<String> newest = names(list);
        assertEquals("Designer Unicorn Cake", newest.get(0));
        assertEquals("Pineapple Cake", newest.get(8));

        // grid and list
        assertTrue(list.findViewById(R.id.block_list).performClick());
        assertEquals(1, ((StaggeredGridLayoutManager) products.getLayoutManager()).getSpanCount());
        assertEquals(newest, names(list));
        assertTrue(list.findViewById(R.id.block_list).performClick());
        assertEquals(2, ((StaggeredGridLayoutManager) products.getLayoutManager()).getSpanCount());

        // filter by price: the products in the range come first
        FilterActivity filter = openFilter(screen);
        filter.findViewById(R.id.filterpricecheck).performClick();
        assertTrue(shown(filter.findViewById(R.id.filterpricell)));
        ((RangeSlider) filter.findViewById(R.id.rangeslider)).setValues(600f, 1100f);
        assertEquals("Selected Price : ₹600 - ₹1100", ((TextView) filter.findViewById(R.id.selectedrange)).getText().toString());
        applyAndReturn(screen, filter, R.id.applyfilter);
        List<Integer> prices = prices(list);
        for (int i = 0; i < prices.size(); i++) {
            // Checks that the first five prices fall in 600 to 1100 and the rest outside it, e.g.
            // 649, 749, 799, 999 and 1099 lead, then 499, 599, 2199 and 2699 follow.
            assertEquals(prices.toString(), i < 5, prices.get(i) >= 600 && prices.get(i) <= 1100);
        }

        // the filter opens on the state it left; best sellers of three stars and up
        filter = openFilter(screen);
        CheckBox price = filter.findViewById(R.id.filterpricecheck);
        assertTrue(price.isChecked());
        // Unchecking price drops the price range, so only best seller and rating apply next.
        price.performClick();
        filter.findViewById(R.id.filterbestcheck).performClick();
        filter.findViewById(R.id.filterratingcheck).performClick();
        filter.findViewById(R.id.threestar).performClick();
        assertTrue(shown(filter.findViewById(R.id.stargroup)));
        applyAndReturn(screen, filter, R.id.applyfilter);
        // The two matches are compared sorted, because their order between themselves is not what
        // the filter decides.
        assertEquals(Arrays.asList("Chocolate Truffle Cake", "Red Velvet Cake"), sorted(names(list).subList(0, 2)));

        // clear filter: the list as sorted
        applyAndReturn(screen, openFilter(screen), R.id.clearfilter);
        // Clearing the filter restores the newest-first order that was saved before filtering.
        assertEquals(newest, names(list));

        assertOpens(YourCartActivity.class, tap(list.findViewById(R.id.cartbtninproduct)));
        // After clearing, the first item is the newest product, whose page opens with id 110.
        assertProductPage(tap(item(products, 0).findViewById(R.id.pcv)), "110");
    }

    @Test
    public void aListSeenBeforeIsReplacedByTheShopsCurrentOneNotAddedTo() {
        // Seeds the saved copy of this list, keyed by its request URL, with one product priced
        // 649.
        prefs("PSP").edit().putString("http://localhost:8089/product/product_by_inner_catogory?inner_category_id=111",
                "{\"product\":[{\"product_id\":\"101\",\"product_name\":\"Chocolate Truffle Cake\",\"product_image\":"
                        + "\"http://localhost:8089/img/p.png\",\"actual_price\":\"699\",\"selling_price\":\"649\",\"product_type\":\"0\","
                        + "\"best_seller\":\"Yes\",\"delivery_time\":null,\"avg_rate\":\"0\",\"total_rated_user\":\"0\","
                        + "\"date_created\":\"2024-01-10 10:00:00\"}],\"express_counter\":\"6\",\"next_day_counter\":\"4\","
                        + "\"next_day_delivery_hrs_ago\":\"24\"}").commit();
        ProductActivity list = launch(ProductActivity.class, listOf("INNER", "111", "Chocolate"));
        // 599 appears only once the shop's response has replaced the saved copy; the idle gives
        // any late update time to land.
        waitUntil(() -> prices(list).contains(599));
        idle(200);
        // Exactly the shop's two products must show, not the saved entry added to them.
        assertEquals(Arrays.asList("Chocolate Truffle Cake", "Belgian Chocolate Cake"), names(list));
    }

    @Test
    public void aListThatCannotLoadSaysSoAndItsRequestThreadsEndWithIt() throws Exception {
        // Baseline of live dispatcher threads, so the test measures only the threads this screen
        // starts.
        long before = requestThreads();
        shop.stop();
        ActivityController<ProductActivity> screen = Robolectric.buildActivity(ProductActivity.class, listOf("CAT", "1", "Cakes")).setup();
        // Building the screen starts its request queue, adding dispatcher threads even though the
        // shop is down.
        assertTrue(requestThreads() > before);
        View shimmer = screen.get().findViewById(R.id.shimmer);
        waitUntil(() -> shimmer.getVisibility() == View.GONE);
        assertEquals(app().getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();
        // Back at the baseline only if destroying the screen stopped its queue.
        waitUntil(() -> requestThreads() == before);
    }

    /** The running threads of the app's request queues. */
    private static long requestThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    private static void sortBy(ProductActivity list, int row) {
        // Opens the sort dialog; the rows are read from the latest dialog's ListView.
        assertTrue(list.findViewById(R.id.sortllbtn).performClick());
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Idling lets the dialog lay out its rows, so getChildAt returns a view; the second idle
        // lets the sort reach the list.
        idle(20);
        assertTrue(rows.performItemClick(rows.getChildAt(row), row, row));
        idle(20);
    }

    private static List<Integer> prices(ProductActivity list) {
        List<Integer> prices = new ArrayList<>();
        for (View item : items(list.findViewById(R.id.rvinproduct))) {
            // substring(1) drops the leading currency sign, e.g. "₹599" becomes 599.
            prices.add(Integer.valueOf(((TextView) item.findViewById(R.id.sprize)).getText().toString().substring(1)));
        }
        return prices;
    }

    private static List<String> sorted(List<String> names) {
        List<String> copy = new ArrayList<>(names);
        // A null comparator sorts the names in their natural order.
        copy.sort(null);
        return copy;
    }

    /** Taps the filter button and opens the filter screen with what the list hands it. */
    private static FilterActivity openFilter(ActivityController<ProductActivity> screen) {
        Intent intent = tap(screen.get().findViewById(R.id.filterllbtn));
        assertOpens(FilterActivity.class, intent);
        // The list is paused before the filter screen starts, as it would be when a new screen
        // covers it.
        screen.pause();
        return launch(FilterActivity.class, intent);
    }

    /** Taps apply or clear on the filter screen, which closes, and returns to the list. */
    private static void applyAndReturn(ActivityController<ProductActivity> screen, FilterActivity filter, int button) {
        assertTrue(filter.findViewById(button).performClick());
        assertTrue(filter.isFinishing());
        // Resuming the list is what applies the filter's result; the idle lets the list redraw
        // before the test reads it.
        screen.resume();
        idle(20);
    }
}
