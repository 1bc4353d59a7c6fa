/*
 * Lists the user's addresses in a RecyclerView through AddressAdapter. Each resume calls
 * loadAddresses, which parses the JSON cached under ADDRES/"addres" if any. Otherwise it fetches
 * the list with Volley, caches the raw response and then parses it. The caller's intent extras,
 * read once in onCreate, pass unchanged into every adapter, so the adapter's behavior depends on
 * how the screen was opened. onCreate must run before loadAddresses, because the loading dialog
 * and the RecyclerView are set there.
 */
package com.caldemex.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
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
import com.caldemex.adapter.AddressAdapter;
import com.caldemex.model.AddressData;
import com.caldemex.model.CurrentUser;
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
 * The user's saved addresses. The list comes from the "ADDRES" cache, or from address/{user_id}
 * when the cache is empty (an add, edit or delete clears it), and is reloaded on every resume.
 */
public class MyAddressActivity extends AppCompatActivity {

    ImageView back;
    RecyclerView recyclerView;
    LoadingDialog loadingDialog;
    /**
     * Replaced on each network load; the timeout retry below re-adds request to this queue.
     */
    RequestQueue addQueue;
    JsonObjectRequest request;
    /**
     * Copied from the intent and passed untouched to AddressAdapter.
     */
    String from, cartResponse, pno, pin, orderResponse;

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "My Address");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        // Runs after onCreate on first start, and again on return from another screen, so a
        // cleared cache triggers a fresh fetch.
        loadAddresses();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_address);

        loadingDialog = new LoadingDialog(MyAddressActivity.this);

        back = findViewById(R.id.backinmyaddress);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        recyclerView = findViewById(R.id.rvinmyaddress);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // All absent when opened from My Account; the adapter then offers edit and delete.
        Intent intent = getIntent();
        from = intent.getStringExtra("from");
        cartResponse = intent.getStringExtra("cartResponse");
        pno = intent.getStringExtra("pno");
        orderResponse = intent.getStringExtra("orderResponse");
        pin = intent.getStringExtra("pin");
    }

    public void loadAddresses() {
        final SharedPreferences ADDRES = getSharedPreferences("ADDRES", MODE_PRIVATE);
        // A non-empty cache skips the network. A cache that fails to parse is only logged, and the
        // list keeps whatever adapter it had.
        if (!TextUtils.equals(ADDRES.getString("addres", ""), "")) {
            try {
                JSON_PARSE_DATA_AFTER_WEBCALL(new JSONObject(ADDRES.getString("addres", "")).getJSONArray("address"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        // Dismissed on success and on the final error, but left open if a retry is queued.
        loadingDialog.show();
        addQueue = Volley.newRequestQueue(getApplicationContext());
        // The queue cache is cleared and caching is turned off on the request, so each fetch
        // reaches the server.
        addQueue.getCache().clear();
        CurrentUser user = new UserLocalStore(MyAddressActivity.this).getLoggedInUser();
        String url = getResources().getString(R.string.api) + "address/" + user.getUserId();
        request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("address response", response.toString());
                loadingDialog.dismiss();
                try {
                    JSONArray array = response.getJSONArray("address");
                    // The response is cached only after the "address" array is found; without it
                    // nothing is stored or shown.
                    ADDRES.edit().putString("addres", response.toString()).apply();
                    JSON_PARSE_DATA_AFTER_WEBCALL(array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Counts timeouts for this one load, as each load makes a new listener. With a limit
            // of 2, two timeouts re-send the request and the third shows the toast.
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("**VolleyError", "error" + error.getMessage());
                // Any other error ends the load at once.
                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    request.setShouldCache(false);
                    // The same request object is queued again, so its URL and headers are reused.
                    addQueue.add(request);
                } else {
                    loadingDialog.dismiss();
                    Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Basic auth with a fixed user part and the stored token as password; NO_WRAP
                // keeps the encoded value on one header line.
                Map<String, String> headers = new HashMap<>();
                // Built on each send, so a retry reads the logged-in user again.
                CurrentUser user = new UserLocalStore(getApplicationContext()).getLoggedInUser();
                String authString = "username" + ":" + user.getToken();
                String auth = "Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };
        request.setShouldCache(false);
        addQueue.add(request);
    }

    /**
     * One AddressData per address object; an entry that lacks a key is skipped.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALL(JSONArray array) {
        List<AddressData> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject json = array.getJSONObject(i);
                // getString throws on any missing key, so that address is skipped while the others
                // are kept in array order.
                list.add(new AddressData(json.getString("address_id"), json.getString("first_name"), json.getString("last_name"),
                        json.getString("mobile_number"), json.getString("alt_mobile_number"), json.getString("email"),
                        json.getString("full_address"), json.getString("pincode"), json.getString("city"),
                        json.getString("state"), json.getString("country"), json.getString("address_type")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A new adapter replaces the previous list on each load.
        recyclerView.setAdapter(new AddressAdapter(this, list, from, cartResponse, pno, pin, orderResponse));
    }
}
