/*
 * Shows a full-screen splash screen while it prefetches app data: onCreate sends thirteen JSON GET
 * requests to paths under the base URL from R.string.api, each on its own Volley queue. Their
 * listeners store the raw responses in SharedPreferences (mostly the APPDATA file through the
 * shared editor), hand parsed arrays to the MyApp application object, or preload image URLs into
 * Glide's caches. A fixed 3 s timer then starts HomeActivity and finishes this activity, whether
 * or not the requests have finished. The two image responses can each schedule a further start,
 * and canNext lets only the first flag-guarded start go through. Most requests re-queue themselves
 * on TimeoutError, up to Common.TIMEOUT_RETRIES times, while the block request only logs its
 * errors.
 */
package com.caldemex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldemex.R;
import com.caldemex.model.CurrentUser;
import com.caldemex.utils.Common;
import com.caldemex.utils.MyApp;
import com.caldemex.utils.UserLocalStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splash activity with no user input: all its work is started from onCreate, and it leaves through
 * the fixed timer.
 */
public class FirstActivity extends AppCompatActivity {
    SharedPreferences sharedPreferences;
    /**
     * Containers from activity_first; the preload methods add one blank ImageView to imgl for each
     * image URL, and pimgl is only looked up.
     */
    LinearLayout imgl,pimgl;
    /**
     * Each request is kept in a field so that its error listener can add the same object to its
     * queue again after a timeout.
     */
    JsonObjectRequest imgrequest,slirequest,bestrequest,dealrequest,sdrequest,nrequest,brequest,lrequest,dcrequest,hpcrequest,ofrrequest,pimgrequest,delrequest;
    /**
     * Each request gets its own queue from Volley.newRequestQueue, which builds and starts a
     * separate queue, with its own cache and dispatcher threads, per call.
     */
    RequestQueue imagQueue,bestQueue,dealQueue,sdQueue,nQueue, bQueue,lQueue,dcQueue,hpcQueue,sliQueue,ofrQueue,pimagQueue,delQueue;
    CurrentUser user;
    UserLocalStore userLocalStore;
    /**
     * editor writes the APPDATA file and is shared by every listener that stores a response there;
     * edit writes the SETING file.
     */
    SharedPreferences.Editor editor ,edit;
    /**
     * Set to false by the first delayed callback that starts HomeActivity (the fixed 3 s timer
     * runs first), so HomeActivity is started once.
     */
    Boolean canNext=true;
    SharedPreferences  sp ;
    /**
     * Counts the successful image responses (other images and product images). Both listeners run
     * on the main thread, so the increment needs no locking, and a failed request never counts.
     */
    int count =0;

