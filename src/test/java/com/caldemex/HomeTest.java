/*
 * Runs HomeActivity against the stub shop as a user would, and checks the screen or intent that
 * each tap produces. Most tests open the home through openHome, optionally with an "N" extra that
 * picks the starting tab. They then tap views and pass the started intent to assertList,
 * assertProductPage or assertOpens. Preferences such as RVIEW, APPDATA and CARTCOUNT are written
 * before the launch, so the activity reads them while it sets up. Failure paths stop the shop and
 * check that loading dialogs close and the try-again toast shows. pullDown reaches
 * SwipeRefreshLayout's private listener by reflection because the refresh animation never finishes
 * here.
 */
package com.caldemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.caldemex.activity.FindYourGiftActivity;
import com.caldemex.activity.HomeActivity;
import com.caldemex.activity.LinkViewAllActivity;
import com.caldemex.activity.ProductActivity;
import com.caldemex.activity.SearchActivity;
import com.caldemex.activity.SelectedBlockActivity;
import com.caldemex.activity.YourCartActivity;
import com.caldemex.adapter.ViewPagerAdapter;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The home feed, the tabs and the drawer, as a user runs them from HomeActivity. */
public class HomeTest extends BrowseTestBase {

    @Test
    public void homeFeedShowsTheShopAndEachPartOpensItsScreen() {
        // The recently-viewed strip is built from this preference, so it must be committed before
        // openHome; its single entry is the one tapped near the end.
        prefs("RVIEW").edit().putString("rview",
                "[{\"pid\":\"103\",\"pname\":\"Red Velvet Cake\",\"image\":\"http://localhost:8089/img/p.png\"}]").commit();
        HomeActivity home = openHome(null);

        // the slider: product, inner category, category
        ViewFlipper slider = home.findViewById(R.id.viewflipper);
        // Each slide asserts a different kind of target, so a slide using the wrong id or list
        // level fails here.
        assertEquals(3, slider.getChildCount());
        assertProductPage(tap(slider.getChildAt(0)), "101");
        assertList(tap(slider.getChildAt(1)), "INNER", "111", "Chocolate");
        assertList(tap(slider.getChildAt(2)), "CAT", "3", "Gifts");

        // the delivery countdown runs; the announcement shows
        TextView sec = home.findViewById(R.id.sec);
        String before = sec.getText().toString();
        // Advancing the looper by 1100 ms must change the seconds text, which shows a timer keeps
        // updating it rather than setting it once.
        idle(1100);
        assertNotEquals(before, sec.getText().toString());
        assertTrue(shown(home.findViewById(R.id.msgll)));
        assertEquals("Free standard delivery on all cakes in Pune this week!",
                ((TextView) home.findViewById(R.id.announcement)).getText().toString());

        // six category tiles, each opening its list at its own level
        assertTrue(shown(home.findViewById(R.id.hciv6)));
        assertList(tap(home.findViewById(R.id.hciv1)), "CAT", "1", "Cakes");
        assertList(tap(home.findViewById(R.id.hciv2)), "INNER", "121", "Birthday");
        assertList(tap(home.findViewById(R.id.hciv4)), "SUB", "31", "Personalised");

        // a block opens its entries
        Intent block = tap(item(home.findViewById(R.id.blockrv), 0));
        assertOpens(SelectedBlockActivity.class, block);
        // The block's title travels as an extra, so the block screen can show it without another
        // lookup.
        assertEquals("Cakes for Every Mood", block.getStringExtra("BLOCKTITLE"));

        // deal of the day, best sellers and their "view all"
        assertEquals(4, ((RecyclerView) home.findViewById(R.id.dealrv)).getAdapter().getItemCount());
        RecyclerView best = home.findViewById(R.id.bsrv);
        assertEquals(6, best.getAdapter().getItemCount());
        assertProductPage(tap(item(best, 0).findViewById(R.id.pcv)), "101");
        // The best-sellers "view all" uses type BEST with the id NOT instead of a numeric id.
        assertList(tap(home.findViewById(R.id.viewallbs)), "BEST", "NOT", "Bestseller");

        // the video strip: ten of the eleven links, the tenth with "view all"; a tap plays one
        LinearLayout videos = home.findViewById(R.id.linkll);
        // The shop lists eleven links but the home strip holds ten; the tenth carries the view-all
        // card, and the full list screen shows all eleven.
        assertEquals(10, videos.getChildCount());
        View tenth = videos.getChildAt(9).findViewById(R.id.viewallcv);
        assertTrue(tenth.getVisibility() == View.VISIBLE);
        LinkViewAllActivity all = launch(LinkViewAllActivity.class, tap(tenth));
        assertEquals(11, ((LinearLayout) all.findViewById(R.id.linkallll)).getChildCount());
        // A tap opens a dialog whose WebView is loaded with HTML embedding that video's id; the
        // shadow's last loaded data is where it shows.
        assertTrue(videos.getChildAt(0).findViewById(R.id.linkcv).performClick());
        Dialog player = ShadowDialog.getLatestDialog();
        assertTrue(player.isShowing());
        WebView web = player.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadData().data.contains("youtube.com/embed/cakeVideo01"));

