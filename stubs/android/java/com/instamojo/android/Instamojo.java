// Stand-in for the Instamojo payment SDK (com.instamojo.android.Instamojo), a billing service that
// cannot be reached here. Written from the app's call sites: getInstance, initialize(context,
// Environment), initiatePayment(activity, orderId, callback) and the InstamojoPaymentCallback the
// activity implements. It answers UNPAID: initiatePayment reports the payment as cancelled through
// the callback's onPaymentCancelled(), posted on the main looper. There is no switch to make it
// answer paid.
package com.instamojo.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class Instamojo {

    private static final String TAG = "Instamojo";
    private static Instamojo instance;

    public enum Environment {
        PRODUCTION
    }

    public interface InstamojoPaymentCallback {
        void onInstamojoPaymentComplete(String orderID, String transactionID, String paymentID, String paymentStatus);

        void onPaymentCancelled();

        void onInitiatePaymentFailure(String errorMessage);
    }

    private Instamojo() {
    }

    public static synchronized Instamojo getInstance() {
        if (instance == null) {
            instance = new Instamojo();
        }
        return instance;
    }

    public void initialize(Context context, Environment environment) {
        Log.i(TAG, "initialize " + environment);
    }

    public void initiatePayment(Activity activity, String orderId, final InstamojoPaymentCallback callback) {
        Log.i(TAG, "initiatePayment order=" + orderId + ": no billing service, payment not completed");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onPaymentCancelled();
            }
        });
    }
}
