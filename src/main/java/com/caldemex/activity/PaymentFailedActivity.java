/*
 * Offers two exits. The back arrow and Try again both just pop this screen, while My Orders
 * rebuilds the task with Home as its root and MyOrderActivity on top.
 */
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
 * Shown when a payment did not go through. Back returns to the payment options to try again;
 * My Orders starts a fresh task (Home, then My Orders), where the unpaid order has its pay button.
 */
public class PaymentFailedActivity extends AppCompatActivity {

    ImageView back;
    Button myOrders, tryAgain;

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Payment Failed");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_failed);

        back = findViewById(R.id.backinpaymentfailed);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        tryAgain = findViewById(R.id.tryagaininpaymentfailed);
        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        myOrders = findViewById(R.id.myordersinpaymentfailed);
        myOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent home = new Intent(getApplicationContext(), HomeActivity.class);
                // NEW_TASK with CLEAR_TASK empties the task before Home becomes its root.
                // startActivities then stacks MyOrderActivity above Home, so back from My Orders
                // lands on Home.
                home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivities(new Intent[]{home, new Intent(getApplicationContext(), MyOrderActivity.class)});
                // Closes this screen explicitly after the relaunch.
                finish();
            }
        });
    }
}
