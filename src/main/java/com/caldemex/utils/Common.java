package com.caldemex.utils;

public interface Common {
    /**
     * Callback that receives the one-time code once it has been obtained.
     */
    interface OTPListener {
        void onOTPReceived(String otp);
    }
}
