/*
 * Finishes a mobile-number login by checking a typed or SMS-filled code against the expected code
 * that the launching Intent supplies. Once five typed characters match, it calls the otp_login
 * endpoint. A 30-second countdown gates the resend control, and a Google button offers a second
 * route through Google Sign-In and Firebase to the login_via endpoint. Both successful logins
 * store the returned profile through UserLocalStore. They then open HomeActivity or, when from is
 * "CHECKOUT", upload the saved cart and continue to address selection. The fields from,
 * cartResponse, pno and pin carry that checkout context across every step and into each screen it
 * opens.
 */
package com.caldemex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.caldemex.R;
import com.caldemex.model.CurrentUser;
import com.caldemex.utils.Common;
import com.caldemex.utils.LoadingDialog;
import com.caldemex.utils.SMSListener;
import com.caldemex.utils.UserLocalStore;
import com.onesignal.OSDeviceState;
import com.onesignal.OneSignal;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity's fields are shared by its many callbacks, so a value set in one response, such as
 * apiotp or cartResponse, is what the next step reads.
 */
public class LoginOtpVerifyActivity extends AppCompatActivity {
    /**
     * Receives the code either from the keyboard or from the SMSListener callback; either way the
     * text watcher sees the change.
     */
    EditText otpEt;
    /**
     * resend shows the seconds left while the countdown runs and becomes the tappable "Resend"
     * control when it ends; holdon is the label above it.
     */
    TextView resend,holdon;
    LoadingDialog loadingDialog;
    /**
     * apiotp starts as the Intent's "OTP" extra and is replaced by the "otp" field of each
     * successful resend response, so the watcher always compares against the latest code.
     */
    String mobile ="",apiotp="";
    RequestQueue mQueue;
    /**
     * Counts resends: 0 before any, 1 after the first tap; a failed resend request lowers it again
     * so the tap can be repeated.
     */
    int count=0;
    /**
     * ll holds the resend row; afterresendll replaces it once the countdown after the single
     * resend has run out.
     */
    LinearLayout ll,afterresendll;
    CardView loginwithpass,googleotpcv;
    /**
     * OneSignal user id sent with each login request, or empty when OneSignal has not assigned
     * one.
     */
    String player_id= "";
    JsonObjectRequest add_request;
    RequestQueue mAddQueue;
    /**
     * Only the exact value "CHECKOUT" selects the cart upload path after login; anything else,
     * including null, leads to HomeActivity.
     */
    String from = "";
    /**
     * Holds the cart as JSON array text on entry; after the cart upload it is replaced by the full
     * GET response object text before SelectAddressActivity opens.
     */
    String cartResponse = "";
    private GoogleSignInClient mGoogleSignInClient;
    private FirebaseAuth mAuth;
    /**
     * Request code for the Google sign-in Intent, matched again in onActivityResult.
     */
    int RC_SIGN_IN = 23;
    String pno="";
    String pin ="";
    /**
     * Cleared when the countdown after a resend ends, so later resumes stop raising the keyboard
     * over the alternate login options.
     */
    Boolean keyboardShow = true;
    /**
     * Logs a screen-view event on every resume and, while keyboardShow is set, refocuses the code
     * field and asks for the keyboard twice. The second request, 200 ms later, covers the case
     * where the first is ignored because the window has not taken focus yet; any exception here is
     * swallowed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalytics mFirebaseAnalytics;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle1 = new Bundle();
        bundle1.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Enter OTP screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle1);
        if (keyboardShow) {
            try {
                otpEt.requestFocus();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(otpEt, InputMethodManager.SHOW_IMPLICIT);
                otpEt.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(otpEt, 0);
                    }
                }, 200);
            }catch (Exception e){

            }
        }
    }

    /**
     * Reads the login context from the Intent, wires the Google button, the resend and password
     * buttons, the code watcher and the SMS callback, and starts the first countdown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_otp_verify);
        // Safe before resend is looked up below, because the timer's first tick is posted to the
        // main thread and runs only after onCreate returns.
        countdown();
        OSDeviceState device = OneSignal.getDeviceState();
        // If OneSignal has no device state yet, this throws and onCreate stops here.
        Objects.requireNonNull(device);
        // String.valueOf turns a null id into the text "null", which the next check maps back to
        // empty.
        player_id = String.valueOf(device.getUserId());

        // OneSignal may not have assigned a player id yet: then log in without one
        if (TextUtils.equals(player_id,"null")){
            player_id = "";
        }
        loadingDialog = new LoadingDialog(this);
        Intent i = getIntent();
        // Extras absent from the Intent come back as null; a null from makes the checkout
        // comparisons false.
        mobile = i.getStringExtra("MOBILE");
        apiotp = i.getStringExtra("OTP");
        from = i.getStringExtra("from");
        cartResponse = i.getStringExtra("cartResponse");
        pno=i.getStringExtra("pno");
        pin=i.getStringExtra("pin");
        ll =findViewById(R.id.llresend);
        afterresendll =findViewById(R.id.afterresendll);
        loginwithpass = findViewById(R.id.loginwithpasscv);
        googleotpcv =  findViewById(R.id.googelotpcv);
        // The ID token requested for the web client id is what firebaseAuthWithGoogle later turns
        // into a Firebase credential.
        GoogleSignInOptions gso= new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail().build();

        mAuth = FirebaseAuth.getInstance();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        // Starts Google's sign-in screen; its result returns to onActivityResult tagged with
        // RC_SIGN_IN.
        googleotpcv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, RC_SIGN_IN);

            }
        });
        otpEt = findViewById(R.id.otpEtforlogin);
        otpEt.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(otpEt, InputMethodManager.SHOW_IMPLICIT);

        otpEt.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(otpEt, 0);
            }
        }, 200);
        resend = findViewById(R.id.resendforlogin);
        holdon = findViewById(R.id.holdon);
        // The resend control stays disabled until the countdown's onFinish enables it.
        resend.setClickable(false);
        resend.setEnabled(false);
        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only one resend is sent: the first tap raises count from 0 to 1 and calls
                // sendotp, and any later tap opens MainActivity with no extras.
                if (count==1){
                    Intent i =new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(i);
                }else {
                    count++;
                    // Disabled again right away so a second tap cannot send another request before
                    // the response or the error listener re-enables it.
                    resend.setClickable(false);
                    resend.setEnabled(false);
                    sendotp(mobile);
                }
            }
        });
        loginwithpass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(),MainActivity.class);
                // MainActivity receives "CHECKOUT" when this screen came from checkout, otherwise
                // "forlogin", plus the cart and pass-through values so checkout can resume after a
                // password login.
                i.putExtra("from", TextUtils.equals(from,"CHECKOUT") ? from : "forlogin");
                i.putExtra("cartResponse",cartResponse);
                i.putExtra("pno",pno);
                i.putExtra("pin",pin);
                startActivity(i);
            }
        });

        otpEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Log.d("otp length",String.valueOf(charSequence.length()));
                // Only a text of exactly five characters is compared, so typing "1234" does
                // nothing and the fifth character triggers the check; a mismatch gives no message.
                if(charSequence.length()==5){

                    // TextUtils.equals compares the characters of the field's CharSequence with
                    // the String, so a field holding the same digits as apiotp matches.
                    if (TextUtils.equals(charSequence,apiotp)){
                        afterVerify();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Setting the text fires the watcher above, so an SMS whose text is the five-character
        // code logs in without a tap.
        SMSListener.bindListener(new Common.OTPListener() {
            @Override
            public void onOTPReceived(String messageText) {
                otpEt.setText(messageText);
            }
        });
    }
    /**
     * Each call starts a new 30-second timer ticking once per second; no reference is kept, so a
     * timer cannot be cancelled once started.
     */
    public void countdown() {
        new CountDownTimer(30000, 1000) {

            public void onTick(long millisUntilFinished) {
                // The remaining milliseconds become whole seconds, for example 29400 becomes 29,
                // and replace the resend text.
                int sec =(int)millisUntilFinished/1000;
                resend.setText(String.valueOf(sec));
            }

            public void onFinish() {
                // After the single resend, count is 1, so the keyboard is hidden and the resend
                // row is swapped for the alternate login options. Otherwise the control is
                // relabelled so the user can ask for a code.
                if (count==1){
                    hideKeyboard(LoginOtpVerifyActivity.this);
                    keyboardShow=false;
                    ll.setVisibility(View.GONE);
                    resend.setVisibility(View.GONE);
                    afterresendll.setVisibility(View.VISIBLE);

                }else {
                    holdon.setText("Didn't Receive a Code?");
                    resend.setText("Resend");
                }
                // Enabled in both branches; in the count == 1 branch the control is already
                // hidden.
                resend.setClickable(true);
                resend.setEnabled(true);
            }
        }.start();

    }
    /**
     * Asks the send_otp_login endpoint to send a fresh code to the number, passing the current
     * apiotp. On success the response's code replaces apiotp, the keyboard is raised again and the
     * countdown restarts.
     */
    public void sendotp(String mobile){
        loadingDialog.show();
        // A new request queue is built on each call.
        mQueue = Volley.newRequestQueue(getApplicationContext());
        mQueue.getCache().clear();

        String url = getResources().getString(R.string.api)+"user/send_otp_login";
        Map<String, String> jasonpar = new HashMap();
        jasonpar.put("user_mobile_no", mobile);
        jasonpar.put("otp", apiotp);
        JsonObjectRequest request = new JsonObjectRequest(url,  new JSONObject(jasonpar),
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jobject) {
                        loadingDialog.dismiss();
                        Log.d("Volley1111111reset", "status " + jobject.optString("status"));
                        try {
                            // getString returns the value as text, so a JSON boolean true and the
                            // string "true" both pass the check.
                            String status = jobject.getString("status");
                            if (TextUtils.equals(status,"true")){
                                Toast.makeText(getApplicationContext(), jobject.getString("message"), Toast.LENGTH_SHORT).show();
                                // From here on, only the new code satisfies the text watcher.
                                apiotp = jobject.getString("otp");
                                otpEt.requestFocus();
                                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(otpEt, InputMethodManager.SHOW_IMPLICIT);
                                otpEt.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(otpEt, 0);
                                    }
                                }, 200);
                                // Restarting the timer with count now 1 is what later leads
                                // onFinish to show the alternate login options.
                                countdown();
                            }else {
                                Toast.makeText(getApplicationContext(), jobject.getString("message"), Toast.LENGTH_SHORT).show();
                            }

                        }  catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                // no code was sent: the resend can be tapped again
                count--;
                resend.setClickable(true);
                resend.setEnabled(true);
                // A body with a "message" field is shown as a toast; a body that is not JSON is
                // ignored without a toast; no body at all gives the generic retry text.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);
                    try {
                        JSONObject errorObj = new JSONObject(jsonError);
                        String errormsg = errorObj.getString("message");
                        Toast.makeText(getApplicationContext(), errormsg, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
                }
            }
        });
        request.setShouldCache(false);
        // Thirty-second timeout with Volley's default retry count; a backoff multiplier of 0 keeps
        // the retry's timeout at 30 seconds too.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 0f));
        mQueue.add(request);

    }
    /**
     * Called once the typed code matches; posts the number and player id to otp_login. On success
     * it marks the device as logged in, stores the profile and moves on to HomeActivity or the
     * cart upload.
     */
    public void afterVerify(){
        // The INSTALL editor is made before the request so the success listener can clear the
        // stored referral value with it.
        SharedPreferences insallpref = getSharedPreferences("INSTALL",MODE_PRIVATE);
        SharedPreferences.Editor installeditor = insallpref.edit();
        loadingDialog.show();
        mQueue = Volley.newRequestQueue(getApplicationContext());
        mQueue.getCache().clear();
        String url = getResources().getString(R.string.api) + "user/otp_login";
        Map<String, String> jasonpar = new HashMap();

        jasonpar.put("user_mobile_no", mobile);
        jasonpar.put("player_id",player_id);
        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(jasonpar),
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jobject) {
                        Log.d("Volley1111111reset", "status " + jobject.optString("status"));
                        loadingDialog.dismiss();
                        try {
                            String status = jobject.getString("status");
                            // data is read before the status check: on failure it holds the
                            // server's message, shown below. If data is missing, getString throws
                            // and the catch only prints the trace.
                            String data = jobject.getString("data");
                            if (TextUtils.equals(status, "true")) {
                                // NOTIFICATION's alreadyLogin flag and INSTALL's REF entry are
                                // written only when the server reports success.
                                SharedPreferences preferences = getSharedPreferences("NOTIFICATION", MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("alreadyLogin",true);
                                editor.apply();
                                installeditor.putString("REF","");
                                installeditor.apply();
                                Toast.makeText(LoginOtpVerifyActivity.this, "Login Successfully", Toast.LENGTH_SHORT).show();
                                JSONObject profiledata = new JSONObject(data);
                                // A missing or unreadable new_user field is ignored here, so login
                                // still goes ahead; only the text "true" logs a sign-up event.
                                try {
                                    String isnew = profiledata.getString("new_user");
                                    if (TextUtils.equals(isnew,"true")){
                                        Log.d("abcd",profiledata.getString("new_user")+"   ");
                                        signupEvent("OTP");
                                    }
                                }catch (Exception e){

                                }
                                // Any missing profile field throws JSONException, which skips
                                // storing the user and navigating. The constant "3" fills the same
                                // slot that SocialLogin fills with "2".
                                CurrentUser user = new CurrentUser(profiledata.getString("user_id"),
                                        profiledata.getString("user_first_name"),
                                        profiledata.getString("user_last_name"),
                                        profiledata.getString("user_email"),
                                        profiledata.getString("user_mobile_no"),
                                        profiledata.getString("user_password"),
                                        profiledata.getString("user_gender"),
                                        profiledata.getString("user_wallet"),
                                        profiledata.getString("user_status"),
                                        profiledata.getString("login_id"),"3",profiledata.getString("token"));

                                UserLocalStore userLocalStore = new UserLocalStore(getApplicationContext());
                                userLocalStore.storeUserData(user);
                                // addToCart reads the user back from UserLocalStore, so it has to
                                // run after storeUserData above.
                                if (TextUtils.equals(from,"CHECKOUT")){

                                   addToCart();
                                }else {
                                    Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                                    startActivity(i);

                                }
                            } else {
                                Toast.makeText(LoginOtpVerifyActivity.this, data, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                // Unlike sendotp, an error without a response body shows no message.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);
                    try {
                        JSONObject errorObj = new JSONObject(jsonError);
                        String errormsg = errorObj.getString("message");
                        Toast.makeText(getApplicationContext(), errormsg, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                    }
                }
            }
        });
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 0f));
        mQueue.add(request);

    }

    @Override
    protected void onDestroy() {
        try {
            // Unbinding stops the SMS callback from writing into this activity's field after it is
            // gone; a NullPointerException from unbinding is swallowed.
            SMSListener.unbindListener();
        }catch (NullPointerException e){

        }
        super.onDestroy();
    }

    /**
     * Uploads the checkout cart for the stored user, then fetches the server's cart to decide
     * where to go. It dismisses the loading dialog shown by the login step that called it once
     * that fetch finishes or fails.
     */
    public void addToCart() {
        mAddQueue = Volley.newRequestQueue(getApplicationContext());
        mAddQueue.getCache().clear();
        String url = getResources().getString(R.string.api)+"cart";

        SharedPreferences preferences = getSharedPreferences("CART",MODE_PRIVATE);
        SharedPreferences.Editor ceditor = preferences.edit();
        // If cartResponse does not parse as a JSON array, jsonArray stays null; JSONObject.put
        // with a null value then leaves no "cart" key in the body.
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(cartResponse);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // getLoggedInUser returns the profile that the calling login step stored just before.
        final CurrentUser user = new UserLocalStore(this).getLoggedInUser();
        final JSONObject parmas = new JSONObject();
        try {
            parmas.put("user_id", user.getUserId());
            parmas.put("cart",jsonArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(url,parmas.toString());

        // POSTs user_id and the cart array. The GET that follows runs whatever status the POST
        // returns, so the next screen always reflects the server's cart.
        add_request = new JsonObjectRequest(Request.Method.POST, url, parmas, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("create response",response.toString());
                try {
                    String status = response.getString("status");
                    // Only a successful upload clears the local CART preferences; on failure they
                    // are kept.
                    if (TextUtils.equals(status,"true")){
                        ceditor.clear();
                        ceditor.apply();
                    }

                    // The GET goes through mQueue, while the POST used mAddQueue.
                    mQueue = Volley.newRequestQueue(getApplicationContext());
                    mQueue.getCache().clear();
                    final String url = getResources().getString(R.string.api)+"cart/"+user.getUserId();

                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    loadingDialog.dismiss();
                                    Log.d("cart response",response.toString());
                                    try {
                                        JSONArray cartitems = response.getJSONArray("cart");
                                        // An empty server cart ends checkout with a message and a
                                        // return to HomeActivity.
                                        if (cartitems.length()==0){
                                            loadingDialog.dismiss();
                                            Toast.makeText(getApplicationContext(), "Selected time expired", Toast.LENGTH_SHORT).show();

                                            Intent i = new Intent(getApplicationContext(),HomeActivity.class);
                                            startActivity(i);
                                        }else {
                                            // For a non-empty cart, cartResponse becomes the whole
                                            // response object text, not the array it held on
                                            // entry, before it is passed on.
                                            cartResponse = response.toString();
                                            loadingDialog.dismiss();
                                            // The stored count is the item total from the server;
                                            // for example, three items store 3.
                                            SharedPreferences cartCountPrefs = getSharedPreferences("CARTCOUNT",MODE_PRIVATE);
                                            SharedPreferences.Editor cartCountEditor = cartCountPrefs.edit();
                                            cartCountEditor.putInt("cartcount",cartitems.length());
                                            cartCountEditor.apply();

                                            Intent i = new Intent(getApplicationContext(), SelectAddressActivity.class);
                                            i.putExtra("from",from);
                                            i.putExtra("run","true");
                                            i.putExtra("cartResponse",cartResponse);
                                            i.putExtra("pno",pno);
                                            i.putExtra("pin",pin);
                                            startActivity(i);

                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("**VolleyError", "error" + error.getMessage());
                            loadingDialog.dismiss();
                            Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
                        }
                    });
                    jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 0f));
                    jsonObjectRequest.setShouldCache(false);
                    mQueue.add(jsonObjectRequest);


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("error "+error.getNetworkTimeMs(),String.valueOf(error));
                // not sent again on a timeout: the shop may have added the cart already, and a repeat would add it twice
                loadingDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
            }
        }){
            // Adds a Content-Type header of application/json to the cart POST.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        add_request.setShouldCache(false);
        mAddQueue.add(add_request);
    }
    /**
     * Logs a Firebase sign-up event whose method is "OTP" from afterVerify or the loginvia value,
     * such as "Google", from SocialLogin.
     */
    public void signupEvent(String method){
        FirebaseAnalytics mFirebaseAnalytics;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, method);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
    }
    /**
     * Static, so it takes the activity as a parameter; countdown's onFinish calls it when
     * switching to the alternate options.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored. The dialog shown here is dismissed on a sign-in failure
        // below, on a Firebase failure, or by SocialLogin's result handling.
        if (requestCode == RC_SIGN_IN) {
            loadingDialog.show();
            Task< GoogleSignInAccount > task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = task.getResult(ApiException.class);
                // getResult throws ApiException when the user cancels or sign-in fails, which
                // skips the Firebase step.
                firebaseAuthWithGoogle(account.getIdToken());
            } catch (ApiException e) {
                // Google Sign In failed
                loadingDialog.dismiss();
                Log.w("google failed", "Google sign in failed", e);
            }
        }
    }

    /**
     * Exchanges the Google ID token for a Firebase sign-in, then hands the Firebase user's name,
     * email, phone and uid to SocialLogin as a "Google" login.
     */
    private void firebaseAuthWithGoogle(String idToken) {

        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        // Passing the activity ties the listener to this activity's lifecycle.
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseUser user = mAuth.getCurrentUser();
                            // A null display name becomes empty; splitting "" gives one empty
                            // element, so both name parts are then empty.
                            String fullname =user.getDisplayName() == null ? "" : user.getDisplayName();
                            // Splits on runs of whitespace: "Ana Maria Lopez" gives first name
                            // "Ana" and last name "Maria", and words after the second are not
                            // sent.
                            String[] names = fullname.split("\\s+");
                            String mobile = "";
                           try {
                               mobile = user.getPhoneNumber();
                           }catch (Exception e){
                           }
                            // Holds when getPhoneNumber returned null, so the request always
                            // carries a string.
                            if (TextUtils.equals(mobile,null)){
                                mobile = "";
                            }

                            // The Firebase uid is sent as login_id.
                            SocialLogin(names[0],names.length > 1 ? names[1] : "",user.getEmail(),mobile,user.getUid(),"Google");

                        } else {
                            Log.w("google err final", "signInWithCredential:failure", task.getException());
                            loadingDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Authentication failed.", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }

    /**
     * Posts a social profile with the referral code and player id to login_via. On success it
     * stores the user and goes home or to the cart upload; on rejection it logs out of Facebook if
     * a Facebook profile exists and shows the server's text.
     */
    public void SocialLogin(String user_first_name , String user_last_name , String user_email, String user_mobile_no
            , String loginid , String loginvia){
        // The Facebook profile is read before the request so the rejection branch knows whether a
        // Facebook session needs ending.
        Profile profile = Profile.getCurrentProfile();
        loadingDialog.show();
        SharedPreferences insallpref = getSharedPreferences("INSTALL",MODE_PRIVATE);
        SharedPreferences.Editor installeditor = insallpref.edit();
        mQueue = Volley.newRequestQueue(this);
        mQueue.getCache().clear();
        String url = getResources().getString(R.string.api) + "user/login_via";
        // The player id is read again here, so the value sent reflects OneSignal's state at the
        // moment of the social login.
        OSDeviceState device = OneSignal.getDeviceState();
        Objects.requireNonNull(device);
        player_id = String.valueOf(device.getUserId());
        if (TextUtils.equals(player_id,"null")){
            player_id = "";
        }
        Map<String, String> jasonpar = new HashMap();
        jasonpar.put("user_first_name", user_first_name);
        jasonpar.put("user_last_name", user_last_name);
        jasonpar.put("user_email", user_email);
        jasonpar.put("user_mobile_no", user_mobile_no);
        jasonpar.put("login_id", loginid);
        jasonpar.put("login_via", loginvia);
        jasonpar.put("player_id",player_id);
        // The stored referral code, or empty if none is stored, is sent here and cleared after a
        // successful login.
        jasonpar.put("referral_code",insallpref.getString("REF",""));

        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(jasonpar),
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jobject) {
                        Log.d("fb_login_response", "status " + jobject.optString("status"));
                        try {
                            String status = jobject.getString("status");
                            String data = jobject.getString("data");
                            if (TextUtils.equals(status, "true")) {
                                SharedPreferences preferences = getSharedPreferences("NOTIFICATION", MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("alreadyLogin",true);
                                editor.apply();
                                installeditor.putString("REF","");
                                installeditor.apply();
                                Toast.makeText(getApplicationContext(), "Login Successfully", Toast.LENGTH_SHORT).show();
                                JSONObject profiledata = new JSONObject(data);
                                // Unlike afterVerify, new_user is required here: if it is missing,
                                // the JSONException goes to the outer catch, which dismisses the
                                // dialog without storing a user.
                                String isnew = profiledata.getString("new_user");
                                if (TextUtils.equals(isnew,"true")){
                                    signupEvent(loginvia);
                                }

                                // "2" fills the slot that afterVerify fills with "3".
                                CurrentUser user = new CurrentUser(profiledata.getString("user_id"),
                                        profiledata.getString("user_first_name"),
                                        profiledata.getString("user_last_name"),
                                        profiledata.getString("user_email"),
                                        profiledata.getString("user_mobile_no"),
                                        profiledata.getString("user_password"),
                                        profiledata.getString("user_gender"),
                                        profiledata.getString("user_wallet"),
                                        profiledata.getString("user_status"),
                                        profiledata.getString("login_id"),"2",profiledata.getString("token"));
                                UserLocalStore userLocalStore = new UserLocalStore(LoginOtpVerifyActivity.this);
                                userLocalStore.storeUserData(user);

                                // On the checkout path the dialog stays up until addToCart's cart
                                // fetch finishes or fails; the home path dismisses it now.
                                if (TextUtils.equals(from,"CHECKOUT")){

                                    addToCart();
                                }else {
                                    loadingDialog.dismiss();
                                    Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                                    startActivity(i);
                                }

                            } else {
                                // Ending the Facebook session lets a later attempt start from a
                                // fresh login.
                                if (profile != null){
                                    LoginManager.getInstance().logOut();
                                }
                                Toast.makeText(getApplicationContext(), data, Toast.LENGTH_SHORT).show();
                                loadingDialog.dismiss();
                            }
                        } catch (JSONException e) {
                            loadingDialog.dismiss();
                            e.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only logged and the dialog dismissed; the user gets no toast for this failure.
                VolleyLog.e("Error: ", error.getMessage());
                // hide the progress dialog
                loadingDialog.dismiss();

            }
        });
        // No retry policy is set here, so this request uses Volley's default timeout and retry
        // count.
        request.setShouldCache(false);
        mQueue.add(request);
    }
}
