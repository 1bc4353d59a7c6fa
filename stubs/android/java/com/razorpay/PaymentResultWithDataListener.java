// Stand-in for Razorpay's PaymentResultWithDataListener (com.razorpay): the result callbacks that
// the paying activity implements.
package com.razorpay;

public interface PaymentResultWithDataListener {

    void onPaymentSuccess(String razorpayPaymentId, PaymentData paymentData);

    void onPaymentError(int code, String response, PaymentData paymentData);
}
