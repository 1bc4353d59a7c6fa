/*
 * Runs the account tab, switching between a signed-in panel and a sign-in panel depending on
 * whether the stored user has an id. Signed in, it shows the user's initial and first name and
 * fetches the wallet into preferences. Signed out, it offers two paths. Mobile OTP goes through
 * requestSmsPermission and then sendOtp, which opens the OTP screen. Google runs onActivityResult,
 * firebaseAuthWithGoogle and SocialLogin, then either addToCart (when the host intent's "from" is
 * CHECKOUT) or refresh. The fields from, cartResponse, pno and pin come from the host activity's
 * intent and are passed on to each next screen, and loadingDialog stays up until whichever
 * callback ends a path.
 */
package com.caldemex.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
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
import com.caldemex.activity.HomeActivity;
import com.caldemex.activity.LoginOtpVerifyActivity;
import com.caldemex.activity.MyAddressActivity;
import com.caldemex.activity.MyOrderActivity;
import com.caldemex.activity.MyProfileActivity;
import com.caldemex.activity.SelectAddressActivity;
import com.caldemex.activity.WalletActivity;
import com.caldemex.model.CurrentUser;
import com.caldemex.utils.Common;
import com.caldemex.utils.LoadingDialog;
import com.caldemex.utils.UserLocalStore;
import com.onesignal.OSDeviceState;
import com.onesignal.OneSignal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMyAcc extends Fragment {

    /**
     * loginll is made visible when a user is stored and logoutll when none is, and logoutall and
     * SocialLogin swap them the same way.
     */
    LinearLayout loginll, logoutll;

    CardView myaddress, myorder, logout, myprofile, mywallet;

    UserLocalStore userLocalStore;

    CurrentUser user;

    TextView first, username;

    LoadingDialog loadingDialog;
    /**
     * wQueue serves only the wallet fetch and mAddQueue only the cart post. mQueue is replaced by
     * a new queue each time SocialLogin, sendOtp or the cart reload after addToCart runs.
     */
    RequestQueue mQueue, wQueue, mAddQueue;

    /**
     * wrequest is kept as a field so that its own error listener can put it back on wQueue after a
     * timeout, and so onDestroyView can cancel it.
     */
    JsonObjectRequest wrequest, add_request;


    private FirebaseAuth mAuth;
    EditText mobileEt;
    CardView getOtpCv, googleCv;
    /**
     * Request code given to startActivityForResult for the Google sign-in intent. onActivityResult
     * only acts when this value comes back.
     */
    int RC_SIGN_IN = 23;
    /**
     * Filled by SocialLogin from the OneSignal device state and sent as the login's player_id.
     */
    String player_id = "";
    String from = "";
    /**
     * Starts as the host intent's extra. addToCart parses it as a JSON array of cart lines and
     * later replaces it with the whole body of the cart GET, which is a JSON object.
     */
    String cartResponse = "";
    String pno = "";
    String pin = "";


    private GoogleSignInClient mGoogleSignInClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_acc, container, false);


        loadingDialog = new LoadingDialog(getActivity());
        mAuth = FirebaseAuth.getInstance();
        // getStringExtra gives null for any extra the host intent lacks, so from, cartResponse,
        // pno and pin can all be null. A null from simply never matches CHECKOUT.
        Intent getintent = getActivity().getIntent();
        from = getintent.getStringExtra("from");
        cartResponse = getintent.getStringExtra("cartResponse");
        pno = getintent.getStringExtra("pno");
        pin = getintent.getStringExtra("pin");

        loginll = view.findViewById(R.id.loginuser);
        logoutll = view.findViewById(R.id.logoutuser);

        first = view.findViewById(R.id.nameFirst);
        username = view.findViewById(R.id.displayname);

        myprofile = view.findViewById(R.id.myprofilecv);
        myaddress = view.findViewById(R.id.addresscv);
        myorder = view.findViewById(R.id.myordercv);
        logout = view.findViewById(R.id.logoutcv);
        mywallet = view.findViewById(R.id.mywalletcv);

        userLocalStore = new UserLocalStore(getContext());
        // Read once here. addToCart reads the store again, because after a social login this copy
        // still holds the signed-out state.
        user = userLocalStore.getLoggedInUser();

        myprofile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(getActivity(), MyProfileActivity.class));
            }
        });

        myaddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(getActivity(), MyAddressActivity.class));
            }
        });

        myorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(getActivity(), MyOrderActivity.class));
            }
        });

        mywallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(getActivity(), WalletActivity.class));
            }
        });

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                logoutall();


            }
        });


        // Only a stored id exactly equal to the empty string counts as signed out. Any other id
        // shows the account panel and starts the wallet fetch.
        if (!TextUtils.equals(user.getUserId(), "")) {
            user = userLocalStore.getLoggedInUser();

            // Shows the upper-cased first character of the first name, so "jo" gives "J". An empty
            // or null name throws from substring, and the catch shows "#" instead.
            try {
                String firstName = user.getFirstName();
                String firstLetter = firstName.substring(0, 1).toUpperCase();
                first.setText(firstLetter);
            } catch (Exception e) {
                first.setText("#");
                e.printStackTrace();
            }
            username.setText(user.getFirstName());

            loginll.setVisibility(View.VISIBLE);
            logoutll.setVisibility(View.GONE);

            // The raw JSON text of each successful wallet reply is saved under key WLT in the
            // WALLET preferences. Nothing is written on an error.
            SharedPreferences walletPrefs = getActivity().getSharedPreferences("WALLET", Context.MODE_PRIVATE);
            SharedPreferences.Editor walletEditor = walletPrefs.edit();

            // A fresh queue whose cache is cleared, together with setShouldCache(false) below,
            // makes each visit fetch the wallet from the network.
            wQueue = Volley.newRequestQueue(getContext());
            wQueue.getCache().clear();

            String url = getResources().getString(R.string.api) + "profile/wallet/" + user.getUserId();
            wrequest = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            walletEditor.putString("WLT", response.toString());
                            walletEditor.apply();
                        }
                    }, new Response.ErrorListener() {
                // The counter lives in this listener, which stays attached when the same request
                // is re-added, so it counts across attempts. With a limit of N, timeouts 1 to N
                // each send again and timeout N+1 shows the toast. Any other error shows the toast
                // at once.
                int timeouts;

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("WLT Error", "error" + error.getMessage());

                    if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                        wrequest.setShouldCache(false);
                        wQueue.add(wrequest);
                    } else {
                        Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            ) {
                // A GET carries no body, so the parameters of the base class are returned
                // unchanged.
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    return super.getParams();
                }

                /** Passing some request headers* */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Built each time the request is sent, reading the stored user again, so a
                    // retry uses whatever token is stored at that moment. The header is HTTP Basic
                    // with the literal user part "username" and the token as the password. NO_WRAP
                    // keeps the Base64 text on one header line.
                    Map<String, String> headers = new HashMap<>();
                    UserLocalStore userLocalStore = new UserLocalStore(getContext());
                    CurrentUser currentUser = userLocalStore.getLoggedInUser();
                    String username = "username";
                    String password = currentUser.getToken();

                    //converting to Base64
                    String encoded = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", encoded);
                    return headers;
                }
            };
            wrequest.setShouldCache(false);
            wQueue.add(wrequest);
        } else {
            // No stored user: the sign-in panel shows and no wallet request is made.
            loginll.setVisibility(View.GONE);
            logoutll.setVisibility(View.VISIBLE);
        }
        // The ID token requested for the web client id is what firebaseAuthWithGoogle turns into a
        // Firebase credential. Without requestIdToken, getIdToken on the returned account would
        // have nothing to give.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);

        mobileEt = view.findViewById(R.id.mobile_number_home);
        getOtpCv = view.findViewById(R.id.getotpcv);
        googleCv = view.findViewById(R.id.googelhomecv);

        // Checks run in order: empty, leading 0, leading +, then length other than 10. Testing
        // empty first keeps charAt(0) from failing. "+9198..." is rejected by the plus rule before
        // length is looked at, and "98765" passes the first three checks but fails on length.
        getOtpCv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = mobileEt.getText().toString().trim();

                if (mobile.length() == 0) {
                    Toast.makeText(getActivity(), "Please enter Mobile number", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.equals(String.valueOf(mobile.charAt(0)), "0")) {
                    Toast.makeText(getActivity(), "Invalid Mobile number", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.equals(String.valueOf(mobile.charAt(0)), "+")) {
                    Toast.makeText(getActivity(), "Invalid Mobile number", Toast.LENGTH_SHORT).show();
                } else if (mobile.length() != 10) {
                    Toast.makeText(getActivity(), "Please enter correct Mobile number", Toast.LENGTH_SHORT).show();
                } else {
                    requestSmsPermission();
                }
            }
        });

        googleCv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                // The result comes back through onActivityResult with RC_SIGN_IN.
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });
        return view;
    }

    /** A wallet answer still on its way is dropped with the queue: the screen is gone. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (wQueue != null) {
            // wrequest is set in the same branch that creates wQueue, so it is present whenever
            // wQueue is.
            wrequest.cancel();
            wQueue.stop();
        }
    }

    /**
     * Clears the stored user, the ADDRES and CARTCOUNT preferences, and the Firebase, Facebook and
     * Google sessions. It then swaps the panels and restarts the home screen through refresh.
     */
    private void logoutall() {
        userLocalStore.clearUserData();

        SharedPreferences addressPrefs = getActivity().getSharedPreferences("ADDRES", Context.MODE_PRIVATE);
        SharedPreferences.Editor addressEditor = addressPrefs.edit();
        addressEditor.clear();
        addressEditor.apply();

        FirebaseAuth.getInstance().signOut();
        LoginManager.getInstance().logOut();
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // A new client built with the same options as in onCreateView, so its signOut clears the
        // Google account picked at sign-in and the next sign-in asks again.
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(getContext(), gso);

        googleSignInClient.signOut();

        SharedPreferences cartCountPrefs = getActivity().getSharedPreferences("CARTCOUNT", Context.MODE_PRIVATE);
        SharedPreferences.Editor cartCountEditor = cartCountPrefs.edit();
        cartCountEditor.clear();
        cartCountEditor.apply();

        Toast.makeText(getActivity(), "Log out Successfully", Toast.LENGTH_SHORT).show();

        loginll.setVisibility(View.GONE);
        logoutll.setVisibility(View.VISIBLE);
        refresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The dialog shown here is dismissed later by whichever step ends the flow. That is the
        // ApiException catch below, the Firebase failure branch, or one of the outcomes of
        // SocialLogin or addToCart.
        if (requestCode == RC_SIGN_IN) {
            loadingDialog.show();
            // getResult with ApiException.class throws that exception when the sign-in failed or
            // was cancelled, which sends control to the catch.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account.getIdToken());
            } catch (ApiException e) {
                loadingDialog.dismiss();
                // Google Sign In failed, update UI appropriately
                Log.w("google failed", "Google sign in failed", e);

            }
        }
    }

    /**
     * Exchanges the Google ID token for a Firebase credential, with no access token. On success it
     * passes the Firebase user's name, email, phone and uid to SocialLogin with login type
     * "Google".
     */
    private void firebaseAuthWithGoogle(String idToken) {
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            FirebaseUser user = mAuth.getCurrentUser();

                            // The display name is split on runs of whitespace. Only the first two
                            // words are used, so "Jo Ann Lee" gives first name "Jo", last name
                            // "Ann", and "Lee" is dropped. A one-word name gives an empty last
                            // name.
                            String[] splited = user.getDisplayName().split("\\s+");

                            String phoneNo = "";

                            try {
                                phoneNo = user.getPhoneNumber();
                            } catch (Exception e) {

                            }

                            // A missing phone number becomes an empty string, so the login call
                            // gets "" for user_mobile_no.
                            if (TextUtils.equals(phoneNo, null))
                                phoneNo = "";
                            SocialLogin(splited[0], splited.length > 1 ? splited[1] : "", user.getEmail(), phoneNo, user.getUid(), "Google");

                        } else {
                            // If sign in fails, log the failure and say so
                            Log.w("google err final", "signInWithCredential:failure", task.getException());
                            loadingDialog.dismiss();
                            Toast.makeText(getActivity(), "Authentication failed.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Posts the social identity to user/login_via. On success it stores the returned user as the
     * logged-in user, then either pushes the pending cart (checkout flow) or reloads the home
     * screen. Volley's JsonObjectRequest sends POST when it is given a body.
     */
    public void SocialLogin(String firstname, String lastname, String email, String mobile, String socialId, String loginType) {
        // Facebook's current profile. It matters only when the server rejects the login, in which
        // case a present profile causes a Facebook logout.
        Profile profile = Profile.getCurrentProfile();
        loadingDialog.show();
        // The referral code under REF in INSTALL is sent with each attempt. It is cleared only
        // after a login the server accepts, so failed attempts keep it for the next try.
        SharedPreferences preferences = getActivity().getSharedPreferences("INSTALL", Context.MODE_PRIVATE);
        SharedPreferences.Editor installeditor = preferences.edit();

        mQueue = Volley.newRequestQueue(getActivity());
        mQueue.getCache().clear();

        String loadurl = getResources().getString(R.string.api) + "user/login_via";

        OSDeviceState device = OneSignal.getDeviceState();
        // String.valueOf turns a null OneSignal id into the text "null", which is why the check
        // below compares against that string.
        player_id = String.valueOf(device.getUserId());

        // OneSignal may not have assigned a player id yet: the login goes on without one
        if (TextUtils.equals(player_id, "null")) {
            player_id = "";
        }
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("user_first_name", firstname);      //string
        param.put("user_last_name", lastname);
        param.put("user_email", email);
        param.put("user_mobile_no", mobile);
        param.put("login_id", socialId);
        param.put("login_via", loginType);
        param.put("player_id", player_id);
        param.put("referral_code", preferences.getString("REF",""));


        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(loadurl, new JSONObject(param), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject jsonObject) {
                Log.d("fb_login_response", jsonObject.toString());
                try {
                    // getString turns a JSON boolean into its text, so status true and "true" both
                    // pass. The data field is read as a string in both cases. On success it is the
                    // text of a user object that is parsed again below, and on rejection it is
                    // shown as the toast message.
                    String status = jsonObject.getString("status");
                    String data = jsonObject.getString("data");

                    if (TextUtils.equals(status, "true")) {
                        // Marks in the NOTIFICATION preferences that a login has taken place.
                        SharedPreferences preferences = getActivity().getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("alreadyLogin", true);
                        editor.apply();
                        installeditor.putString("REF","");
                        installeditor.apply();

                        Toast.makeText(getActivity(), "Login Successfully", Toast.LENGTH_SHORT).show();
                        JSONObject jsonObject1 = new JSONObject(data);
                        // The sign-up analytics event is logged only when the server reports a new
                        // user, and it carries the login type as its method.
                        if (TextUtils.equals(jsonObject1.getString("new_user"), "true")) {
                            signupEvent(loginType);
                        }
                        // Any missing key throws JSONException. The catch only dismisses the
                        // dialog, so no user is stored, although the NOTIFICATION flag and the
                        // cleared referral code written above stay in place.
                        CurrentUser currentUser = new CurrentUser(jsonObject1.getString("user_id"), jsonObject1.getString("user_first_name"),
                                jsonObject1.getString("user_last_name"), jsonObject1.getString("user_email"),
                                jsonObject1.getString("user_mobile_no"), jsonObject1.getString("user_password"), jsonObject1.getString("user_gender"), jsonObject1.getString("user_wallet"), jsonObject1.getString("user_status"), jsonObject1.getString("login_id"), "2", jsonObject1.getString("token"));

                        UserLocalStore userLocalStore = new UserLocalStore(getActivity());
                        userLocalStore.storeUserData(currentUser);

                        // In the checkout flow the dialog stays open. It is dismissed by
                        // addToCart's cart reload or one of its error handlers.
                        if (TextUtils.equals(from, "CHECKOUT")) {
                            addToCart();
                        } else {
                            loadingDialog.dismiss();
                            loginll.setVisibility(View.VISIBLE);
                            logoutll.setVisibility(View.GONE);
                            refresh();
                        }
                    } else {
                        if (profile != null) {
                            LoginManager.getInstance().logOut();
                        }
                        Toast.makeText(getActivity(), data, Toast.LENGTH_SHORT).show();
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
                VolleyLog.e("Error: ", error.getMessage());
                loadingDialog.dismiss();
                Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();
            }
        });
        jsonObjectRequest.setShouldCache(false);
        mQueue.add(jsonObjectRequest);
    }

    /**
     * Posts the number, an empty otp value and the stored referral code to user/send_otp_login.
     * When status is "true" it opens the OTP screen with the number, the otp returned by the
     * server, and the four values carried from the host intent.
     */
    public void sendOtp(final String mobile) {
        loadingDialog.show();
        mQueue = Volley.newRequestQueue(getActivity());
        mQueue.getCache().clear();
        SharedPreferences preferences = getActivity().getSharedPreferences("INSTALL", Context.MODE_PRIVATE);

        SharedPreferences.Editor installeditor = preferences.edit();

        String loadurl = getResources().getString(R.string.api) + "user/send_otp_login";

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("user_mobile_no", mobile);      //string
        param.put("otp", "");
        param.put("referral_code", preferences.getString("REF",""));


        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(loadurl, new JSONObject(param), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject jsonObject) {
                loadingDialog.dismiss();
                try {

                    String status = jsonObject.getString("status");

                    if (TextUtils.equals(status, "true")) {
                        Toast.makeText(getActivity(), "OTP send successfully", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(getActivity(), LoginOtpVerifyActivity.class);
                        intent.putExtra("MOBILE", mobile);
                        intent.putExtra("OTP", jsonObject.getString("otp"));
                        intent.putExtra("from", from);
                        intent.putExtra("cartResponse", cartResponse);
                        intent.putExtra("pno", pno);
                        intent.putExtra("pin", pin);
                        startActivity(intent);
                    } else {
                        // When status is not "true", the server's message is shown. A reply
                        // lacking status or message only prints the stack trace.
                        String message = jsonObject.getString("message");
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error reply is shown only if its body parses as JSON with a message field.
                // With no body, or a body that is not JSON, the dialog closes with no toast.
                Log.e("error " + String.valueOf(error.getNetworkTimeMs()), String.valueOf(error));
                loadingDialog.dismiss();
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String jsonError = new String(response.data);
                    try {
                        JSONObject jsonObject = new JSONObject(jsonError);
                        String message = jsonObject.getString("message");
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {

                    }
                }
            }
        });
        jsonObjectRequest.setShouldCache(false);
        // Each try waits 30 seconds. A backoff multiplier of 0 keeps that timeout the same on
        // every retry the default count allows.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                0.0f));
        mQueue.add(jsonObjectRequest);
    }


    /**
     * Opens HomeActivity with extra N set to "4" and does not finish the current activity. Calling
     * overridePendingTransition(0, 0) both before and after startActivity turns off the switch
     * animation.
     */
    public void refresh() {
        Intent intent = new Intent(getActivity(), HomeActivity.class);
        intent.putExtra("N", "4");
        getActivity().overridePendingTransition(0, 0);
        startActivity(intent);
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * The rationale dialog appears only when the system asks for a rationale for both READ_SMS and
     * RECEIVE_SMS. Otherwise both are requested at once. Either way request code 1 is used, which
     * onRequestPermissionsResult checks. Cancel just closes the dialog and no OTP is sent.
     */
    private void requestSmsPermission() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_SMS) && ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECEIVE_SMS)) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Permission needed")
                    .setMessage("This permission is needed because of read sms.")
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS}, 1);
                        }
                    })
                    .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // Only the first result is looked at, which belongs to READ_SMS, the first entry in
            // the requested array.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                String mobile = mobileEt.getText().toString().trim();
                // The field is read again because it may have changed while the permission prompt
                // was open, but only its length is checked this time.
                if (mobile.length() != 10) {
                    Toast.makeText(getActivity(), "Please enter correct Mobile number", Toast.LENGTH_SHORT).show();
                } else {
                    sendOtp(mobile);
                }
            } else {
                Toast.makeText(getActivity(), "SMS Permission DENIED", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts the cart lines saved before login under the user id just stored. It then loads the
     * server cart and goes on to address selection, or back home when the cart is empty.
     */
    public void addToCart() {

        mAddQueue = Volley.newRequestQueue(getActivity());
        mAddQueue.getCache().clear();
        String url = getResources().getString(R.string.api) + "cart";

        SharedPreferences preferences = getActivity().getSharedPreferences("CART", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        JSONArray jsonArray = null;
        try {
            // If cartResponse is not a valid JSON array, jsonArray stays null. Putting a null
            // value removes the key in org.json, so the body then has only user_id.
            jsonArray = new JSONArray(cartResponse);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        userLocalStore = new UserLocalStore(getActivity());
        user = userLocalStore.getLoggedInUser();

        JSONObject js = new JSONObject();
        try {
            js.put("user_id", user.getUserId());
            js.put("cart", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(url, js.toString());
        add_request = new JsonObjectRequest(Request.Method.POST, url, js, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("create response", response.toString());
                try {
                    String status = response.getString("status");
                    // The CART preferences are cleared only when the post reports status "true".
                    // The cart reload below runs whatever the status was.
                    if (TextUtils.equals(status, "true")) {

                        editor.clear();
                        editor.apply();
                    }

                    mQueue = Volley.newRequestQueue(getActivity());
                    mQueue.getCache().clear();

                    String url = getResources().getString(R.string.api) + "cart/" + user.getUserId();

                    // The server cart decides the next screen. An empty cart array shows "Selected
                    // time expired" and opens home. Otherwise the count is saved and
                    // SelectAddressActivity opens with run set to "true" and the carried values.
                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            loadingDialog.dismiss();
                            Log.d("cart response", jsonObject.toString());

                            try {
                                JSONArray jsonArray = jsonObject.getJSONArray("cart");
                                if (jsonArray.length() == 0) {
                                    loadingDialog.dismiss();
                                    Toast.makeText(getActivity(), "Selected time expired", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(getActivity(), HomeActivity.class);
                                    startActivity(intent);
                                } else {
                                    // cartResponse now holds the whole GET reply object, not the
                                    // array that was posted.
                                    cartResponse = jsonObject.toString();
                                    loadingDialog.dismiss();


                                    SharedPreferences cartCountPrefs = getActivity().getSharedPreferences("CARTCOUNT", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor cartCountEditor = cartCountPrefs.edit();
                                    // The count is the number of entries in the server's cart
                                    // array, so three lines store cartcount 3.
                                    cartCountEditor.putInt("cartcount", jsonArray.length());
                                    cartCountEditor.apply();

                                    Intent intent = new Intent(getActivity(), SelectAddressActivity.class);
                                    intent.putExtra("from", from);
                                    intent.putExtra("run", "true");
                                    intent.putExtra("cartResponse", cartResponse);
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
                            Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();
                        }
                    });
                    request.setRetryPolicy(new DefaultRetryPolicy(
                            30000,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            0.0f));
                    request.setShouldCache(false);
                    mQueue.add(request);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("error " + String.valueOf(error.getNetworkTimeMs()), String.valueOf(error));
                // Not sent again on a timeout: the lines may have been added, and a second post
                // would add them twice.
                loadingDialog.dismiss();
                Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();
            }
        }) {
            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // Only Content-Type is set. Unlike the wallet request, this one sends no
                // Authorization header.
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        add_request.setShouldCache(false);
        mAddQueue.add(add_request);
    }

    /**
     * Logs the Firebase Analytics "sign_up" event with the login type as its method parameter.
     * SocialLogin calls it only for users the server marks as new.
     */
    public void signupEvent(String method) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        bundle.putString("method", method);
        mFirebaseAnalytics.logEvent("sign_up", bundle);
    }
}
