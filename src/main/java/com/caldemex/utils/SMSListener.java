/*
 * Scans each message body in an SMS broadcast for a run of exactly five digits standing on its
 * own, and passes the first match to the listener held in a static field. A screen binds itself
 * before it expects a code and unbinds afterwards; while no listener is bound, codes are dropped.
 */
package com.caldemex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives incoming text messages and hands the 5-digit code of one to the bound listener.
 */
public class SMSListener extends BroadcastReceiver {

    private static Common.OTPListener mListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            // The word boundaries reject longer numbers: "123456" gives no match, while "code
            // 12345." matches 12345.
            Matcher matcher = Pattern.compile("\\b\\d{5}\\b").matcher(message.getMessageBody());
            // Each message of the broadcast is checked in turn, so one broadcast can deliver more
            // than one code.
            if (matcher.find() && mListener != null) {
                mListener.onOTPReceived(matcher.group());
            }
        }
    }

    public static void bindListener(Common.OTPListener listener) {
        mListener = listener;
    }

    public static void unbindListener() {
        mListener = null;
    }
}
