/*
 * Shows a list of products from one source given in the launching intent: category, sub-category,
 * inner category, gift, best seller, search or shuffle. It also shows a strip of up to ten video
 * links. onCreate reads the intent, builds the views and calls showProductList, which fetches the
 * JSON list with Volley, keeps it in the PSP preferences keyed by URL, and parses it into mData
 * through JSON_PARSE_DATA_AFTER_WEBCALL. The sort dialog and the price, best-seller and rating
 * filters work on mData in memory; filtered results go to filterlist, and setToAdapter puts the
 * chosen list on the RecyclerView. Filter choices come back through the FILTERDATA preferences
 * read in onResume, and the cart count comes from CARTCOUNT.
 */
package com.caldemex.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldemex.R;
import com.caldemex.adapter.ProductAdapter;
import com.caldemex.model.ProductData;
import com.caldemex.utils.Common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state lives in package-private fields shared by the lifecycle methods, the click listeners
 * and the Volley callbacks, which Volley delivers on the main thread by default.
 */
public class ProductActivity extends AppCompatActivity {
    /**
     * rv shows either mData or filterlist, through a fresh adapter built by setToAdapter.
     */
    RecyclerView rv;
    ProductAdapter myAdapter;
    /**
     * mData holds every parsed product, in server order or in the order last chosen in the sort
     * dialog; getFilter reads it but never removes from it.
     */
    List<ProductData> mData;
    /**
     * mQueue points to the queue made by the most recent showProductList call.
     */
    RequestQueue mQueue;
    /**
     * request holds the most recently built request; the timeout handlers add this field back to
     * the queue.
     */
    JsonObjectRequest request;
    TextView title, filter, sort, tttTv;
    ImageView back, blocklist, cart;
    /**
     * These are set from intent extras in onCreate. type picks the endpoint in showProductList,
     * and from decides where back navigation goes. getStringExtra gives null for a missing extra,
     * which replaces these empty defaults.
     */
    String id = "", name = "", type = "", ttt = "", from = "";
    /**
     * The product array of the last response parsed, whether it came from the network or from the
     * saved copy.
     */
    JSONArray arr = null;
    LinearLayout filterLl, sortLl, tttll, linkll, linkmainll;
    /**
     * Grid mode: block means two columns and list means one; the toggle button flips it.
     */
    String selected = "block";
    TextView noproducts, cartcounter;
    /**
     * A reordered copy of mData built by getFilter, with matching products first and the rest
     * after them.
     */
    List<ProductData> filterlist;
    private StaggeredGridLayoutManager manager;
    ShimmerFrameLayout shimmer;
    /**
     * Response-level values copied into every ProductData made by the parse, so they must be set
     * before JSON_PARSE_DATA_AFTER_WEBCALL runs.
     */
    String expressCounter = "", nextDayCounter = "", nextDayDelivaryAgo = "";
    /**
     * selectedSort is -1 until a choice is made, then an index 0 to 3 into the dialog's options.
     * selectedLayout is the item layout handed to each new adapter; it stays 0 until onCreate sets
     * it.
     */
    int selectedSort = -1, selectedLayout = 0;
    /**
     * Which filters are on. Each is read from FILTERDATA in onResume and passed to FilterActivity
     * when that screen opens.
     */
    Boolean fprice = false, fbest = false, fstar = false;
    /**
     * Inclusive selling-price bounds and the lowest average rating used by getFilter; these
     * defaults are also what the clear branch in onResume restores.
     */
    int mina = 0, maxa = 20000, mins = 0;

