package com.caldemex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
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

    @Before
    public void startShop() throws Exception {
        shop = ShopServer.start(ShopServer.DEFAULT_PORT);
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void stopShop() {
        shop.stop();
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
}