        // recently viewed, search, find your gift, banners
        LinearLayout recent = home.findViewById(R.id.rvll);
        assertEquals(1, recent.getChildCount());
        // The recent entry opens the product page for the id stored in RVIEW above.
        assertProductPage(tap(recent.getChildAt(0).findViewById(R.id.cpcv)), "103");
        assertOpens(SearchActivity.class, tap(home.findViewById(R.id.searchbarmain)));
        assertOpens(FindYourGiftActivity.class, tap(home.findViewById(R.id.findgiftll)));
        // A banner opens a list of type B with id "0" and an empty title.
        assertList(tap(home.findViewById(R.id.b1)), "B", "0", "");
    }

    @Test
    public void blockEntriesOpenTheirListByNameOrTheProductPage() {
        HomeActivity home = openHome(null);
        // The first block of the third block row; its screen shows that block's title and four
        // entries.
        SelectedBlockActivity block = launch(SelectedBlockActivity.class, tap(item(home.findViewById(R.id.blockrv3), 0)));
        assertEquals("Gifts They'll Love", ((TextView) block.findViewById(R.id.titleinselectedblock)).getText().toString());
        RecyclerView entries = block.findViewById(R.id.rvinsb);
        assertEquals(4, entries.getAdapter().getItemCount());

        // Entries open according to what they name: a category list, an inner-category list or a
        // product page.
        Intent category = tap(item(entries, 0));
        assertList(category, "CAT", "3", "Gifts");
        assertList(tap(item(entries, 1)), "INNER", "311", "Mugs");
        assertProductPage(tap(item(entries, 2)), "114");

        // The category entry's own intent is launched to check the list screen; products arrive
        // asynchronously, hence the wait for all four.
        ProductActivity list = launch(ProductActivity.class, category);
        assertEquals("Gifts", ((TextView) list.findViewById(R.id.titleinproduct)).getText().toString());
        RecyclerView products = list.findViewById(R.id.rvinproduct);
        waitUntil(() -> products.getAdapter() != null && products.getAdapter().getItemCount() == 4);
    }

    @Test
    public void closedAnnouncementStaysClosedAndPullToRefreshReloadsTheFeedWithItsVideos() {
        HomeActivity home = openHome(null);
        // Closing the announcement must persist: the refreshed home below opens with it still
        // hidden.
        assertTrue(home.findViewById(R.id.closemsg).performClick());
        assertFalse(shown(home.findViewById(R.id.msgll)));

        // The refresh restarts the home on tab "0" and removes the stored LINK data, yet the fresh
        // home rebuilds the slider and ten videos, so the feed is fetched again.
        pullDown(home.findViewById(R.id.pullToRefresh));
        Intent again = nextStarted();
        assertOpens(HomeActivity.class, again);
        assertEquals("0", again.getStringExtra("N"));
        assertFalse(prefs("APPDATA").contains("LINK"));

        HomeActivity fresh = openHome(again);
        assertFalse(shown(fresh.findViewById(R.id.msgll)));
        assertEquals(3, ((ViewFlipper) fresh.findViewById(R.id.viewflipper)).getChildCount());
        assertTrue(shown(fresh.findViewById(R.id.linkmainll)));
        assertEquals(10, ((LinearLayout) fresh.findViewById(R.id.linkll)).getChildCount());
    }

    @Test
    public void tabsStartOnNShowTheCartCountAndTheDrawerOpensTheCategoryTabOrTheListOfItsEntry() {
        // The badge reads this count while the home sets up, so it is committed first.
        prefs("CARTCOUNT").edit().putInt("cartcount", 2).commit();
        HomeActivity home = openHome(new Intent().putExtra("N", "2"));
        TabLayout tabs = home.findViewById(R.id.tabs);
        ViewPager pager = home.findViewById(R.id.view_pager);
        assertEquals(5, tabs.getTabCount());
        assertEquals(2, tabs.getSelectedTabPosition());
        assertEquals(2, pager.getCurrentItem());
        // Tapping the fifth tab must move the pager too, so tabs and pager stay linked both ways.
        assertTrue(tabs.getTabAt(4).view.performClick());
        assertEquals(4, pager.getCurrentItem());

        TextView badge = home.findViewById(R.id.cartcounter);
        assertTrue(shown(badge));
        assertEquals("2", badge.getText().toString());
        assertOpens(YourCartActivity.class, tap(home.findViewById(R.id.cartbtn)));

        // the drawer: the categories, then the four actions
        assertTrue(home.findViewById(R.id.drawerbtn).performClick());
        assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        ExpandableListView drawer = home.findViewById(R.id.lvExp);
        // Idling lets the drawer's list fill before its groups are counted.
        idle(50);
        assertEquals(8, drawer.getExpandableListAdapter().getGroupCount());
        assertEquals("Flowers", drawer.getExpandableListAdapter().getGroup(1));
        // a category without sub-categories would open at once; Flowers unfolds, and a
        // sub-category opens the Category tab on Flowers
        assertTrue(drawer.performItemClick(drawer.getChildAt(1), 1, 1));
        idle(50);
        // Flowers has sub-categories, so the click expands the group instead of starting anything.
        assertTrue(drawer.isGroupExpanded(1));
        // Combos has no page on the Category tab: its sub-category opens its product list
        assertTrue(drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(3)), 3));
        idle(50);
        // opened() captures the intent started by the click inside it.
        Intent combos = opened(() -> drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 0)), 0));
        assertList(combos, "SUB", "41", "Cake & More");
        // This click restarts the home on tab "1" with CID "2" and finishes the current home
        // instead of stacking a second one.
        Intent category = opened(() -> drawer.performItemClick(drawer.getChildAt(3), 3, 0));
        assertOpens(HomeActivity.class, category);
        assertEquals("1", category.getStringExtra("N"));
        assertEquals("2", category.getStringExtra("CID"));
        assertTrue(home.isFinishing());

        // Opening that intent shows the pager on tab 1 and selects Flowers among the category
        // tabs, so CID chooses the category tab.
        HomeActivity there = openHome(category);
        assertEquals(1, ((ViewPager) there.findViewById(R.id.view_pager)).getCurrentItem());
        TabLayout categories = there.findViewById(R.id.tabsinfc);
        assertEquals("Flowers", categories.getTabAt(categories.getSelectedTabPosition()).getText().toString());
    }

    @Test
    public void categoryTabHasATabPerCategoryWithInnerCategoriesAndATileOpensItsList() {
        HomeActivity home = openHome(new Intent().putExtra("N", "1"));
        TabLayout categories = home.findViewById(R.id.tabsinfc);
        // The category tabs fill only after a request, so the count is read once there is at least
        // one.
        waitUntil(() -> categories.getTabCount() > 0);
        // Combos has no inner categories; Flowers keeps its tab though its last sub-category has none
        assertEquals(3, categories.getTabCount());
        assertEquals("Cakes", categories.getTabAt(0).getText().toString());
        assertEquals("Flowers", categories.getTabAt(1).getText().toString());
        assertEquals("Gifts", categories.getTabAt(2).getText().toString());

        ViewPager pages = home.findViewById(R.id.view_pagerinfc);
        View cakes = ((ViewPagerAdapter) pages.getAdapter()).getItem(0).getView();
        LinearLayout subs = cakes.findViewById(R.id.tabll);
        RecyclerView tiles = cakes.findViewById(R.id.rvinfsc);
        // The Cakes page starts with two sub-category entries and three tiles.
        assertEquals(2, subs.getChildCount());
        assertEquals(3, tiles.getAdapter().getItemCount());
        assertTrue(subs.getChildAt(1).findViewById(R.id.indicatorll).performClick());
        assertEquals(2, subs.getChildCount());
        assertEquals("By Occasion", ((TextView) subs.getChildAt(1).findViewById(R.id.cattabname)).getText().toString());
        // Tapping the second entry's indicator swaps the tiles for its two without adding or
        // removing entries.
        assertEquals(2, tiles.getAdapter().getItemCount());

        Intent birthday = tap(item(tiles, 0).findViewById(R.id.ic_card));
        assertList(birthday, "INNER", "121", "Birthday");
        ProductActivity list = launch(ProductActivity.class, birthday);
        RecyclerView products = list.findViewById(R.id.rvinproduct);
        // The Birthday list loads its two products asynchronously.
        waitUntil(() -> products.getAdapter() != null && products.getAdapter().getItemCount() == 2);
    }

    @Test
    public void offersAndHelpTabsShowTheOffersTheAnswersAndReachTheShop() {
        HomeActivity home = openHome(new Intent().putExtra("N", "3"));
        LinearLayout offers = home.findViewById(R.id.llinoffer);
        // Offers arrive asynchronously; the wait is for all three rows.
        waitUntil(() -> offers.getChildCount() == 3);
        assertTrue(((TextView) offers.getChildAt(0).findViewById(R.id.offertv)).getText().toString().contains("CAKE15"));

        // one answer open at a time; a second tap closes it
        TextView a1 = home.findViewById(R.id.a1);
        TextView a2 = home.findViewById(R.id.a2);
        assertTrue(home.findViewById(R.id.q1).performClick());
        assertTrue(a1.getVisibility() == View.VISIBLE);
        assertTrue(home.findViewById(R.id.q2).performClick());
        assertTrue(a1.getVisibility() == View.GONE && a2.getVisibility() == View.VISIBLE);
        assertTrue(home.findViewById(R.id.q2).performClick());
        assertTrue(a2.getVisibility() == View.GONE);

        View call = home.findViewById(R.id.callll);
        // The call row gets its listener only once the shop's contact details arrive, so tapping
        // earlier would start nothing.
        waitUntil(call::hasOnClickListeners);
        Intent dial = tap(call);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:919812345678", dial.getDataString());
        // The chat intent targets one app's package and passes the number in the jid extra.
        Intent chat = tap(home.findViewById(R.id.wall));
        assertEquals("com.whatsapp", chat.getComponent().getPackageName());
        assertEquals("919812345678@s.whatsapp.net", chat.getStringExtra("jid"));
        Intent terms = tap(home.findViewById(R.id.terms));
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("http://shop.example/terms.html", terms.getDataString());
    }

    @Test
    public void aSlideWithNothingToOpenOpensNothingAndAFeedThatFailsClosesItsDialog() throws Exception {
        // A stored SLIDER entry replaces the shop's slider; every id is "0", so tapping it must
        // start no activity.
        prefs("APPDATA").edit().putString("SLIDER", "{\"slider\":[{\"slider_image\":\"http://localhost:8089/img/s.png\","
                + "\"product_id\":\"0\",\"inner_category_id\":\"0\",\"sub_category_id\":\"0\",\"category_id\":\"0\"}],"
                + "\"express_counter\":\"6\",\"announcement_show\":\"no\",\"announcement\":\"\"}").commit();
        HomeActivity home = openHome(null);
        forgetStarted();
        assertTrue(((ViewFlipper) home.findViewById(R.id.viewflipper)).getChildAt(0).performClick());
        idle(50);
        assertNull(shadowOf((Application) app()).getNextStartedActivity());

        // the shop is down: the feed's loading dialog closes and the home says so
        shop.stop();
        // Clearing APPDATA forces the home to fetch the feed, which fails now that the shop is
        // stopped.
        prefs("APPDATA").edit().clear().commit();
        launch(HomeActivity.class, new Intent());
        // Every dialog shown so far must be closed, not just the latest, since more than one
        // loading dialog may have opened.
        waitUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    return false;
                }
            }
            return true;
        });
        assertEquals(app().getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheHomeBeforeTheShopAnswersDropsTheAnswers() {
        // the shop's answers wait while the test holds it
        synchronized (shop) {
            // The activity runs through to destroy before the shop can answer.
            Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().pause().stop().destroy();
        }
        // Once the monitor is released, idling lets the held answers arrive at the destroyed
        // activity; the test passes as long as nothing throws.
        idle(1000);
    }

    /**
     * The user's pull: SwipeRefreshLayout hands the pull to its listener at the end of a view
     * animation that only a drawn frame finishes, which this host does not draw; the listener is
     * called as that frame would.
     */
    private static void pullDown(SwipeRefreshLayout pull) {
        try {
            // The field is private to SwipeRefreshLayout; if it is renamed, the lookup fails and
            // surfaces as an AssertionError.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