    @Override
    protected void onResume() {
        super.onResume();

        // Logs a screen view every time the screen comes to the front, not only when it is first
        // created.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Product List");

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        SharedPreferences CARTCOUNT = getSharedPreferences("CARTCOUNT", MODE_PRIVATE);
        // The badge is made visible only for a non-zero count, but its text is updated in every
        // case.
        if(CARTCOUNT.getInt("cartcount", 0) != 0) {
            cartcounter.setVisibility(View.VISIBLE);
        }
        cartcounter.setText(String.valueOf(CARTCOUNT.getInt("cartcount", 0)));

        // The listener is set again on each resume, and the new one replaces the old.
        cart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), YourCartActivity.class);
                startActivity(intent);
            }
        });

        SharedPreferences FILTERDATA = getSharedPreferences("FILTERDATA", MODE_PRIVATE);
        SharedPreferences.Editor fedit = FILTERDATA.edit();

        // A result from the filter screen is applied once. Its values are copied into the fields
        // and the preferences are then cleared, so a later resume without a new choice leaves the
        // list as it is.
        if (TextUtils.equals(FILTERDATA.getString("from", ""), "filter")) {

            fprice = FILTERDATA.getBoolean("fprice", false);
            fbest = FILTERDATA.getBoolean("fbest", false);
            fstar = FILTERDATA.getBoolean("fstar", false);
            mina = FILTERDATA.getInt("mina", 0);
            maxa = FILTERDATA.getInt("maxa", 20000);
            mins = FILTERDATA.getInt("mins", 0);
            fedit.clear();
            fedit.apply();

            // With no filter on, the full mData is shown; otherwise getFilter rebuilds filterlist
            // from mData and shows it.
            if (fprice == false && fbest == false && fstar == false) {
                setToAdapter(mData, selectedLayout);
            } else {
                getFilter(fprice, fbest, fstar, mina, maxa, mins);
            }


        } else if (TextUtils.equals(FILTERDATA.getString("from", ""), "clear")) {
            // Clearing restores the field defaults and shows mData unfiltered. This branch does
            // not clear the preferences, so every later resume takes it again and redisplays
            // mData.
            fprice = false; fbest = false;  fstar = false; mina = 0; maxa = 20000; mins = 0;
            setToAdapter(mData, selectedLayout);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);


        // The link strip views are looked up first because the parse below adds cards to linkll
        // and may hide linkmainll.
        linkll = findViewById(R.id.linkllinproduct);
        linkmainll = findViewById(R.id.linkmainllinproduct);


        // The LINK preference holds a JSON object with a video_link array. If the preference is
        // missing, the empty default makes the JSONObject constructor throw, and any exception
        // hides the whole strip.
        try{

            SharedPreferences APPDATA = getSharedPreferences("APPDATA", MODE_PRIVATE);

            JSONObject jsonObject = new JSONObject(APPDATA.getString("LINK", ""));
            JSON_PARSE_DATA_AFTER_WEBCALLlink(jsonObject.getJSONArray("video_link"));
        }catch (Exception e){
           linkmainll.setVisibility(View.GONE);
            e.printStackTrace();
        }


        // These views must exist before showProductList runs below, since it shows and hides the
        // shimmer; onResume, which runs after onCreate, writes to cartcounter.
        noproducts = findViewById(R.id.noproducts);
        shimmer = findViewById(R.id.shimmer);
        cart = findViewById(R.id.cartbtninproduct);
        cartcounter = findViewById(R.id.cartcounterinproduct);

        Intent intent = getIntent();
        id = intent.getStringExtra("ID");
        name = intent.getStringExtra("NAME");
        type = intent.getStringExtra("TYPE");
        ttt = intent.getStringExtra("TTT");
        from = intent.getStringExtra("FROM");

        tttll = findViewById(R.id.tttll);
        tttTv = findViewById(R.id.ttt);
        tttTv.setVisibility(View.GONE);
        tttll.setVisibility(View.GONE);

        // TextUtils.equals(ttt, null) is true only when the extra was absent, so the strip shows
        // only for non-empty TTT text.
        if (!TextUtils.equals(ttt, "") && !TextUtils.equals(ttt, null)) {
            tttTv.setVisibility(View.VISIBLE);
            tttll.setVisibility(View.VISIBLE);
            tttTv.setText(ttt);
        } else {
            tttTv.setVisibility(View.GONE);
            tttll.setVisibility(View.GONE);
        }

        filter = findViewById(R.id.filter);
        sort = findViewById(R.id.sort);

        filterLl = findViewById(R.id.filterllbtn);
        sortLl = findViewById(R.id.sortllbtn);

        blocklist = findViewById(R.id.block_list);
        back = findViewById(R.id.backinproduct);

        title = findViewById(R.id.titleinproduct);
        title.setText(name);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        // setHasFixedSize tells RecyclerView that changes to its items do not change the size of
        // the view itself.
        rv = findViewById(R.id.rvinproduct);
        rv.setHasFixedSize(true);
        // The screen starts in block mode, a two-column vertical staggered grid, which matches the
        // initial value of selected.
        manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        rv.setLayoutManager(manager);

        rv.setEnabled(false);
        rv.setNestedScrollingEnabled(false);

        // Both lists are created here, before showProductList, because that method clears mData
        // first thing.
        mData = new ArrayList<ProductData>();
        filterlist = new ArrayList<ProductData>();

        // This runs before selectedLayout is set. That is harmless because the saved-response
        // parse passes product_layout explicitly, and the network answers come after onCreate.
        showProductList(selectedSort);

        selectedLayout = R.layout.product_layout;

        blocklist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The icon is set to the picture of the other mode, and a fresh layout manager is
                // installed with one or two columns. Both branches display mData, not filterlist.
                if (TextUtils.equals(selected, "block")) {
                    selected = "list";
                    blocklist.setImageDrawable(getResources().getDrawable(R.drawable.blockicon));


                    manager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
                    rv.setLayoutManager(manager);

                    rv.setEnabled(false);

                    selectedLayout = R.layout.product_layout_2;

                    setToAdapter(mData, selectedLayout);

                } else if (TextUtils.equals(selected, "list")) {
                    selected = "block";
                    blocklist.setImageDrawable(getResources().getDrawable(R.drawable.listicon));

                    manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                    rv.setLayoutManager(manager);

                    rv.setEnabled(false);

                    selectedLayout = R.layout.product_layout;

                    setToAdapter(mData, selectedLayout);

                }

            }
        });

        // Hands the current filter state to FilterActivity so its controls start from it; onResume
        // reads the outcome from the FILTERDATA preferences.
        filterLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), FilterActivity.class);
                intent.putExtra("FPRICE", fprice);
                intent.putExtra("FBEST", fbest);
                intent.putExtra("FSTAR", fstar);
                intent.putExtra("MINA", mina);
                intent.putExtra("MAXA", maxa);
                intent.putExtra("MINS", mins);
                intent.putExtra("type", type);
                startActivity(intent);
            }
        });

        sortLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog sorts in memory and makes no new request.
                opensortDialog();



            }
        });



    }




    /**
     * Shows the shimmer, empties mData and builds the endpoint URL from type, id and sort. sort is
     * -1 for none, or 0 to 3 for low-to-high, high-to-low, popularity and new-arrival. onCreate
     * calls this with selectedSort, which is still -1 at that point. A type other than the seven
     * handled leaves url empty.
     */
    public void showProductList(int sort) {

        String url = "";

        shimmer.setVisibility(View.VISIBLE);
        mData.clear();

        // A new queue is made on each call and its HTTP cache is emptied; onDestroy stops only the
        // queue held in mQueue at that time.
        mQueue = Volley.newRequestQueue(getApplicationContext());
        mQueue.getCache().clear();

        if (sort == -1) {
            // CAT, SUB and INNER URLs already carry a query parameter, so their sort is appended
            // with an ampersand; GIFT, BEST and SEARCH put it after a question mark.
            if (TextUtils.equals(type, "CAT")) {
                url = getResources().getString(R.string.api) + "product/product_by_catogory?category_id=" + id;

            } else if (TextUtils.equals(type, "SUB")) {
                url = getResources().getString(R.string.api) + "product/product_by_sub_catogory?sub_category_id=" + id;

            } else if (TextUtils.equals(type, "INNER")) {
                url = getResources().getString(R.string.api) + "product/product_by_inner_catogory?inner_category_id=" + id;

            } else if (TextUtils.equals(type, "GIFT")) {
                url = getResources().getString(R.string.api) + "product/product_by_gift/" + id;

            } else if (TextUtils.equals(type, "BEST")) {
                url = getResources().getString(R.string.api) + "product/best_seller";

            } else if (TextUtils.equals(type, "SEARCH")) {
                url = getResources().getString(R.string.api) + "product/search_suggestion/" + id;

            } else if (TextUtils.equals(type, "B")) {
                // The shuffle endpoint takes no id and no sort, and every sort branch uses this
                // same URL.
                url = getResources().getString(R.string.api) + "product/shuffle_product";

            }
        } else if (sort == 0) {
            if (TextUtils.equals(type, "CAT")) {
                url = getResources().getString(R.string.api) + "product/product_by_catogory?category_id=" + id + "&sort=low-to-high";

            } else if (TextUtils.equals(type, "SUB")) {
                url = getResources().getString(R.string.api) + "product/product_by_sub_catogory?sub_category_id=" + id + "&sort=low-to-high";

            } else if (TextUtils.equals(type, "INNER")) {
                url = getResources().getString(R.string.api) + "product/product_by_inner_catogory?inner_category_id=" + id + "&sort=low-to-high";

            } else if (TextUtils.equals(type, "GIFT")) {
                url = getResources().getString(R.string.api) + "product/product_by_gift/" + id + "?sort=low-to-high";

            } else if (TextUtils.equals(type, "BEST")) {
                url = getResources().getString(R.string.api) + "product/best_seller?sort=low-to-high";

            } else if (TextUtils.equals(type, "SEARCH")) {
                url = getResources().getString(R.string.api) + "product/search_suggestion/" + id + "?sort=low-to-high";

            } else if (TextUtils.equals(type, "B")) {
                url = getResources().getString(R.string.api) + "product/shuffle_product";

            }
        } else if (sort == 1) {
            if (TextUtils.equals(type, "CAT")) {
                url = getResources().getString(R.string.api) + "product/product_by_catogory?category_id=" + id + "&sort=high-to-low";

            } else if (TextUtils.equals(type, "SUB")) {
                url = getResources().getString(R.string.api) + "product/product_by_sub_catogory?sub_category_id=" + id + "&sort=high-to-low";

            } else if (TextUtils.equals(type, "INNER")) {
                url = getResources().getString(R.string.api) + "product/product_by_inner_catogory?inner_category_id=" + id + "&sort=high-to-low";

            } else if (TextUtils.equals(type, "GIFT")) {
                url = getResources().getString(R.string.api) + "product/product_by_gift/" + id + "?sort=high-to-low";

            } else if (TextUtils.equals(type, "BEST")) {
                url = getResources().getString(R.string.api) + "product/best_seller?sort=high-to-low";

            } else if (TextUtils.equals(type, "SEARCH")) {
                url = getResources().getString(R.string.api) + "product/search_suggestion/" + id + "?sort=high-to-low";

            } else if (TextUtils.equals(type, "B")) {
                url = getResources().getString(R.string.api) + "product/shuffle_product";

            }
        } else if (sort == 2) {
            if (TextUtils.equals(type, "CAT")) {
                url = getResources().getString(R.string.api) + "product/product_by_catogory?category_id=" + id + "&sort=popularity";

            } else if (TextUtils.equals(type, "SUB")) {
                url = getResources().getString(R.string.api) + "product/product_by_sub_catogory?sub_category_id=" + id + "&sort=popularity";

            } else if (TextUtils.equals(type, "INNER")) {
                url = getResources().getString(R.string.api) + "product/product_by_inner_catogory?inner_category_id=" + id + "&sort=popularity";

            } else if (TextUtils.equals(type, "GIFT")) {
                url = getResources().getString(R.string.api) + "product/product_by_gift/" + id + "?sort=popularity";

            } else if (TextUtils.equals(type, "BEST")) {
                url = getResources().getString(R.string.api) + "product/best_seller?sort=popularity";

            } else if (TextUtils.equals(type, "SEARCH")) {
                url = getResources().getString(R.string.api) + "product/search_suggestion/" + id + "?sort=popularity";

            } else if (TextUtils.equals(type, "B")) {
                url = getResources().getString(R.string.api) + "product/shuffle_product";

            }
        } else if (sort == 3) {
            if (TextUtils.equals(type, "CAT")) {
                url = getResources().getString(R.string.api) + "product/product_by_catogory?category_id=" + id + "&sort=new-arrival";

            } else if (TextUtils.equals(type, "SUB")) {
                url = getResources().getString(R.string.api) + "product/product_by_sub_catogory?sub_category_id=" + id + "&sort=new-arrival";

            } else if (TextUtils.equals(type, "INNER")) {
                url = getResources().getString(R.string.api) + "product/product_by_inner_catogory?inner_category_id=" + id + "&sort=new-arrival";

            } else if (TextUtils.equals(type, "GIFT")) {
                url = getResources().getString(R.string.api) + "product/product_by_gift/" + id + "?sort=new-arrival";

            } else if (TextUtils.equals(type, "BEST")) {
                url = getResources().getString(R.string.api) + "product/best_seller?sort=new-arrival";

            } else if (TextUtils.equals(type, "SEARCH")) {
                url = getResources().getString(R.string.api) + "product/search_suggestion/" + id + "?sort=new-arrival";

            } else if (TextUtils.equals(type, "B")) {
                url = getResources().getString(R.string.api) + "product/shuffle_product";

            }
        }


        // A separate variable is needed because url is assigned in several branches, and the
        // listeners below need an effectively final value to use as the preference key.
        String finalUrl = url;

        // Responses are cached per URL; a cached one is shown at once and refreshed in the background
        SharedPreferences PSP = getSharedPreferences("PSP", MODE_PRIVATE);
        SharedPreferences.Editor pedit = PSP.edit();

        // An empty saved value, which includes having no entry at all, means nothing is stored for
        // this URL, so the list waits for the network.
        if (TextUtils.equals(PSP.getString(finalUrl, ""), "")) {
            request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    // For type B the response is put on the editor but apply is skipped, so
                    // shuffle lists are never stored and every visit takes this branch.
                    pedit.putString(finalUrl, response.toString());
                    if(!TextUtils.equals(type, "B")){
                        pedit.apply();
                    }

                    try {


                        // The shimmer is hidden before parsing, so a response that fails to parse
                        // does not leave it spinning.
                        shimmer.setVisibility(View.GONE);
                        arr = response.getJSONArray("product");

                        // getString throws if any of these keys is missing. The catch below then
                        // skips the parse, even though arr has already been read.
                        expressCounter = response.getString("express_counter");
                        nextDayCounter = response.getString("next_day_counter");
                        nextDayDelivaryAgo = response.getString("next_day_delivery_hrs_ago");

                        if (arr.length() == 0) {
                            noproducts.setVisibility(View.VISIBLE);
                        }

                        // The answer comes after onCreate: it keeps the layout and filter chosen
                        // while it loaded.
                        JSON_PARSE_DATA_AFTER_WEBCALL(arr, selectedLayout);
                        // An active filter is applied again to the fresh data; with no filter on,
                        // the parse has already shown mData.
                        if (fprice || fbest || fstar) {
                            getFilter(fprice, fbest, fstar, mina, maxa, mins);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                // Counts timeouts for this listener only; each showProductList call builds a new
                // listener that starts at zero.
                int timeouts;

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("**VolleyError", "error" + error.getMessage());
                    // A timeout is retried, by queueing the same request object again, up to
                    // TIMEOUT_RETRIES times. Any other error, or the last timeout, hides the
                    // shimmer and says so.
                    if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                        request.setShouldCache(false);
                        mQueue.add(request);
                    } else {
                        shimmer.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
                    }
                }

            });
            // Volley's own caching is turned off because responses are kept in the PSP preferences
            // instead.
            request.setShouldCache(false);
            mQueue.add(request);

        } else {

            // The saved copy is shown at once, so the shimmer is hidden before parsing. This parse
            // passes product_layout directly, whatever selectedLayout holds.
            shimmer.setVisibility(View.GONE);

            try {


                JSONObject response = new JSONObject(PSP.getString(url, ""));

                arr = response.getJSONArray("product");

                expressCounter = response.getString("express_counter");
                nextDayCounter = response.getString("next_day_counter");
                nextDayDelivaryAgo = response.getString("next_day_delivery_hrs_ago");


                JSON_PARSE_DATA_AFTER_WEBCALL(arr, R.layout.product_layout);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The refresh changes the screen only when the new body differs, as a string, from the
            // saved one, so an unchanged list is not rebuilt.
            request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    if (!TextUtils.equals(PSP.getString(finalUrl, ""), response.toString())) {

                        pedit.putString(finalUrl, response.toString());
                        pedit.apply();

                        try {


                            shimmer.setVisibility(View.GONE);



                            arr = response.getJSONArray("product");

                            expressCounter = response.getString("express_counter");
                            nextDayCounter = response.getString("next_day_counter");
                            nextDayDelivaryAgo = response.getString("next_day_delivery_hrs_ago");



                            if (arr.length() == 0) {
                                noproducts.setVisibility(View.VISIBLE);
                            }

                            // mData already holds the saved copy's products, so it is emptied
                            // first; without this, every product would appear twice.
                            mData.clear();
                            JSON_PARSE_DATA_AFTER_WEBCALL(arr, selectedLayout);
                            if (fprice || fbest || fstar) {
                                getFilter(fprice, fbest, fstar, mina, maxa, mins);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                // After the last retry, or on any other error, the handler does nothing more and
                // shows no toast.
                int timeouts;

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("**VolleyError", "error" + error.getMessage());
                    // The saved list stays on screen; a timeout is retried TIMEOUT_RETRIES times.
                    if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                        request.setShouldCache(false);
                        mQueue.add(request);
                    }
                }

            });
            request.setShouldCache(false);
            mQueue.add(request);


        }

    }

    /**
     * Turns each JSON product into a ProductData, appends it to mData and redraws through
     * setToAdapter after every product added. The adapter is therefore rebuilt once per product,
     * and the last call shows the whole list. Items are appended, so callers clear mData first
     * when a list is replaced. A JSONException on one item skips only that item.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALL(JSONArray array, int layout) {

        for (int i = 0; i < array.length(); i++) {
            JSONObject json = null;
            try {
                json = array.getJSONObject(i);
                String dv = "";

                // org.json's getString returns the text null for a JSON null, and that text is
                // replaced by 0 here.
                dv = json.getString("delivery_time");
                if(TextUtils.equals(dv, "null")){
                    dv = "0";
                }

                ProductData pd = null;
                pd = new ProductData(
                        json.getString("product_id"),
                        json.getString("product_name"),
                        json.getString("product_image"),
                        json.getString("actual_price"),
                        json.getString("selling_price"),
                        json.getString("product_type"),
                        json.getString("best_seller"),
                        dv,
                        expressCounter,
                        nextDayCounter,
                        nextDayDelivaryAgo,
                        json.getString("avg_rate"),
                        json.getString("total_rated_user"),
                        json.getString("date_created")

                );
                // the shuffled list shows at most the first 80 products
                if(TextUtils.equals(type,"B")) {
                    // The index counts every array item. For 100 shuffled products, items 0 to 79
                    // are kept, and a bad item that was skipped still uses up an index.
                    if (i < 80) {
                        mData.add(pd);
                        setToAdapter(mData, layout);
                    }
                }else {
                    mData.add(pd);
                    setToAdapter(mData, layout);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

    }

    /**
     * Opens a single-choice dialog of four sort orders with the current one checked, or none
     * checked when selectedSort is -1. A choice sorts mData in memory and redisplays it; with a
     * filter on, it sorts and then refilters so that matches still come first. Option indexes 0 to
     * 3 match the orders used by showProductList's sort argument.
     */
    public void opensortDialog () {

        // Tapping outside the dialog or pressing back closes it and leaves selectedSort unchanged.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);

        String[] sortType = new String[]{
                "Price Low to High",
                "Price High to Low",
                "Popularity",
                "New Arrival"
        };



        builder.setSingleChoiceItems(sortType, selectedSort, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // The index is kept so that the next opening of the dialog checks it.
                selectedSort = i;
                Toast.makeText(getApplicationContext(), sortType[selectedSort], Toast.LENGTH_SHORT).show();
                if (fprice == false && fbest == false && fstar == false) {

                    if(selectedSort == 0){
                        //price, low-high
                        Collections.sort(mData, new Comparator<ProductData>() {
                            @Override
                            public int compare( ProductData o1,  ProductData o2) {
                                // Selling prices are compared as integers. Integer.valueOf throws
                                // NumberFormatException for text that is not a whole number, such
                                // as 99.50.
                                return Integer.valueOf(o1.getSellingPrize()).compareTo(Integer.valueOf(o2.getSellingPrize()));
                            }
                        });
                    }else if(selectedSort == 1){
                        Collections.sort(mData, new Comparator<ProductData>() {
                            @Override
                            public int compare( ProductData o1,  ProductData o2) {
                                // The arguments are swapped to put the highest price first.
                                return Integer.valueOf(o2.getSellingPrize()).compareTo(Integer.valueOf(o1.getSellingPrize()));
                            }
                        });
                    }else if(selectedSort == 2){
                        Collections.sort(mData, new Comparator<ProductData>() {
                            @Override
                            public int compare( ProductData o1,  ProductData o2) {

                                // A rating of the text null counts as 0, so unrated products sort
                                // after any product rated above 0; the highest rating comes first.
                                double avgrate1 = 0, avgrate2 = 0;
                                if(!TextUtils.equals(o1.getAvgRate(), "null"))
                                    avgrate1 = Double.parseDouble(o1.getAvgRate());
                                if(!TextUtils.equals(o2.getAvgRate(), "null"))
                                    avgrate2 = Double.parseDouble(o2.getAvgRate());
                                return Double.compare(avgrate2, avgrate1);
                            }
                        });
                    }else if(selectedSort == 3){

                        Collections.sort(mData, new Comparator<ProductData>() {
                                    public int compare(ProductData o1, ProductData o2) {
                                        // The date of o2 goes into first and the date of o1 into
                                        // second, so Long.compare puts the newest first. If either
                                        // date fails to parse, both values stay 0 and the pair
                                        // counts as equal.
                                        long first = 0, second = 0;
                                        try {
                                            SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            Date firstDate = spf.parse( o2.getCreatedDate());
                                            Date secondDate = spf.parse(o1.getCreatedDate());

                                             first = firstDate.getTime();
                                             second = secondDate.getTime();
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        // return <negative integer|zero|positive integer> as first arg is <less|equal|greater> than second
                                        return Long.compare(first, second);
                                    }
                                });
                    }
                    // Collections.sort is stable, so products with equal keys keep their previous
                    // relative order.
                    setToAdapter(mData, selectedLayout);
                } else {
                    // With a filter on, both lists are sorted. getFilter below then rebuilds
                    // filterlist from the sorted mData, putting matches first and keeping the new
                    // order within each group.
                    if(selectedSort == 0){
                        Collections.sort(mData, new Comparator<ProductData>() {
                            @Override
                            public int compare( ProductData o1,  ProductData o2) {
                                return Integer.valueOf(o1.getSellingPrize()).compareTo(Integer.valueOf(o2.getSellingPrize()));
                            }
                        });
                        Collections.sort(filterlist, new Comparator<ProductData>() {
                            @Override
                            public int compare( ProductData o1,  ProductData o2) {
                                return Integer.valueOf(o1.getSellingPrize()).compareTo(Integer.valueOf(o2.getSellingPrize()));
                            }
                        });
                    }else if(selectedSort == 1){
                        Collections.sort(mData, new Comparator<ProductData>() {
                            @Override
                            public int compare( ProductData o1,  ProductData o2) {
                                return Integer.valueOf(o2.getSellingPrize()).compareTo(Integer.valueOf(o1.getSellingPrize()));
                            }
                        });
                        Collections.sort(filterlist, new Comparator<ProductData>() {
                            @Override
                            public int compare( ProductData o1,  ProductData o2) {
                                return Integer.valueOf(o2.getSellingPrize()).compareTo(Integer.valueOf(o1.getSellingPrize()));
                            }
                        });
                    }else if(selectedSort == 2){
                        Collections.sort(mData, new Comparator<ProductData>() {
                            @Override
                            public int compare( ProductData o1,  ProductData o2) {

                                double avgrate1 = 0, avgrate2 = 0;
                                if(!TextUtils.equals(o1.getAvgRate(), "null"))
                                    avgrate1 = Double.parseDouble(o1.getAvgRate());
                                if(!TextUtils.equals(o2.getAvgRate(), "null"))
                                    avgrate2 = Double.parseDouble(o2.getAvgRate());
                                return Double.compare(avgrate2, avgrate1);
                            }
                        });
                        Collections.sort(filterlist, new Comparator<ProductData>() {
                            @Override
                            public int compare( ProductData o1,  ProductData o2) {

                                double avgrate1 = 0, avgrate2 = 0;
                                if(!TextUtils.equals(o1.getAvgRate(), "null"))
                                    avgrate1 = Double.parseDouble(o1.getAvgRate());
                                if(!TextUtils.equals(o2.getAvgRate(), "null"))
                                    avgrate2 = Double.parseDouble(o2.getAvgRate());
                                return Double.compare(avgrate2, avgrate1);
                            }
                        });
                    }else if(selectedSort == 3){
                        Collections.sort(mData, new Comparator<ProductData>() {
                            public int compare(ProductData o1, ProductData o2) {
                                long first = 0, second = 0;
                                try {
                                    SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date firstDate = spf.parse( o2.getCreatedDate());
                                    Date secondDate = spf.parse(o1.getCreatedDate());

                                    first = firstDate.getTime();
                                    second = secondDate.getTime();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                // return <negative integer|zero|positive integer> as first arg is <less|equal|greater> than second
                                return Long.compare(first, second);
                            }
                        });
                        Collections.sort(filterlist, new Comparator<ProductData>() {
                            public int compare(ProductData o1, ProductData o2) {
                                long first = 0, second = 0;
                                try {
                                    SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date firstDate = spf.parse( o2.getCreatedDate());
                                    Date secondDate = spf.parse(o1.getCreatedDate());

                                    first = firstDate.getTime();
                                    second = secondDate.getTime();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                // return <negative integer|zero|positive integer> as first arg is <less|equal|greater> than second
                                return Long.compare(first, second);
                            }
                        });
                    }
                    setToAdapter(filterlist, selectedLayout);
                    getFilter(fprice, fbest, fstar, mina, maxa, mins);
                }
                // The dialog closes on the first pick, with no confirm step.
                dialog.dismiss();
            }
        });


        builder.create();
        builder.show();
    }

    /**
     * Builds a new ProductAdapter for the given list and item layout on each call and sets it on
     * the RecyclerView, replacing any earlier adapter.
     */
    public void setToAdapter(List<ProductData> dataList, int layout) {
        myAdapter = new ProductAdapter(this, dataList, layout);
        myAdapter.notifyDataSetChanged();

        rv.setAdapter(myAdapter);
    }

    /**
     * Rebuilds filterlist from mData for the combination of flags that is on and shows it; the
     * parameters shadow the fields of the same names. Nothing is removed: each match is inserted
     * at index n, just after earlier matches, and every other product is appended. With prices
     * 500, 30000, 1200 and bounds 0 to 20000, 500 goes to index 0, 30000 is appended, and 1200 is
     * inserted at index 1, giving 500, 1200, 30000. With all flags off, filterlist is emptied and
     * nothing is shown.
     */
    public void getFilter(Boolean fprice, Boolean fbest, Boolean fstars, int mina, int maxa, int mins){
        filterlist.clear();
        if(fprice == true && fbest == false && fstars == false ){
            int n = 0;
            for(int i = 0; i < mData.size(); i++){
                // Both bounds are inclusive, and prices are parsed as doubles here, so decimal
                // prices are accepted.
                if(mina <= Double.parseDouble(mData.get(i).getSellingPrize()) && maxa >= Double.parseDouble(mData.get(i).getSellingPrize())){
                    filterlist.add(n, mData.get(i));
                    n++;
                }else{
                  filterlist.add(mData.get(i));
                }
            }setToAdapter(filterlist, selectedLayout);
        }else if(fprice == false && fbest == true && fstars == false){
            int n = 0;
            for(int i = 0; i < mData.size(); i++){
                // Only the exact text Yes counts as a best seller.
                if(TextUtils.equals(mData.get(i).getBestSeller(), "Yes")){
                    filterlist.add(n, mData.get(i));
                    n++;
                }else{
                    filterlist.add(mData.get(i));
                }
            }setToAdapter(filterlist, selectedLayout);
        }else if(fprice == false && fbest == false && fstars == true){
            int n = 0;
            for(int i = 0; i < mData.size(); i++){
                // Products with a review count of 0 never count as matches and are always
                // appended; their average rating is not parsed.
                if(TextUtils.equals(mData.get(i).getReviewCount(), "0")){
                    filterlist.add(mData.get(i));
                }else{
                    // A product matches when its average rating is at least mins; for example, 4.2
                    // passes when mins is 4.
                    if(mins <= Double.parseDouble(mData.get(i).getAvgRate())){
                        filterlist.add(n, mData.get(i));
                        n++;
                    }else{
                        filterlist.add(mData.get(i));
                    }
                }
            }setToAdapter(filterlist, selectedLayout);
        }else if(fprice == true && fbest == true && fstars == false ){
            int n = 0;
            for(int i = 0; i < mData.size(); i++){
                // The price range and best-seller status must both hold for a match.
                if(mina <= Double.parseDouble(mData.get(i).getSellingPrize()) && maxa >= Double.parseDouble(mData.get(i).getSellingPrize()) && TextUtils.equals(mData.get(i).getBestSeller(), "Yes")){
                    filterlist.add(n, mData.get(i));
                    n++;
                }else{
                    filterlist.add(mData.get(i));
                }
            }setToAdapter(filterlist, selectedLayout);
        }else if(fprice == true && fbest == false  && fstars == true){
            int n = 0;
            for(int i = 0; i < mData.size(); i++){
                if(TextUtils.equals(mData.get(i).getReviewCount(), "0")){
                    filterlist.add(mData.get(i));
                }else{

                    if(mins <= Double.parseDouble(mData.get(i).getAvgRate()) && mina <= Double.parseDouble(mData.get(i).getSellingPrize()) && maxa >= Double.parseDouble(mData.get(i).getSellingPrize())){
                        filterlist.add(n, mData.get(i));
                        n++;
                    }else{
                        filterlist.add(mData.get(i));
                    }
                }
            }setToAdapter(filterlist, selectedLayout);
        }else if(fprice == false && fbest == true && fstars == true){
            int n = 0;
            for(int i = 0; i < mData.size(); i++){
                if(TextUtils.equals(mData.get(i).getReviewCount(), "0")){
                    filterlist.add(mData.get(i));
                }else{
                    if(mins <= Double.parseDouble(mData.get(i).getAvgRate())   && TextUtils.equals(mData.get(i).getBestSeller(), "Yes")){
                        filterlist.add(n, mData.get(i));
                        n++;
                    }else{
                        filterlist.add(mData.get(i));
                    }
                }
            }setToAdapter(filterlist, selectedLayout);
        }else if(fprice == true && fbest == true && fstars == true ){
            int n = 0;
            for(int i = 0; i < mData.size(); i++){
                if(TextUtils.equals(mData.get(i).getReviewCount(), "0")){
                    filterlist.add(mData.get(i));
                }else{
                    // All four conditions must hold: a rating of at least mins, a price within
                    // both bounds and a best-seller value of Yes. Unreviewed products still go to
                    // the end.
                    if(mins <= Double.parseDouble(mData.get(i).getAvgRate()) && mina <= Double.parseDouble(mData.get(i).getSellingPrize()) && maxa >= Double.parseDouble(mData.get(i).getSellingPrize()) && TextUtils.equals(mData.get(i).getBestSeller(), "Yes")){
                        filterlist.add(n, mData.get(i));
                        n++;
                    }else{
                        filterlist.add(mData.get(i));
                    }
                }
            }setToAdapter(filterlist, selectedLayout);
        }
    }


    /**
     * Adds one card per video link to linkll, up to ten in all. Each card loads its thumbnail with
     * Glide and opens the player when tapped; an empty array hides the strip.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALLlink(JSONArray array) {

        if(array.length() == 0){
            linkmainll.setVisibility(View.GONE);
        }

        int itemsToShow;
        // For 14 links, 10 cards are made; for 7 links, all 7 are made.
        if (array.length() > 10) {
            itemsToShow = 10;
        } else {
            itemsToShow = array.length();
        }

        for(int i = 0; i < itemsToShow; i++){
            JSONObject json = null;
            try {
                json = array.getJSONObject(i);


                View view = getLayoutInflater().inflate(R.layout.link_layout,null);
                ImageView image = view.findViewById(R.id.linkiv);
                CardView cv = view.findViewById(R.id.linkcv);

                CardView viewallcv = view.findViewById(R.id.viewallcv);

                // Only the tenth card, at index 9, shows the view-all button, so it appears only
                // when there are at least ten links.
                if (i == 9) {
                    viewallcv.setVisibility(View.VISIBLE);
                }

                viewallcv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getApplicationContext(), LinkViewAllActivity.class);
                        startActivity(intent);
                    }
                });



                // A spinning placeholder is shown in the image until Glide finishes loading the
                // thumbnail.
                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);
                circularProgressDrawable.setStrokeWidth(5);
                circularProgressDrawable.setCenterRadius(30);
                circularProgressDrawable.start();

                // DiskCacheStrategy.ALL keeps both the downloaded image and the resized image on
                // disk for later loads.
                Glide.with(this)
                        .load(json.getString("video_link_image"))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(circularProgressDrawable).into(image);


                // Copied to a final local so the click listener can capture this item's JSON.
                JSONObject finalJson = json;
                cv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            openVideoPlayer(finalJson.getString("video_link"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                linkll.addView(view);



            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * Opens a dialog whose WebView plays the linked video in an embedded iframe, with JavaScript
     * on and MyCrome handling full screen.
     */
    public void openVideoPlayer(String link){
        Dialog dialog = new Dialog(this);
        dialog.setCancelable(true);

        dialog.setContentView(R.layout.video_player_layout);
        WebView webview = dialog.findViewById(R.id.webview);
        ImageView closewebview = dialog.findViewById(R.id.closewebview);

        String video_id = "";

        // the 11-character YouTube video id follows the matched prefix
        Pattern pattern = Pattern.compile(
                "/.*(?:youtu.be\\/|v\\/|u\\/\\w\\/|embed\\/|watch\\?.*&?v=)");
        Matcher matcher = pattern.matcher(link);
        // If the link has fewer than 11 characters after the match, substring throws
        // StringIndexOutOfBoundsException. With no match, the id stays empty and the iframe gets
        // an embed address with no id.
        if (matcher.find()){
            int end = matcher.end();
            video_id = link.substring(end, end+11);
        }

        webview.setWebChromeClient(new MyCrome());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadData
                ("<html><body style=\"line-height:0px;\"> <iframe width=\"100%\" height=\"90%\" src=\"http://www.youtube.com/embed/" + video_id + "\" frameborder=\"0\" allowfullscreen></iframe></body></html>",
                        "text/html", "utf-8");

        closewebview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Loading a blank page replaces the iframe before the dialog closes, which stops
                // the video from playing on.
                webview.loadUrl("about:blank");
                dialog.dismiss();
            }
        });

        dialog.create();
        dialog.show();

    }

    /**
     * Gives the WebView full-screen video. onShowCustomView lays the player view over the whole
     * window and hides the system bars, and onHideCustomView restores the saved bar flags and
     * orientation. The calls must come in that order, because hiding uses the callback stored when
     * showing.
     */
    public class MyCrome extends WebChromeClient {

        private View mCustomView;
        private WebChromeClient.CustomViewCallback mCustomViewCallback;
        protected FrameLayout mFullscreenContainer;
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;

        MyCrome() {}

        /**
         * Returns a new blank 50 by 50 ARGB bitmap as the poster shown before a video starts.
         */
        public Bitmap getDefaultVideoPoster()
        {
            if (ProductActivity.this == null) {
                return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
            }
            return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        }

        public void onHideCustomView()
        {
            ((FrameLayout)getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView = null;
            getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            setRequestedOrientation(this.mOriginalOrientation);
            // Tells the WebView the custom view is gone. This throws a NullPointerException if no
            // view was shown, since the callback is then null.
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback)
        {
            // A second show request while one is already up is handled as a request to leave full
            // screen.
            if (this.mCustomView != null)
            {
                onHideCustomView();
                return;
            }
            this.mCustomView = view;
            this.mCustomView.setBackgroundColor(Color.BLACK);
            // The current bar flags and orientation are saved before they change, so
            // onHideCustomView can restore them.
            this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = getRequestedOrientation();
            this.mCustomViewCallback = callback;
            ((FrameLayout)getWindow().getDecorView()).addView(this.mCustomView,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The immersive full-screen flags hide the status and navigation bars while the video
            // fills the window.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue made by the last showProductList call, so its pending requests are not
        // delivered after the activity is destroyed.
        if (mQueue != null) mQueue.stop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // super.onBackPressed finishes this screen first; when FROM was deep or search,
        // HomeActivity is then started.
        if(TextUtils.equals(from, "deep") || TextUtils.equals(from, "search")) {
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(intent);
        }

    }
}
