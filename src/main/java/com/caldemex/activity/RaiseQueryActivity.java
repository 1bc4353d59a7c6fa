/*
 * Collects a free-text query for the order and sub-order ids from the intent and rejects a blank
 * one. It posts the query with user_id from the stored user and a Basic Authorization header built
 * from the stored token. A loading dialog covers the request. The response toast shows the
 * server's message, and only status "true" closes the screen. Every failure, timeouts included, is
 * reported once and the query is not resent.
 */
package com.caldemex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldemex.R;
import com.caldemex.model.CurrentUser;
import com.caldemex.utils.LoadingDialog;
import com.caldemex.utils.UserLocalStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A query about one sub-order (OID, SOID), sent to order_1/query; on success the order screen
 * below shows again.
 */
public class RaiseQueryActivity extends AppCompatActivity {

    ImageView back;
    EditText queryEt;
    Button submit;
    LoadingDialog loadingDialog;
    RequestQueue qQueue;
    JsonObjectRequest request;
    /**
     * Set from the OID and SOID extras in onCreate and sent as order_id and sub_order_id.
     */
    String oid = "", soid = "";

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Raise Query");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_raise_query);

        loadingDialog = new LoadingDialog(RaiseQueryActivity.this);

        Intent intent = getIntent();
        oid = intent.getStringExtra("OID");
        soid = intent.getStringExtra("SOID");

        back = findViewById(R.id.backinraisequery);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        queryEt = findViewById(R.id.queryinraisequery);
        submit = findViewById(R.id.submitquery);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Comparing the trimmed text with "" catches both an empty field and one holding
                // only spaces. The query is sent trimmed as well.
                if (TextUtils.equals(queryEt.getText().toString().trim(), "")) {
                    Toast.makeText(getApplicationContext(), "Please write your query", Toast.LENGTH_SHORT).show();
                } else {
                    sendQuery(queryEt.getText().toString().trim());
                }
            }
        });
    }

    public void sendQuery(String query) {
        loadingDialog.show();
        // Created on the first submit and reused by later submits after an error; onDestroy stops
        // it.
        if (qQueue == null) qQueue = Volley.newRequestQueue(getApplicationContext());
        qQueue.getCache().clear();
        String url = getResources().getString(R.string.api) + "order_1/query";
        // Read when sending: the user id goes in the body, and getHeaders reads the user again for
        // the token.
        CurrentUser user = new UserLocalStore(RaiseQueryActivity.this).getLoggedInUser();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", user.getUserId());
        params.put("order_id", oid);
        params.put("sub_order_id", soid);
        params.put("query", query);

        request = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Dismissed before parsing, so a body missing message still frees the screen.
                // Because that throw also skips the status check, the screen stays open in that
                // case.
                loadingDialog.dismiss();
                try {
                    Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                    // Any other status keeps the screen open with the typed query still in the
                    // field, so the user can edit it and submit again.
                    if (TextUtils.equals(response.getString("status"), "true")) {
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("**VolleyError", "error" + error.getMessage());
                // A query is not sent again, not even after a timeout: the server may have stored
                // it, and a second one would be a duplicate.
                loadingDialog.dismiss();
                // networkResponse is null when no reply arrived, e.g. on a timeout, which goes
                // straight to the generic retry text.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    try {
                        // An error reply whose body is JSON with a message shows that message.
                        // Anything else shows the generic retry text.
                        JSONObject obj = new JSONObject(new String(response.data));
                        Toast.makeText(getApplicationContext(), obj.getString("message"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                CurrentUser user = new UserLocalStore(getApplicationContext()).getLoggedInUser();
                // The credentials are a fixed user name and the stored token joined by a colon,
                // then Base64 encoded on one line with NO_WRAP.
                String authString = "username" + ":" + user.getToken();
                String auth = "Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };
        request.setShouldCache(false);
        qQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue exists only after a first submit, hence the null check.
        if (qQueue != null) qQueue.stop();
    }
}
