/*
 * Runs the sign-in screen, offering email or password login, registration, a password-reset
 * request, and Facebook and Google sign-in, each ending in a JSON request to the backend whose
 * base URL is the api string resource. onCreate reads the launch extras, picks the panel to show
 * and wires every button. Facebook profiles and Google sign-ins made through Firebase both feed
 * SocialLogin, while the form buttons call loginuser or registeruser. On success each path stores
 * the returned user through UserLocalStore, then opens HomeActivity or, when launched with from
 * set to "CHECKOUT", calls addToCart, which uploads the carried cart, reloads it and opens
 * SelectAddressActivity. The shared loadingDialog is shown when a request starts and dismissed in
 * its callbacks, and the referral code kept under REF in the INSTALL preferences is sent with
 * registration and social login and cleared once one succeeds.
 */
package com.caldemex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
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
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.caldemex.R;
import com.caldemex.model.CurrentUser;
import com.caldemex.utils.LoadingDialog;
import com.caldemex.utils.UserLocalStore;
import com.onesignal.OSDeviceState;
import com.onesignal.OneSignal;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity{
    /**
     * Preferences file "SETING" and its editor, opened in onCreate; they are used only to write FT
     * as "false" each time the screen is created.
     */
    SharedPreferences sp;
    SharedPreferences.Editor edit;
    LoadingDialog loadingDialog;
    CallbackManager callbackManager;
    TextView skip,loginBtn,signupBtn,loginCv,signupCv,resetpass,lsbtn;
    EditText email, pass,firstnameR,lastnameR,mobileR,emailR,passR,cpassR;
    /**
     * Holds which panel is showing, either "login" or "signup", and stays in step with the
     * visibility of loginll and signupll. It starts as "signup" unless the launching intent asks
     * for login, the two tab cards flip it, and lsbtn reads it to decide whether to validate and
     * send a login or a registration.
     */
    String selectedAction="signup";
    LinearLayout loginll,signupll;
    /**
     * mQueue is replaced by a new queue on every request made here. addToCart uses mAddQueue for
     * the cart upload and mQueue for the fetch that follows it.
     */
    RequestQueue mQueue,mAddQueue;
    LoginButton loginButton;
    Button fb;
    ImageView back,closelogin;
    /**
     * Set by the first back press and cleared 1500 ms later by a posted Runnable; a second press
     * while it is true exits.
     */
    Boolean doubleBackToExitPressedOnce=false;
    CardView fbcv,googlecv;
    /**
     * Filled from the Facebook Graph profile just before SocialLogin is called; emailS is an empty
     * string when the profile carries no email.
     */
    String firstnameS="",lastnameS="",emailS="",fbid="";
    /**
     * Request code that onActivityResult matches to recognise the Google sign-in result; any other
     * code is handed to the Facebook CallbackManager.
     */
    int RC_SIGN_IN = 23;
    private FirebaseAuth mAuth;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Set only inside addToCart, which reads back the user the login path has just stored so it
     * can use the user id in the cart body and URL.
     */
    CurrentUser user;
    UserLocalStore userLocalStore;
    JsonObjectRequest add_request;
    /**
     * Extras from the launching intent. from selects the opening panel and, when it is "CHECKOUT",
     * the cart flow after login. cartReponse is parsed by addToCart and later replaced by the
     * fetched cart, while pno and pin are passed on unchanged to SelectAddressActivity.
     */
    String from="",cartReponse="",pno="",pin="";
    /**
     * OneSignal device user id, sent with every login, registration and social login request; it
     * is an empty string when no id has been assigned.
     */
    String player_id="";
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not only on creation, so coming back from the
        // Google or Facebook screens logs another screen view.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Normal Login/Signup");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        back= findViewById(R.id.backinmain);
        loginBtn = findViewById(R.id.login_btn);
        signupBtn = findViewById(R.id.signup_btn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the progress layout while HomeActivity starts. This activity is not
                // finished, so it stays on the back stack.
                setContentView(R.layout.progressdialoghome);
                Intent home = new Intent(getApplicationContext(), HomeActivity.class);
                overridePendingTransition(0, 0);
                startActivity(home);
            }
        });
        closelogin= findViewById(R.id.closelogin);
        closelogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The stored referral code is toasted only when it is really present: "blank" is
                // the fallback for a missing key, and empty or literal "null" values are excluded
                // as well. Any exception here is swallowed so the navigation below still runs.
                try {
                    SharedPreferences prefs = getSharedPreferences("INSTALL", MODE_PRIVATE);
                    if (!TextUtils.equals(prefs.getString("REF", "blank"), "blank") && !TextUtils.equals(prefs.getString("REF", "blank").trim(), "") && !TextUtils.equals(prefs.getString("REF", "blank").trim(), "null")
                    ) {
                        Toast.makeText(getApplicationContext(), prefs.getString("REF", "blank"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {

                }

                setContentView(R.layout.progressdialoghome);
                Intent home = new Intent(getApplicationContext(), HomeActivity.class);
                overridePendingTransition(0, 0);
                startActivity(home);
            }
        });

        final OSDeviceState deviceState = OneSignal.getDeviceState();
        // requireNonNull makes onCreate throw at this point if OneSignal has no device state.
        // String.valueOf turns a null user id into the text "null", which the check below catches.
        Objects.requireNonNull(deviceState);
        player_id=String.valueOf(deviceState.getUserId());
        // OneSignal may not have assigned a player id yet: then log in without one
        if(TextUtils.equals(player_id,"null")){
            player_id="";
        }

        sp = getSharedPreferences("SETING", MODE_PRIVATE);
        edit = sp.edit();

        // FT is reset to "false" every time this screen is created.
        edit.putString("FT","false");
        edit.apply();

        fbcv=findViewById(R.id.fbcv);
        this.loginButton = findViewById(R.id.login_button);
        fb = findViewById(R.id.fb);
        // Collects Facebook login results. onActivityResult must forward every non-Google result
        // to it, or the LoginButton callback registered below never runs.
        callbackManager = CallbackManager.Factory.create();
        mAuth = FirebaseAuth.getInstance();

        googlecv=findViewById(R.id.googlecv);
        // requestIdToken with the web client id is what makes the returned account carry an ID
        // token, which firebaseAuthWithGoogle exchanges for a Firebase credential. requestEmail
        // adds the address to the account.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(getString(R.string.default_web_client_id)).requestEmail().build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        googlecv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                // The chooser's result comes back through onActivityResult under RC_SIGN_IN.
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });

        // A single dialog is shared by every request path; each path shows it and its own
        // callbacks dismiss it.
        loadingDialog = new LoadingDialog(MainActivity.this);

        Intent intent=getIntent();
        // A missing extra comes back as null, and TextUtils.equals treats null as unequal. A
        // launch without "from" therefore keeps the field default of "signup".
        from=intent.getStringExtra("from");
        cartReponse=intent.getStringExtra("cartResponse");
        pno=intent.getStringExtra("pno");
        pin=intent.getStringExtra("pin");
        // A checkout launch opens on the login panel, so that after sign-in addToCart can carry
        // the checkout on.
        if(TextUtils.equals(from,"forlogin") || TextUtils.equals(from,"CHECKOUT")){
            selectedAction="login";
        } else if(TextUtils.equals(from,"forsignup")){
            selectedAction="signup";
        }

        loginCv=findViewById(R.id.logincv);
        signupCv=findViewById(R.id.signupcv);
        loginll=findViewById(R.id.loginll);
        signupll=findViewById(R.id.signupll);
        lsbtn=findViewById(R.id.login_signup_btn);
        skip=findViewById(R.id.skipTv);

        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setContentView(R.layout.progressdialoghome);
                Intent home = new Intent(getApplicationContext(), HomeActivity.class);
                overridePendingTransition(0, 0);
                startActivity(home);
            }
        });

        // Sets the first visibility from selectedAction, so exactly one of the two panels is
        // shown.
        if(TextUtils.equals(selectedAction,"signup")){
            loginll.setVisibility(View.GONE);
            signupll.setVisibility(View.VISIBLE);
        } else if(TextUtils.equals(selectedAction,"login")){
            loginll.setVisibility(View.VISIBLE);
            signupll.setVisibility(View.GONE);
        }

        signupCv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only when switching to the other panel, so tapping the tab of the panel
                // already showing does nothing.
                if(TextUtils.equals(selectedAction,"login")){
                    selectedAction="signup";
                    loginll.setVisibility(View.GONE);
                    signupll.setVisibility(View.VISIBLE);
                }
            }
        });

        loginCv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(TextUtils.equals(selectedAction,"signup")){
                    selectedAction="login";
                    loginll.setVisibility(View.VISIBLE);
                    signupll.setVisibility(View.GONE);
                }
            }
        });

        email=findViewById(R.id.email_login);
        pass=findViewById(R.id.password_login);
        resetpass=findViewById(R.id.forgot_login);
        resetpass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetpassword();
            }
        });

        firstnameR=findViewById(R.id.firstname_reg);
        lastnameR=findViewById(R.id.lastname_reg);
        mobileR=findViewById(R.id.mobile_reg);
        emailR=findViewById(R.id.email_reg);
        passR=findViewById(R.id.pass_reg);
        cpassR=findViewById(R.id.cpass_reg);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fields are trimmed before both the empty checks and the request, so input made
                // only of spaces counts as empty. Checking stops at the first failing field, which
                // gets the error.
                if (TextUtils.isEmpty(email.getText().toString().trim())) {
                    //Email is empty
                    email.setError("Email required...");
                    return;
                } else if (TextUtils.isEmpty(pass.getText().toString().trim())) {
                    //Password is empty
                    pass.setError("Password required...");
                    return;
                } else {
                    loginuser(email.getText().toString().trim(), pass.getText().toString().trim());
                }
            }
        });

        signupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order and stop at the first failure. The empty check has to come
                // before charAt(0), which would throw on an empty string. A number such as "0123"
                // or "+123" is rejected by its first character.
                if (TextUtils.isEmpty(mobileR.getText().toString().trim())) {
                    //Mobile number is empty
                    mobileR.setError("Mobile No. required...");
                    return;
                } else if (TextUtils.equals(String.valueOf(mobileR.getText().toString().trim().charAt(0)), "0")) {
                    mobileR.setError("Invalid Mobile number...");
                    return;
                } else if (TextUtils.equals(String.valueOf(mobileR.getText().toString().trim().charAt(0)), "+")) {
                    mobileR.setError("Invalid Mobile number...");
                    return;
                } else if (TextUtils.isEmpty(emailR.getText().toString().trim())) {
                    //Email is empty
                    emailR.setError("Email required...");
                    return;
                } else if (!Patterns.EMAIL_ADDRESS.matcher(emailR.getText().toString().trim()).matches()) {
                    //Email validation failed
                    emailR.setError("Please enter valid email address...");
                    return;
                } else if (TextUtils.isEmpty(passR.getText().toString().trim())) {
                    //Password is empty
                    passR.setError("Password required...");
                    return;
                } else {

                    // Unlike lsbtn's signup branch, this path does not require the names or a
                    // matching confirm password. The mobile number is passed as typed, while every
                    // other field is trimmed.
                    registeruser(firstnameR.getText().toString().trim(), lastnameR.getText().toString().trim(), mobileR.getText().toString(),
                            emailR.getText().toString().trim(),
                            passR.getText().toString().trim(), cpassR.getText().toString().trim());
                }
            }
        });

        lsbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Behaviour follows selectedAction. The login branch repeats loginBtn's checks.
                // The signup branch requires first and last names and a confirm password equal to
                // the password, but does not check the first character of the mobile number.
                if(TextUtils.equals(selectedAction,"login")){
                    if (TextUtils.isEmpty(email.getText().toString().trim())) {
                        //Email is empty
                        email.setError("Email required...");
                        return;
                    } else if (TextUtils.isEmpty(pass.getText().toString().trim())) {
                        //Password is empty
                        pass.setError("Password required...");
                        return;
                    } else {
                        loginuser(email.getText().toString().trim(), pass.getText().toString().trim());
                    }
                } else if(TextUtils.equals(selectedAction,"signup")){
                    if (TextUtils.isEmpty(firstnameR.getText().toString().trim())) {
                        //First name is empty
                        firstnameR.setError("Firstname required...");
                        return;
                    } else if (TextUtils.isEmpty(lastnameR.getText().toString().trim())) {
                        //Last name is empty
                        lastnameR.setError("Lastname required...");
                        return;
                    } else if (TextUtils.isEmpty(mobileR.getText().toString().trim())) {
                        //Mobile number is empty
                        mobileR.setError("Mobile No. required...");
                        return;
                    } else if (TextUtils.isEmpty(emailR.getText().toString().trim())) {
                        //Email is empty
                        emailR.setError("Email required...");
                        return;
                    } else if (!Patterns.EMAIL_ADDRESS.matcher(emailR.getText().toString().trim()).matches()) {
                        //Email validation failed
                        emailR.setError("Please enter valid email address...");
                        return;
                    } else if (TextUtils.isEmpty(passR.getText().toString().trim())) {
                        //Password is empty
                        passR.setError("Password required...");
                        return;
                    } else if (TextUtils.isEmpty(cpassR.getText().toString().trim())) {
                        //Confirm password is empty
                        cpassR.setError("Confirm Password required...");
                        return;
                    } else if (!TextUtils.equals(passR.getText().toString().trim(),cpassR.getText().toString().trim())) {
                        //Passwords do not match
                        cpassR.setError("Password not matched...");
                        return;
                    } else {

                        registeruser(firstnameR.getText().toString().trim(), lastnameR.getText().toString().trim(), mobileR.getText().toString(),
                                emailR.getText().toString().trim(),
                                passR.getText().toString().trim(), cpassR.getText().toString().trim());
                    }
                }
            }
        });

        List < String > permissionNeeds = Arrays.asList("email");
        // Asks Facebook for access to the email address; WEB_ONLY makes the login run in a web
        // dialog.
        loginButton.setPermissions(permissionNeeds);
        loginButton.setLoginBehavior(LoginBehavior.WEB_ONLY);

        loginButton.registerCallback(callbackManager, new FacebookCallback < LoginResult > () {
            @Override
            public void onSuccess(LoginResult loginResult) {
                System.out.println("onSuccess");
                loadingDialog.show();

                // Fetches the signed-in user's profile with the token just granted, then passes
                // the names and the Facebook id to SocialLogin with an empty mobile number and
                // "FB" as the method.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                try {
                                    firstnameS = object.getString("first_name");
                                    lastnameS = object.getString("last_name");
                                    fbid = object.getString("id");
                                    try{
                                        // Email is optional here, so a missing field becomes an
                                        // empty string instead of ending the login in the catch
                                        // below.
                                        emailS = object.getString("email");
                                    } catch(Exception e){
                                        emailS="";
                                    }
                                    SocialLogin(firstnameS, lastnameS, emailS, "", fbid, "FB");
                                } catch (JSONException | NullPointerException e) {
                                    // no profile (the request failed) or a field missing
                                    e.printStackTrace();
                                    loadingDialog.dismiss();
                                    Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
                                }

                            }
                        });
                Bundle parameters = new Bundle();
                // The fields parameter limits the Graph reply to these keys; name is requested but
                // not read.
                parameters.putString("fields", "first_name,last_name,name,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                // Cancelling or failing before a token exists means no profile request was made,
                // so the user only sees a short toast.
                loadingDialog.dismiss();
                Toast.makeText(getApplicationContext(),"cancel",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException exception) {
                loadingDialog.dismiss();
                Toast.makeText(getApplicationContext(),"error",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows a dialog that cannot be cancelled, so only its two buttons close it. Send posts the
     * entered email or mobile to user/sendOTP. On status "true" it opens OtpVerificationActivity
     * with the entered value as EP and the returned user id and OTP as USERID and OTP.
     */
    public void resetpassword(){
        final Dialog dialog=new Dialog(this);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.resetpassword_layout);
        final EditText fpemail=dialog.findViewById(R.id.fpemail);
        Button fpsendemail=dialog.findViewById(R.id.fpsendemail);
        Button fpcancel=dialog.findViewById(R.id.fpcancel);

        fpsendemail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(TextUtils.isEmpty(fpemail.getText().toString())){
                    fpemail.setError("Enter email/mobile");
                } else{
                    loadingDialog.show();
                    dialog.dismiss();
                    mQueue = Volley.newRequestQueue(getApplicationContext());
                    mQueue.getCache().clear();
                    String url = getResources().getString(R.string.api) + "user/sendOTP";
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("email_mobile", fpemail.getText().toString().trim());

                    // A JsonObjectRequest with a non-null body is sent as POST, so the map becomes
                    // the JSON body {"email_mobile": ...}.
                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(params), new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            loadingDialog.dismiss();
                            try {
                                // The server's message is toasted for both outcomes, and only
                                // status "true" moves on to OTP entry.
                                Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                                if (TextUtils.equals(response.getString("status"), "true")) {
                                    Intent intent = new Intent(MainActivity.this, OtpVerificationActivity.class);
                                    intent.putExtra("EP",fpemail.getText().toString().trim());
                                    intent.putExtra("USERID",response.getString("user_id"));
                                    intent.putExtra("OTP",response.getString("otp"));
                                    startActivity(intent);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            loadingDialog.dismiss();
                            // An error reply whose body is JSON with a message field shows that
                            // message. Timeouts, no-network errors and bodies that are not JSON
                            // just close the dialog.
                            NetworkResponse response = error.networkResponse;
                            if (response != null && response.data != null) {
                                try {
                                    String res = new String(response.data);
                                    JSONObject obj = new JSONObject(res);
                                    String message = obj.getString("message");
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                } catch (JSONException e2) {
                                    // returned data is not JSONObject?
                                }
                            }
                        }
                    });
                    jsonObjectRequest.setShouldCache(true);
                    // Each try gets a 30 s timeout, with the library's default retry count. The
                    // backoff multiplier of 0 keeps every retry at the same 30 s instead of
                    // growing the timeout.
                    jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 0.0F));
                    mQueue.add(jsonObjectRequest);
                }
            }
        });

        fpcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Posts the credentials and the player id to user/login. On status "true", data is a string
     * holding the user record as JSON; it is stored as the current user, with "0" in the slot
     * where SocialLogin passes login_via. The flow then goes to addToCart for checkout launches
     * and to HomeActivity otherwise. On any other status, data is shown as the error text.
     */
    public void loginuser(String useremail, String userpassword) {
        loadingDialog.show();
        // A new queue per call replaces mQueue. Clearing its cache together with
        // setShouldCache(false) below means a stored reply is never reused for a login.
        mQueue = Volley.newRequestQueue(getApplicationContext());
        mQueue.getCache().clear();
        String url = getResources().getString(R.string.api) + "user/login";
        Map<String, String> params = new HashMap<String, String>();
        params.put("email_mobile", useremail);
        params.put("user_password", userpassword);
        params.put("player_id", player_id);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loadingDialog.dismiss();

                try {
                    String status = response.getString("status");
                    String data = response.getString("data");

                    if (TextUtils.equals(status, "true")) {
                        // alreadyLogin is written before the user record is parsed, so it stays
                        // set even if that parsing fails.
                        SharedPreferences.Editor editor = getSharedPreferences("NOTIFICATION", MODE_PRIVATE).edit();
                        editor.putBoolean("alreadyLogin", true);
                        editor.apply();
                        Toast.makeText(MainActivity.this, "Login Successfully", Toast.LENGTH_SHORT).show();
                        // data arrives as a string containing JSON, which is why it is parsed a
                        // second time. A missing key throws JSONException, which is only logged,
                        // leaving the user on this screen with the dialog already closed.
                        JSONObject user = new JSONObject(data);
                        CurrentUser currentUser = new CurrentUser(user.getString("user_id"), user.getString("user_first_name"), user.getString("user_last_name"), user.getString("user_email"),
                                user.getString("user_mobile_no"), user.getString("user_password"), user.getString("user_gender"), user.getString("user_wallet"), user.getString("user_status"),
                                user.getString("login_id"), "0", user.getString("token"));
                        UserLocalStore userLocalStore = new UserLocalStore(getApplicationContext());
                        userLocalStore.storeUserData(currentUser);

                        if(TextUtils.equals(from,"CHECKOUT")){
                            addToCart();
                        } else{
                            Intent home = new Intent(getApplicationContext(), HomeActivity.class);
                            startActivity(home);
                        }
                    } else {
                        Toast.makeText(MainActivity.this, data, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The log tag carries the network time, in ms, of the failed call.
                Log.e("error " + String.valueOf(error.getNetworkTimeMs()), String.valueOf(error));
                loadingDialog.dismiss();
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    try {
                        String res = new String(response.data);
                        JSONObject obj = new JSONObject(res);
                        String message = obj.getString("message");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e2) {
                        // returned data is not JSONObject?
                    }
                }
            }
        });
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 0.0F));
        mQueue.add(jsonObjectRequest);
    }

    /**
     * Sends the registration form, the player id and any stored referral code to
     * user/registration, with usercpassowrd sent as user_cpassword. On status "true" it marks the
     * device as logged in, clears the referral code, logs a DEFAULT sign-up event, stores the new
     * user and continues as loginuser does. A reply with any other status is dropped without a
     * message.
     */
    public void registeruser(String userfirstname, String userlastname, String usermobile, String useremail, String userpassword, String usercpassowrd) {
        SharedPreferences prefs = getSharedPreferences("INSTALL", MODE_PRIVATE);
        SharedPreferences.Editor installeditor = prefs.edit();

        loadingDialog.show();
        mQueue = Volley.newRequestQueue(getApplicationContext());
        mQueue.getCache().clear();
        String url = getResources().getString(R.string.api) + "user/registration";
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_first_name", userfirstname);
        params.put("user_last_name", userlastname);
        params.put("user_mobile_no", usermobile);
        params.put("user_email", useremail);
        params.put("user_password", userpassword);
        params.put("user_cpassword", usercpassowrd);
        params.put("player_id", player_id);
        // The referral code is kept under REF in the INSTALL preferences and is also sent by
        // SocialLogin; a missing key sends an empty string.
        params.put("referral_code",prefs.getString("REF",""));

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loadingDialog.dismiss();

                try {
                    String status = response.getString("status");
                    if (TextUtils.equals(status, "true")) {
                        SharedPreferences.Editor editor = getSharedPreferences("NOTIFICATION", MODE_PRIVATE).edit();
                        editor.putBoolean("alreadyLogin", true);
                        editor.apply();
                        // REF is cleared only after the server accepts the registration, so a
                        // failed attempt still has the code for the next try.
                        installeditor.putString("REF","");
                        installeditor.apply();
                        Toast.makeText(getApplicationContext(), "Registration Successfully", Toast.LENGTH_SHORT).show();
                        signupEvent("DEFAULT");
                        String data = response.getString("data");
                        JSONObject user = new JSONObject(data);
                        // Only these fields are read from the registration reply; the gender,
                        // wallet, status and login id slots get empty strings.
                        CurrentUser currentUser = new CurrentUser(user.getString("user_id"), user.getString("user_first_name"), user.getString("user_last_name"), user.getString("user_email"),
                                user.getString("user_mobile_no"), user.getString("user_password"), "", "", "", "", "0", user.getString("token"));
                        UserLocalStore userLocalStore = new UserLocalStore(getApplicationContext());
                        userLocalStore.storeUserData(currentUser);

                        if(TextUtils.equals(from,"CHECKOUT")){
                            addToCart();
                        } else{
                            Intent home = new Intent(getApplicationContext(), HomeActivity.class);
                            startActivity(home);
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
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    try {
                        String res = new String(response.data);
                        JSONObject obj = new JSONObject(res);
                        String message = obj.getString("message");
                        // Here message is itself a JSON string keyed by field name, for example
                        // {"user_mobile_no":"..."}. The mobile error is shown if present,
                        // otherwise the email error; any other shape shows nothing.
                        try {
                            JSONObject jobj = new JSONObject(message);
                            try {
                                Toast.makeText(getApplicationContext(), jobj.getString("user_mobile_no"), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                try {
                                    Toast.makeText(getApplicationContext(), jobj.getString("user_email"), Toast.LENGTH_SHORT).show();
                                } catch (Exception ee) {
                                }
                            }
                        } catch (JSONException e) {
                        }
                    } catch (JSONException e2) {
                        // returned data is not JSONObject?
                    }
                }
            }
        });
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 0.0F));
        mQueue.add(jsonObjectRequest);
    }

    /**
     * Exchanges a Facebook access token for a Firebase credential. Once Firebase signs in, it
     * calls SocialLogin with the Firebase uid as the login id instead of the Facebook id. The
     * phone falls back to an empty string, and the email is whatever Firebase returns.
     */
    private void handleFacebookAccessToken(AccessToken token, final String fname, final String lname) {
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        mAuth.signInWithCredential(credential).addOnCompleteListener(this,
                new OnCompleteListener < AuthResult > () {
                    @Override
                    public void onComplete(Task < AuthResult > task) {
                        if (task.isSuccessful()) {
                            FirebaseUser firebaseUser = mAuth.getCurrentUser();
                            String email="",phone="";
                            try{
                                email=firebaseUser.getEmail();
                            } catch(Exception e){
                            }
                            try{
                                phone=firebaseUser.getPhoneNumber();
                            } catch(Exception e){
                            }
                            // TextUtils.equals(phone, null) works as a null test, since
                            // getPhoneNumber gives null for accounts without a phone; the request
                            // then carries an empty string instead.
                            if(TextUtils.equals(phone,null)){
                                phone="";
                            }
                            SocialLogin(fname, lname, email, phone, firebaseUser.getUid(), "FB");
                        } else {
                            Log.w("fb error", "signInWithCredential:failure", task.getException());
                            Toast.makeText(MainActivity.this, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes results by request code. RC_SIGN_IN is the Google chooser; every other result
        // goes to the Facebook CallbackManager, which passes it to the LoginButton callback set up
        // in onCreate.
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The dialog stays up through the Firebase exchange and SocialLogin; each failure
            // branch on that path dismisses it.
            loadingDialog.show();
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task < GoogleSignInAccount > task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = task.getResult(ApiException.class);
                // getResult throws ApiException when sign-in fails or the user backs out of the
                // chooser, and that lands in the catch below.
                firebaseAuthWithGoogle(account.getIdToken());
            } catch (ApiException e) {
                // Google Sign In failed
                loadingDialog.dismiss();
                Log.w("google failed", "Google sign in failed", e);
            }
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Signs in to Firebase with the Google ID token alone, without an access token. It then sends
     * the Firebase user's name, email, phone and uid to SocialLogin with "Google" as the method.
     */
    private void firebaseAuthWithGoogle(String idToken) {
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener < AuthResult > () {
                    @Override
                    public void onComplete(Task < AuthResult > task) {
                        if (task.isSuccessful()) {
                            // Sign in success, log in to the backend with the signed-in user's information
                            FirebaseUser user = mAuth.getCurrentUser();
                            // The display name is split on runs of whitespace. "Ana Maria Lopez"
                            // gives first name "Ana" and last name "Maria", with later words
                            // dropped. "Ana" gives an empty last name, and a null name becomes ""
                            // and so an empty first name.
                            String[] names = (user.getDisplayName() == null ? "" : user.getDisplayName()).split("\\s+");
                            String phone = "";
                            try {
                                phone = user.getPhoneNumber();
                            } catch (Exception e) {
                            }
                            if (TextUtils.equals(phone, null)) {
                                phone = "";
                            }
                            if (names.length == 1) {
                                SocialLogin(names[0], "", user.getEmail(), phone, user.getUid(), "Google");
                            } else {
                                SocialLogin(names[0], names[1], user.getEmail(), phone, user.getUid(), "Google");
                            }
                        } else {
                            Log.w("google err final", "signInWithCredential:failure", task.getException());
                            loadingDialog.dismiss();
                            Toast.makeText(MainActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Backend step shared by the Facebook and Google paths. It posts the profile, provider id,
     * method, player id and referral code to user/login_via. On status "true" it clears REF, logs
     * a sign-up event only when new_user is "true", stores the returned user and moves on as
     * loginuser does. Otherwise it logs out of Facebook if a profile exists and shows data as the
     * message.
     */
    public void SocialLogin(String firstname, String lastname, String email, String mobileno, String loginid, final String loginvia) {

        // Read before the request so the failure branch knows whether there is a Facebook session
        // to log out of.
        Profile profile = Profile.getCurrentProfile();

        loadingDialog.show();
        SharedPreferences prefs = getSharedPreferences("INSTALL", MODE_PRIVATE);
        SharedPreferences.Editor installeditor = prefs.edit();


        mQueue = Volley.newRequestQueue(getApplicationContext());
        mQueue.getCache().clear();
        String url = getResources().getString(R.string.api) + "user/login_via";
        Map < String, String > params = new HashMap < String, String > ();
        params.put("user_first_name", firstname);
        params.put("user_last_name", lastname);
        params.put("user_email", email);
        params.put("user_mobile_no", mobileno);
        params.put("login_id", loginid);
        params.put("login_via", loginvia);
        params.put("player_id", player_id);
        params.put("referral_code",prefs.getString("REF",""));

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(params), new Response.Listener < JSONObject > () {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("fb_login_response", response.optString("status"));
                try {
                    String status = response.getString("status");
                    String data = response.getString("data");

                    if (TextUtils.equals(status, "true")) {
                        installeditor.putString("REF","");
                        installeditor.apply();
                        Toast.makeText(MainActivity.this, "Login Successfully", Toast.LENGTH_SHORT).show();
                        JSONObject user = new JSONObject(data);
                        if(TextUtils.equals(user.getString("new_user"),"true")){
                            signupEvent(loginvia);
                        }
                        CurrentUser currentUser = new CurrentUser(user.getString("user_id"), user.getString("user_first_name"), user.getString("user_last_name"), user.getString("user_email"),
                                user.getString("user_mobile_no"), user.getString("user_password"), user.getString("user_gender"), user.getString("user_wallet"), user.getString("user_status"),
                                user.getString("login_id"), user.getString("login_via"), user.getString("token"));
                        UserLocalStore userLocalStore = new UserLocalStore(getApplicationContext());
                        userLocalStore.storeUserData(currentUser);

                        // For checkout the dialog stays shown, and addToCart's cart fetch
                        // dismisses it.
                        if(TextUtils.equals(from,"CHECKOUT")){
                            addToCart();
                        } else{
                            loadingDialog.dismiss();
                            Intent home = new Intent(getApplicationContext(), HomeActivity.class);
                            startActivity(home);
                        }

                    } else {
                        if (profile != null) {
                            LoginManager.getInstance().logOut();
                        }
                        Toast.makeText(MainActivity.this, data, Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                    }

                } catch (JSONException e) {
                    loadingDialog.dismiss();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure only logs and closes the dialog, so no message reaches the
                // user.
                VolleyLog.e("Error: ", error.getMessage());
                loadingDialog.dismiss();
            }
        });
        // No retry policy is set on this request, so the queue's defaults apply.
        jsonObjectRequest.setShouldCache(false);
        mQueue.add(jsonObjectRequest);
    }

    @Override
    public void onBackPressed() {
        // Two back presses within 1500 ms exit. The first press sets the flag and shows a hint,
        // and the posted Runnable clears it. finishAffinity finishes this activity and those below
        // it in the task with the same affinity, and then the default back handling runs.
        if (doubleBackToExitPressedOnce) {
            finishAffinity();
            super.onBackPressed();
            return;
        }
        doubleBackToExitPressedOnce = true;
        Toast.makeText(MainActivity.this, "Press again to exit", Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 1500);

    }

    /**
     * Forwards a tap on the fb button to the Facebook LoginButton, so the callback registered in
     * onCreate handles the result.
     */
    public void onClick(View view) {
        if (view == fb) {
            loginButton.performClick();
        }
    }

    /**
     * Runs after a checkout login or registration. It posts the cart carried in cartReponse to the
     * cart endpoint under the stored user's id, then fetches cart/<user id> to read the server's
     * copy. An empty fetched cart sends the user home with a message. Otherwise it saves the count
     * and opens SelectAddressActivity with the fetched cart and the forwarded from, pno and pin.
     */
    public void addToCart() {

        mAddQueue = Volley.newRequestQueue(getApplicationContext());
        mAddQueue.getCache().clear();

        String cart_url = getResources().getString(R.string.api) + "cart";

        final SharedPreferences.Editor editor = getSharedPreferences("CART", MODE_PRIVATE).edit();

        JSONArray cartarray = null;
        try {
            // If cartReponse is not valid JSON array text, cartarray stays null. Putting a null
            // value removes the key, so the body then carries only user_id.
            cartarray = new JSONArray(cartReponse);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        userLocalStore = new UserLocalStore(MainActivity.this);
        // Reads back the user the calling login path has just stored; its id goes into both the
        // upload body and the fetch URL.
        user = userLocalStore.getLoggedInUser();

        JSONObject object = new JSONObject();
        {
            try {
                //adding all key-value pairs to JsonObject
                object.put("user_id", user.getUserId());
                object.put("cart", cartarray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.d(cart_url, object.toString());

        add_request = new JsonObjectRequest(Request.Method.POST, cart_url, object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("create response", response.toString());

                try {
                    // The local CART preferences are cleared only when the upload reports success.
                    // The fetch below runs whatever the status, so the next screen shows the
                    // server's cart either way.
                    if (TextUtils.equals(response.getString("status"), "true")) {
                        editor.clear();
                        editor.apply();
                    }

                    mQueue = Volley.newRequestQueue(getApplicationContext());
                    mQueue.getCache().clear();
                    String url = getResources().getString(R.string.api) + "cart/" + user.getUserId();

                    JsonObjectRequest cartRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            loadingDialog.dismiss();

                            Log.d("cart response", response.toString());
                            try {
                                JSONArray checkprod = response.getJSONArray("cart");
                                // An empty server cart after the upload shows a "Selected time
                                // expired" message and goes home instead of to the address screen.
                                if(checkprod.length()==0){
                                    loadingDialog.dismiss();
                                    Toast.makeText(getApplicationContext(), "Selected time expired", Toast.LENGTH_SHORT).show();
                                    Intent home = new Intent(getApplicationContext(), HomeActivity.class);

                                    startActivity(home);
                                } else{
                                    cartReponse=response.toString();
                                    loadingDialog.dismiss();
                                    final SharedPreferences.Editor cartCountEditor = getSharedPreferences("CARTCOUNT", MODE_PRIVATE).edit();
                                    // The stored cart count is the number of entries in the
                                    // fetched cart array.
                                    cartCountEditor.putInt("cartcount", checkprod.length());
                                    cartCountEditor.apply();
                                    Intent intent = new Intent(getApplicationContext(), SelectAddressActivity.class);
                                    intent.putExtra("from", from);
                                    // run is set to "true", and the other extras pass on what this
                                    // screen received, except that cartResponse is replaced by the
                                    // fetched reply.
                                    intent.putExtra("run", "true");
                                    intent.putExtra("cartResponse", cartReponse);
                                    intent.putExtra("pno", pno);
                                    intent.putExtra("pin", pin);
                                    startActivity(intent);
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
                    cartRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 0.0F));
                    cartRequest.setShouldCache(false);
                    mQueue.add(cartRequest);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("error " + String.valueOf(error.getNetworkTimeMs()), String.valueOf(error));

                // Not sent again on a timeout: the shop may have added the cart already, and a repeat would add it twice
                loadingDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        add_request.setShouldCache(false);
        mAddQueue.add(add_request);
    }

    /**
     * Logs Firebase's standard sign-up event with its method: "DEFAULT" from registeruser, or the
     * login_via value ("FB" or "Google") that SocialLogin passes for new users.
     */
    public void signupEvent(String signupmethod){
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.METHOD, signupmethod);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, params);
    }

}
