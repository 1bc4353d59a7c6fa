/*
 * Lets the user choose a delivery pincode for one delivery type, writes the choice to the
 * "PINDATA" preferences and goes back. onCreate reads a pincode list from the "LONGSP" preferences
 * and keeps only entries matching the PTYPE extra. It fills four index-aligned lists that back the
 * autocomplete suggestions. A choice comes either from tapping a suggestion or from typing six
 * characters and pressing submit, and both paths store the same five keys. A typed pincode not in
 * the list is posted to the server's requested_pincode endpoint, and pinnote is shown depending on
 * the status the server returns.
 */
package com.caldemex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectPincodeActivity extends AppCompatActivity {
    /**
     * pType selects which charge and COD fields are read: "0" for express, "1" for courier, "2"
     * for next day. pResponse holds the raw JSON taken from LONGSP.
     */
    String pId = "", pType = "", pResponse = "";
    AutoCompleteTextView pincode;
    TextView submit, pinnote;
    /**
     * These lists run in parallel: index s of pinList, idList, pinchargeList and pincodList
     * describes one pincode. Both selection paths rely on that alignment.
     */
    List<String> pinList, idList, pinchargeList, pincodList;
    ImageView back;
    /**
     * pQueue is created on the first submit of an unknown pincode, reused for later ones, and
     * stopped in onDestroy.
     */
    RequestQueue pQueue, prQueue;
    LoadingDialog loadingDialog;
    CurrentUser user;
    UserLocalStore userLocalStore;

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Pincode selection screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_pincode);
        userLocalStore = new UserLocalStore(SelectPincodeActivity.this);
        user = userLocalStore.getLoggedInUser();
        submit = findViewById(R.id.submitpin);
        pinnote = findViewById(R.id.pinnote);
        pinList = new ArrayList<>();
        idList = new ArrayList<>();
        pinchargeList = new ArrayList<>();
        pincodList = new ArrayList<>();
        loadingDialog = new LoadingDialog(this);
        back = findViewById(R.id.backinselectpincode);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        pincode = findViewById(R.id.pinaddinselected);

        // Suggestions start appearing after one typed character.
        pincode.setThreshold(1);
        pincode.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(pincode, InputMethodManager.SHOW_IMPLICIT);
        // The keyboard is requested again 200 ms later, for the case where the first request comes
        // before the field can take input.
        pincode.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(pincode, 0);
            }
        }, 200);
        Intent intent = getIntent();
        pId = intent.getStringExtra("PID");
        pType = intent.getStringExtra("PTYPE");
        SharedPreferences sharedPreferences = getSharedPreferences("LONGSP", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        pResponse = sharedPreferences.getString("PIN", "");
        // clear() empties the whole LONGSP file, so this read consumes the stored list. A later
        // onCreate that finds no value gets "", and the JSON parse fails into the catch, leaving
        // no suggestions.
        editor.clear();
        editor.apply();
        try {
            JSONObject data = new JSONObject(pResponse);
            JSON_PARSE_DATA_AFTER_WEBCALL(data.getJSONArray("pincode"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pincode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Hides the note from an earlier submit whenever the text becomes one character
                // long, which includes starting a fresh entry.
                if (s.length() == 1) {
                    pinnote.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        pincode.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (int s = 0; s < pinList.size(); s++) {
                    // After a pick the field holds the whole suggestion, "pincode - city", so the
                    // picked suggestion itself is compared; its first six characters are the pincode.
                    if (TextUtils.equals(pinList.get(s), parent.getItemAtPosition(position).toString())) {
                        // The stored "pc" is the first six characters of the suggestion, so
                        // "123456 - City" gives "123456". "pincharge" is stored as an int parsed
                        // from the charge string.
                        SharedPreferences sharedPreferences = getSharedPreferences("PINDATA", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("from", "selectpin");
                        editor.putString("pc", pinList.get(s).substring(0, 6));
                        editor.putString("pcid", idList.get(s));
                        editor.putInt("pincharge", Integer.parseInt(pinchargeList.get(s)));
                        editor.putString("pincod", pincodList.get(s));
                        editor.apply();
                        // PINDATA is written with apply() before going back, and "from" records
                        // this screen as the source of the values.
                        onBackPressed();
                        return;
                    }
                }
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank input is rejected first. After that the untrimmed length must be exactly 6
                // before the list is searched.
                if (TextUtils.equals(pincode.getText().toString().trim(), "")) {
                    Toast.makeText(getApplicationContext(), "Please enter pincode", Toast.LENGTH_SHORT).show();
                } else if (pincode.getText().toString().length() != 6) {
                    Toast.makeText(getApplicationContext(), "Please enter valid pincode", Toast.LENGTH_SHORT).show();
                } else {
                    for (int s = 0; s < pinList.size(); s++) {
                        // Only the first six characters of each suggestion are compared, so typing
                        // "123456" matches "123456 - City". The first match in list order wins.
                        if (TextUtils.equals(pinList.get(s).substring(0, 6).trim(), pincode.getText().toString())) {
                            SharedPreferences sharedPreferences = getSharedPreferences("PINDATA", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("from", "selectpin");
                            editor.putString("pc", pincode.getText().toString());
                            editor.putString("pcid", idList.get(s));
                            editor.putInt("pincharge", Integer.parseInt(pinchargeList.get(s)));
                            editor.putString("pincod", pincodList.get(s));
                            editor.apply();
                            onBackPressed();
                            return;
                        }
                    }
                    // Unknown pincode: report it to the server as a requested pincode
                    loadingDialog.show();
                    if (pQueue == null) pQueue = Volley.newRequestQueue(getApplicationContext());
                    // Clearing the cache here and calling setShouldCache(false) below keep Volley
                    // from answering from a stored response.
                    pQueue.getCache().clear();
                    Map<String, String> map = new HashMap<>();
                    // A user with an empty id is reported as user_id "0".
                    if (TextUtils.equals(user.getUserId(), "")) {
                        map.put("user_id", "0");
                    } else {
                        map.put("user_id", user.getUserId());
                    }
                    map.put("pincode", pincode.getText().toString().trim());
                    map.put("pincode_type", pType);
                    // The URL is the api string resource followed by product/requested_pincode.
                    // The map is posted as the JSON body.
                    String jsonUrl = getResources().getString(R.string.api) + "product/requested_pincode";
                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, jsonUrl, new JSONObject(map), new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Any response dismisses the dialog first, swallowing dismiss errors.
                            // pinnote is then shown only when status is the string "true".
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                try {
                                    loadingDialog.dismiss();
                                } catch (Exception e) {

                                }
                            }
                            try {
                                if (TextUtils.equals(response.getString("status"), "true")) {
                                    pinnote.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("**VolleyError", "error" + error.getMessage());
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                try {
                                    loadingDialog.dismiss();
                                } catch (Exception e) {

                                }
                            }
                            // Volley delivers non-2xx replies here. When such a reply carries a
                            // JSON body with status "false", pinnote is shown too, so the note
                            // appears for either status the server reports.
                            NetworkResponse response = error.networkResponse;
                            if (response != null && response.data != null) {
                                String jsonError = new String(response.data);
                                try {
                                    JSONObject jsonObject = new JSONObject(jsonError);
                                    if (TextUtils.equals(jsonObject.getString("status"), "false")) {
                                        pinnote.setVisibility(View.VISIBLE);
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        }
                    });
                    jsonObjectRequest.setShouldCache(false);
                    pQueue.add(jsonObjectRequest);
                }
            }
        });
    }

    /**
     * Filters by substring match on pincode_type, so an entry whose type string is "01" is kept
     * for pType "0" and for "1". Each suggestion reads "pincode - city", or just the pincode when
     * city_name is empty.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALL(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject jsonObject = array.getJSONObject(i);
                if (jsonObject.getString("pincode_type").contains(pType)) {
                    if (TextUtils.equals(jsonObject.getString("city_name"), "")) {
                        pinList.add(jsonObject.getString("pincode"));
                    } else {
                        pinList.add(jsonObject.getString("pincode") + " - " + jsonObject.getString("city_name"));
                    }
                    idList.add(jsonObject.getString("pincode_id"));
                    if (TextUtils.equals(pType, "0")) {
                        pinchargeList.add(jsonObject.getString("express_delivery_charge"));
                        pincodList.add(jsonObject.getString("express_cod"));
                    } else if (TextUtils.equals(pType, "1")) {
                        pinchargeList.add(jsonObject.getString("courier_delivery_charge"));
                        pincodList.add(jsonObject.getString("courier_cod"));
                    } else if (TextUtils.equals(pType, "2")) {
                        pinchargeList.add(jsonObject.getString("next_day_delivery_charge"));
                        pincodList.add(jsonObject.getString("next_day_cod"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Filtering the dropdown changes suggestion positions. That is why the item click matches
        // by text instead of using the position as a list index.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(SelectPincodeActivity.this, android.R.layout.simple_dropdown_item_1line, pinList);
        pincode.setAdapter(dataAdapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Dismiss errors are ignored. Stopping pQueue halts its dispatchers, so queued
            // requests are no longer processed once the screen is gone.
            loadingDialog.dismiss();
        } catch (Exception e) {

        }
        if (pQueue != null) pQueue.stop();
    }
}
