/*
 * Shows an address form for adding or editing a delivery address and saves it through the REST API
 * with Volley. onCreate chooses the mode from the intent extras "from" (DD, CHECKOUT or anything
 * else) and "FOR" ("edit" fills the form from extras). For a DD or CHECKOUT add, it loads the
 * user's addresses from the "ADDRES" preferences cache or from GET address/{userId}, then fills
 * the form from the entry whose pincode equals "pin". On save, the fields are validated. A guest
 * (empty user id) registers through openUserDialog before addAddress; a known user gets addAddress
 * when addId is empty and editAddress otherwise. Successful saves clear the address cache and go
 * on to DeliveryDetailsActivity through goToDD or to MyAddressActivity; the guest path first
 * uploads the local cart in addToCart.
 */
package com.caldemex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectAddressActivity extends AppCompatActivity {

    ImageView back;
    TextView title, pincodeTv, addTv, cityTv, stateTv, countryTv;
    TextView firstnameTv, lastnameTv, mobilenoTv, altMobileNoTv, emailTv;
    RadioGroup addType;
    RadioButton home,ofc;
    TextView save;

    /**
     * type is "Home", "Office" or "". The save click sets it again from the radio group, so the
     * value set while prefilling only matters until then. from, foradd and run hold the intent
     * extras of the same meaning and may be null.
     */
    String type = "", from = "";
    UserLocalStore userLocalStore;
    CurrentUser user;
    /**
     * cartResponse, pno, pin and orderResponse come from the intent and are passed on unchanged to
     * the next screen. pin also picks which fetched or cached address fills the form.
     */
    String cartResponse = "", pno = "", pin = "", orderResponse = "";

    /**
     * Kept as a field so the timeout branch of its error listener can re-add this same request
     * object to addQueue.
     */
    JsonObjectRequest request;
    /**
     * Each network call builds a new queue and assigns it to one of these fields. Nothing here
     * reuses a queue across calls.
     */
    RequestQueue addQueue, mQueue,mAddQueue;
    LoadingDialog loadingDialog;

    /**
     * An empty addId makes save POST a new address. A non-empty one makes it PUT to
     * address/{addId}. It is set from the "AID" extra or by JSON_PARSE_DATA_AFTER_WEBCALL.
     */
    String foradd="",addId="",run="";

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not only on creation, so each visit logs its own
        // screen_view event under this screen name.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Add/Edit Address");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_address);

        loadingDialog = new LoadingDialog(SelectAddressActivity.this);

        userLocalStore = new UserLocalStore(SelectAddressActivity.this);
        // Read once here; its user id builds the address URL and decides guest or known user on
        // save. addToCart reloads it because openUserDialog may have stored a new user in the
        // meantime.
        user = userLocalStore.getLoggedInUser();

        back = findViewById(R.id.backinselectaddress);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        title = findViewById(R.id.titleinselectadd);

        pincodeTv = findViewById(R.id.sapin);
        // The pincode field can't be edited. Its value comes from the intent ("PIN" or "pin"),
        // except when an address is added from elsewhere than DD or CHECKOUT: then it is typed.
        pincodeTv.setEnabled(false);

        addTv = findViewById(R.id.saadd);

        cityTv = findViewById(R.id.sacity);
        stateTv = findViewById(R.id.sastate);
        countryTv = findViewById(R.id.sacountry);

        firstnameTv = findViewById(R.id.safname);
        lastnameTv = findViewById(R.id.salname);
        mobilenoTv = findViewById(R.id.samno);
        altMobileNoTv = findViewById(R.id.saamno);
        emailTv = findViewById(R.id.saemail);

        addType = findViewById(R.id.satype);
        home = findViewById(R.id.sahome);
        ofc = findViewById(R.id.ofc);

        save = findViewById(R.id.sasave);


        Intent intent = getIntent();
        // A missing extra comes back as null. TextUtils.equals treats null as unequal to any
        // literal, so a null "from" falls to the last branch and a null "FOR" means add rather
        // than edit.
        from = intent.getStringExtra("from");
        run=intent.getStringExtra("run");
        foradd=intent.getStringExtra("FOR");
        Log.d("frpom","---------------"+from);
        if(TextUtils.equals(from,"DD")){
            if(TextUtils.equals(foradd,"edit")){
                addId=intent.getStringExtra("AID");
                cartResponse = intent.getStringExtra("cartResponse");
                orderResponse = intent.getStringExtra("orderResponse");
                pno = intent.getStringExtra("pno");
                pin = intent.getStringExtra("pin");
                pincodeTv.setText(intent.getStringExtra("PIN"));
                addTv.setText(intent.getStringExtra("FULLADD"));
                cityTv.setText(intent.getStringExtra("CIYY"));
                firstnameTv.setText(intent.getStringExtra("FNAME"));
                lastnameTv.setText(intent.getStringExtra("LNAME"));
                mobilenoTv.setText(intent.getStringExtra("MNO"));
                altMobileNoTv.setText(intent.getStringExtra("AMNO"));
                emailTv.setText(intent.getStringExtra("EMAIL"));
                // A TYPE other than exactly "Home" or "Office" leaves type "" and no radio button
                // checked.
                if(TextUtils.equals(intent.getStringExtra("TYPE"),"Home")){
                    type="Home";
                    home.setChecked(true);
                }else if(TextUtils.equals(intent.getStringExtra("TYPE"),"Office")){
                    type="Office";
                    ofc.setChecked(true);
                }
            }
            else{
                cartResponse = intent.getStringExtra("cartResponse");
                orderResponse = intent.getStringExtra("orderResponse");
                pno = intent.getStringExtra("pno");
                pin = intent.getStringExtra("pin");

                pincodeTv.setText(pin);
                pincodeTv.setEnabled(false);
                // The whole address-list response is cached as one string under "addres". An empty
                // or absent value means nothing is cached yet, so it is fetched; addAddress and
                // editAddress clear this store after a save so the next visit fetches again.
                SharedPreferences ADDRES=getSharedPreferences("ADDRES",MODE_PRIVATE);
                SharedPreferences.Editor editor=ADDRES.edit();
                if(TextUtils.equals(ADDRES.getString("addres",""),"")){
                    loadingDialog.show();
                    // The queue cache is cleared and the request is marked not to cache, so the
                    // list always comes from the server and not from Volley's disk cache.
                    addQueue = Volley.newRequestQueue(getApplicationContext());
                    addQueue.getCache().clear();
                    String url = getResources().getString(R.string.api) + "address/" + user.getUserId();
                    request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            Log.d("address not saved",response.toString());
                            // The raw response is stored before parsing, so a later visit uses the
                            // else branch and skips the network call.
                            editor.putString("addres",response.toString());
                            editor.apply();
                            loadingDialog.dismiss();
                            try {
                                // The response must hold an "address" array. If it does not, the
                                // JSONException is only printed and the form keeps just the
                                // pincode set above.
                                JSONArray array=response.getJSONArray("address");
                                JSON_PARSE_DATA_AFTER_WEBCALL(array);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        // Counts timeouts for this one request. The check reads the value before
                        // the increment, so with a limit of 2 the first and second timeouts
                        // re-send (0 < 2, 1 < 2) and the third (2 < 2 fails) shows the toast.
                        int timeouts;

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("**VolleyError", "error" + error.getMessage());
                            // A timeout re-adds the same request up to Common.TIMEOUT_RETRIES
                            // times. Any other failure closes the dialog and says so, and the form
                            // stays empty.
                            if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                                request.setShouldCache(false);
                                addQueue.add(request);
                            } else {
                                loadingDialog.dismiss();
                                Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> headers = new HashMap<>();
                            UserLocalStore userStorage = new UserLocalStore(getApplicationContext());
                            final CurrentUser user = userStorage.getLoggedInUser();

                            // Builds an HTTP Basic header from the literal user part "username"
                            // and the stored token. NO_WRAP keeps Base64 from adding a line break,
                            // which would corrupt the header value.
                            String authString = "username" + ":" + user.getToken();

                            String auth = "Basic "
                                    + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);

                            headers.put("Content-Type", "application/json");
                            headers.put("Authorization", auth);

                            return headers;
                        }
                    };
                    request.setShouldCache(false);
                    addQueue.add(request);
                }else{
                    loadingDialog.dismiss();
                    try {
                        // Cached path: parses the same string stored by the listener above, so the
                        // form fills without a network call.
                        JSONObject jsonObject=new JSONObject(ADDRES.getString("addres",""));
                        JSONArray array=jsonObject.getJSONArray("address");
                        JSON_PARSE_DATA_AFTER_WEBCALL(array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else if(TextUtils.equals(from,"CHECKOUT")){
            if(TextUtils.equals(foradd,"edit")){
                addId=intent.getStringExtra("AID");
                cartResponse = intent.getStringExtra("cartResponse");
                pno = intent.getStringExtra("pno");
                pin = intent.getStringExtra("pin");
                pincodeTv.setText(intent.getStringExtra("PIN"));
                addTv.setText(intent.getStringExtra("FULLADD"));
                cityTv.setText(intent.getStringExtra("CIYY"));
                firstnameTv.setText(intent.getStringExtra("FNAME"));
                lastnameTv.setText(intent.getStringExtra("LNAME"));
                mobilenoTv.setText(intent.getStringExtra("MNO"));
                altMobileNoTv.setText(intent.getStringExtra("AMNO"));
                emailTv.setText(intent.getStringExtra("EMAIL"));
                if(TextUtils.equals(intent.getStringExtra("TYPE"),"Home")){
                    type="Home";
                    home.setChecked(true);
                }else if(TextUtils.equals(intent.getStringExtra("TYPE"),"Office")){
                    type="Office";
                    ofc.setChecked(true);
                }
            }
            else{
                cartResponse = intent.getStringExtra("cartResponse");
                pno = intent.getStringExtra("pno");
                pin = intent.getStringExtra("pin");
                pincodeTv.setText(pin);
                pincodeTv.setEnabled(false);
                SharedPreferences ADDRES=getSharedPreferences("ADDRES",MODE_PRIVATE);
                SharedPreferences.Editor editor=ADDRES.edit();
                if(TextUtils.equals(ADDRES.getString("addres",""),"")){
                    loadingDialog.show();
                    addQueue = Volley.newRequestQueue(getApplicationContext());
                    addQueue.getCache().clear();
                    String url = getResources().getString(R.string.api) + "address/" + user.getUserId();
                    request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            Log.d("address not saved",response.toString());
                            editor.putString("addres",response.toString());
                            editor.apply();
                            loadingDialog.dismiss();
                            try {
                                JSONArray array=response.getJSONArray("address");
                                JSON_PARSE_DATA_AFTER_WEBCALL(array);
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
                                request.setShouldCache(false);
                                addQueue.add(request);
                            } else {
                                loadingDialog.dismiss();
                                Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> headers = new HashMap<>();
                            UserLocalStore userStorage = new UserLocalStore(getApplicationContext());
                            final CurrentUser user = userStorage.getLoggedInUser();

                            String authString = "username" + ":" + user.getToken();

                            String auth = "Basic "
                                    + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);

                            headers.put("Content-Type", "application/json");
                            headers.put("Authorization", auth);

                            return headers;
                        }
                    };
                    request.setShouldCache(false);
                    addQueue.add(request);
                }else{
                    loadingDialog.dismiss();
                    try {
                        JSONObject jsonObject=new JSONObject(ADDRES.getString("addres",""));
                        JSONArray array=jsonObject.getJSONArray("address");
                        JSON_PARSE_DATA_AFTER_WEBCALL(array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else{
            // Any other origin: an edit fills the form from extras but reads no cartResponse, pno
            // or pin, so those stay "" for the next screen.
            if(TextUtils.equals(foradd,"edit")){
                addId=intent.getStringExtra("AID");
                pincodeTv.setText(intent.getStringExtra("PIN"));
                addTv.setText(intent.getStringExtra("FULLADD"));
                cityTv.setText(intent.getStringExtra("CIYY"));
                firstnameTv.setText(intent.getStringExtra("FNAME"));
                lastnameTv.setText(intent.getStringExtra("LNAME"));
                mobilenoTv.setText(intent.getStringExtra("MNO"));
                altMobileNoTv.setText(intent.getStringExtra("AMNO"));
                emailTv.setText(intent.getStringExtra("EMAIL"));
                if(TextUtils.equals(intent.getStringExtra("TYPE"),"Home")){
                    type="Home";
                    home.setChecked(true);
                }else if(TextUtils.equals(intent.getStringExtra("TYPE"),"Office")){
                    type="Office";
                    ofc.setChecked(true);
                }
            }
            else{
                // Only this path, adding with no DD or CHECKOUT origin, lets the user type a
                // pincode.
                pincodeTv.setEnabled(true);
            }
        }

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Radio IDs map to "Home" and "Office". With nothing checked,
                // getCheckedRadioButtonId returns -1 and the default case sends an empty type.
                int selAddType = addType.getCheckedRadioButtonId();
                switch (selAddType) {
                    case R.id.sahome: {
                        type = "Home";
                        break;
                    }
                    case R.id.ofc: {
                        type = "Office";
                        break;
                    }
                    default: {
                        type = "";
                        break;
                    }
                }

                // Checks run in order and only the first failing field gets an error, so save does
                // nothing else that click. Last name, email, state and country may be empty.
                if (TextUtils.equals(pincodeTv.getText().toString().trim(), "")) {
                    pincodeTv.setError("Enter pincode");
                } else if (TextUtils.equals(addTv.getText().toString().trim(), "")) {
                    addTv.setError("Enter address");
                } else if (TextUtils.equals(cityTv.getText().toString().trim(), "")) {
                    cityTv.setError("Enter city");
                } else if (TextUtils.equals(firstnameTv.getText().toString().trim(), "")) {
                    firstnameTv.setError("Enter firstname");
                } else if (TextUtils.equals(mobilenoTv.getText().toString().trim(), "")) {
                    mobilenoTv.setError("Enter mobile no.");
                } else if (mobilenoTv.getText().toString().trim().length() != 10) {
                    mobilenoTv.setError("Enter valid mobile no.");
                } else if(TextUtils.equals(String.valueOf(mobilenoTv.getText().toString().trim().charAt(0)),"0")){
                    mobilenoTv.setError("Invalid Mobile number");
                } else if(TextUtils.equals(String.valueOf(mobilenoTv.getText().toString().trim().charAt(0)),"+")){
                    mobilenoTv.setError("Invalid Mobile number");
                } else if (altMobileNoTv.getText().toString().trim().length() != 0
                        && altMobileNoTv.getText().toString().trim().length() != 10){
                    altMobileNoTv.setError("Enter valid mobile no.");
                } else if (altMobileNoTv.getText().toString().trim().length() != 0
                        && TextUtils.equals(String.valueOf(altMobileNoTv.getText().toString().trim().charAt(0)),"0")){
                    altMobileNoTv.setError("Invalid Mobile number");
                } else if (altMobileNoTv.getText().toString().trim().length() != 0
                        && TextUtils.equals(String.valueOf(altMobileNoTv.getText().toString().trim().charAt(0)),"+")){
                    altMobileNoTv.setError("Invalid Mobile number");
                }
                else{
                    // An empty user id marks a guest. The address can only be saved after the
                    // dialog registers or logs in and gives a real user id.
                    if(TextUtils.equals(user.getUserId(),"")){
                        openUserDialog(user.getUserId(),firstnameTv.getText().toString().trim(),lastnameTv.getText().toString().trim(),
                                mobilenoTv.getText().toString().trim(), altMobileNoTv.getText().toString().trim(), emailTv.getText().toString().trim(),
                                addTv.getText().toString().trim(), pincodeTv.getText().toString().trim(),cityTv.getText().toString().trim(),
                                stateTv.getText().toString().trim(), countryTv.getText().toString().trim(),type
                        );
                    }else{
                        // The loading dialog shown here is dismissed by the response or error
                        // listeners of addAddress or editAddress.
                        loadingDialog.show();
                        // addId can be non-empty even on an add screen when a fetched address
                        // matched the pin, in which case that address is updated by PUT instead of
                        // a new one being created.
                        if(TextUtils.equals(addId,"")){
                            addAddress("old",user.getUserId(),firstnameTv.getText().toString().trim(),lastnameTv.getText().toString().trim(), mobilenoTv.getText().toString().trim(),
                                    altMobileNoTv.getText().toString().trim(), emailTv.getText().toString().trim(), addTv.getText().toString().trim(), pincodeTv.getText().toString().trim(),
                                    cityTv.getText().toString().trim(), stateTv.getText().toString().trim(), countryTv.getText().toString().trim(), type
                            );
                        }else{
                            editAddress("",user.getUserId(),firstnameTv.getText().toString().trim(),lastnameTv.getText().toString().trim(), mobilenoTv.getText().toString().trim(),
                                    altMobileNoTv.getText().toString().trim(), emailTv.getText().toString().trim(), addTv.getText().toString().trim(), pincodeTv.getText().toString().trim(),
                                    cityTv.getText().toString().trim(), stateTv.getText().toString().trim(), countryTv.getText().toString().trim(), type
                            );
                        }
                    }
                }
            }
        });
    }
    /**
     * Shows a password dialog for a guest. On submit it posts the typed details to user/login_reg;
     * on success it stores the returned user and calls addAddress with "new", so the address and
     * then the local cart are saved under the new account.
     */
    public void openUserDialog(String userId,String fname,String lname,String mono,String amono,String email,
                               String fulladd,String pincode,String city,String state,String country,String type) {
        final Dialog userDialog = new Dialog(SelectAddressActivity.this);
        userDialog.setCancelable(true);

        userDialog.setContentView(R.layout.create_user_layout);
        final TextView password = userDialog.findViewById(R.id.createpassforlocal);

        final Button submit=userDialog.findViewById(R.id.submitforlocal);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty password shows a toast and sends nothing; the dialog stays open.
                if(TextUtils.equals(password.getText().toString().trim(),"")){
                    Toast.makeText(getApplicationContext(),"Please enter password",Toast.LENGTH_SHORT).show();
                    return;
                }else{
                    loadingDialog.show();
                    mQueue = Volley.newRequestQueue(getApplicationContext());
                    mQueue.getCache().clear();
                    String url = getResources().getString(R.string.api) + "user/login_reg";
                    //for post request
                    HashMap<String, String> postParam = new HashMap<String, String>();
                    postParam.put("user_first_name", fname);
                    postParam.put("user_last_name", lname);
                    postParam.put("user_mobile_no", mono);
                    postParam.put("user_email", email);
                    postParam.put("user_password", password.getText().toString().trim());


                    // the password is left out of the log
                    JSONObject logParam = new JSONObject(postParam);
                    logParam.remove("user_password");
                    Log.d(url, logParam.toString());

                    // Volley's JsonObjectRequest constructor without a method sends POST when a
                    // body is given. This request sets no Authorization header because the user
                    // has no token yet.
                    JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(postParam),
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        // A missing "status" or "data" key, or any missing field
                                        // in data, throws JSONException, which is only printed.
                                        String status = response.getString("status");

                                        // Any status other than "true" closes the loading dialog
                                        // and says so.
                                        if (TextUtils.equals(status, "true")) {
                                            JSONObject data = response.getJSONObject("data");
                                            CurrentUser user = new CurrentUser(
                                                    data.getString("user_id"),
                                                    data.getString("user_first_name"),
                                                    data.getString("user_last_name"),
                                                    data.getString("user_email"),
                                                    data.getString("user_mobile_no"),
                                                    data.getString("user_password"),
                                                    data.getString("user_gender"),
                                                    data.getString("user_wallet"),
                                                    data.getString("user_status"),
                                                    data.getString("login_id"),
                                                    data.getString("login_via"),
                                                    data.getString("token")
                                            );
                                            // Storing the user before addAddress matters: the
                                            // getHeaders of addAddress reads the logged-in user
                                            // from UserLocalStore at request time, so it sends the
                                            // token just received.
                                            UserLocalStore userLocalStore = new UserLocalStore(getApplicationContext());
                                            userLocalStore.storeUserData(user);
                                            addAddress("new",user.getUserId(),fname,lname, mono.trim(),
                                                      amono, email.trim(), fulladd, pincode,
                                                    city, state, country, type
                                            );
                                        } else {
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
                            loadingDialog.dismiss();
                            String json = null;
                            NetworkResponse response = error.networkResponse;
                            // The error body is JSON whose "message" is itself a JSON string, e.g.
                            // {"message":"{\"user_mobile_no\":\"...\"}"}. The mobile-number
                            // message is shown if present, else the email one, else nothing.
                            if (response != null && response.data != null) {
                                json = new String(response.data);
                                try {
                                    JSONObject object=new JSONObject(json);
                                    String message=object.getString("message");
                                    JSONObject jsonObject=new JSONObject(message);

                                    try {
                                        Toast.makeText(getApplicationContext(), jsonObject.getString("user_mobile_no"), Toast.LENGTH_SHORT).show();
                                    }
                                    catch (Exception e){
                                        try {
                                            Toast.makeText(getApplicationContext(), jsonObject.getString("user_email"), Toast.LENGTH_SHORT).show();
                                        }catch (Exception e1){

                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                        }
                    });
                    request.setShouldCache(false);
                    // A 30-second timeout with Volley's default retry count; a backoff multiplier
                    // of 0 keeps each retry at the same 30 seconds.
                    request.setRetryPolicy(new DefaultRetryPolicy(
                            30000,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            0));
                    mQueue.add(request);
                }
            }
        });

        userDialog.create();
        userDialog.show();
    }

    /**
     * POSTs the address to "address" with the current token. forusertype "old" returns to delivery
     * details with the new address_id; any other value, used after guest registration, uploads the
     * local cart next.
     */
    public void addAddress(String forusertype,String userId,String fname,String lname,String mono,String amono,String email,
                           String fulladd,String pincode,String city,String state,String country,String type) {

        mQueue = Volley.newRequestQueue(getApplicationContext());
        mQueue.getCache().clear();
        String url = getResources().getString(R.string.api) + "address";
        //for post request
        HashMap<String, String> postParam = new HashMap<String, String>();
        postParam.put("user_id", userId);
        postParam.put("first_name", fname);
        postParam.put("last_name", lname);
        postParam.put("mobile_number", mono);
        postParam.put("alt_mobile_number", amono);
        postParam.put("email", email);
        postParam.put("full_address", fulladd);
        postParam.put("pincode", pincode);
        postParam.put("city", city);
        postParam.put("state", state);
        postParam.put("country", country);
        postParam.put("address_type", type);

        Log.d(url, new JSONObject(postParam).toString());

        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(postParam),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("create response", response.toString());
                        try {
                            String status = response.getString("status");

                            if (TextUtils.equals(status, "true")) {
                                // Clearing the whole ADDRES store drops the cached list, so the
                                // next DD or CHECKOUT add refetches and sees this new address.
                                SharedPreferences ADDRES=getSharedPreferences("ADDRES",MODE_PRIVATE);
                                SharedPreferences.Editor editor=ADDRES.edit();
                                editor.clear();
                                editor.apply();
                                // An existing user always goes to DeliveryDetailsActivity here,
                                // whatever "from" holds, with the id the server returned in
                                // "address_id".
                                if(TextUtils.equals(forusertype,"old")){
                                    loadingDialog.dismiss();
                                    Toast.makeText(getApplicationContext(),"Address added Successfully",Toast.LENGTH_SHORT).show();
                                    goToDD(response.getString("address_id"),fname,lname,mono,amono,email,fulladd,pincode,city,state,country,type

                                    );
                                }else{
                                    // new user: upload the locally stored cart
                                    addToCart();
                                }

                            } else {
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
                loadingDialog.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The user is read again at request time rather than taken from the field, so the
                // token is the one stored most recently, including by openUserDialog.
                UserLocalStore userStorage = new UserLocalStore(getApplicationContext());
                final CurrentUser user = userStorage.getLoggedInUser();

                String authString = "username" + ":" + user.getToken();

                String auth = "Basic "
                        + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);

                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);


                return headers;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                0));
        mQueue.add(request);
    }
    /**
     * Sends the same body as addAddress with PUT to address/{addId}. On status "true" it clears
     * the address cache and, for DD or CHECKOUT, returns through goToDD with the same addId;
     * otherwise it opens MyAddressActivity with the carried extras.
     */
    public void editAddress(String forusertype,String userId,String fname,String lname,String mono,String amono,String email,
                           String fulladd,String pincode,String city,String state,String country,String type) {
        mQueue = Volley.newRequestQueue(getApplicationContext());
        mQueue.getCache().clear();
        String url = getResources().getString(R.string.api) + "address/"+addId;
        //for post request
        HashMap<String, String> postParam = new HashMap<String, String>();
        postParam.put("user_id", userId);
        postParam.put("first_name", fname);
        postParam.put("last_name", lname);
        postParam.put("mobile_number", mono);
        postParam.put("alt_mobile_number", amono);
        postParam.put("email", email);
        postParam.put("full_address", fulladd);
        postParam.put("pincode", pincode);
        postParam.put("city", city);
        postParam.put("state", state);
        postParam.put("country", country);
        postParam.put("address_type", type);

        Log.d(url, new JSONObject(postParam).toString());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url, new JSONObject(postParam),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("create response", response.toString());
                        try {
                            String status = response.getString("status");

                            // Any other status runs no branch, so no navigation or toast follows.
                            if (TextUtils.equals(status, "true")) {
                                SharedPreferences ADDRES=getSharedPreferences("ADDRES",MODE_PRIVATE);
                                SharedPreferences.Editor editor=ADDRES.edit();
                                editor.clear();
                                editor.apply();
                                loadingDialog.dismiss();
                                Toast.makeText(getApplicationContext(),"Edited Successfully",Toast.LENGTH_SHORT).show();
                                if(TextUtils.equals(from,"DD")||TextUtils.equals(from,"CHECKOUT")){
                                    goToDD(addId,fname,lname,mono,amono,email,fulladd,pincode,city,state,country,type

                                    );
                                }
                                else{
                                    // Non-checkout origins go back to the address list and pass on
                                    // the same extras this screen received.
                                    Intent intent=new Intent(getApplicationContext(),MyAddressActivity.class);
                                    intent.putExtra("from",from);
                                    intent.putExtra("cartResponse",cartResponse);
                                    intent.putExtra("pno",pno);
                                    intent.putExtra("orderResponse", orderResponse);
                                    intent.putExtra("pin",pin);
                                    startActivity(intent);
                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("error " + String.valueOf(error.getNetworkTimeMs()), String.valueOf(error));
                loadingDialog.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                UserLocalStore userStorage = new UserLocalStore(getApplicationContext());
                final CurrentUser user = userStorage.getLoggedInUser();

                String authString = "username" + ":" + user.getToken();

                String auth = "Basic "
                        + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);

                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);


                return headers;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                0));
        mQueue.add(request);
    }
    /**
     * Uploads the cart kept in the "CART" preferences under the user stored by openUserDialog.
     * Then it fetches the server cart and opens MyAddressActivity with it as "cartResponse". The
     * local cart is cleared only if the upload reported status "true".
     */
    public void addToCart() {

        mAddQueue = Volley.newRequestQueue(getApplicationContext());
        mAddQueue.getCache().clear();
        String url = getResources().getString(R.string.api) + "cart";


        SharedPreferences CART = getSharedPreferences("CART", MODE_PRIVATE);
        final SharedPreferences.Editor CARTedit = CART.edit();
        // If "cart" is absent, new JSONArray("") throws; the exception is only printed and
        // cartArray stays null.
        JSONArray cartArray = null;
        try {
            cartArray = new JSONArray(CART.getString("cart", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        userLocalStore = new UserLocalStore(SelectAddressActivity.this);
        // The user field still holds the guest read in onCreate, so it is reloaded to get the id
        // just stored by openUserDialog.
        user = userLocalStore.getLoggedInUser();
        //for post request
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", user.getUserId());
            jsonObject.put("cart", cartArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(url, jsonObject.toString());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("create response", response.toString());
                        try {
                            String status = response.getString("status");


                            // The cart fetch is queued whatever the upload status was, as long as
                            // "status" itself could be read.
                            mQueue = Volley.newRequestQueue(getApplicationContext());
                            mQueue.getCache().clear();
                            String url = getResources().getString(R.string.api) + "cart/" + user.getUserId();
                            JsonObjectRequest cartRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // The fetched cart replaces cartResponse so MyAddressActivity
                                    // gets the server copy, including the items just uploaded.
                                    loadingDialog.dismiss();
                                    Log.d("cart response", response.toString());
                                    cartResponse = response.toString();
                                    loadingDialog.dismiss();
                                    Intent intent=new Intent(getApplicationContext(),MyAddressActivity.class);
                                    intent.putExtra("from",from);
                                    intent.putExtra("cartResponse",cartResponse);
                                    startActivity(intent);
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.e("**VolleyError", "error" + error.getMessage());
                                    loadingDialog.dismiss();
                                    Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
                                }
                            });
                            cartRequest.setShouldCache(false);
                            mQueue.add(cartRequest);
                            // Clearing only on "true" keeps the local cart when the server reports
                            // a failure.
                            if (TextUtils.equals(status, "true")) {
                                CARTedit.clear();
                                CARTedit.apply();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("error " + String.valueOf(error.getNetworkTimeMs()), String.valueOf(error));
                loadingDialog.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // This upload sends only a content type, with no Authorization header, unlike the
                // address requests.
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                0));
        mAddQueue.add(request);
    }

    /**
     * Opens DeliveryDetailsActivity with the saved address under "a"-prefixed keys, plus the
     * cartResponse, orderResponse, pno, pin and from carried through this screen.
     */
    public void goToDD(String addressId,String fname,String lname,String mono,String amono,String email,
                       String fulladd,String pincode,String city,String state,String country,String type){
        Intent intent = new Intent(getApplicationContext(), DeliveryDetailsActivity.class);
        intent.putExtra("cartResponse", cartResponse);
        intent.putExtra("orderResponse", orderResponse);
        intent.putExtra("aid",addressId);
        intent.putExtra("afname",fname);
        intent.putExtra("alname",lname);
        intent.putExtra("amno",mono);
        intent.putExtra("aamno",amono);
        intent.putExtra("aemail",email);
        intent.putExtra("afadd",fulladd);
        intent.putExtra("apin",pincode);
        intent.putExtra("acity",city);
        intent.putExtra("astate",state);
        intent.putExtra("acountry",country);
        intent.putExtra("atype",type);
        intent.putExtra("pno", pno);
        intent.putExtra("pin", pin);
        intent.putExtra("from", from);
        startActivity(intent);
    }
    /**
     * Scans every address and fills the form, including state and country, from each entry whose
     * "pincode" equals pin. So with several matches the last one wins. An entry missing a key
     * throws and is skipped, and the loop goes on.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALL(JSONArray array){
        for(int i = 0; i<array.length(); i++) {
            JSONObject json = null;
            try {
                json = array.getJSONObject(i);

                // A null pin matches no entry, because TextUtils.equals returns false when only
                // one side is null.
                if(TextUtils.equals(json.getString("pincode"),pin)){
                    addId=json.getString("address_id");
                    addTv.setText(json.getString("full_address"));
                    cityTv.setText(json.getString("city"));
                    stateTv.setText(json.getString("state"));
                    countryTv.setText(json.getString("country"));
                    firstnameTv.setText(json.getString("first_name"));
                    lastnameTv.setText(json.getString("last_name"));
                    mobilenoTv.setText(json.getString("mobile_number"));
                    altMobileNoTv.setText(json.getString("alt_mobile_number"));
                    emailTv.setText(json.getString("email"));
                    if(TextUtils.equals(json.getString("address_type"),"Home")){
                        type="Home";
                        home.setChecked(true);
                    }else if(TextUtils.equals(json.getString("address_type"),"Office")){
                        type="Office";
                        ofc.setChecked(true);
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When the intent had run "true", back opens YourCartActivity instead of the default back
        // behaviour, and this activity is not finished.
        if(TextUtils.equals(run,"true")){
            startActivity(new Intent(getApplicationContext(),YourCartActivity.class));
        }else{
            super.onBackPressed();
        }
    }
}
