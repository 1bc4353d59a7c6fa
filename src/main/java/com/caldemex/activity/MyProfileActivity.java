/*
 * Shows the signed-in user's profile from local storage and lets the user edit name, email and
 * mobile number or change the password, sending each change to the server with Volley. onCreate
 * reads the stored user, fills the fields and wires the two buttons; each button checks its inputs
 * in a fixed order and stops at the first failure, setting the error on that field. A valid form
 * shows the loading dialog, builds a JSON body and sends it through a lazily created queue with a
 * Basic Authorization header built from the stored token. On a "true" status the stored user is
 * rebuilt with the changed values and saved again, while timeouts are re-queued a limited number
 * of times before the error body is shown as a toast. onDestroy stops whichever queues were
 * created.
 */
package com.caldemex.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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
import com.caldemex.R;
import com.caldemex.model.CurrentUser;
import com.caldemex.utils.Common;
import com.caldemex.utils.LoadingDialog;
import com.caldemex.utils.UserLocalStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileActivity extends AppCompatActivity {

    TextView fnameTv,lnameTv,emailTv,mnoTv,oldpassTv,newpassTv,retypenewpassTv;
    Button save,resetpass;
    LinearLayout resetpassll;
    /**
     * Loaded once in onCreate and read by both buttons for user_id, and by the save button for the
     * password it sends; the success handlers save a new CurrentUser under a local name, so this
     * field keeps its onCreate values.
     */
    CurrentUser user;
    UserLocalStore userLocalStore;
    LoadingDialog loadingDialog;
    /**
     * Created on the first valid save and reused for later saves; it stays null if the user never
     * saves, which onDestroy checks.
     */
    RequestQueue mQueue;
    /**
     * Kept as fields rather than locals so each error listener can put the very same request
     * object back on its queue after a timeout.
     */
    JsonObjectRequest request_json,reset_request;
    /**
     * A separate queue for password changes, also created lazily, so the two kinds of request
     * never share a queue.
     */
    RequestQueue rQueue;
    ImageView back;

    /**
     * Logs a screen-view event with the screen name each time the activity comes to the front, so
     * returning from another screen counts again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME,"My Profile");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        userLocalStore = new UserLocalStore(this);
        // The stored user must exist here, because its getters are called below without a null
        // check.
        user = userLocalStore.getLoggedInUser();

        loadingDialog = new LoadingDialog(this);

        back = findViewById(R.id.backinmyprofile);
        // The toolbar back icon goes through onBackPressed so it behaves the same as the system
        // back button.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        fnameTv=findViewById(R.id.profile_firstname);
        lnameTv=findViewById(R.id.profile_lastname);
        emailTv=findViewById(R.id.profile_email);
        mnoTv=findViewById(R.id.profile_mobilenumber);
        save=findViewById(R.id.profile_save);
        oldpassTv=findViewById(R.id.old_password);
        newpassTv=findViewById(R.id.new_password);
        retypenewpassTv=findViewById(R.id.retype_new_password);
        resetpass=findViewById(R.id.profile_reset);
        resetpassll=findViewById(R.id.resetpassll);

        // The edit fields start with the stored values, so saving without edits sends back the
        // same data.
        fnameTv.setText(user.getFirstName());
        lnameTv.setText(user.getLastName());
        emailTv.setText(user.getEmail());
        mnoTv.setText(user.getMobileNo());

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only the first name is required; the last name is sent as typed, even empty.
                if (TextUtils.equals(fnameTv.getText().toString().trim(),"")){
                    fnameTv.setError("Enter fullname");
                }
                else if(TextUtils.equals(emailTv.getText().toString().trim(),"")){
                    emailTv.setError("Enter email address");
                }
                else if(!Patterns.EMAIL_ADDRESS.matcher(emailTv.getText().toString().trim()).matches()){
                    emailTv.setError("Wrong email address...");
                }
                else if(TextUtils.equals(mnoTv.getText().toString().trim(),"")){
                    mnoTv.setError("Enter mobile number");
                }
                else if(mnoTv.getText().toString().trim().length()!=10){
                    mnoTv.setError("Enter valid mobile no.");
                }

                else if(TextUtils.equals(String.valueOf(mnoTv.getText().toString().trim().charAt(0)),"0")){
                    mnoTv.setError("Invalid Mobile number");
                }
                else if(TextUtils.equals(String.valueOf(mnoTv.getText().toString().trim().charAt(0)),"+")){
                    mnoTv.setError("Invalid Mobile number");
                }

                else {

                    // Every path out of the request, success or error, dismisses this dialog,
                    // apart from a timeout that is re-queued and keeps it showing.
                    loadingDialog.show();

                    if (mQueue == null) mQueue = Volley.newRequestQueue(getApplicationContext());
                    // The queue cache is cleared and the request is marked not cacheable, so every
                    // save reaches the server.
                    mQueue.getCache().clear();

                    String url = getResources().getString(R.string.api) + "profile";

                    HashMap<String, String> params=new HashMap<>();
                    params.put("user_id", user.getUserId());
                    params.put("user_first_name",fnameTv.getText().toString().trim());
                    params.put("user_last_name",lnameTv.getText().toString().trim());
                    params.put("user_mobile_no",mnoTv.getText().toString().trim());
                    params.put("user_email",emailTv.getText().toString().trim());
                    // The server is sent the password kept in local storage, not anything typed on
                    // this screen.
                    params.put("user_password",user.getPass());

                    JSONObject json_param = new JSONObject(params);

                    // the password is left out of the logged copy
                    HashMap<String, String> logParams = new HashMap<>(params);
                    logParams.remove("user_password");
                    Log.d(url,new JSONObject(logParams).toString());

                    // A PUT to the profile endpoint carrying the JSON body built above; the
                    // response listener runs on the main thread, so it can touch views directly.
                    request_json = new JsonObjectRequest(Request.Method.PUT, url, json_param, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("create response",response.toString());
                            // The dialog is closed before parsing, so a reply without a status
                            // still leaves the screen usable.
                            loadingDialog.dismiss();

                            try {
                                // Status is compared as the string "true"; any other value leaves
                                // local data unchanged and shows nothing.
                                if(TextUtils.equals(response.getString("status"), "true")){
                                    Toast.makeText(MyProfileActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();

                                    userLocalStore = new UserLocalStore(getApplicationContext());
                                    CurrentUser u =userLocalStore.getLoggedInUser();

                                    // Every field except the four edited ones is copied from the
                                    // freshly read stored user, so the id, password, wallet and
                                    // token survive the update.
                                    CurrentUser user = new CurrentUser(u.getUserId(),fnameTv.getText().toString().trim(),lnameTv.getText().toString().trim(),emailTv.getText().toString().trim(),mnoTv.getText().toString().trim(),u.getPass(),u.getGender(),u.getWallet(),u.getUserStatus(),u.getLoginId(),u.getLoginVia(),u.getToken());

                                    new UserLocalStore(getApplicationContext()).storeUserData(user);

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    },
                            new Response.ErrorListener() {
                                // One counter per listener, and so per button press, because each
                                // click builds a new listener.
                                int timeouts;

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.e("error "+ String.valueOf(error.getNetworkTimeMs()), String.valueOf(error));
                                    // Post-increment means the request is re-added while the
                                    // earlier count is below Common.TIMEOUT_RETRIES, so that many
                                    // extra attempts happen before the error is reported; other
                                    // errors go straight to reporting.
                                    if(error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES)
                                    {
                                        request_json.setShouldCache(false);
                                        mQueue.add(request_json);
                                        return;
                                    }
                                    loadingDialog.dismiss();
                                    NetworkResponse networkResponse = error.networkResponse;
                                    if (networkResponse != null && networkResponse.data != null) {

                                        // The error body is expected as JSON whose "message" is
                                        // itself a JSON string, hence the second parse of result.
                                        String jsonError = new String(networkResponse.data);

                                        try {

                                            JSONObject obj = new JSONObject(jsonError);
                                            String result = obj.getString("message");
                                            JSONObject objm = new JSONObject(result);

                                            try {
                                                // Shows the mobile number message if present,
                                                // otherwise the email message, otherwise nothing; a
                                                // body that is not JSON also ends with no toast.
                                                Toast.makeText(MyProfileActivity.this.getApplicationContext(), objm.getString("user_mobile_no"), Toast.LENGTH_SHORT).show();
                                            }catch (Exception e){
                                                try {
                                                    Toast.makeText(MyProfileActivity.this.getApplicationContext(), objm.getString("user_email"), Toast.LENGTH_SHORT).show();
                                                }catch (Exception e11){

                                                }
                                            }


                                        } catch (JSONException e) {

                                        }

                                    } else {
                                        // With no response body, as when there is no connection, a
                                        // generic retry message is shown.
                                        Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> header = new HashMap<>();

                            UserLocalStore userLocalStore = new UserLocalStore(getApplicationContext());
                            CurrentUser user = userLocalStore.getLoggedInUser();
                            String Token = user.getToken();
                            // For a token t the value is "Basic " plus Base64 of "username:" and
                            // t; NO_WRAP keeps it on one line so it stays a valid header value.
                            String auth = "Basic "
                                    + Base64.encodeToString(("username:" + Token).getBytes(), Base64.NO_WRAP);
                            header.put("Content-Type","application/json");
                            header.put("Authorization",auth);

                            return header;
                        }
                    };
                    request_json.setShouldCache(false);
                    // Each attempt waits up to 30 seconds, and a backoff multiplier of 0 keeps
                    // that timeout from growing across Volley's own retries.
                    request_json.setRetryPolicy(new DefaultRetryPolicy(
                            30000,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            0));
                    mQueue.add(request_json);

                }

            }
        });

        resetpass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The old password is taken untrimmed while the new ones are trimmed, so spaces
                // around the old password are sent as typed.
                String old_pass= oldpassTv.getText().toString();
                String new_pass= newpassTv.getText().toString().trim();
                String retype_new_pass= retypenewpassTv.getText().toString().trim();


                // Only emptiness and a match between the two new entries are checked here; length
                // and strength are left to the server.
                if(TextUtils.isEmpty(old_pass)){
                    oldpassTv.setError("Enter Password");
                }
                else if(TextUtils.isEmpty(new_pass)){
                    newpassTv.setError("Enter new password");
                }
                else if(TextUtils.isEmpty(retype_new_pass)){
                    retypenewpassTv.setError("Enter new password again");
                }
                else if(!TextUtils.equals(new_pass,retype_new_pass)){
                    retypenewpassTv.setError("Password not matched...");
                }
                else {
                    loadingDialog.show();


                    if (rQueue == null) rQueue = Volley.newRequestQueue(getApplicationContext());
                    rQueue.getCache().clear();

                    // A POST to the password endpoint, using the same header scheme and retry
                    // handling as the profile save.
                    String url = getResources().getString(R.string.api) + "profile/change_password";

                    HashMap<String, String> params=new HashMap<>();
                    params.put("user_id", user.getUserId());
                    params.put("old_password", old_pass);
                    params.put("new_password",new_pass);
                    params.put("confirm_password",retype_new_pass);


                    JSONObject json_param = new JSONObject(params);

                    // passwords are left out of the logged copy
                    HashMap<String, String> logParams = new HashMap<>(params);
                    logParams.remove("old_password");
                    logParams.remove("new_password");
                    logParams.remove("confirm_password");
                    Log.d(url,new JSONObject(logParams).toString());

                    reset_request = new JsonObjectRequest(Request.Method.POST, url, json_param, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("create response",response.toString());
                            loadingDialog.dismiss();

                            try {
                                // On success the three fields are cleared so the passwords do not
                                // stay on screen.
                                if(TextUtils.equals(response.getString("status"), "true")){
                                    oldpassTv.setText("");
                                    newpassTv.setText("");
                                    retypenewpassTv.setText("");

                                    Toast.makeText(MyProfileActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();

                                    userLocalStore = new UserLocalStore(getApplicationContext());
                                    CurrentUser u =userLocalStore.getLoggedInUser();


                                    // The stored password becomes the confirmed new one, which
                                    // equals new_pass after the check above; the other fields are
                                    // copied from storage.
                                    CurrentUser user = new CurrentUser(u.getUserId(),u.getFirstName(),u.getLastName(),u.getEmail().trim(),u.getMobileNo(),retype_new_pass,u.getGender(),u.getWallet(),u.getUserStatus(),u.getLoginId(),u.getLoginVia(),u.getToken());
                                    new UserLocalStore(getApplicationContext()).storeUserData(user);

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    },
                            new Response.ErrorListener() {
                                int timeouts;

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.e("error "+ String.valueOf(error.getNetworkTimeMs()), String.valueOf(error));
                                    // Same limited re-queue as the profile save, but with its own
                                    // counter and queue.
                                    if(error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES)
                                    {
                                        reset_request.setShouldCache(false);
                                        rQueue.add(reset_request);
                                        return;
                                    }
                                    loadingDialog.dismiss();
                                    NetworkResponse networkResponse = error.networkResponse;
                                    if (networkResponse != null && networkResponse.data != null) {
                                        String jsonError = new String(networkResponse.data);

                                        try {

                                            // Here "message" is a plain string and is shown
                                            // directly; a body that is not JSON is dropped without
                                            // a toast.
                                            JSONObject obj = new JSONObject(jsonError);
                                            String result = obj.getString("message");
                                            Toast.makeText(MyProfileActivity.this.getApplicationContext(), result, Toast.LENGTH_SHORT).show();


                                        } catch (JSONException e) {

                                        }

                                    } else {
                                        Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> header = new HashMap<>();

                            UserLocalStore userLocalStore = new UserLocalStore(getApplicationContext());
                            CurrentUser user = userLocalStore.getLoggedInUser();
                            String Token = user.getToken();
                            String auth = "Basic "
                                    + Base64.encodeToString(("username:" + Token).getBytes(), Base64.NO_WRAP);
                            header.put("Content-Type","application/json");
                            header.put("Authorization",auth);

                            return header;
                        }
                    };
                    reset_request.setShouldCache(false);
                    // A 30-second timeout per attempt with no backoff growth, as for the profile
                    // request.
                    reset_request.setRetryPolicy(new DefaultRetryPolicy(
                            30000,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            0));
                    rQueue.add(reset_request);

                }
            }
        });



    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Only queues that were created are stopped, which halts their dispatcher threads when the
        // screen closes.
        if (mQueue != null) mQueue.stop();
        if (rQueue != null) rQueue.stop();
        super.onDestroy();
    }
}
