/*
 * Polls connectivity on the main thread with a Runnable that re-posts itself. onCreate schedules
 * the first check one second after the layout is set. Each check either finishes the screen or
 * schedules the next one, and onDestroy removes the pending check.
 */
package com.caldemex.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldemex.R;

/**
 * The offline notice that MyApp opens once per outage. It checks the network each second with the
 * same test as MyApp and closes itself as soon as it is connected again.
 */
public class NoInternetActivity extends AppCompatActivity {

    /**
     * Bound to the main looper, so each check and its finish() run on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable check = new Runnable() {
        @Override
        public void run() {
            if (isNetworkAvailable()) {
                finish();
            } else {
                // Re-posting this same Runnable keeps exactly one check pending at a time.
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "No Internet");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet);
        handler.postDelayed(check, 1000);
    }

    @Override
    protected void onDestroy() {
        // Without this removal the Runnable would keep re-posting itself and hold on to the closed
        // activity.
        handler.removeCallbacks(check);
        super.onDestroy();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nw = cm.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, which counts as offline.
        return nw != null && nw.isConnected();
    }
}
