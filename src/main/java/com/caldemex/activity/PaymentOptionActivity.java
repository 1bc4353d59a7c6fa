/*
 * Runs the pay step of an order. onCreate reads the order JSON and COD limits from the intent,
 * posts the order through AddOrder unless from is "MO", and loads wallet points from the WALLET
 * preferences or the wallet API to work out totalP. Tapping a payment card calls newRepayment,
 * whose response either finishes the order at once or names a gateway and hands control to
 * RazorpayPayment or InstamojoSDKPayment. The gateway callbacks pass the result to
 * RazorpayResponse or InstamojoResponse, which report it to the server and open the success or
 * failed screen. oid must be set before a card is tapped, and orderId must be set before a gateway
 * result is reported.
 */
package com.caldemex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.instamojo.android.Instamojo;
import com.caldemex.R;
import com.caldemex.model.CurrentUser;
import com.caldemex.utils.Common;
import com.caldemex.utils.LoadingDialog;
import com.caldemex.utils.UserLocalStore;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user pick a payment method for an order, optionally spend wallet points, and hands the
 * charge to Razorpay or Instamojo. This activity is the callback for both gateways. The loading
 * dialog stays up until the wallet and, unless "from" is "MO", the new order have both loaded or
 * failed.
 */
public class PaymentOptionActivity extends AppCompatActivity implements Instamojo.InstamojoPaymentCallback, PaymentResultWithDataListener {


    /**
     * Order body parsed from the ORDER extra; AddOrder posts it unchanged, and onCreate reads
     * total_order_amount and the sender fields from it.
     */
    JSONObject jsonObject;
    CardView cdcv, nbcv, upicv, codcv, walletcv;
    ImageView back;
    TextView totalamount, totalpayable;
    CheckBox checkBox;
    LoadingDialog loadingDialog;
    UserLocalStore userLocalStore;
    CurrentUser user;
    /**
     * Kept as fields because the wallet and response error listeners re-add the same request
     * object to its own queue after a timeout.
     */
    JsonObjectRequest wrequest, addrequest, rrequest, resrequest;
    RequestQueue wQueue, addQueue, rrQueue, resQueue;
    /**
     * totalA is the full order total in rupees, totalP the amount payable after wallet points
     * (never below 10), and wallat the wallet's rupee value, found by integer division of points
     * by points_for_1_rs.
     */
    int totalA = 0, totalP = 0, wallat = 0;
    /**
     * Sent to the repayment and both response endpoints as wallet "yes" or "no"; it becomes true
     * only when the wallet is worth at least 1 rupee or the user ticks the box.
     */
    Boolean walletStatus = false;
    /**
     * Order id returned by the repayment call; the Razorpay and Instamojo result posts send it, so
     * it stays empty until a repayment response has carried a gateway payment.
     */
    String orderId = "";
    /**
     * COD limit from the MIN extra; the COD card is shown only when the order total is at or below
     * it.
     */
    int min = 0;
    Boolean codstatus = false;
    /**
     * oid is the order id sent to repayment: taken from the OID extra, then replaced by AddOrder's
     * response when a new order is posted.
     */
    String oid = "", from = "", email = "", number = "";
    Checkout checkout;
    /**
     * Counts finished loads to decide when to drop the loading dialog: 1 when from is "MO" (only
     * the wallet loads), 2 otherwise (wallet plus AddOrder). Successes and final failures both
     * count.
     */
    int count = 0;

