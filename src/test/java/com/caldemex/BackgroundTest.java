/*
 * Drives MyApp's background work through the Robolectric shadows. It restarts the app by calling
 * MyApp.onCreate again, sets the process importance that the ActivityManager shadow reports, and
 * fires scheduled alarms by hand to see which notification each one posts. The reminder test
 * watches keys the app writes to the NOTIFICATION preferences (order_msg, alreadySerchNset,
 * alreadyOrderNset) to know when the texts have loaded and the reminders have been armed. The
 * offline test switches the active network between null and the saved one while it changes
 * importance. The referrer test installs a fake store package whose binder answers the referrer
 * call, then checks that the stored value reaches the shop at sign-up.
 */
package com.caldemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Process;
import android.widget.EditText;

import com.caldemex.activity.FirstActivity;
import com.caldemex.activity.HomeActivity;
import com.caldemex.activity.MainActivity;
import com.caldemex.activity.NoInternetActivity;
import com.caldemex.activity.PaymentOptionActivity;
import com.caldemex.activity.PaymentSuccessActivity;
import com.caldemex.utils.MyApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Collections;

/** MyApp's background jobs: the reminders, the offline notice and the install referrer. */
public class BackgroundTest extends ProductTestBase {

    @Test
    public void remindersArmInTheBackgroundAndPostTheShopTexts() throws Exception {
        // Restarting the app loads the shop texts, and order_msg in NOTIFICATION shows that they
        // have arrived. The wait of just over a second gives anything the app would arm in the
        // foreground its chance before the check that no alarm is scheduled.
        restartApp();
        waitUntil(() -> prefs("NOTIFICATION").contains("order_msg"));
        idle(1100);
        assertTrue("nothing is armed in the foreground", alarms().getScheduledAlarms().isEmpty());

        // Reminders are expected only once the process reports background importance; fire then
        // waits for an armed alarm with the given type extra.
        importance(RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
        Notification first = fire("first");
        assertEquals("Welcome to Caldemex", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Use code CAKE15 for 15% off your first cake.", first.extras.getString(Notification.EXTRA_TEXT));
        // Sending the notification's content intent must open FirstActivity, which nextStarted
        // waits for.
        first.contentIntent.send();
        assertEquals(FirstActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Putting a product in the cart is what arms the cart reminder.
        toAddOns("101", "411001", R.id.spaddtocart);
        assertEquals("Your cart misses you", fire("cart").extras.getString(Notification.EXTRA_TITLE));

        // The order reminder needs a logged-in user, and opening the payment options with this
        // ORDER body arms it. MIN is passed along with it as the screen receives it.
        logIn();
        String order = "{\"user_id\":\"1\",\"total_order_amount\":\"599\",\"sender_info\":{\"full_name\":\"Asha Verma\","
                + "\"email\":\"asha@example.com\",\"mobile_number\":\"9876543210\"},\"order\":[{\"product_id\":\"101\","
                + "\"pincode\":\"411001\",\"shipping_address_id\":\"1\",\"delivery_date\":\"2026-12-20\",\"product_qty\":\"1\"}]}";
        launch(PaymentOptionActivity.class, new Intent(app(), PaymentOptionActivity.class).putExtra("ORDER", order).putExtra("MIN", "2000"));
        assertEquals("Complete your order", fire("order").extras.getString(Notification.EXTRA_TITLE));

        // a reminder that has been shown is armed again by the next product put in the cart,
        // but posts nothing once an order is made; nor does the order's once it is paid
        toAddOns("112", "411001", R.id.spaddtocart);
        // Waiting on alreadySerchNset shows that the cart reminder was armed again before the
        // order is made and paid.
        waitUntil(() -> prefs("NOTIFICATION").getBoolean("alreadySerchNset", false));
        launch(PaymentOptionActivity.class, new Intent(app(), PaymentOptionActivity.class).putExtra("ORDER", order).putExtra("MIN", "2000"));
        waitUntil(() -> prefs("NOTIFICATION").getBoolean("alreadyOrderNset", false));
        // Reaching the payment success screen must clear both flags, so firing either reminder
        // posts nothing and fire returns null.
        launch(PaymentSuccessActivity.class, new Intent());
        assertNull(fire("cart"));
        assertNull(fire("order"));
        assertFalse(prefs("NOTIFICATION").getBoolean("alreadySerchNset", true));
        assertFalse(prefs("NOTIFICATION").getBoolean("alreadyOrderNset", true));
    }

    @Test
    public void theHomeAsksOnceForThePermissionThatRemindersNeed() {
        // With the notification permission denied, the first home launch must start the system
        // permission request naming POST_NOTIFICATIONS alone.
        shadowOf((Application) app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launch(HomeActivity.class, new Intent());
        Intent request = nextStarted();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // A second launch must not ask again; the loop drains every started screen and checks that
        // none is a permission request.
        launch(HomeActivity.class, new Intent());
        idle(100);
        for (Intent next; (next = shadowOf((Application) app()).getNextStartedActivity()) != null; ) {
            assertNotEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next.getAction());
        }
    }

    @Test
    public void offlineNoticeOpensOncePerOutageAndClosesWhenOnline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored; a null active network is how the
        // shadow reports being offline.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        importance(RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
        // Over a second offline in the background must start no screen.
        idle(1100);
        assertNull("no notice in the background", shadowOf((Application) app()).getNextStartedActivity());

        // Coming to the foreground while still offline opens NoInternetActivity; follow fails if
        // any other screen opens.
        importance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        NoInternetActivity notice = follow(NoInternetActivity.class);
        // Another second offline must not open a second notice for the same outage.
        idle(1100);
        assertNull("once per outage", shadowOf((Application) app()).getNextStartedActivity());
        assertFalse(notice.isFinishing());

        // Restoring the network must finish the notice. After a further wait, losing it again
        // counts as a new outage and opens a new notice.
        shadowOf(cm).setActiveNetworkInfo(online);
        waitUntil(notice::isFinishing);
        idle(1100);
        shadowOf(cm).setActiveNetworkInfo(null);
        follow(NoInternetActivity.class);
    }

    @Test
    public void installReferrerIsStoredOnceAndSentAtRegistration() {
        // A one-element array so the binder can count how many times the referrer service is
        // asked.
        int[] asked = {0};
        playStore(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Answers as the referrer service does over AIDL. It checks the interface token
                // and reads the request bundle, where a leading 0 int marks null. The reply
                // carries no exception, then a 1 marking a present bundle, then the bundle holding
                // install_referrer.
                data.enforceInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
                Bundle request = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                assertEquals("com.caldemex", request.getString("package_name"));
                asked[0]++;
                Bundle details = new Bundle();
                details.putString("install_referrer", "ASHA500");
                reply.writeNoException();
                reply.writeInt(1);
                details.writeToParcel(reply, 0);
                return true;
            }
        });
        // The first restart reads the referrer and stores it under REF in INSTALL; the second
        // restart must not query the service again.
        restartApp();
        assertEquals("ASHA500", prefs("INSTALL").getString("REF", ""));
        restartApp();
        assertEquals("read once", 1, asked[0]);

        // The from extra forsignup opens MainActivity on its sign-up form, and the fields are then
        // filled in as a new user would.
        MainActivity main = launch(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("from", "forsignup"));
        ((EditText) main.findViewById(R.id.firstname_reg)).setText("Ravi");
        ((EditText) main.findViewById(R.id.lastname_reg)).setText("Kumar");
        ((EditText) main.findViewById(R.id.mobile_reg)).setText("9123456780");
        ((EditText) main.findViewById(R.id.email_reg)).setText("ravi@example.com");
        ((EditText) main.findViewById(R.id.pass_reg)).setText("ravi1234");
        ((EditText) main.findViewById(R.id.cpass_reg)).setText("ravi1234");
        main.findViewById(R.id.signup_btn).performClick();
        // The shop server records the new user on registration; once referral_code is set, the
        // sign-up request has arrived.
        waitUntil(() -> shop.userValue("ravi@example.com", "referral_code") != null);
        assertEquals("ASHA500", shop.userValue("ravi@example.com", "referral_code"));
    }

