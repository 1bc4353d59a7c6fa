/*
 * Opens the screen a web link points to, after refreshing the shop data the app keeps in shared
 * preferences. onCreate works out a link type and a value from the intent's URI, empties the
 * APPDATA preferences, then starts eleven GET requests, each on a Volley queue of its own. Each
 * success listener stores its JSON text in preferences; every success listener and answerFailed
 * then add one to the shared field count. Whichever call brings count to 11 starts HomeActivity,
 * SelectedProductActivity or ProductActivity, using the type and pid fields set earlier in
 * onCreate. A timeout puts the same request object back on its queue, and onDestroy stops each
 * queue that was created.
 */
package com.caldemex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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
import com.caldemex.utils.UserLocalStore;

import org.json.JSONObject;

/**
 * Splash screen for incoming web links. It reads the link type from the intent data, reloads
 * eleven API responses into shared preferences, and opens the matching screen only after all
 * eleven have answered.
 */
public class DeepLinkActivity extends AppCompatActivity {
    CurrentUser user;
    UserLocalStore userLocalStore;
    /**
     * APPDATA preferences and their one editor. onCreate clears them, and ten of the eleven
     * success listeners reuse this editor to store their answer; the delivery listener uses a file
     * of its own.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * SETING preferences, used here only to set YB to true at the start of onCreate.
     */
    SharedPreferences sp;
    SharedPreferences.Editor edit;
    /**
     * Each request is kept in a field next to its own queue, so its error listener can add the
     * very same request object back after a timeout.
     */
    JsonObjectRequest dcrequest;
    RequestQueue dcQueue;
    JsonObjectRequest delrequest;
    RequestQueue delQueue;
    JsonObjectRequest hpcrequest;
    RequestQueue hpcQueue;
    JsonObjectRequest slirequest;
    RequestQueue sliQueue;
    JsonObjectRequest brequest;
    RequestQueue bQueue;
    JsonObjectRequest dealrequest;
    RequestQueue dealQueue;
    JsonObjectRequest bestrequest;
    RequestQueue bestQueue;
    JsonObjectRequest sdrequest;
    RequestQueue sdQueue;
    JsonObjectRequest ofrrequest;
    RequestQueue ofrQueue;
    JsonObjectRequest nrequest;
    RequestQueue nQueue;
    JsonObjectRequest lrequest;
    RequestQueue lQueue;
    /**
     * Number of requests answered so far, by a success listener or by answerFailed. It starts at 0
     * for each new activity instance and is read against 11 after every increment.
     */
    int count = 0;
    /**
     * Set by the first call to answerFailed, so the try-again toast shows at most once per
     * activity instance, however many requests fail.
     */
    boolean failed = false;
    /**
     * Value of the link's first query parameter, sent on as PID or ID. It stays empty for home
     * links.
     */
    String pid = "";
    /**
     * Set to the same value as pid; the intents below send pid.
     */
    String id = "";
    /**
     * HOME, PRODUCT, CAT, SUB or INNER, or still empty when the first parameter name matches none
     * of the four. The listeners read it only once count reaches 11, long after onCreate has set
     * it.
     */
    String type = "";

