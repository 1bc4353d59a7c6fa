/*
 * Fetches the logged-in user's orders with a Basic-authenticated GET and lists them in a vertical
 * RecyclerView through OrderAdapter, with a loading dialog up until an answer or the final
 * failure. onCreate builds and sends the request. The response listener passes the orders array to
 * JSON_PARSE_DATA_AFTER_WEBCALL, which builds the list and shows the no-orders text when nothing
 * parsed. A timeout re-adds the same request object up to Common.TIMEOUT_RETRIES times before a
 * toast appears. onDestroy stops the queue made in onCreate, and every onResume logs a screen_view
 * analytics event.
 */
package com.caldemex.activity;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.caldemex.adapter.OrderAdapter;
import com.caldemex.model.CurrentUser;
import com.caldemex.model.OrderData;
import com.caldemex.utils.Common;
import com.caldemex.utils.LoadingDialog;
import com.caldemex.utils.UserLocalStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's orders from order_1/my_order/{user_id}, newest first as the server lists them.
 */
public class MyOrderActivity extends AppCompatActivity {

    ImageView back;
    RecyclerView recyclerView;
    TextView noOrderTv;
    LoadingDialog loadingDialog;
    /**
     * Queue created in onCreate for this screen alone; onDestroy stops it.
     */
    RequestQueue oQueue;
    /**
     * Kept as a field so the error listener can re-add this same request after a timeout. It is
     * assigned before the queue can call any listener.
     */
    JsonObjectRequest request;

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "My Orders");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order);

        loadingDialog = new LoadingDialog(MyOrderActivity.this);
        // Shown before the request goes out. The success path and the final failure dismiss it,
        // but a timeout that is retried leaves it showing.
        loadingDialog.show();

        back = findViewById(R.id.backinmyorder);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        noOrderTv = findViewById(R.id.noorderinmyorder);
        recyclerView = findViewById(R.id.rvinmyorder);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        CurrentUser user = new UserLocalStore(MyOrderActivity.this).getLoggedInUser();
        oQueue = Volley.newRequestQueue(getApplicationContext());
        // Clearing the new queue's cache, together with setShouldCache(false) below, makes every
        // visit read the orders from the server rather than from a stored reply.
        oQueue.getCache().clear();
        // The user id is the last path segment, e.g. id 42 gives {api}order_1/my_order/42.
        String url = getResources().getString(R.string.api) + "order_1/my_order/" + user.getUserId();
        request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("my order", response.toString());
                loadingDialog.dismiss();
                try {
                    // A body without an orders array lands in the catch, so the no-orders text
                    // shows instead of a list.
                    JSON_PARSE_DATA_AFTER_WEBCALL(response.getJSONArray("orders"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    noOrderTv.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            // Counts timeouts for this request only. It lives in the listener object, so the count
            // survives each re-add below.
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("**VolleyError", "error" + error.getMessage());
                // The post-increment compares the old count, so with N retries allowed, timeouts
                // at counts 0 to N-1 resend and the next timeout falls through to the toast.
                // Because && short-circuits, other errors never touch the count.
                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    request.setShouldCache(false);
                    oQueue.add(request);
                } else {
                    // On a final failure only the toast appears: the no-orders text stays hidden
                    // and no adapter is set.
                    loadingDialog.dismiss();
                    Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The token is read again each time Volley asks for headers, so a resend carries
                // whatever token is stored at that moment.
                CurrentUser user = new UserLocalStore(getApplicationContext()).getLoggedInUser();
                String authString = "username" + ":" + user.getToken();
                // NO_WRAP keeps the Base64 text on one line; the default flags would add a line
                // break to the header value.
                String auth = "Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };
        request.setShouldCache(false);
        oQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue exists only once onCreate reached its creation, hence the null check.
        if (oQueue != null) oQueue.stop();
    }

    /**
     * One OrderData per order object; an entry that lacks a key is skipped.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALL(JSONArray array) {
        List<OrderData> list = new ArrayList<>();
        // Each entry is parsed in its own try, so a bad order is dropped without losing the rest.
        // For example, three orders where the second lacks pay_btn give a list of two.
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject json = array.getJSONObject(i);
                list.add(new OrderData(json.getString("order_id"), json.getString("order_no"), json.getString("grand_total"),
                        json.getString("date_created"), json.getString("payment_status"), json.getString("pay_btn"),
                        json.getString("payment"), json.getString("cancel_status"), json.getString("discount_amount")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The adapter is still set when the list is empty, so the RecyclerView shows nothing under
        // the no-orders text.
        if (list.size() == 0) {
            noOrderTv.setVisibility(View.VISIBLE);
        }
        recyclerView.setAdapter(new OrderAdapter(this, list));
    }
}