    /**
     * Logs a screen_view analytics event each time the activity comes to the front, not only on
     * first creation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Payment Option selection page");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_option);

        back = findViewById(R.id.backinpaymentoption);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        userLocalStore = new UserLocalStore(PaymentOptionActivity.this);
        user = userLocalStore.getLoggedInUser();

        loadingDialog = new LoadingDialog(PaymentOptionActivity.this);
        loadingDialog.show();

        // One try block covers all these reads, so a JSONException at the sender fields also skips
        // the COD and MIN reads, leaving codstatus false and min 0.
        Intent intent = getIntent();
        try {
            jsonObject = new JSONObject(intent.getStringExtra("ORDER"));
            email = jsonObject.getJSONObject("sender_info").getString("email");
            number = jsonObject.getJSONObject("sender_info").getString("mobile_number");

            codstatus = intent.getBooleanExtra("COD", false);
            min = Integer.parseInt(intent.getStringExtra("MIN"));
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        // Read in its own try so the total is still taken when the sender fields fail; if the
        // order JSON could not be parsed, the NullPointerException is caught and totalA stays 0.
        try {
            totalA = Integer.parseInt(jsonObject.getString("total_order_amount"));

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        oid = intent.getStringExtra("OID");
        from = intent.getStringExtra("from");
        // For "MO" the order already exists: the total comes from the "total" extra and oid from
        // OID. Any other value, null included, posts the order first.
        if (TextUtils.equals(from, "MO")) {
            totalA = Integer.parseInt(intent.getStringExtra("total"));
        } else {
            AddOrder();
        }

        // The Instamojo SDK is set to its production environment and Razorpay's checkout is
        // preloaded, so both gateways are ready before the repayment response names one.
        Instamojo.getInstance().initialize(this, Instamojo.Environment.PRODUCTION);
        checkout = new Checkout();
        Checkout.preload(getApplicationContext());

        cdcv = findViewById(R.id.cdcv);
        nbcv = findViewById(R.id.nbcv);
        upicv = findViewById(R.id.upicv);
        walletcv = findViewById(R.id.walletcv);
        codcv = findViewById(R.id.codcv);
        // Hidden by default; the COD check after the wallet block decides whether it appears.
        codcv.setVisibility(View.GONE);
        totalamount = findViewById(R.id.totalamountinpo);
        totalpayable = findViewById(R.id.totalpayableamount);
        checkBox = findViewById(R.id.checkboxinpo);

        // The wallet JSON is cached as a string under WLT. If it is present it is reused with no
        // network call; otherwise it is fetched and stored on success.
        SharedPreferences sp = getSharedPreferences("WALLET", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String preWallet = sp.getString("WLT", "");
        if (!TextUtils.equals(preWallet, "")) {
            // The cached path counts as the wallet load finishing at once; with "MO" that alone
            // drops the dialog.
            count++;
            if (TextUtils.equals(from, "MO")) {
                if (count == 1) {
                    loadingDialog.dismiss();
                }
            } else {
                if (count == 2) {
                    loadingDialog.dismiss();
                }
            }
            try {
                JSONObject jsonObject = new JSONObject(preWallet);
                checkBox.setText("Usable Points in Wallet : " + jsonObject.getString("user_wallet") + " ( 1 ₹ = " + jsonObject.getString("points_for_1_rs") + " Points)");
                // Example: user_wallet 250 and points_for_1_rs 10 give wallat 25; with totalA 100,
                // totalP becomes 75. With totalA 20 it drops to 0 and the floor below raises it to
                // 10. Integer division drops fractions, so 259 points also give 25.
                wallat = Integer.parseInt(jsonObject.getString("user_wallet")) / Integer.parseInt(jsonObject.getString("points_for_1_rs"));
                if (wallat <= 0) {
                    checkBox.setEnabled(false);
                    checkBox.setChecked(false);
                    totalP = totalA;
                } else {
                    checkBox.setChecked(true);
                    walletStatus = true;
                    if (totalA >= wallat) {
                        totalP = totalA - wallat;
                    } else {
                        totalP = 0;
                    }
                }
                // The payable amount is never below 10 rupees, even when the wallet covers the
                // whole order.
                if (totalP < 10) {
                    totalP = 10;
                }
                totalpayable.setText("₹ " + String.valueOf(totalP));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // No cached wallet: fetch it from profile/wallet/<user id> and do the same count,
            // cache and total steps when the response arrives.
            wQueue = Volley.newRequestQueue(getApplicationContext());
            wQueue.getCache().clear();
            String url = getResources().getString(R.string.api) + "profile/wallet/" + user.getUserId();
            wrequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    count++;
                    if (TextUtils.equals(from, "MO")) {
                        if (count == 1) {
                            loadingDialog.dismiss();
                        }
                    } else {
                        if (count == 2) {
                            loadingDialog.dismiss();
                        }
                    }
                    // The raw response is stored first and then read back from the preferences, so
                    // later screens find the same cached wallet.
                    editor.putString("WLT", String.valueOf(response));
                    editor.apply();

                    try {
                        JSONObject jsonObject = new JSONObject(sp.getString("WLT", ""));
                        checkBox.setText("Usable Points in Wallet : " + jsonObject.getString("user_wallet") + " ( 1 ₹ = " + jsonObject.getString("points_for_1_rs") + " Points)");
                        wallat = Integer.parseInt(jsonObject.getString("user_wallet")) / Integer.parseInt(jsonObject.getString("points_for_1_rs"));
                        if (wallat <= 0) {
                            checkBox.setEnabled(false);
                            checkBox.setChecked(false);
                            totalP = totalA;
                        } else {
                            checkBox.setChecked(true);
                            walletStatus = true;
                            if (totalA >= wallat) {
                                totalP = totalA - wallat;
                            } else {
                                totalP = 0;
                            }
                        }
                        if (totalP < 10) {
                            totalP = 10;
                        }
                        totalpayable.setText("₹ " + String.valueOf(totalP));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }, new Response.ErrorListener() {
                // Per-listener counter of timeouts; it grows on each re-add, so the request is
                // sent at most Common.TIMEOUT_RETRIES extra times.
                int timeouts;

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("WLT Error", "error" + error.getMessage());
                    // A timeout re-adds the same request up to Common.TIMEOUT_RETRIES times. A final
                    // failure counts as the wallet load finishing, with no wallet points to use.
                    if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                        wrequest.setShouldCache(false);
                        wQueue.add(wrequest);
                    } else {
                        count++;
                        if (TextUtils.equals(from, "MO")) {
                            if (count == 1) {
                                loadingDialog.dismiss();
                            }
                        } else {
                            if (count == 2) {
                                loadingDialog.dismiss();
                            }
                        }
                        // On the final failure the wallet cannot be used: the box is disabled and
                        // the full total is payable, while walletStatus keeps its earlier value.
                        checkBox.setEnabled(false);
                        totalP = totalA;
                        totalpayable.setText("₹ " + String.valueOf(totalP));
                        Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
                    return super.getParams();
                }

                @Override
                public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                    // Basic auth of "username:" plus the stored token, Base64 with NO_WRAP so the
                    // header value has no line break. The user is re-read on every send, so a
                    // token updated meanwhile is used.
                    Map<String, String> headers = new HashMap<>();
                    UserLocalStore userLocalStore = new UserLocalStore(getApplicationContext());
                    CurrentUser u = userLocalStore.getLoggedInUser();
                    String credentials = "username:" + u.getToken();
                    String authorization = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", authorization);
                    return headers;
                }

            };

            wrequest.setShouldCache(false);
            wQueue.add(wrequest);

        }

        // Shows the full order total; the payable amount after wallet points is shown separately.
        totalamount.setText("₹ " + String.valueOf(totalA));
        // COD is offered only when the COD extra is true and the total is within the limit.
        // Example: min 500 and totalA 450 show the card, while totalA 600 hides it.
        if (codstatus) {
            if (totalA <= min) {
                codcv.setVisibility(View.VISIBLE);
            } else {
                codcv.setVisibility(View.GONE);
            }
        } else {
            codcv.setVisibility(View.GONE);
        }
        // Registered after the cached wallet path has set the box, so that setChecked does not
        // reach this listener; a wallet loaded later from the network does trigger it, and
        // checking the box hides COD.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (codstatus) {
                        codcv.setVisibility(View.GONE);
                    }
                    //use wallet
                    walletStatus = true;
                    // Same payable rule as the wallet load: the wallet's rupee value comes off the
                    // total, with a floor of 10.
                    if (totalA >= wallat) {
                        totalP = totalA - wallat;
                    } else {
                        totalP = 0;
                    }
                    if (totalP < 10) {
                        totalP = 10;
                    }
                    totalpayable.setText("₹ " + String.valueOf(totalP));

                } else {
                    // Unticking restores COD only under the same COD-flag and limit test used on
                    // load.
                    if (codstatus && totalA <= min) {
                        codcv.setVisibility(View.VISIBLE);
                    }

                    //don't use wallet
                    walletStatus = false;
                    totalP = totalA;
                    totalpayable.setText("₹ " + String.valueOf(totalP));

                }
            }
        });

        // Each online card posts mode "Online" with its own payment_type; the server's reply
        // decides which gateway runs.
        cdcv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newRepayment(totalA, "Online", "Debit-Credit Card");

            }
        });
        nbcv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newRepayment(totalA, "Online", "Netbanking");

            }
        });

        upicv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newRepayment(totalA, "Online", "UPI");


            }
        });

        walletcv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newRepayment(totalA, "Online", "Wallet");

            }
        });

        codcv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // COD posts an empty payment_type; the response's "order" field then decides
                // whether the success screen opens directly.
                newRepayment(totalA, "Cash On Delievery", "");

            }
        });

    }

    /**
     * Posts oid, payment type, mode and the wallet flag to order_1/repayment. If "order" is
     * "completed" the success screen opens at once; otherwise the "payment" object names the
     * gateway and the response's key and gateway order id start it. The total argument is not put
     * in the request.
     */
    public void newRepayment(int total, String mode, String type) {
        loadingDialog.show();
        rrQueue = Volley.newRequestQueue(getApplicationContext());
        rrQueue.getCache().clear();
        String url = getResources().getString(R.string.api) + "order_1/repayment";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("order_id", oid);
        params.put("payment_type", type);
        params.put("payment_mode", mode);
        params.put("wallet", "yes");
        // Overwrites the "yes" put above, so only walletStatus decides the value sent.
        if (walletStatus) {
            params.put("wallet", "yes");
        } else {
            params.put("wallet", "no");
        }

        Log.d(url, String.valueOf(new JSONObject(params)));
        // JsonObjectRequest with a body and no method argument sends a POST.
        rrequest = new JsonObjectRequest(url, new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d("order response", String.valueOf(response));
                try {
                    if (TextUtils.equals(response.getString("status"), "true")) {


                        // A successful repayment empties every key in the CARTCOUNT preferences.
                        SharedPreferences sharedPreferences = getSharedPreferences("CARTCOUNT", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.clear();
                        editor.apply();
                        try {
                            // getString throws JSONException when "order" is absent; the catch
                            // below then runs the same gateway branch, so a reply without "order"
                            // goes straight to payment.
                            if (TextUtils.equals(response.getString("order"), "completed")) {
                                // The literal "COD_order" is logged as the purchase's transaction
                                // id, since no gateway order exists for it.
                                purchaseEvent("COD_order");

                                Intent intent = new Intent(getApplicationContext(), PaymentSuccessActivity.class);
                                startActivity(intent);
                            } else {
                                JSONObject jsonObject = response.getJSONObject("payment");

                                orderId = response.getString("order_id");
                                // A gateway name matching neither Razorpay nor Instamojo launches
                                // nothing. The Razorpay amount is in paise from totalP, e.g.
                                // totalP 75 gives "7500".
                                if (TextUtils.equals(jsonObject.getString("payment_gateway"), "Razorpay")) {

                                    RazorpayPayment(response.getString("payment_key"), response.getString("payment_order_id"), String.valueOf(totalP * 100));

                                } else if (TextUtils.equals(jsonObject.getString("payment_gateway"), "Instamojo")) {
                                    InstamojoSDKPayment(response.getString("payment_order_id"));
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            JSONObject jsonObject = response.getJSONObject("payment");

                            orderId = response.getString("order_id");
                            if (TextUtils.equals(jsonObject.getString("payment_gateway"), "Razorpay")) {

                                RazorpayPayment(response.getString("payment_key"), response.getString("payment_order_id"), String.valueOf(totalP * 100));

                            } else if (TextUtils.equals(jsonObject.getString("payment_gateway"), "Instamojo")) {
                                InstamojoSDKPayment(response.getString("payment_order_id"));
                            }

                        }
                    } else {
                        // A status other than "true" ends the attempt here; the user stays on this
                        // screen and can pick again.
                        loadingDialog.dismiss();
                        Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("error " + String.valueOf(error.getNetworkTimeMs()), String.valueOf(error));
                // Not sent again after a timeout: the server may have taken it already, and the
                // order's state shows in My Orders.
                loadingDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                UserLocalStore userLocalStore = new UserLocalStore(getApplicationContext());
                CurrentUser u = userLocalStore.getLoggedInUser();
                String credentials = "username:" + u.getToken();
                String authorization = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", authorization);
                return headers;
            }
        };
        rrequest.setShouldCache(false);
        // One try of 30 s, as the app's other POSTs wait: Volley does not send it again either, as a
        // second send could start a second payment.
        rrequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
        rrQueue.add(rrequest);
    }

    /**
     * Posts the order JSON to order_1. On success it updates notification flags, logs
     * begin_checkout, clears the cart preferences, merges the returned contact details into the
     * stored user and keeps the new order id in oid.
     */
    public void AddOrder() {
        loadingDialog.show();
        addQueue = Volley.newRequestQueue(getApplicationContext());
        addQueue.getCache().clear();
        String url = getResources().getString(R.string.api) + "order_1";
        addrequest = new JsonObjectRequest(url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d("order response", String.valueOf(response));
                // Counted before the status check, so a "false" reply still counts as this load
                // finishing for the dialog.
                count++;
                if (count == 2) {
                    loadingDialog.dismiss();
                }

                try {
                    if (TextUtils.equals(response.getString("status"), "true")) {

                        // Sets searchNset false and orderNset true in the NOTIFICATION
                        // preferences.
                        SharedPreferences notificationPrefs = getSharedPreferences("NOTIFICATION", MODE_PRIVATE);
                        SharedPreferences.Editor notificationEditor = notificationPrefs.edit();
                        notificationEditor.putBoolean("searchNset", false);
                        notificationEditor.apply();

                        notificationEditor.putBoolean("orderNset", true);
                        notificationEditor.apply();

                        beginCheckoutEvent(String.valueOf(totalA));

                        SharedPreferences sharedPreferences = getSharedPreferences("CARTCOUNT", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // On apply the editor clears first regardless of call order, so the result
                        // is an otherwise empty CARTCOUNT with cartcount 0.
                        editor.putInt("cartcount", 0);
                        editor.clear();
                        editor.apply();

                        String first = response.getString("user_first_name");
                        String email = response.getString("user_email");
                        String mobile = response.getString("user_mobile_no");

                        // Empty server values fall back to the stored user's, e.g. an empty
                        // user_email keeps the saved email.
                        String firstName = "", emailAddress = "", mobileNo = "";
                        if (TextUtils.equals(first, "")) {
                            firstName = user.getFirstName();
                        } else {
                            firstName = first;
                        }
                        if (TextUtils.equals(email, "")) {
                            emailAddress = user.getEmail();
                        } else {
                            emailAddress = email;
                        }
                        if (TextUtils.equals(mobile, "")) {
                            mobileNo = user.getMobileNo();
                        } else {
                            mobileNo = mobile;
                        }

                        // Only first name, email and mobile can change; every other field is
                        // copied from the current user, token included.
                        CurrentUser updatedUser = new CurrentUser(user.getUserId(), firstName, user.getLastName(), emailAddress, mobileNo, user.getPass(), user.getGender(),
                                user.getWallet(), user.getUserStatus(), user.getLoginId(), user.getLoginVia(), user.getToken());

                        UserLocalStore userLocalStore = new UserLocalStore(getApplicationContext());
                        userLocalStore.storeUserData(updatedUser);
                        user = userLocalStore.getLoggedInUser();


                        // The last step of the success branch, so an exception above leaves oid at
                        // the value from the OID extra.
                        oid = response.getString("order_id");


                    } else {

                        // Shows the server's own message when the order was not accepted.
                        Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();


                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("error " + String.valueOf(error.getNetworkTimeMs()), String.valueOf(error));
                // Not posted again after a timeout, as the order may have been placed already (it
                // then shows in My Orders). A failure counts as this load finishing.
                count++;
                if (count == 2) {
                    loadingDialog.dismiss();
                }
                Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                UserLocalStore userLocalStore = new UserLocalStore(getApplicationContext());
                CurrentUser u = userLocalStore.getLoggedInUser();
                String credentials = "username:" + u.getToken();
                String authorization = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", authorization);
                return headers;
            }
        };
        addrequest.setShouldCache(false);
        // One try of 30 s, as the app's other POSTs wait: Volley does not send it again either, as a
        // second send could place the order twice.
        addrequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0f));
        addQueue.add(addrequest);
    }

    /**
     * Starts the Instamojo checkout for the gateway order id; the outcome arrives through this
     * activity's three Instamojo callbacks.
     */
    private void InstamojoSDKPayment(String payment_order_id) {
        Log.d("insta order id", payment_order_id);
        Instamojo.getInstance().initiatePayment(PaymentOptionActivity.this, payment_order_id, PaymentOptionActivity.this);
    }

    /**
     * Opens Razorpay checkout with the key and order id from the repayment reply, prefilled with
     * the stored user's email and mobile. Success and errors return to onPaymentSuccess and
     * onPaymentError.
     */
    public void RazorpayPayment(String key_id, String payment_order_id, String amount) {
        final Activity activity = this;

        checkout.setKeyID(key_id);
        checkout.setImage(R.drawable.main_logo);

        try {
            JSONObject options = new JSONObject();
            options.put("name", getResources().getString(R.string.app_name));
            options.put("order_id", payment_order_id);
            options.put("currency", "INR");
            // Passed as a string of paise, the unit the repayment branch computes.
            options.put("amount", amount);
            options.put("prefill.email", user.getEmail());
            options.put("prefill.contact", user.getMobileNo());
            checkout.open(activity, options);

        } catch (Exception e) {
            Log.e("Razorpay", "Error in starting Razorpay Checkout", e);
        }
    }


    @Override
    public void onInstamojoPaymentComplete(String orderID, String transactionID, String paymentID, String paymentStatus) {
        Log.d("Instamojo success", "Payment complete. Order ID: " + orderID + ", Transaction ID: " + transactionID + ", Payment ID:" + paymentID + ", Status: " + paymentStatus);
        InstamojoResponse(paymentStatus, paymentID);

    }

    @Override
    public void onPaymentCancelled() {
        Log.d("Instamojo cancel", "Payment cancelled");
        InstamojoResponse("cancel", "");

    }

    @Override
    public void onInitiatePaymentFailure(String errorMessage) {
        Log.d("Instamojo fail", "Initiate payment failed " + errorMessage);
        loadingDialog.dismiss();
        startActivity(new Intent(getApplicationContext(), PaymentFailedActivity.class));
    }

    @Override
    public void onPaymentSuccess(String s, PaymentData paymentData) {

        try {
            Checkout.clearUserData(getApplicationContext());
            RazorpayResponse("true", paymentData.getOrderId(), paymentData.getPaymentId(), paymentData.getSignature());
        } catch (Exception e) {
            Checkout.clearUserData(getApplicationContext());
            RazorpayResponse("true", paymentData.getOrderId(), paymentData.getPaymentId(), paymentData.getSignature());
        }

    }

    @Override
    public void onPaymentError(int i, String s, PaymentData paymentData) {

        try {
            Checkout.clearUserData(getApplicationContext());
            Log.d(String.valueOf(i), s + "------" + paymentData.getData() + "------" + paymentData.getPaymentId() + "------" + paymentData.getSignature());
            // With no payment id in the data, the failed screen opens and nothing is posted;
            // otherwise the attempt is reported with status "false".
            if (TextUtils.equals(paymentData.getPaymentId(), null) && TextUtils.equals(paymentData.getPaymentId(), null)) {
                startActivity(new Intent(getApplicationContext(), PaymentFailedActivity.class));
                loadingDialog.dismiss();
            } else {

                RazorpayResponse("false", paymentData.getOrderId(), paymentData.getPaymentId(), paymentData.getSignature());
            }

        } catch (Exception e) {
            startActivity(new Intent(getApplicationContext(), PaymentFailedActivity.class));
            loadingDialog.dismiss();
        }
    }


    /**
     * Posts the Instamojo outcome with orderId and the wallet flag to order_1/instamojo_response
     * and opens the success or failed screen from the reply's status. It uses Volley's default
     * retry policy plus the timeout re-adds below.
     */
    public void InstamojoResponse(String status, String payment_id) {
        resQueue = Volley.newRequestQueue(getApplicationContext());
        resQueue.getCache().clear();
        loadingDialog.show();
        String url = getResources().getString(R.string.api) + "order_1/instamojo_response";

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("status", status);
        params.put("order_id", orderId);
        params.put("payment_id", payment_id);

        if (walletStatus) {
            params.put("wallet", "yes");
        } else {
            params.put("wallet", "no");

        }


        Log.d("url", new JSONObject(params).toString());
        // The raw status is toasted before the branch, so the user sees "true" or "false" as well
        // as the next screen.
        resrequest = new JsonObjectRequest(url, new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                loadingDialog.dismiss();

                try {
                    Toast.makeText(getApplicationContext(), response.getString("status"), Toast.LENGTH_SHORT).show();
                    if (TextUtils.equals(response.getString("status"), "true")) {

                        purchaseEvent(orderId);

                        Intent intent = new Intent(getApplicationContext(), PaymentSuccessActivity.class);
                        startActivity(intent);


                    } else {

                        Intent intent = new Intent(getApplicationContext(), PaymentFailedActivity.class);
                        startActivity(intent);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                }

            }
        }, new Response.ErrorListener() {
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("**VolleyError", "error" + error.getMessage());
                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    resrequest.setShouldCache(false);
                    resQueue.add(resrequest);
                } else {
                    loadingDialog.dismiss();

                    // A non-2xx reply can still carry a status body; "true" there still opens the
                    // success screen. With no body the user stays here with a retry toast, and a
                    // body that cannot be parsed opens neither screen.
                    NetworkResponse response = error.networkResponse;
                    if (response != null && response.data != null) {
                        String jsonError = new String(response.data);
                        try {
                            JSONObject jsonObject = new JSONObject(jsonError);
                            String message = jsonObject.getString("message");
                            if (TextUtils.equals(jsonObject.getString("status"), "true")) {
                                Intent intent = new Intent(getApplicationContext(), PaymentSuccessActivity.class);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(getApplicationContext(), PaymentFailedActivity.class);
                                startActivity(intent);

                            }

                        } catch (JSONException e) {
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return super.getParams();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                UserLocalStore userLocalStore = new UserLocalStore(getApplicationContext());
                CurrentUser u = userLocalStore.getLoggedInUser();
                String credentials = "username:" + u.getToken();
                String authorization = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", authorization);
                return headers;
            }

        };
        resrequest.setShouldCache(false);
        resQueue.add(resrequest);

    }

    /**
     * Same flow as InstamojoResponse, sent to order_1/razorpay_response with the Razorpay order
     * id, payment id and signature next to this app's orderId and the wallet flag.
     */
    public void RazorpayResponse(String status, String order_id, String payment_id, String signature) {
        resQueue = Volley.newRequestQueue(getApplicationContext());
        resQueue.getCache().clear();
        loadingDialog.show();
        String url = getResources().getString(R.string.api) + "order_1/razorpay_response";

        HashMap<String, String> params = new HashMap<String, String>();

        if (walletStatus) {
            params.put("wallet", "yes");
        } else {
            params.put("wallet", "no");

        }

        params.put("status", status);

        params.put("order_id", orderId);
        // order_id is this app's order, while the razorpay_ fields are the gateway's own ids from
        // PaymentData.
        params.put("razorpay_order_id", order_id);
        params.put("razorpay_payment_id", payment_id);
        params.put("razorpay_signature", signature);


        Log.d(url, new JSONObject(params).toString());
        resrequest = new JsonObjectRequest(url, new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                loadingDialog.dismiss();

                try {
                    if (TextUtils.equals(response.getString("status"), "true")) {

                        purchaseEvent(orderId);

                        Intent intent = new Intent(getApplicationContext(), PaymentSuccessActivity.class);
                        startActivity(intent);


                    } else {

                        Intent intent = new Intent(getApplicationContext(), PaymentFailedActivity.class);
                        startActivity(intent);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                }

            }
        }, new Response.ErrorListener() {
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("**VolleyError", "error" + error.getMessage());
                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    resrequest.setShouldCache(false);
                    resQueue.add(resrequest);
                } else {
                    loadingDialog.dismiss();

                    NetworkResponse response = error.networkResponse;
                    if (response != null && response.data != null) {
                        String jsonError = new String(response.data);
                        try {
                            JSONObject jsonObject = new JSONObject(jsonError);
                            String message = jsonObject.getString("message");
                            if (TextUtils.equals(jsonObject.getString("status"), "true")) {
                                Intent intent = new Intent(getApplicationContext(), PaymentSuccessActivity.class);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(getApplicationContext(), PaymentFailedActivity.class);
                                startActivity(intent);

                            }

                        } catch (JSONException e) {
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return super.getParams();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                UserLocalStore userLocalStore = new UserLocalStore(getApplicationContext());
                CurrentUser u = userLocalStore.getLoggedInUser();
                String credentials = "username:" + u.getToken();
                String authorization = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", authorization);
                return headers;
            }

        };
        resrequest.setShouldCache(false);
        resQueue.add(resrequest);

    }

    /**
     * Logs begin_checkout in INR; the amount string is parsed as a double, e.g. "450" gives 450.0,
     * and a non-numeric string would throw.
     */
    public void beginCheckoutEvent(String amount) {

        FirebaseAnalytics mFirebaseAnalytics;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CURRENCY, "INR");
        params.putDouble(FirebaseAnalytics.Param.VALUE, Double.parseDouble(amount));


        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, params);
    }

    /**
     * Logs a purchase event carrying only the transaction id, with no value or currency.
     */
    public void purchaseEvent(String order_id) {

        FirebaseAnalytics mFirebaseAnalytics;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle params = new Bundle();


        params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, order_id);


        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, params);
    }

}
