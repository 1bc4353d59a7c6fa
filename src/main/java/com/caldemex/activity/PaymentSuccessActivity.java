package com.caldemex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldemex.R;

/**
 * Shown after a paid (or cash on delivery) order. Every way out starts a fresh task from Home, so
 * back never returns into the payment flow.
 */
public class PaymentSuccessActivity extends AppCompatActivity {

    ImageView back;
    Button myOrders, home;

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Payment Success");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_success);
        // The order is paid (or cash on delivery): its unpaid-order reminder is disarmed.
        getSharedPreferences("NOTIFICATION", MODE_PRIVATE).edit().putBoolean("orderNset", false).apply();

        back = findViewById(R.id.backinpaymentsuccess);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        myOrders = findViewById(R.id.myordersinpaymentsuccess);
        myOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivities(new Intent[]{homeIntent(), new Intent(getApplicationContext(), MyOrderActivity.class)});
                finish();
            }
        });
        home = findViewById(R.id.homeinpaymentsuccess);
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Home as the root of a new task: the cart, address and payment screens below are cleared.
     */
    public Intent homeIntent() {
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    public void onBackPressed() {
        startActivity(homeIntent());
        finish();
    }
}
