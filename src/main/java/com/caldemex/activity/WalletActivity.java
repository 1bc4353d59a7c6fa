/*
 * Loads the logged-in user's wallet balance and transaction list from the API and fills the screen
 * with them. onCreate shows a loading dialog, then sends the wallet and transaction GET requests.
 * Their listeners share the count field, and the second answer dismisses the dialog. The wallet
 * answer is saved to preferences and read back to fill the balance lines. The transaction answer
 * goes to JSON_PARSE_DATA_AFTER_WEBCALL, which inflates one row per entry into the container.
 * onDestroy stops both queues.
 */
package com.caldemex.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldemex.R;
import com.caldemex.model.CurrentUser;
import com.caldemex.utils.Common;
import com.caldemex.utils.LoadingDialog;
import com.caldemex.utils.UserLocalStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the wallet balance and the transaction history from two independent GET requests, each on
 * its own queue, with a loading dialog shown until both have answered.
 */
public class WalletActivity extends AppCompatActivity {

    /**
     * Kept as fields rather than locals so each error listener can re-add the very same request
     * object after a timeout.
     */
    JsonObjectRequest wrequest, wtrequest;
    RequestQueue wQueue, wtQueue;
    ImageView back;
    TextView availabletv, pointvalue, titletransaction;
    LoadingDialog loadingDialog;
    /**
     * Read once in onCreate and dereferenced at once to build both URLs, so a null logged-in user
     * would throw before any request is queued.
     */
    CurrentUser user;
    UserLocalStore userLocalStore;
    LinearLayout ll;
    /**
     * Counts the answers to the two requests, a response or a final failure, so it reaches 2 once
     * both have answered.
     */
    int count = 0;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen from another one logs another screen
        // view.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "My Wallet");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);

        loadingDialog = new LoadingDialog(WalletActivity.this);
        // Shown before either request is queued, so the counter-based dismissal in the listeners
        // always has an open dialog to close.
        loadingDialog.show();

        userLocalStore = new UserLocalStore(this);
        user = userLocalStore.getLoggedInUser();

        titletransaction = findViewById(R.id.titletransaction);

        back = findViewById(R.id.backinmywallet);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        availabletv = findViewById(R.id.availablepointinmw);
        pointvalue = findViewById(R.id.pointvallue);
        ll = findViewById(R.id.transactionll);

        // The "WALLET" file keeps the last wallet response under
        // the key "WLT".
        final SharedPreferences sp = getSharedPreferences("WALLET", MODE_PRIVATE);
        // One editor shared by the wallet listener; apply() writes to disk in the background but
        // updates the in-memory values at once.
        final SharedPreferences.Editor editor = sp.edit();

