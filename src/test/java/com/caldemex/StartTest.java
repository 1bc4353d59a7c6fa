/*
 * Launches the splash FirstActivity and follows the intent it starts to HomeActivity. It then
 * checks the APPDATA and DELIVERY prefs the splash filled and the five home tabs. A long idle at
 * the end must leave no further start, which shows home is opened only once.
 */
package com.caldemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.caldemex.activity.FirstActivity;
import com.caldemex.activity.HomeActivity;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The start: the splash fetches the shop's data, stores it where its readers look, then opens home once. */
public class StartTest extends AppTest {

    @Test
    public void splashStoresTheShopDataAndOpensHomeOnce() throws Exception {
        Robolectric.buildActivity(FirstActivity.class).setup();
        HomeActivity home = follow(HomeActivity.class);

        // Each of these APPDATA keys must be present; the key is used as the assertion message so
        // a failure names the missing one.
        for (String key : new String[]{"DC", "HPC", "SLIDER", "BLOCK", "DEAL", "BS", "SD", "OFR", "NUMBER", "LINK"}) {
            assertTrue(key, prefs("APPDATA").contains(key));
        }
        assertTrue(new JSONObject(prefs("DELIVERY").getString("DELIVERYINFO", "")).has("delivery"));
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());

        // Runs delayed work long enough that a second start of home, if one were posted, would be
        // recorded.
        idle(4000);
        assertNull("home opens once", shadowOf((Application) app()).getNextStartedActivity());
    }
}
