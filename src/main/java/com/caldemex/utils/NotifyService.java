package com.caldemex.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.caldemex.R;
import com.caldemex.activity.FirstActivity;

/**
 * Receives MyApp's reminder alarms (extras "type" = first, cart or order, and "fid") and posts the
 * notification with the texts of that type from the NOTIFICATION preferences. A tap opens the app.
 */
public class NotifyService extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("type");
        String prefix = "first".equals(type) ? "ft_" : type + "_";
        int id = intent.getIntExtra("fid", 0);
        SharedPreferences sp = context.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);
        // A cart or order reminder is posted only while its flag still holds: an order since the
        // alarm was set disarms the cart one, its payment the order one. Either way the flag and
        // MyApp's "already" flag are cleared, so the next product or order arms it again.
        String flag = "cart".equals(type) ? "searchNset" : "order".equals(type) ? "orderNset" : null;
        if (flag != null) {
            boolean armed = sp.getBoolean(flag, false);
            sp.edit().putBoolean(flag, false).putBoolean("cart".equals(type) ? "alreadySerchNset" : "alreadyOrderNset", false).apply();
            if (!armed) {
                return;
            }
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("reminders", "Reminders", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(context, FirstActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent tap = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE);
        manager.notify(id, new NotificationCompat.Builder(context, "reminders")
                .setSmallIcon(R.drawable.main_logo)
                .setContentTitle(sp.getString(prefix + "title", ""))
                .setContentText(sp.getString(prefix + "msg", ""))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
    }
}