    /** The host starts the app's process again: MyApp.onCreate runs with the shop (and any Play Store) in place. */
    private static void restartApp() {
        ((MyApp) app()).onCreate();
    }

    private static void importance(int importance) {
        // Makes this process the only one listed, with the given importance, which is how the
        // app's foreground and background checks see it.
        RunningAppProcessInfo process = new RunningAppProcessInfo(app().getPackageName(), Process.myPid(), null);
        process.importance = importance;
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(process));
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Waits for MyApp to arm the reminder of this type, fires its alarm, and returns the notification posted (null if none). */
    private static Notification fire(String type) throws Exception {
        // An array so the lambda can hand back the alarm it finds. Each pass scans every scheduled
        // alarm for a saved intent whose type extra matches.
        ScheduledAlarm[] armed = new ScheduledAlarm[1];
        waitUntil(() -> {
            for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
                if (type.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("type"))) {
                    armed[0] = alarm;
                    return true;
                }
            }
            return false;
        });
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling every notification first means any notification found afterwards was posted
        // by this alarm.
        nm.cancelAll();
        // The notification id comes from the fid extra of the alarm's intent, 0 if absent. Idling
        // 100 ms after firing lets the post happen before the lookup, which gives null when
        // nothing was posted.
        int id = shadowOf(armed[0].operation).getSavedIntent().getIntExtra("fid", 0);
        alarms().fireAlarm(armed[0]);
        idle(100);
        return shadowOf(nm).getNotification(id);
    }

    /** Plays the Play Store: its package, the referrer service the client resolves, and the binder it binds. */
    private static void playStore(Binder referrerService) {
        // The install referrer client needs three things: the store package installed, a service
        // that resolves for its bind action, and a binder for that component. The steps below
        // register each of these with the shadows.
        ComponentName name = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo store = new PackageInfo();
        store.packageName = name.getPackageName();
        store.versionCode = 80837300;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = name.getPackageName();
        shadowOf(app().getPackageManager()).installPackage(store);
        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = new ServiceInfo();
        resolved.serviceInfo.packageName = name.getPackageName();
        resolved.serviceInfo.name = name.getClassName();
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(name), resolved);
        shadowOf((Application) app()).setComponentNameAndServiceForBindService(name, referrerService);
        // Binding then calls onServiceConnected directly instead of through the looper, so the
        // referrer answer needs no extra idling.
        shadowOf((Application) app()).setBindServiceCallsOnServiceConnectedDirectly(true);
    }
}
