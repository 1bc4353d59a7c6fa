package com.caldemex;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.caldemex.activity.SelectPincodeActivity;
import com.caldemex.activity.SelectedProductActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What the product page, add-on and cart tests share: the product page run to Add to cart or Buy now. */
public abstract class ProductTestBase extends AppTest {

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
}
