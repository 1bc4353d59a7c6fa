/*
 * Two-panel password reset. The intent supplies the destination text, the user id and the expected
 * code, and the first panel compares the typed code with that expected code on the device. A match
 * hides the code panel and shows the password panel. Its Save button validates both fields before
 * resetPassword posts a JSON body without an Authorization header. The server's message is toasted
 * on success and on error bodies, and only status "true" replaces the screen with MainActivity.
 * Timeouts resend the same request object up to Common.TIMEOUT_RETRIES times.
 */
package com.caldemex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldemex.R;
import com.caldemex.utils.Common;
import com.caldemex.utils.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forgot password: the user types the code that user/sendOTP sent to EP; when it equals OTP, a new
 * password for USERID is sent to user/reset_password and the login form opens.
 */
public class OtpVerificationActivity extends AppCompatActivity {

    ImageView back;
    TextView sentTo;
    EditText otpEt, newPass, confirmPass;
    Button verify, save;
    LinearLayout otpll, passll;
    LoadingDialog loadingDialog;
    RequestQueue mQueue;
    JsonObjectRequest request;
    /**
     * Overwritten from the intent in onCreate. getStringExtra returns null for a missing extra, so
     * these "" defaults do not survive a missing one.
     */
    String ep = "", userId = "", otp = "";

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Forgot Password");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_verification);

        loadingDialog = new LoadingDialog(OtpVerificationActivity.this);

        Intent intent = getIntent();
        ep = intent.getStringExtra("EP");
        userId = intent.getStringExtra("USERID");
        otp = intent.getStringExtra("OTP");

        back = findViewById(R.id.backinotpverification);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        sentTo = findViewById(R.id.otpsentto);
        // The destination is shown exactly as passed; string concatenation prints "null" if EP was
        // missing.
        sentTo.setText("Enter the code sent to " + ep);
        otpll = findViewById(R.id.otpll);
        passll = findViewById(R.id.newpassll);
        otpEt = findViewById(R.id.otpEtforreset);
        verify = findViewById(R.id.verifyotp);
        newPass = findViewById(R.id.newpassforreset);
        confirmPass = findViewById(R.id.confirmpassforreset);
        save = findViewById(R.id.savenewpass);

        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed code is trimmed, so spaces pasted around it still match. A trimmed
                // string never equals a null OTP, so with the OTP extra missing every attempt
                // shows "Wrong code".
                if (TextUtils.equals(otpEt.getText().toString().trim(), otp)) {
                    // Once hidden, the code panel does not come back; the password panel stays
                    // until the screen closes.
                    otpll.setVisibility(View.GONE);
                    passll.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(getApplicationContext(), "Wrong code", Toast.LENGTH_SHORT).show();
                }
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order and stop at the first failure: empty new password, then
                // empty confirmation, then mismatch. For example, "abc" and "abd" flag only the
                // confirmation field.
                if (TextUtils.isEmpty(newPass.getText().toString().trim())) {
                    newPass.setError("Password required...");
                } else if (TextUtils.isEmpty(confirmPass.getText().toString().trim())) {
                    confirmPass.setError("Confirm Password required...");
                } else if (!TextUtils.equals(newPass.getText().toString().trim(), confirmPass.getText().toString().trim())) {
                    confirmPass.setError("Password not matched...");
                } else {
                    // The password is compared and sent trimmed, so leading or trailing spaces
                    // never reach the server.
                    resetPassword(newPass.getText().toString().trim());
                }
            }
        });
    }

    public void resetPassword(String password) {
        loadingDialog.show();
        // Created on the first Save and reused by later ones; onDestroy stops it if it exists.
        if (mQueue == null) mQueue = Volley.newRequestQueue(getApplicationContext());
        mQueue.getCache().clear();
        String url = getResources().getString(R.string.api) + "user/reset_password";
        // The two-entry map becomes the JSON body, e.g. {"user_id":"42","password":"..."}.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", userId);
        params.put("password", password);

        request = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Dismissed before parsing, so a body that lacks message or status, which throws,
                // still frees the screen.
                loadingDialog.dismiss();
                try {
                    Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                    // Any status other than the string "true" leaves the user on the password
                    // panel with the server's message showing.
                    if (TextUtils.equals(response.getString("status"), "true")) {
                        // "forlogin" opens MainActivity on its login form.
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.putExtra("from", "forlogin");
                        // If MainActivity is already in the task, CLEAR_TOP closes the screens
                        // above it. finish() closes this screen in either case, so back does not
                        // return to the reset flow.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Timeout count for this request, kept in the listener across re-adds.
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("**VolleyError", "error" + error.getMessage());
                // With N retries allowed, timeouts at counts 0 to N-1 resend and the next one
                // reaches the messages below. The count grows only on timeouts, because &&
                // short-circuits.
                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    request.setShouldCache(false);
                    mQueue.add(request);
                    // Returning here leaves the loading dialog up while the resend is pending.
                    return;
                }
                loadingDialog.dismiss();
                // networkResponse is null when no reply arrived, as after the last timeout, which
                // goes straight to the generic retry text.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    try {
                        // An error reply whose body is JSON with a message shows that message. A
                        // body that is not JSON, or has no message, falls back to the retry text.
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
                Map<String, String> headers = new HashMap<String, String>();
                // Only Content-Type is set; this request carries no Authorization header.
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        request.setShouldCache(false);
        mQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue exists only after the first Save, hence the null check.
        if (mQueue != null) mQueue.stop();
    }
}
