/*
 * Carries one order's nine values as strings, set once by the constructor and exposed through
 * read-only getters. Nothing is parsed or checked here, so totals, dates and statuses stay in the
 * text form they were given, and callers do any conversion.
 */
package com.caldemex.model;

/** One order in My Orders, as the shop server lists it. */
public class OrderData {
    String oId;
    String oNo;
    String grandTotal;
    String date;
    String paymentStatus;
    String payBtn;
    String payment;
    String cancelStatus;
    String discountAmount;

    /**
     * The nine parameters are all Strings matched by position, so a swapped argument at a call
     * site compiles and shows up only in the wrong value on screen.
     */
    public OrderData(String oId, String oNo, String grandTotal, String date, String paymentStatus, String payBtn, String payment, String cancelStatus, String discountAmount) {
        this.oId = oId;
        this.oNo = oNo;
        this.grandTotal = grandTotal;
        this.date = date;
        this.paymentStatus = paymentStatus;
        this.payBtn = payBtn;
        this.payment = payment;
        this.cancelStatus = cancelStatus;
        this.discountAmount = discountAmount;
    }

    /**
     * These getter names keep a lower-case letter after get (getoId, getoNo), and callers must use
     * these exact spellings.
     */
    public String getoId() {
        return oId;
    }

    public String getoNo() {
        return oNo;
    }

    public String getGrandTotal() {
        return grandTotal;
    }

    public String getDate() {
        return date;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public String getPayBtn() {
        return payBtn;
    }

    public String getPayment() {
        return payment;
    }

    public String getCancelStatus() {
        return cancelStatus;
    }

    public String getDiscountAmount() {
        return discountAmount;
    }
}