    /**
     * Logs a screen-view event each time the activity comes to the foreground, so returning to
     * this splash counts again, not only its first showing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle analyticsbundle = new Bundle();
        analyticsbundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Splash screen for deep link");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, analyticsbundle);
    }

    /**
     * onCreate runs on the main thread, and Volley delivers answers there too, so no listener can
     * run before this method returns; by then type and pid are final for this instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_link);
        // Loads the stored logged-in user into the user field before any request starts.
        userLocalStore = new UserLocalStore(DeepLinkActivity.this);
        user = userLocalStore.getLoggedInUser();

        //code to get data from web link
        Uri deeplinkdata = getIntent().getData();
        // String.valueOf turns a null Uri into the text null, so link is never null. For null data
        // lastIndexOf returns -1, the substring starts at 0, and last is that whole text.
        String link = String.valueOf(deeplinkdata);
        // Example: a link whose path ends in /home gives last equal to home; one ending in
        // /item?pid=42 gives item?pid=42, which is not home, so the query decides the type.
        String last = link.substring(link.lastIndexOf("/") + 1);

        // A link without a query (".../home/", the site itself) opens home too, as does no link.
        if (TextUtils.equals(last, "home") || deeplinkdata == null || deeplinkdata.getQueryParameterNames().isEmpty()) {
            type = "HOME";
        } else {
            // Only non-null data with at least one query parameter reaches here, because the ||
            // chain stops at the null check before getQueryParameterNames is called.
            final Uri uri = Uri.parse(String.valueOf(deeplinkdata));

            // the name of the first query parameter decides the link type
            try {
                // getQueryParameterNames returns unique names in order of first appearance, so
                // toArray()[0] is the first name in the query. For ?pid=42&cat=7 the type is
                // PRODUCT. Names are compared exactly, so PID or Cat match none of the four and
                // type stays empty.
                if (TextUtils.equals(String.valueOf(uri.getQueryParameterNames().toArray()[0]), "pid")) {
                    type = "PRODUCT";
                } else if (TextUtils.equals(String.valueOf(uri.getQueryParameterNames().toArray()[0]), "cat")) {
                    type = "CAT";
                } else if (TextUtils.equals(String.valueOf(uri.getQueryParameterNames().toArray()[0]), "sub")) {
                    type = "SUB";
                } else if (TextUtils.equals(String.valueOf(uri.getQueryParameterNames().toArray()[0]), "inr")) {
                    type = "INNER";
                }
            } catch (Exception e) {
                // Any exception in these checks is rethrown unchecked with the parameter names as
                // its message. It ends onCreate before preferences are touched or queues built,
                // which is why onDestroy tests each queue for null.
                throw new RuntimeException(String.valueOf(uri.getQueryParameterNames()));
            }
            // getQueryParameter returns the first decoded value for that name; for ?pid=42&pid=43,
            // pid becomes 42. The value is taken from whichever name came first, whatever its
            // type.
            pid = uri.getQueryParameter(String.valueOf(uri.getQueryParameterNames().toArray()[0]));
            id = uri.getQueryParameter(String.valueOf(uri.getQueryParameterNames().toArray()[0]));
        }

        // apply updates the in-memory preferences at once and writes the file in the background,
        // so later reads in the app see YB without waiting.
        sp = getSharedPreferences("SETING", Context.MODE_PRIVATE);
        edit = sp.edit();
        edit.putString("YB", "true");
        edit.apply();

        // Clearing APPDATA before any request removes every key from earlier runs. A request that
        // finally fails leaves its key absent instead of holding old JSON. DELIVERY and PSP are
        // separate files and are not cleared here.
        sharedPreferences = getSharedPreferences("APPDATA", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();

        // A new RequestQueue per endpoint, with its disk cache emptied, so each answer comes from
        // the network rather than from an earlier run.
        dcQueue = Volley.newRequestQueue(getApplicationContext());
        dcQueue.getCache().clear();
        // The base URL is the api string resource; each request appends its own path, here
        // product/drawer_category.
        String dcurl = getResources().getString(R.string.api) + "product/drawer_category";
        // A null body with GET sends a plain request and parses the answer as a JSON object. An
        // answer that is not a JSON object reaches the error listener as a parse error, which is
        // not a timeout and so goes straight to answerFailed.
        dcrequest = new JsonObjectRequest(Request.Method.GET, dcurl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Stored as raw JSON text under DC; readers of APPDATA must parse it again.
                editor.putString("DC", response.toString());
                editor.apply();
                // count is shared by all eleven listeners. A request re-sent after a timeout still
                // adds only once, because only its last answer, a response or a failure (see
                // answerFailed), increments it.
                count = count + 1;
                // This fires only on the answer that brings count to exactly 11, one for each
                // request started in onCreate. Adding or removing a request means changing 11 in
                // every listener and in answerFailed. Volley delivers responses on the main
                // thread, so these increments never run at the same time.
                if (count == 11) {
                    // HOME opens HomeActivity with no extras.
                    if (TextUtils.equals(type, "HOME")) {
                        Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                        startActivity(i);
                    } else if (TextUtils.equals(type, "PRODUCT")) {
                        // PRODUCT opens the product page with the first parameter's value under
                        // PID and deep under FROM.
                        Intent i = new Intent(getApplicationContext(), SelectedProductActivity.class);
                        i.putExtra("PID", pid);
                        i.putExtra("FROM", "deep");
                        startActivity(i);
                    } else {
                        // CAT, SUB, INNER and an unmatched, empty type all land here.
                        // ProductActivity gets the value under ID and the type under TYPE, so an
                        // unmatched link reaches it with an empty TYPE.
                        Intent i = new Intent(getApplicationContext(), ProductActivity.class);
                        i.putExtra("ID", pid);
                        i.putExtra("FROM", "deep");
                        i.putExtra("TYPE", type);
                        startActivity(i);
                    }
                }
            }
        }, new Response.ErrorListener() {
            // Kept per listener instance and starting at 0, so each request has its own timeout
            // count, independent of the other ten.
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                // getMessage can be null for a Volley error, in which case the log line reads
                // errornull.
                Log.e("DC Error", "error" + error.getMessage());
                // Only a timeout puts the same request back on its queue, once. Any other error,
                // or a second timeout, counts as the answer, so the link still opens its screen.
                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    // Re-adding the same object keeps both of its listeners attached, including
                    // this one with its timeouts count, so a second timeout is still counted
                    // against the same budget.
                    dcrequest.setShouldCache(false);
                    dcQueue.add(dcrequest);
                } else {
                    // answerFailed adds this request's single count, so count still reaches 11
                    // when some requests fail.
                    answerFailed();
                }
            }
        });
        // Caching is also switched off on the request itself, besides the cleared queue cache, so
        // the answer is never stored for a later run.
        dcrequest.setShouldCache(false);
        // Adding to the queue starts the network call on Volley's threads; the listeners above run
        // later on the main thread.
        dcQueue.add(dcrequest);

        delQueue = Volley.newRequestQueue(getApplicationContext());
        delQueue.getCache().clear();
        String delurl = getResources().getString(R.string.api) + "product/delivery";
        delrequest = new JsonObjectRequest(Request.Method.GET, delurl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Delivery info goes to a DELIVERY file of its own. These locals shadow the
                // activity's fields, so APPDATA is not touched here and the DELIVERYINFO key is
                // simply overwritten each run.
                SharedPreferences sharedPreferences = getSharedPreferences("DELIVERY", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("DELIVERYINFO", response.toString());
                editor.apply();
                count = count + 1;
                // Same completion check and navigation as every other listener; whichever of the
                // eleven answers arrives last runs it, in any order.
                if (count == 11) {
                    if (TextUtils.equals(type, "HOME")) {
                        Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                        startActivity(i);
                    } else if (TextUtils.equals(type, "PRODUCT")) {
                        Intent i = new Intent(getApplicationContext(), SelectedProductActivity.class);
                        i.putExtra("PID", pid);
                        i.putExtra("FROM", "deep");
                        startActivity(i);
                    } else {
                        Intent i = new Intent(getApplicationContext(), ProductActivity.class);
                        i.putExtra("ID", pid);
                        i.putExtra("FROM", "deep");
                        i.putExtra("TYPE", type);
                        startActivity(i);
                    }
                }
            }
        }, new Response.ErrorListener() {
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Delivery Error", "error" + error.getMessage());
                // timeouts++ compares the value before this timeout: the first timeout tests 0,
                // the second 1. So the request goes back on its queue as many times as
                // Common.TIMEOUT_RETRIES allows, and the next timeout after that goes to
                // answerFailed.
                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    delrequest.setShouldCache(false);
                    delQueue.add(delrequest);
                } else {
                    answerFailed();
                }
            }
        });
        delrequest.setShouldCache(false);
        delQueue.add(delrequest);


        hpcQueue = Volley.newRequestQueue(getApplicationContext());
        hpcQueue.getCache().clear();
        // Home page categories, stored under HPC in APPDATA.
        String hpcurl = getResources().getString(R.string.api) + "product/home_page_category";
        hpcrequest = new JsonObjectRequest(Request.Method.GET, hpcurl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                editor.putString("HPC", response.toString());
                editor.apply();
                count = count + 1;
                if (count == 11) {
                    if (TextUtils.equals(type, "HOME")) {
                        Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                        startActivity(i);
                    } else if (TextUtils.equals(type, "PRODUCT")) {
                        Intent i = new Intent(getApplicationContext(), SelectedProductActivity.class);
                        i.putExtra("PID", pid);
                        i.putExtra("FROM", "deep");
                        startActivity(i);
                    } else {
                        Intent i = new Intent(getApplicationContext(), ProductActivity.class);
                        i.putExtra("ID", pid);
                        i.putExtra("FROM", "deep");
                        i.putExtra("TYPE", type);
                        startActivity(i);
                    }
                }
            }
        }, new Response.ErrorListener() {
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("HPC Error", "error" + error.getMessage());

                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    hpcrequest.setShouldCache(false);
                    hpcQueue.add(hpcrequest);

                } else {
                    answerFailed();
                }

            }
        });
        hpcrequest.setShouldCache(false);
        hpcQueue.add(hpcrequest);


        sliQueue = Volley.newRequestQueue(getApplicationContext());
        sliQueue.getCache().clear();
        // The slider path sits directly under the api base, not under product; its answer is
        // stored under SLIDER.
        String sliurl = getResources().getString(R.string.api) + "slider";
        slirequest = new JsonObjectRequest(Request.Method.GET, sliurl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                editor.putString("SLIDER", response.toString());
                editor.apply();
                count = count + 1;
                if (count == 11) {
                    if (TextUtils.equals(type, "HOME")) {
                        Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                        startActivity(i);
                    } else if (TextUtils.equals(type, "PRODUCT")) {
                        Intent i = new Intent(getApplicationContext(), SelectedProductActivity.class);
                        i.putExtra("PID", pid);
                        i.putExtra("FROM", "deep");
                        startActivity(i);
                    } else {
                        Intent i = new Intent(getApplicationContext(), ProductActivity.class);
                        i.putExtra("ID", pid);
                        i.putExtra("FROM", "deep");
                        i.putExtra("TYPE", type);
                        startActivity(i);
                    }
                }
            }
        }, new Response.ErrorListener() {
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Slider Error", "error" + error.getMessage());

                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    slirequest.setShouldCache(false);
                    sliQueue.add(slirequest);
                } else {
                    answerFailed();
                }
            }
        });
        slirequest.setShouldCache(false);
        sliQueue.add(slirequest);


        bQueue = Volley.newRequestQueue(getApplicationContext());
        bQueue.getCache().clear();
        // Block data, stored under BLOCK in APPDATA.
        String burl = getResources().getString(R.string.api) + "product/block";
        brequest = new JsonObjectRequest(Request.Method.GET, burl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                editor.putString("BLOCK", response.toString());
                editor.apply();
                count = count + 1;
                if (count == 11) {
                    if (TextUtils.equals(type, "HOME")) {
                        Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                        startActivity(i);
                    } else if (TextUtils.equals(type, "PRODUCT")) {
                        Intent i = new Intent(getApplicationContext(), SelectedProductActivity.class);
                        i.putExtra("PID", pid);
                        i.putExtra("FROM", "deep");
                        startActivity(i);
                    } else {
                        Intent i = new Intent(getApplicationContext(), ProductActivity.class);
                        i.putExtra("ID", pid);
                        i.putExtra("FROM", "deep");
                        i.putExtra("TYPE", type);
                        startActivity(i);
                    }
                }
            }
        }, new Response.ErrorListener() {
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Block error", "error" + error.getMessage());
                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    brequest.setShouldCache(false);
                    bQueue.add(brequest);
                } else {
                    answerFailed();
                }
            }
        });
        brequest.setShouldCache(false);
        bQueue.add(brequest);


        dealQueue = Volley.newRequestQueue(getApplicationContext());
        dealQueue.getCache().clear();
        // Deal of the day, stored under DEAL in APPDATA.
        String dealurl = getResources().getString(R.string.api) + "product/deal_of_the_day";
        dealrequest = new JsonObjectRequest(Request.Method.GET, dealurl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                editor.putString("DEAL", response.toString());
                editor.apply();
                count = count + 1;
                if (count == 11) {
                    if (TextUtils.equals(type, "HOME")) {
                        Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                        startActivity(i);
                    } else if (TextUtils.equals(type, "PRODUCT")) {
                        Intent i = new Intent(getApplicationContext(), SelectedProductActivity.class);
                        i.putExtra("PID", pid);
                        i.putExtra("FROM", "deep");
                        startActivity(i);
                    } else {
                        Intent i = new Intent(getApplicationContext(), ProductActivity.class);
                        i.putExtra("ID", pid);
                        i.putExtra("FROM", "deep");
                        i.putExtra("TYPE", type);
                        startActivity(i);
                    }
                }
            }
        }, new Response.ErrorListener() {
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("DEAL Error", "error" + error.getMessage());

                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    dealrequest.setShouldCache(false);
                    dealQueue.add(dealrequest);

                } else {
                    answerFailed();
                }
            }
        });
        dealrequest.setShouldCache(false);
        dealQueue.add(dealrequest);


        bestQueue = Volley.newRequestQueue(getApplicationContext());
        bestQueue.getCache().clear();
        // besturl is final because the success listener below uses it as a preference key.
        final String besturl = getResources().getString(R.string.api) + "product/best_seller";
        bestrequest = new JsonObjectRequest(Request.Method.GET, besturl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The best-seller answer is stored twice: in PSP under the full request URL as
                // key, and in APPDATA under BS. PSP is not cleared in onCreate, so its entry keeps
                // the last answer that succeeded.
                SharedPreferences sharedPreferences = getSharedPreferences("PSP", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(besturl, response.toString());
                editor.apply();
                // The qualified name reaches the activity's APPDATA editor past the local editor
                // declared just above; a plain editor here would write to PSP.
                DeepLinkActivity.this.editor.putString("BS", response.toString());
                DeepLinkActivity.this.editor.apply();
                count = count + 1;
                if (count == 11) {
                    if (TextUtils.equals(type, "HOME")) {
                        Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                        startActivity(i);
                    } else if (TextUtils.equals(type, "PRODUCT")) {
                        Intent i = new Intent(getApplicationContext(), SelectedProductActivity.class);
                        i.putExtra("PID", pid);
                        i.putExtra("FROM", "deep");
                        startActivity(i);
                    } else {
                        Intent i = new Intent(getApplicationContext(), ProductActivity.class);
                        i.putExtra("ID", pid);
                        i.putExtra("FROM", "deep");
                        i.putExtra("TYPE", type);
                        startActivity(i);
                    }
                }
            }
        }, new Response.ErrorListener() {
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("BEST Error", "error" + error.getMessage());
                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    bestrequest.setShouldCache(false);
                    bestQueue.add(bestrequest);
                } else {
                    answerFailed();
                }
            }
        });
        bestrequest.setShouldCache(false);
        bestQueue.add(bestrequest);


        sdQueue = Volley.newRequestQueue(getApplicationContext());
        sdQueue.getCache().clear();
        // Default search suggestions, stored under SD in APPDATA.
        String sdurl = getResources().getString(R.string.api) + "product/search_default_suggestion";
        sdrequest = new JsonObjectRequest(Request.Method.GET, sdurl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                editor.putString("SD", response.toString());
                editor.apply();
                count = count + 1;
                if (count == 11) {
                    if (TextUtils.equals(type, "HOME")) {
                        Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                        startActivity(i);
                    } else if (TextUtils.equals(type, "PRODUCT")) {
                        Intent i = new Intent(getApplicationContext(), SelectedProductActivity.class);
                        i.putExtra("PID", pid);
                        i.putExtra("FROM", "deep");
                        startActivity(i);
                    } else {
                        Intent i = new Intent(getApplicationContext(), ProductActivity.class);
                        i.putExtra("ID", pid);
                        i.putExtra("FROM", "deep");
                        i.putExtra("TYPE", type);
                        startActivity(i);
                    }
                }
            }
        }, new Response.ErrorListener() {
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("SD Error", "error" + error.getMessage());
                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    sdrequest.setShouldCache(false);
                    sdQueue.add(sdrequest);
                } else {
                    answerFailed();
                }
            }
        });
        sdrequest.setShouldCache(false);
        sdQueue.add(sdrequest);


        ofrQueue = Volley.newRequestQueue(getApplicationContext());
        ofrQueue.getCache().clear();
        // This path is under cart, not product; the answer is stored under OFR.
        String ofrurl = getResources().getString(R.string.api) + "cart/offer";
        ofrrequest = new JsonObjectRequest(Request.Method.GET, ofrurl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                editor.putString("OFR", response.toString());
                editor.apply();
                count = count + 1;
                if (count == 11) {
                    if (TextUtils.equals(type, "HOME")) {
                        Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                        startActivity(i);
                    } else if (TextUtils.equals(type, "PRODUCT")) {
                        Intent i = new Intent(getApplicationContext(), SelectedProductActivity.class);
                        i.putExtra("PID", pid);
                        i.putExtra("FROM", "deep");
                        startActivity(i);
                    } else {
                        Intent i = new Intent(getApplicationContext(), ProductActivity.class);
                        i.putExtra("ID", pid);
                        i.putExtra("FROM", "deep");
                        i.putExtra("TYPE", type);
                        startActivity(i);
                    }
                }
            }
        }, new Response.ErrorListener() {
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("OFR Error", "error" + error.getMessage());
                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    ofrrequest.setShouldCache(false);
                    ofrQueue.add(ofrrequest);
                } else {
                    answerFailed();
                }
            }
        });
        ofrrequest.setShouldCache(false);
        ofrQueue.add(ofrrequest);


        nQueue = Volley.newRequestQueue(getApplicationContext());
        nQueue.getCache().clear();
        // The number answer is stored under NUMBER in APPDATA.
        String nurl = getResources().getString(R.string.api) + "number";
        nrequest = new JsonObjectRequest(Request.Method.GET, nurl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                editor.putString("NUMBER", response.toString());
                editor.apply();
                count = count + 1;
                if (count == 11) {
                    if (TextUtils.equals(type, "HOME")) {
                        Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                        startActivity(i);
                    } else if (TextUtils.equals(type, "PRODUCT")) {
                        Intent i = new Intent(getApplicationContext(), SelectedProductActivity.class);
                        i.putExtra("PID", pid);
                        i.putExtra("FROM", "deep");
                        startActivity(i);
                    } else {
                        Intent i = new Intent(getApplicationContext(), ProductActivity.class);
                        i.putExtra("ID", pid);
                        i.putExtra("FROM", "deep");
                        i.putExtra("TYPE", type);
                        startActivity(i);
                    }
                }
            }
        }, new Response.ErrorListener() {
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("NUMBER Error", "error" + error.getMessage());
                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    nrequest.setShouldCache(false);
                    nQueue.add(nrequest);
                } else {
                    answerFailed();
                }
            }
        });
        nrequest.setShouldCache(false);
        nQueue.add(nrequest);

        lQueue = Volley.newRequestQueue(getApplicationContext());
        lQueue.getCache().clear();
        // Video link data, stored under LINK in APPDATA; this is the eleventh request counted by
        // the 11 in each listener.
        String lurl = getResources().getString(R.string.api) + "product/video_link";
        lrequest = new JsonObjectRequest(Request.Method.GET, lurl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                editor.putString("LINK", response.toString());
                editor.apply();
                count = count + 1;
                if (count == 11) {
                    if (TextUtils.equals(type, "HOME")) {
                        Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                        startActivity(i);
                    } else if (TextUtils.equals(type, "PRODUCT")) {
                        Intent i = new Intent(getApplicationContext(), SelectedProductActivity.class);
                        i.putExtra("PID", pid);
                        i.putExtra("FROM", "deep");
                        startActivity(i);
                    } else {
                        Intent i = new Intent(getApplicationContext(), ProductActivity.class);
                        i.putExtra("ID", pid);
                        i.putExtra("FROM", "deep");
                        i.putExtra("TYPE", type);
                        startActivity(i);
                    }
                }
            }
        }, new Response.ErrorListener() {
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("LINK Error", "error" + error.getMessage());
                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    lrequest.setShouldCache(false);
                    lQueue.add(lrequest);
                } else {
                    answerFailed();
                }
            }
        });
        lrequest.setShouldCache(false);
        lQueue.add(lrequest);
    }

    /**
     * A request that finally failed counts as answered, so the link opens its screen all the same,
     * with the shop's data that did arrive. The message shows once for all the failed requests.
     */
    void answerFailed() {
        // failed is never reset in this instance, so after the first failure later ones only add
        // their count.
        if (!failed) {
            failed = true;
            Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
        }
        // Same counter as the success listeners: a request that finally failed weighs the same as
        // one that answered.
        count = count + 1;
        // Example: nine responses and two final failures give count 11, and the screen opens with
        // nine of the answers stored in preferences.
        if (count == 11) {
            if (TextUtils.equals(type, "HOME")) {
                Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(i);
            } else if (TextUtils.equals(type, "PRODUCT")) {
                Intent i = new Intent(getApplicationContext(), SelectedProductActivity.class);
                i.putExtra("PID", pid);
                i.putExtra("FROM", "deep");
                startActivity(i);
            } else {
                Intent i = new Intent(getApplicationContext(), ProductActivity.class);
                i.putExtra("ID", pid);
                i.putExtra("FROM", "deep");
                i.putExtra("TYPE", type);
                startActivity(i);
            }
        }
    }

    /**
     * Stops each queue that was created. The queues stay null when onCreate threw during link
     * parsing, before any of them was built.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop quits the queue's dispatcher threads, so requests still waiting in this queue are
        // not sent after the screen is destroyed.
        if (dcQueue != null) dcQueue.stop();
        if (delQueue != null) delQueue.stop();
        if (hpcQueue != null) hpcQueue.stop();
        if (sliQueue != null) sliQueue.stop();
        if (bQueue != null) bQueue.stop();
        if (dealQueue != null) dealQueue.stop();
        if (bestQueue != null) bestQueue.stop();
        if (sdQueue != null) sdQueue.stop();
        if (ofrQueue != null) ofrQueue.stop();
        if (nQueue != null) nQueue.stop();
        if (lQueue != null) lQueue.stop();
    }
}
