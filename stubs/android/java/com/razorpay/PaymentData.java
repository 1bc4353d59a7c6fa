// Stand-in for Razorpay's PaymentData (com.razorpay): order id, payment id and signature of a
// payment, with the getters the app calls. The public constructor lets a test build the data it
// hands to the activity's onPaymentSuccess itself.
package com.razorpay;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentData {

    private final String orderId;
    private final String paymentId;
    private final String signature;

    public PaymentData(String orderId, String paymentId, String signature) {
        this.orderId = orderId;
        this.paymentId = paymentId;
        this.signature = signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getSignature() {
        return signature;
    }

    public JSONObject getData() {
        JSONObject data = new JSONObject();
        try {
            data.put("razorpay_order_id", orderId);
            data.put("razorpay_payment_id", paymentId);
            data.put("razorpay_signature", signature);
        } catch (JSONException e) {
            // keys are plain strings; nothing to do
        }
        return data;
    }
}
