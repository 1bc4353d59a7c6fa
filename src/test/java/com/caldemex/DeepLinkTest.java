/*
 * Drives DeepLinkActivity with VIEW intents for web links and checks which screen it starts and
 * with which extras. Every link goes through open(), which clears the record of started
 * activities, sets the activity up with that link and returns the next started intent, so each
 * assertion sees only that link's screen. The second test also covers a launch with no data and a
 * stopped shop. It counts Volley threads before and after to show the failed request leaves none
 * running once the activity is destroyed.
 */
package com.caldemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.caldemex.activity.DeepLinkActivity;
import com.caldemex.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Web links: each kind opens its screen once the shop's data is stored again. */
public class DeepLinkTest extends BrowseTestBase {

    @Test
    public void homeProductAndCategoryLinksOpenTheirScreens() {
        assertOpens(HomeActivity.class, open("http://shop.example/home"));
        for (String key : new String[]{"DC", "HPC", "SLIDER", "BLOCK", "DEAL", "BS", "SD", "OFR", "NUMBER", "LINK"}) {
            // A home link also makes the activity store the shop data under APPDATA; each listed
            // key must be present once the home has opened.
            assertTrue(key, prefs("APPDATA").contains(key));
        }

        Intent product = open("http://shop.example/product?pid=101");
        assertProductPage(product, "101");
        assertEquals("deep", product.getStringExtra("FROM"));

        assertEquals("CAT", open("http://shop.example/category?cat=4").getStringExtra("TYPE"));
        assertEquals("SUB", open("http://shop.example/category?sub=21").getStringExtra("TYPE"));
        Intent inner = open("http://shop.example/category?inr=111");
        assertList(inner, "INNER", "111", null);
        assertEquals("deep", inner.getStringExtra("FROM"));
        assertEquals(Arrays.asList("Chocolate Truffle Cake", "Belgian Chocolate Cake"), names(openList(inner)));
    }

    @Test
    public void aLinkWithoutQueryOrDataOpensHomeAndFailedRequestsDoNotHoldALinkUp() {
        assertOpens(HomeActivity.class, open("http://shop.example/home/"));
        forgetStarted();
        // With no intent data at all the activity still falls back to the home screen.
        Robolectric.buildActivity(DeepLinkActivity.class).setup();
        assertOpens(HomeActivity.class, nextStarted());

        // Counted before the shop stops, so the final wait compares against the threads that
        // existed before this failing request.
        long threads = volleyThreads();
        shop.stop();
        forgetStarted();
        ActivityController<DeepLinkActivity> link = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example/product?pid=101"))).setup();
        // The product page opens from the pid even though the request fails, and the try-again
        // toast follows.
        assertProductPage(nextStarted(), "101");
        assertEquals(app().getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
        // Destroying the activity lets its request queue end; the wait then needs the Volley
        // thread count back at or below the earlier value.
        link.destroy();
        waitUntil(() -> volleyThreads() <= threads);
    }

    /** Live threads of Volley's request queues. */
    private static long volleyThreads() {
        // Threads are matched by their class's package, so every Volley thread type counts.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().startsWith("com.android.volley.")).count();
    }

    /** The link as the browser hands it to the app; the screen the app opens for it. */
    private static Intent open(String link) {
        // Clearing first means nextStarted() returns the intent this link caused, not one left
        // over from an earlier launch.
        forgetStarted();
        Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        return nextStarted();
    }
}
