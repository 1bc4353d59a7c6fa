// Stand-in for Razorpay's Checkout (com.razorpay), a billing service that cannot be reached here.
// Written from the app's call sites: new Checkout(), setKeyID, setImage, open, preload,
// clearUserData. It answers UNPAID: open() reports the payment as not completed through the
// activity's own PaymentResultWithDataListener.onPaymentError, with code 0 (cancelled) and a
// PaymentData holding the options' order_id and no payment id or signature, posted on the main
// looper. There is no switch to make it answer paid.
package com.razorpay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

public class Checkout {

    private static final String TAG = "Checkout";
    private static final int PAYMENT_CANCELLED = 0;

    private String keyId;

    public Checkout() {
    }

    public static void preload(Context context) {
        Log.i(TAG, "preload");
    }

    public static void clearUserData(Context context) {
        Log.i(TAG, "clearUserData");
    }

    public void setKeyID(String keyId) {
        this.keyId = keyId;
    }

    public void setImage(int drawableRes) {
    }

    public void open(final Activity activity, JSONObject options) {
        final String orderId = options == null ? null : options.optString("order_id", null);
        Log.i(TAG, "open key=" + keyId + " order=" + orderId + ": no billing service, payment not completed");
        if (!(activity instanceof PaymentResultWithDataListener)) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ((PaymentResultWithDataListener) activity).onPaymentError(PAYMENT_CANCELLED,
                        "Payment cancelled", new PaymentData(orderId, null, null));
            }
        });
    }
}