        wQueue = Volley.newRequestQueue(getApplicationContext());
        // Together with setShouldCache(false) below, this makes each opening of the screen fetch
        // fresh data rather than a cached body.
        wQueue.getCache().clear();
        // For example, user id 42 gives the api base string followed by "profile/wallet/42".
        String url = getResources().getString(R.string.api) + "profile/wallet/" + user.getUserId();
        wrequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                editor.putString("WLT", response.toString());
                editor.apply();
                // the loading dialog closes once both the wallet and the transaction requests have answered
                count++;
                if (count == 2)
                    loadingDialog.dismiss();
                try {
                    // Reads back the string put just above; because apply() has already updated
                    // the in-memory map, this is the new response. The "" default would fail to
                    // parse and land in the catch.
                    JSONObject jsonObject = new JSONObject(sp.getString("WLT", ""));
                    // If "user_wallet" is missing, neither line is set; if only "points_for_1_rs"
                    // is missing, the balance line is set and the rate line keeps its layout text.
                    availabletv.setText("Available Points : " + jsonObject.getString("user_wallet"));
                    pointvalue.setText("( 1 ₹ = " + jsonObject.getString("points_for_1_rs") + " Points)");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Each anonymous listener has its own counter starting at 0, so the wallet and
            // transaction requests use separate retry budgets. With a limit of 2, timeouts seen at
            // 0 and 1 re-add the request, and the third counts as the answer.
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("WLT Error"
                        , "error" + error.getMessage());
                // A timeout is retried once, by re-adding the same request object. Any other
                // error, or a second timeout, counts as the answer and says so.
                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    // A retry does not touch count, so the dialog stays up while the request is
                    // sent again.
                    wrequest.setShouldCache(false);
                    wQueue.add(wrequest);
                } else {
                    count++;
                    if (count == 2)
                        loadingDialog.dismiss();
                    Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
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
                // The user is re-read each time headers are built, so a retried request carries
                // whatever token is stored at that moment.
                CurrentUser user = new UserLocalStore(getApplicationContext()).getLoggedInUser();
                String credentials = "username";
                credentials += ":" + user.getToken();
                // NO_WRAP keeps the encoded "username:<token>" value on a single line, which a
                // header value needs.
                String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }

        };
        wrequest.setShouldCache(false);
        wQueue.add(wrequest);

        wtQueue = Volley.newRequestQueue(getApplicationContext());
        wtQueue.getCache().clear();
        String transactionurl = getResources().getString(R.string.api) + "profile/transaction/" + user.getUserId();
        // Same pattern as the wallet request, against "profile/transaction/<user id>", with its
        // own queue and retry counter.
        wtrequest = new JsonObjectRequest(Request.Method.GET, transactionurl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Both queues deliver callbacks on the main thread, so this shared counter is
                // never incremented by two threads at once.
                count++;
                if (count == 2)
                    loadingDialog.dismiss();
                try {
                    // A body without a "transaction" array throws here, so no rows are added and
                    // the title stays visible.
                    JSONArray jsonArray = response.getJSONArray("transaction");

                    JSON_PARSE_DATA_AFTER_WEBCALL(jsonArray);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("WLT Error"
                        , "error" + error.getMessage());
                // Same retry rule as the wallet request, counted by this listener's own timeouts
                // field.
                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    wtrequest.setShouldCache(false);
                    wtQueue.add(wtrequest);
                } else {
                    count++;
                    if (count == 2)
                        loadingDialog.dismiss();
                    Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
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
                CurrentUser user = new UserLocalStore(getApplicationContext()).getLoggedInUser();
                String credentials = "username";
                credentials += ":" + user.getToken();
                String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }

        };
        wtrequest.setShouldCache(false);
        wtQueue.add(wtrequest);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null checks cover a destroy before the queues were created in onCreate.
        if (wQueue != null) wQueue.stop();
        if (wtQueue != null) wtQueue.stop();
    }

    /**
     * Appends rows to ll without clearing it first, so calling it twice would list every
     * transaction twice.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALL(JSONArray jsonArray) {

        // Only the title is hidden for an empty array; the loop below then runs zero times.
        if (jsonArray.length() == 0)
            titletransaction.setVisibility(View.GONE);

        // newest transactions are last in the array, so walk it backwards
        for (int i = jsonArray.length() - 1; i >= 0; i--) {

            try {
                JSONObject json = jsonArray.getJSONObject(i);

                // Inflated without a parent, so the row root's layout_ attributes are dropped and
                // addView below applies default layout params.
                View inflatedLayout = getLayoutInflater().inflate(R.layout.transaction_layout, null);

                TextView amount = inflatedLayout.findViewById(R.id.amounttransaction);
                TextView date = inflatedLayout.findViewById(R.id.datetransaction);
                TextView note = inflatedLayout.findViewById(R.id.notetransaction);

                // Strings are compared, not numbers: deposit "0" with withdraw "50" shows a red
                // "Debit - 50", and the reverse shows a green credit. When both are "0" or both
                // are non-zero, neither branch runs and the amount keeps its layout text. A value
                // such as "0.00" counts as non-zero.
                if (TextUtils.equals(json.getString("deposit"), "0") && !TextUtils.equals(json.getString("withdraw"), "0")) {

                    amount.setText("Debit - " + json.getString("withdraw"));
                    amount.setTextColor(getResources().getColor(R.color.red));

                } else if (!TextUtils.equals(json.getString("deposit"), "0") && TextUtils.equals(json.getString("withdraw"), "0")) {
                    amount.setText("Credit - " + json.getString("deposit"));
                    amount.setTextColor(getResources().getColor(R.color.green));
                }
                date.setText(json.getString("date_created"));
                note.setText("(" + json.getString("note") + ")");


                // A missing key in one entry throws before this line, so only that row is skipped
                // and the loop goes on with the next index.
                ll.addView(inflatedLayout);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