    /**
     * Runs on every resume, not just the first, so a screen-view event is logged each time the
     * splash comes back to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A Bundle that holds only SCREEN_NAME is sent as a SCREEN_VIEW event.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Splash Screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        // The fullscreen flag is added after setContentView, so the window drops its status bar
        // once the layout is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        userLocalStore=new UserLocalStore(this);
        // The user read here is the one every delayed callback checks later; getUserId() is called
        // on it without a null check.
        user=userLocalStore.getLoggedInUser();
        imgl=findViewById(R.id.imgl);
        pimgl=findViewById(R.id.pimgl);

        // Writes "YB" = "true" to the SETING file on every launch. apply() saves in the
        // background, so onCreate does not block on disk.
        sp=getSharedPreferences("SETING",Context.MODE_PRIVATE);
        edit=sp.edit();
        edit.putString("YB","true");
        edit.apply();


        // Each request below follows the same order: new queue, clear its cache, build the URL,
        // create the request with a listener and an error listener, turn caching off, then add it
        // to the queue.
        imagQueue = Volley.newRequestQueue(getApplicationContext());
        // The cache is emptied before any request is added. With setShouldCache(false) as well,
        // every response comes from the network and not from an earlier launch.
        imagQueue.getCache().clear();
        // Request path appended to the api string resource; the other requests do the same with
        // their own paths.
        String imgUrl = getResources().getString(R.string.api) + "product/other_image";
        imgrequest = new JsonObjectRequest(Request.Method.GET, imgUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Expects a "product_other_image" array of URL strings. If the key is
                            // missing, the JSONException is logged, but count is still increased
                            // below.
                            JSONArray array = response.getJSONArray("product_other_image");
                            LoadOtherImg(array);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The count is raised after the try/catch, so a response with a bad body
                        // still counts as an arrival.
                        count++;
                        // Schedules a delayed start only if this is the first image response to
                        // arrive (count goes 0 to 1). If the product-image response came first,
                        // count reaches 2 here and nothing is scheduled.
                        if (count == 1) {
                            // A Handler made with no arguments binds to the current thread's
                            // Looper, which is the main thread here, so the Runnable runs on the
                            // UI thread.
                            Handler ha = new Handler();
                            ha.postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    // Branches on an empty user id and then on the FT flag
                                    // (default "true" when the key is absent). Every branch ends
                                    // the same way: HomeActivity starts only if canNext is still
                                    // true, and this activity is not finished here.
                                    if (user.getUserId().equals("")) {
                                        String status = sp.getString("FT", "true");
                                        if (TextUtils.equals(status, "true")) {
                                            if (canNext) {
                                                canNext = false;
                                                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                                            }
                                        } else {
                                            if (canNext) {
                                                canNext = false;
                                                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                                            }
                                        }
                                    } else {
                                        if (canNext) {
                                            canNext = false;
                                            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                                        }
                                    }
                                }
                            }, 3000);
                        }

                    }
                }, new Response.ErrorListener() {
            // Per-listener retry counter. The post-increment compares the old value, so with
            // TIMEOUT_RETRIES = 2 the checks see 0 and 1, allowing two re-queues, and the third
            // timeout is dropped.
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("img Error", "error" + error.getMessage());
                // Re-adding the same JsonObjectRequest reuses its URL and listeners. The request's
                // own retry policy runs before this listener is called, so each re-queue starts a
                // new round of those retries.
                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    imgrequest.setShouldCache(false);
                    imagQueue.add(imgrequest);

                }

            }
        }
        );
        // Turns off Volley's response cache for this request; the error listener does the same
        // before each re-queue.
        imgrequest.setShouldCache(false);
        imagQueue.add(imgrequest);

        pimagQueue = Volley.newRequestQueue(getApplicationContext());
        pimagQueue.getCache().clear();
        String pimgUrl = getResources().getString(R.string.api) + "product/product_image";
        pimgrequest = new JsonObjectRequest(Request.Method.GET, pimgUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Expects a "product_image" array of URL strings. The order matches
                            // LoadProductImg's loop.
                            JSONArray array = response.getJSONArray("product_image");
                            LoadProductImg(array);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        count++;
                        // Schedules a delayed start only if this is the second image response to
                        // arrive (count goes 1 to 2), which means the other-image response must
                        // already have arrived.
                        if (count == 2) {
                            Handler ha = new Handler();
                            ha.postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    if (user.getUserId().equals("")) {
                                        String status = sp.getString("FT", "true");
                                        if (TextUtils.equals(status,"true")){
                                            if (canNext){
                                                canNext=false;
                                                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                                            }
                                        }else {
                                            if (canNext){
                                                canNext=false;
                                                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                                            }
                                        }
                                    } else {
                                        if (canNext){
                                            canNext=false;
                                            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                                        }
                                    }

                                }
                            }, 3000);
                        }

                    }
                }, new Response.ErrorListener() {
            // Separate timeout counter for the product-image request, so its retries do not take
            // from the other-image request's count.
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("pimg Error", "error" + error.getMessage());
                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    pimgrequest.setShouldCache(false);
                    pimagQueue.add(pimgrequest);

                }
            }
        }
        );
        pimgrequest.setShouldCache(false);
        pimagQueue.add(pimgrequest);


        // APPDATA is the file most listeners write into through the shared editor.
        sharedPreferences = getSharedPreferences("APPDATA", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // Wipes APPDATA before any request that writes to it is queued, so after a launch the file
        // holds only keys whose requests succeeded this time. A key stays absent if its request
        // failed.
        editor.clear();
        editor.apply();

        dcQueue = Volley.newRequestQueue(getApplicationContext());
        dcQueue.getCache().clear();
        String dcUrl = getResources().getString(R.string.api) + "product/drawer_category";
        dcrequest = new JsonObjectRequest(Request.Method.GET, dcUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Stores the whole drawer-category response as a string under "DC",
                        // without parsing it.
                        editor.putString("DC", response.toString());
                        editor.apply();

                    }
                }, new Response.ErrorListener() {
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("DC Error", "error" + error.getMessage());
                // Only a TimeoutError re-adds the same request object, and only once. Any other
                // error, or a second timeout, is logged and dropped.
                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    dcrequest.setShouldCache(false);
                    dcQueue.add(dcrequest);

                }
            }
        }
        );
        dcrequest.setShouldCache(false);
        dcQueue.add(dcrequest);


        delQueue = Volley.newRequestQueue(getApplicationContext());
        delQueue.getCache().clear();
        String delUrl = getResources().getString(R.string.api) + "product/delivery";
        delrequest = new JsonObjectRequest(Request.Method.GET, delUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Delivery info goes to its own DELIVERY file rather than APPDATA, so the
                        // clear() above does not touch it, and an earlier value stays until a new
                        // response overwrites it.
                        SharedPreferences dsp=getSharedPreferences("DELIVERY",Context.MODE_PRIVATE);
                        SharedPreferences.Editor dedit=dsp.edit();
                        dedit.putString("DELIVERYINFO",response.toString());
                        dedit.apply();

                    }
                }, new Response.ErrorListener() {
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Delivery Error", "error" + error.getMessage());
                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    delrequest.setShouldCache(false);
                    delQueue.add(delrequest);

                }
            }
        }
        );
        delrequest.setShouldCache(false);
        delQueue.add(delrequest);


        hpcQueue = Volley.newRequestQueue(getApplicationContext());
        hpcQueue.getCache().clear();
        String hpcUrl = getResources().getString(R.string.api) + "product/home_page_category";
        hpcrequest = new JsonObjectRequest(Request.Method.GET, hpcUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The raw JSON is saved before parsing. If "category" is missing, HPC is
                        // still stored and only the call to MyApp is skipped.
                        editor.putString("HPC", response.toString());
                        editor.apply();
                        try {
                            // Passes the "category" array to the application object. The cast
                            // assumes the manifest's Application class is MyApp; otherwise it
                            // throws ClassCastException.
                            JSONArray array = response.getJSONArray("category");
                            ((MyApp) getApplication()).JSON_PARSE_DATA_AFTER_WEBCALLhomepage(array);
                        } catch (JSONException e) {
                            e.printStackTrace();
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

                }
            }
        }
        );
        hpcrequest.setShouldCache(false);
        hpcQueue.add(hpcrequest);

        sliQueue = Volley.newRequestQueue(getApplicationContext());
        sliQueue.getCache().clear();
        String sliUrl = getResources().getString(R.string.api) + "slider";
        slirequest = new JsonObjectRequest(Request.Method.GET, sliUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Same pattern as HPC: the raw response goes under "SLIDER", then the
                        // "slider" array goes to MyApp.
                        editor.putString("SLIDER", response.toString());
                        editor.apply();
                        try {
                            JSONArray array = response.getJSONArray("slider");
                            ((MyApp) getApplication()).JSON_PARSE_DATA_AFTER_WEBCALLslider(array);
                        } catch (JSONException e) {
                            e.printStackTrace();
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

                }
            }
        }
        );
        slirequest.setShouldCache(false);
        sliQueue.add(slirequest);


        bQueue = Volley.newRequestQueue(getApplicationContext());
        bQueue.getCache().clear();
        String bUrl = getResources().getString(R.string.api) + "product/block";
        brequest = new JsonObjectRequest(Request.Method.GET, bUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Stored under "BLOCK" before its "block" array goes to MyApp.
                        editor.putString("BLOCK", response.toString());
                        editor.apply();

                        try {
                            JSONArray array = response.getJSONArray("block");
                            ((MyApp) getApplication()).JSON_PARSE_DATA_AFTER_WEBCALLblock(array);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Block error", "error" + error.getMessage());
                // This error listener never adds the request to the queue again, so a block
                // request that fails, on timeout or otherwise, leaves BLOCK unset for this launch.
                // Each branch only logs its error type, and the NoConnectionError branch reuses
                // the "time out" message.
                if (error instanceof TimeoutError ) {
                    brequest.setShouldCache(false);
                    Log.e("Block error", "error time out" + error.getMessage());
                }
                else if (error instanceof NoConnectionError) {
                    Log.e("Block error", "error time out" + error.getMessage());
                }else if (error instanceof AuthFailureError) {
                    Log.e("Block error", "error auth fail" + error.getMessage());
                }else if (error instanceof ServerError) {
                    Log.e("Block error", "error server error" + error.getMessage());
                }else if (error instanceof NetworkError) {
                    Log.e("Block error", "error network error" + error.getMessage());
                }else if (error instanceof ParseError ) {
                    Log.e("Block error", "error parse error" + error.getMessage());
                }
            }
        }
        );
        // No custom retry policy, so the block request relies only on Volley's DefaultRetryPolicy.
        brequest.setShouldCache(false);
        bQueue.add(brequest);

        dealQueue = Volley.newRequestQueue(getApplicationContext());
        dealQueue.getCache().clear();
        String dUrl = getResources().getString(R.string.api) + "product/deal_of_the_day";
        dealrequest = new JsonObjectRequest(Request.Method.GET, dUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        editor.putString("DEAL", response.toString());
                        editor.apply();

                        try {
                            // Expects the deals under a "product" key, the same key the
                            // best-seller response uses.
                            JSONArray array = response.getJSONArray("product");
                            ((MyApp) getApplication()).JSON_PARSE_DATA_AFTER_WEBCALLdeal(array);
                        } catch (JSONException e) {
                            e.printStackTrace();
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

                }
            }
        }
        );
        dealrequest.setShouldCache(false);
        // 500,000 ms, that is 500 s, is the initial socket timeout given to the deal request.
        // Because it is so long, a TimeoutError, and so the listener's re-queue, is unlikely
        // before the splash has already moved on.
        int MY_SOCKET_TIMEOUT_MS = 500000;
        // Keeps Volley's default retry count and backoff multiplier, so each retry's timeout grows
        // from this initial value.
        dealrequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        dealQueue.add(dealrequest);

        bestQueue = Volley.newRequestQueue(getApplicationContext());
        bestQueue.getCache().clear();
        String besturl = getResources().getString(R.string.api) + "product/best_seller";
        bestrequest = new JsonObjectRequest(Request.Method.GET, besturl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The best-seller response is stored twice: in the PSP file keyed by the
                        // full request URL, which survives the APPDATA wipe, and under "BS" in
                        // APPDATA.
                        SharedPreferences bssp = getSharedPreferences("PSP", Context.MODE_PRIVATE);
                        SharedPreferences.Editor psedit = bssp.edit();
                        // besturl can be used inside the anonymous listener because it is
                        // effectively final.
                        psedit.putString(besturl, response.toString());
                        psedit.apply();

                        editor.putString("BS", response.toString());
                        editor.apply();

                        try {
                            JSONArray array = response.getJSONArray("product");
                            ((MyApp) getApplication()).JSON_PARSE_DATA_AFTER_WEBCALLbest(array);
                        } catch (JSONException e) {
                            e.printStackTrace();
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

                }
            }
        }
        );
        bestrequest.setShouldCache(false);
        bestQueue.add(bestrequest);

        sdQueue = Volley.newRequestQueue(getApplicationContext());
        sdQueue.getCache().clear();
        String sdUrl = getResources().getString(R.string.api) + "product/search_default_suggestion";
        sdrequest = new JsonObjectRequest(Request.Method.GET, sdUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Default search suggestions are stored raw under "SD" and nothing is
                        // parsed here.
                        editor.putString("SD", response.toString());
                        editor.apply();


                    }
                }, new Response.ErrorListener() {
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("SD Error", "error" + error.getMessage());
                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    sdrequest.setShouldCache(false);
                    sdQueue.add(sdrequest);

                }
            }
        }
        );
        sdrequest.setShouldCache(false);
        sdQueue.add(sdrequest);

        ofrQueue = Volley.newRequestQueue(getApplicationContext());
        ofrQueue.getCache().clear();
        String ofrUrl = getResources().getString(R.string.api) + "cart/offer";
        ofrrequest = new JsonObjectRequest(Request.Method.GET, ofrUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Offer data from the cart/offer path is stored raw under "OFR".
                        editor.putString("OFR", response.toString());
                        editor.apply();

                    }
                }, new Response.ErrorListener() {
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("OFR Error", "error" + error.getMessage());
                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    ofrrequest.setShouldCache(false);
                    ofrQueue.add(ofrrequest);

                }
            }
        }
        );
        ofrrequest.setShouldCache(false);
        ofrQueue.add(ofrrequest);


        nQueue = Volley.newRequestQueue(getApplicationContext());
        nQueue.getCache().clear();
        String numberUrl = getResources().getString(R.string.api) + "number";
        nrequest = new JsonObjectRequest(Request.Method.GET, numberUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The "number" response is stored raw under "NUMBER".
                        editor.putString("NUMBER", response.toString());
                        editor.apply();

                    }
                }, new Response.ErrorListener() {
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("NUMBER Error", "error" + error.getMessage());
                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    nrequest.setShouldCache(false);
                    nQueue.add(nrequest);

                }
            }
        }
        );
        nrequest.setShouldCache(false);
        nQueue.add(nrequest);

        lQueue = Volley.newRequestQueue(getApplicationContext());
        lQueue.getCache().clear();
        String linkUrl = getResources().getString(R.string.api) + "product/video_link";
        lrequest = new JsonObjectRequest(Request.Method.GET, linkUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The video-link response is stored raw under "LINK".
                        editor.putString("LINK", response.toString());
                        editor.apply();

                    }
                }, new Response.ErrorListener() {
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("LINK Error", "error" + error.getMessage());
                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    lrequest.setShouldCache(false);
                    lQueue.add(lrequest);

                }
            }
        }
        );
        lrequest.setShouldCache(false);
        lQueue.add(lrequest);

        // Leave the splash screen for the home screen after a fixed delay
       Handler ha = new Handler();
        // Posted at the end of onCreate, before any response is delivered on the main thread, so
        // this 3 s delay always ends before either image callback's own 3 s delay.
        ha.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The image requests' own delayed starts come later and find canNext false.
                canNext = false;
                // Every branch starts HomeActivity and then finishes the splash. Unlike the image
                // callbacks, this start does not check canNext.
                if (user.getUserId().equals("")) {
                    String status = sp.getString("FT", "true");
                    if (TextUtils.equals(status,"true")){
                        startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                        // finish() removes the splash from the back stack, so pressing Back in
                        // HomeActivity does not return here.
                        finish();
                    }else {
                        startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                        finish();
                    }
                } else {
                        startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                        finish();
                }

            }
        }, 3000);

    }


    /**
     * For each entry in the array, reads a URL string, preloads it into Glide and adds a blank
     * ImageView to imgl. An empty array does nothing, and a non-string entry is logged and skipped
     * without stopping the loop.
     */
    public void LoadOtherImg(JSONArray array) {


        for (int i = 0; i < array.length(); i++)  {

            try {
                String imageUrl = array.getString(i);
                // The ImageView is never given the loaded image; it stays empty inside imgl.
                ImageView imageView=new ImageView(FirstActivity.this);

                // preload() fetches and decodes without a target, and DiskCacheStrategy.ALL keeps
                // both the original data and the decoded resource on disk, so later loads of the
                // same URL can come from the cache. Glide is tied to the application context, so
                // the loads are not cancelled when this activity finishes.
                Glide.with(getApplicationContext())
                        .load(imageUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).preload();

                // imgl gains one child per valid URL; a second call appends more children rather
                // than replacing them.
                imgl.addView(imageView);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Same loop as LoadOtherImg, but with different Glide options, and its ImageViews are also
     * added to imgl.
     */
    public void LoadProductImg(JSONArray array) {

        for (int i = 0; i < array.length(); i++)  {

            try {
                String imageUrl = array.getString(i);
                ImageView imageView=new ImageView(FirstActivity.this);

                // IMMEDIATE priority puts these loads ahead of lower-priority Glide work.
                // skipMemoryCache(true) leaves them out of the memory cache, so only the disk
                // cache holds them. Cached resources are encoded as PNG, and AUTOMATIC lets Glide
                // choose what to write to disk based on the data source.
                Glide.with(getApplicationContext())
                        .load(imageUrl)
                        .priority(Priority.IMMEDIATE)
                        .skipMemoryCache(true)
                        .encodeFormat(Bitmap.CompressFormat.PNG)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .preload();

                // Uses imgl, as LoadOtherImg does, so both image sets end up in the same
                // container.
                imgl.addView(imageView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
