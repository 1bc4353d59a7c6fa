package com.caldemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caldemex.activity.SelectPincodeActivity;
import com.caldemex.activity.SelectedProductActivity;
import com.caldemex.model.CurrentUser;
import com.caldemex.utils.UserLocalStore;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** What the product page, add-on and cart tests share: the product page run to Add to cart or Buy now. */
public abstract class ProductTestBase extends AppTest {

    protected static void logIn() {
        new UserLocalStore(app()).storeUserData(new CurrentUser("1", "Asha", "Verma", "asha@example.com", "9876543210",
                "cake1234", "", "500", "", "", "0", "3f8a1c2e9b7d4a6f8e1c2b3a4d5e6f70"));
    }

    /** Opens the product page with the intent a caller built and waits until the product shows. */
    protected static ActivityController<SelectedProductActivity> productPage(Intent intent) {
        ActivityController<SelectedProductActivity> page = Robolectric.buildActivity(SelectedProductActivity.class, intent).setup();
        Spinner dates = page.get().findViewById(R.id.spdate);
        waitUntil(() -> dates.getCount() > 0);
        return page;
    }

    protected static ActivityController<SelectedProductActivity> productPage(String pid) {
        return productPage(new Intent(app(), SelectedProductActivity.class).putExtra("PID", pid));
    }

    /** Taps the pincode line and returns the pincode screen it opens. */
    protected static ActivityController<SelectPincodeActivity> pincodeScreen(SelectedProductActivity page) {
        forgetStarted();
        page.findViewById(R.id.sppincode).performClick();
        return Robolectric.buildActivity(SelectPincodeActivity.class, nextStarted()).setup();
    }

    /** Types a pincode on the pincode screen and submits it. */
    protected static void submitPincode(SelectPincodeActivity screen, String pincode) {
        ((EditText) screen.findViewById(R.id.pinaddinselected)).setText(pincode);
        screen.findViewById(R.id.submitpin).performClick();
        idle(10);
    }

    /** Back on the product page after the pincode screen closed. */
    protected static void resume(ActivityController<?> screen) {
        screen.pause().resume();
        idle(10);
    }

    /** Runs the product page with a known pincode and the first slot to Add to cart or Buy now; the add-on screen's intent. */
    protected static Intent toAddOns(String pid, String pincode, int button) {
        ActivityController<SelectedProductActivity> page = productPage(pid);
        ActivityController<SelectPincodeActivity> pin = pincodeScreen(page.get());
        submitPincode(pin.get(), pincode);
        assertTrue(pin.get().isFinishing());
        resume(page);
        return tap(page.get().findViewById(button));
    }

    protected static void forgetStarted() {
        while (shadowOf((Application) app()).getNextStartedActivity() != null) {
            // screens opened before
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

    /** Sends JSON to the shop server as another device would (test set-up only). */
    protected static void post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8089/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    /** The shop server's answer to a GET (test checks only). */
    protected static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8089/" + path).openConnection();
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
