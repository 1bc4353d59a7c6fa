package com.caldemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caldemex.model.CurrentUser;
import com.caldemex.utils.UserLocalStore;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import shopstub.ShopServer;

/**
 * Runs the app inside Robolectric (the Android host) against the shop server stand-in, which each
 * test starts with fresh data on the port that R.string.api names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

    protected ShopServer shop;
    private ServerSocket silentShop;

    @Before
    public void startShop() throws Exception {
        shop = ShopServer.start(ShopServer.DEFAULT_PORT);
        Robolectric.setupContentProvider(PicassoProvider.class);
        // the user said yes to notifications before (BackgroundTest asks for them)
        shadowOf((Application) app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopShop() throws Exception {
        shop.stop();
        if (silentShop != null) {
            silentShop.close();
        }
    }

    /** The shop's port takes connections and never answers, so every request times out. */
    protected void silenceShop() throws Exception {
        shop.stop();
        silentShop = new ServerSocket(ShopServer.DEFAULT_PORT);
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Runs the main looper in 10 ms steps, its clock and real time together, until done holds. */
    protected static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle(10);
        }
    }

    /** Lets the app run for ms (its clock and real time). */
    protected static void idle(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The next screen the app starts, waiting for it. */
    protected static Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf((Application) app()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the screen as the host does: created, started and resumed. */
    protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Follows the app to the screen it started next. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Class<T> screen) {
        Intent intent = nextStarted();
        if (!screen.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + screen.getSimpleName() + ", the app opened " + intent.getComponent().getClassName());
        }
        return launch(screen, intent);
    }

    protected static boolean shown(View view) {
        return view != null && view.isShown();
    }

    protected static final String TOKEN = "3f8a1c2e9b7d4a6f8e1c2b3a4d5e6f70";

    /** Asha, the shop's seeded user, is logged in on this device. */
    protected static void logIn() {
        new UserLocalStore(app()).storeUserData(new CurrentUser("1", "Asha", "Verma", "asha@example.com", "9876543210",
                "cake1234", "", "500", "", "", "0", TOKEN));
    }

    /** Forgets the screens opened so far. */
    protected static void forgetStarted() {
        while (shadowOf((Application) app()).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /** Taps the view and returns the screen the app opens for it. */
    protected static Intent tap(View view) {
        forgetStarted();
        assertTrue("tappable", view.performClick());
        return nextStarted();
    }

    protected static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static void type(View parent, int id, String value) {
        ((TextView) parent.findViewById(id)).setText(value);
    }

    protected static void type(Activity screen, int id, String value) {
        ((TextView) screen.findViewById(id)).setText(value);
    }

    /** The item view at position of a list, after a layout pass. */
    protected static View item(RecyclerView list, int position) {
        idle(20);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            list.scrollToPosition(position);
            idle(50);
            holder = list.findViewHolderForAdapterPosition(position);
        }
        return holder.itemView;
    }

    /** Asks the shop server directly, as Asha on another device (test set-up and checks only). */
    protected static JSONObject call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8089/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(("username:" + TOKEN).getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
