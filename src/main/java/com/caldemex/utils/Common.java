package com.caldemex.utils;

public interface Common {
    /** How many times a request that timed out is sent again before its screen gives up. */
    int TIMEOUT_RETRIES = 1;

    /**
     * Callback that receives the one-time code once it has been obtained.
     */
    interface OTPListener {
        void onOTPReceived(String otp);
    }
}
