/*
 * Sets up process-wide behaviour at application start: it reads the install referrer, starts
 * OneSignal, empties the APPDATA preferences and fetches notification texts from the API into the
 * NOTIFICATION preferences. A main-thread loop then ticks every second for the life of the
 * process. While the app's process is in the foreground, the loop watches connectivity and opens
 * NoInternetActivity when offline; otherwise it calls the three reminder schedulers. Each
 * scheduler is gated by flags in NOTIFICATION and latches its own flag, so it arms a NotifyService
 * alarm at most once until that flag is cleared. The public JSON_PARSE_DATA_AFTER_WEBCALL methods
 * take API arrays and preload their images into Glide's disk cache.
 */
package com.caldemex.utils;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.caldemex.R;
import com.caldemex.activity.NoInternetActivity;
import com.caldemex.model.BlockData;
import com.caldemex.model.CurrentUser;
import com.onesignal.OneSignal;

import java.io.BufferedInputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApp extends Application {

    CurrentUser user;
    SharedPreferences.Editor editor,edit;
    RequestQueue bestQueue,bQueue,nQueue,dcQueue,sdQueue,hpcQueue,lQueue,notQueue,ofrQueue,sliQueue,delQueue,dealQueue;
    JsonObjectRequest bestrequest,brequest,nrequest,notrequest,dcrequest,hpcrequest,lrequest,ofrrequest,sdrequest,slirequest,delrequest,dealrequest;
    SharedPreferences sp;
    boolean noInternetShown=false;
    int count=0;
    /**
     * Kept in a field so the asynchronous listener below can fetch the referrer and end the
     * connection on the same client.
     */
    InstallReferrerClient referrerClient;
    SharedPreferences sharedPreferences;
    UserLocalStore userLocalStore;

    @Override
    public void onCreate() {
        super.onCreate();
        // The INSTALL file keeps the referrer under REF. INSTALLFIRST defaults to true and is set
        // false only after a successful read. A start where the service is unsupported,
        // unavailable or throws leaves it true, so the lookup runs again on the next process
        // start.
        SharedPreferences sp = getSharedPreferences("INSTALL", Context.MODE_PRIVATE);
        SharedPreferences.Editor installeditor = sp.edit();
        if(sp.getBoolean("INSTALLFIRST", true)) {
            referrerClient = InstallReferrerClient.newBuilder(this).build();
            // startConnection returns at once; the outcome arrives later in
            // onInstallReferrerSetupFinished.
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established.
                            Log.d("install","Connection established.");
                            ReferrerDetails response = null;
                            try {
                                response = referrerClient.getInstallReferrer();
                                String res=response.getInstallReferrer();
                                // REF and the cleared flag go out in one apply, so the flag never
                                // flips without the referrer being saved.
                                installeditor.putString("REF", res);
                                installeditor.putBoolean("INSTALLFIRST", false);
                                installeditor.apply();
                                Log.d("install url",res);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            // API not available on the current Play Store app.
                            Log.d("install","API not available on the current Play Store app.");
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            Log.d("install","Connection couldn't be established.");
                            // Connection couldn't be established.
                            break;
                    }
                    // Whatever the result, the connection is not needed any more.
                    referrerClient.endConnection();
                }
                // A dropped connection is ignored and nothing reconnects in this process.
                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        }

        OneSignal.initWithContext(this);
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");

        // The Handler is bound to the thread running onCreate, which is the main thread, so every
        // tick below runs there.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Rescheduling first keeps a one-second cadence; the loop has no exit and runs for
                // the whole process lifetime.
                handler.postDelayed(this,1000);
                if (isAppRunning(getApplicationContext(), getPackageName())) {
                    // The app counts as foreground only when its process is at
                    // IMPORTANCE_FOREGROUND; a merely visible process takes the else branch.
                    if (isAppOnForeground(getApplicationContext(), getPackageName())) {
                        if(!isNetworkAvailable()) {
                            // The noInternetShown flag latches after NoInternetActivity opens, so it
                            // opens once per outage. A later connected foreground tick resets the
                            // flag.
                            if (noInternetShown==false) {
                                noInternetShown = true;
                                Intent intent = new Intent(getApplicationContext(), NoInternetActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }else {
                            noInternetShown=false;
                        }
                    } else {
                        // These are called on every background tick. Once a scheduler has armed
                        // its alarm, its preference latch turns later calls into a read of the
                        // flags with no new alarm.
                        setFirstNotificaton();
                        setCartNotificaton();
                        setOrderNotificaton();
                    }
                }
            }
        });
        // APPDATA is wiped on every process start, so anything stored there lasts for one process
        // lifetime only.
        sharedPreferences = getSharedPreferences("APPDATA", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
        // The queue's cache is cleared and the request is marked not to cache, so each start asks
        // the server afresh instead of reusing a stored response.
        notQueue = Volley.newRequestQueue(getApplicationContext());
        notQueue.getCache().clear();
        // The endpoint is the api string resource with notification appended.
        String notification_url = getResources().getString(R.string.api) + "notification";
        notrequest = new JsonObjectRequest(Request.Method.GET,notification_url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("notification ",response.toString()+"*******************************");
                // All nine getString calls run before apply. If any key is missing, the
                // JSONException skips apply, so NOTIFICATION keeps its previous texts rather than
                // a partial set.
                SharedPreferences sp = getSharedPreferences("NOTIFICATION",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor=sp.edit();
                try {
                    try {
                        // Opens a stream to a fixed image address only to log it. Any failure is
                        // caught here, so the texts below are stored regardless.
                        URL url = new URL("http://bakery.example/uploads/slider_image/202101131145381673964338__2.webp");
                        BufferedInputStream bf=new BufferedInputStream(url.openConnection().getInputStream());
                        Log.d("cart image",bf+"/////////////////");
                    } catch(Exception e) {
                        Log.d("cart image","Error-----------------------------");
                        e.printStackTrace();
                    }
                    editor.putString("cart_title",response.getString("cart_notification_title"));
                    editor.putString("cart_msg",response.getString("cart_notification_msg"));
                    editor.putString("cart_img",response.getString("cart_notification_img_url"));
                    editor.putString("ft_title",response.getString("first_time_notification_title"));
                    editor.putString("ft_msg",response.getString("first_time_notification_msg"));
                    editor.putString("ft_img",response.getString("first_time_notification_img_url"));
                    editor.putString("order_title",response.getString("unpaid_order_notification_title"));
                    editor.putString("order_msg",response.getString("unpaid_order_notification_msg"));
                    editor.putString("order_img",response.getString("unpaid_order_notification_img_url"));
                    editor.apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        },
                new Response.ErrorListener() {
                    // The counter starts at 0 and is shared by all retries, because the same
                    // request and listener are re-queued. With TIMEOUT_RETRIES at 1, the first
                    // timeout checks 0 < 1 and resends. The second checks 1 < 1 and stops, so at
                    // most two sends occur.
                    int timeouts;

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Notificaiton Error", "error" + error.getMessage());
                        // Only timeouts are retried, up to Common.TIMEOUT_RETRIES times. The same
                        // request object is re-queued.
                        if(error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES)     {
                            notrequest.setShouldCache(false);
                            notQueue.add(notrequest);
                        }
                    }
                });
        notrequest.setShouldCache(false);
        notQueue.add(notrequest);
    }

    /**
     * getActiveNetworkInfo gives null when there is no default network, which counts as offline,
     * the same as a known but disconnected network.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm=(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nw=cm.getActiveNetworkInfo();
        return nw != null && nw.isConnected();
    }

    /**
     * Matches a process whose name equals the package exactly, so a separate process named
     * package:suffix does not count. A null process list means not running.
     */
    public static boolean isAppRunning(final Context context, final String packageName) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

        if (procInfos != null)
        {
            for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                if (processInfo.processName.equals(packageName)) {

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True only for a process named exactly as the package at IMPORTANCE_FOREGROUND. A visible or
     * background process gives false, and so does a null process list.
     */
    private boolean isAppOnForeground(Context context, String appPackageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(appPackageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Preloads at most the first six elements into Glide's disk cache only, skipping memory, at
     * immediate priority and stored as PNG; a ten-element array loads indices 0 to 5. Per element
     * it tries category_other_image, then sub_category_other_image if that attempt throws
     * anything, then inner_category_other_image from the outer catch. When all three fail, the
     * element is skipped silently.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALLhomepage(JSONArray arr) {
        int count=arr.length();
        if(count>6)
            count=6;
        for (int i = 0; i < count; i++) {
            JSONObject json = null;
            try {
                json = arr.getJSONObject(i);
                try{
                    Glide.with(this).load(json.getString("category_other_image")).priority(Priority.IMMEDIATE).skipMemoryCache(true).encodeFormat(Bitmap.CompressFormat.PNG)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .preload();
                }catch (Exception e) {
                    Glide.with(this).load(json.getString("sub_category_other_image")).priority(Priority.IMMEDIATE).skipMemoryCache(true).encodeFormat(Bitmap.CompressFormat.PNG)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .preload();
                }
            } catch (Exception e) {
                try{
                    Glide.with(this).load(json.getString("inner_category_other_image")).priority(Priority.IMMEDIATE).skipMemoryCache(true).encodeFormat(Bitmap.CompressFormat.PNG)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .preload();
                }catch (Exception ex) {

                }
            }
        }
    }
    /**
     * Preloads every element's slider_image with the same Glide settings. An element that is not
     * an object or lacks the key is logged and skipped, and the rest still load.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALLslider(JSONArray arr) {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject json = null;
            try {
                json = arr.getJSONObject(i);
                Glide.with(this).load(json.getString("slider_image")).priority(Priority.IMMEDIATE).skipMemoryCache(true).encodeFormat(Bitmap.CompressFormat.PNG)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .preload();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each element needs block_name, block_image and block_category. The block_category value is a
     * string holding a JSON array, which is parsed here and passed to
     * JSON_PARSE_DATA_AFTER_WEBCALLinnerblock. A missing key or an unparsable category logs the
     * error and moves on to the next block.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALLblock(JSONArray arr) {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject json = null;
            try {
                json = arr.getJSONObject(i);
                BlockData bd=new BlockData(json.getString("block_name"),json.getString("block_image"),json.getString("block_category"));
                try {
                    JSONArray jarr=new JSONArray(bd.getBlockCategory());
                    JSON_PARSE_DATA_AFTER_WEBCALLinnerblock(jarr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only index 0 is preloaded; later elements are parsed but load nothing. For the first
     * element, category_image, sub_category_image, inner_category_image and product_image are
     * tried in order, moving on whenever getString throws. An element holding only product_image
     * fails three times and then loads it. If none exist, nothing loads and nothing is logged.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALLinnerblock(JSONArray arr) {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject json = null;
            try {
                json = arr.getJSONObject(i);
                if(i==0)
                {
                    try{
                        Glide.with(this).load(json.getString("category_image")).priority(Priority.IMMEDIATE).skipMemoryCache(true).encodeFormat(Bitmap.CompressFormat.PNG)
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .preload();
                    }catch (JSONException e) {
                        try{
                            Glide.with(this).load(json.getString("sub_category_image")).priority(Priority.IMMEDIATE).skipMemoryCache(true).encodeFormat(Bitmap.CompressFormat.PNG)
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .preload();
                        }catch (JSONException ex) {
                            try{
                                Glide.with(this).load(json.getString("inner_category_image")).priority(Priority.IMMEDIATE).skipMemoryCache(true).encodeFormat(Bitmap.CompressFormat.PNG)
                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                        .preload();
                            }catch (JSONException exc) {
                                try{
                                    Glide.with(this).load(json.getString("product_image")).priority(Priority.IMMEDIATE).skipMemoryCache(true).encodeFormat(Bitmap.CompressFormat.PNG)
                                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                            .preload();
                                }catch (JSONException ie) {

                                }

                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Preloads product_image for every element through the application context; a bad element is
     * logged and skipped.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALLdeal(JSONArray arr) {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject json = null;
            try {
                json = arr.getJSONObject(i);
                Glide.with(getApplicationContext()).load(json.getString("product_image")).priority(Priority.IMMEDIATE).skipMemoryCache(true).encodeFormat(Bitmap.CompressFormat.PNG)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .preload();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Same as the deal preload but capped at the first 20 elements, so a 35-element array loads
     * indices 0 to 19.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALLbest(JSONArray arr) {
        int count=arr.length();
        if(count>20)
            count=20;
        for (int i = 0; i < count; i++) {
            JSONObject json = null;
            try {
                json = arr.getJSONObject(i);
                Glide.with(getApplicationContext()).load(json.getString("product_image")).priority(Priority.IMMEDIATE).skipMemoryCache(true).encodeFormat(Bitmap.CompressFormat.PNG)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .preload();
                if(i==19)
                    break;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Schedules the first-time reminder only while firstNset and alreadyLogin are both false. It
     * sets firstNset before arming, so the reminder is scheduled once until that flag is cleared.
     * The millisecond clock cast to int serves as both the request code and the fid extra.
     */
    public void setFirstNotificaton() {
        SharedPreferences sp=getSharedPreferences("NOTIFICATION",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        if(!sp.getBoolean("firstNset",false) && !sp.getBoolean("alreadyLogin",false)) {
            Log.d("set first","done");
            editor.putBoolean("firstNset", true);
            editor.apply();
            int id = (int) System.currentTimeMillis();
            Intent intent = new Intent(this, NotifyService.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type","first");
            intent.putExtra("fid",id);
            // Clears any alarm already registered for an equal intent under this request code. An
            // exception here is logged and scheduling still goes ahead.
            try {
                PendingIntent sender = PendingIntent.getBroadcast(this, id, intent, 0);
                AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
                alarm.cancel(sender);
            }catch (Exception e){
                e.printStackTrace();
            }

            // The alarm fires as a broadcast to NotifyService two minutes from now on the wall
            // clock, waking the device if it sleeps.
            PendingIntent sender = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MINUTE,2);
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), 0, sender);
        }
    }
    /**
     * Runs only after searchNset is true and while alreadySerchNset is false, latching the latter
     * first. The +1 keeps its request code apart from the first-time reminder, which the same tick
     * may compute in the same millisecond.
     */
    public void setCartNotificaton() {
        SharedPreferences sp=getSharedPreferences("NOTIFICATION",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        if(sp.getBoolean("searchNset",false) && !sp.getBoolean("alreadySerchNset",false)) {
            Log.d("set cart","done");
            editor.putBoolean("alreadySerchNset", true);
            editor.apply();
            int id = (int) System.currentTimeMillis()+1;
            Intent intent = new Intent(this, NotifyService.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type", "cart");
            intent.putExtra("fid",id);
            try {
                PendingIntent sender = PendingIntent.getBroadcast(this, id, intent, 0);
                AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
                alarm.cancel(sender);
            }catch (Exception e){
                e.printStackTrace();
            }
            // Armed five minutes ahead, against two for the first-time reminder.
            PendingIntent sender = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MINUTE,5);
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), 0, sender);
        }
    }
    /**
     * Mirrors the cart scheduler, with orderNset as the trigger and alreadyOrderNset as the latch.
     * The +2 offset keeps its request code distinct from the other two when all three share a
     * millisecond.
     */
    public void setOrderNotificaton() {
        SharedPreferences sp=getSharedPreferences("NOTIFICATION",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        if(sp.getBoolean("orderNset",false) && !sp.getBoolean("alreadyOrderNset",false)) {
            Log.d("set order","done");
            editor.putBoolean("alreadyOrderNset", true);
            editor.apply();
            int id = (int) System.currentTimeMillis()+2;
            Intent intent = new Intent(this, NotifyService.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type","order");
            intent.putExtra("fid",id);
            try {
                PendingIntent sender = PendingIntent.getBroadcast(this, id, intent, 0);
                AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
                alarm.cancel(sender);
            }catch (Exception e){
                e.printStackTrace();
            }

            PendingIntent sender = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MINUTE,5);
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), 0, sender);
        }
    }
}
