/*
 * Shows the shopping cart as a grouped list, loading it in onCreate from one of three sources. For
 * a user with an empty id it reads a JSON array saved under the "cart" key of the CART
 * preferences. When the from extra is DD it reads a cart JSON passed in the intent, and otherwise
 * it runs a Volley GET of the cart endpoint. Once a source's array is parsed, its length goes to
 * the CARTCOUNT preferences and the array goes to one of two parse methods. These reorder items so
 * those sharing pincode, delivery, date and time window sit together, flag each group's first and
 * last item, and hand the list, the flags and the cart JSON text to CartAdapter with the total and
 * checkout views.
 */
package com.caldemex.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldemex.R;
import com.caldemex.adapter.CartAdapter;
import com.caldemex.model.CartData;
import com.caldemex.model.CurrentUser;
import com.caldemex.utils.Common;
import com.caldemex.utils.LoadingDialog;
import com.caldemex.utils.UserLocalStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity state lives in fields so that the Volley callbacks, the parse methods and onDestroy can
 * reach the same views, queue, request and cart text that onCreate set up.
 */
public class YourCartActivity extends AppCompatActivity {

    CartAdapter myAdapter;
    TextView totalprize, proceedtocheckout;
    LoadingDialog loadingDialog;
    RequestQueue mQueue;
    ImageView back;
    JsonObjectRequest request;
    UserLocalStore userLocalStore;
    CurrentUser user;
    RecyclerView rv;
    private StaggeredGridLayoutManager manager;
    /**
     * Items in grouped order, appended by the parse methods and never cleared there, so it must
     * start empty; indices match those of the first and last group flag lists.
     */
    List<CartData> mData;
    Button shopnow;
    TextView shopmore, totalshipping, grandtotal, pinshipping;
    /**
     * JSON text handed to the adapter: the whole server response with its cart array swapped for
     * the grouped one, or, on the local path, the grouped array alone; empty until a load
     * succeeds.
     */
    String cartResponse = "";
    /**
     * nodatall is the empty-cart layout, shown or hidden by each load path; remotell is only
     * passed on to the adapter.
     */
    LinearLayout nodatall, remotell;
    /**
     * Value of the from intent extra; it may be null, which TextUtils.equals treats as unequal to
     * DD, so a missing extra falls through to the network fetch.
     */
    String from = "";

    @Override
    protected void onResume() {
        super.onResume();
        // Logs a screen_view event named Cart on every resume, not only on first creation.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Cart");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_your_cart);
        loadingDialog = new LoadingDialog(this);
        Intent i = getIntent();
        // Read before any loading, because the DD check below and onBackPressed both depend on it.
        from = i.getStringExtra("from");
        userLocalStore = new UserLocalStore(getApplicationContext());
        user = userLocalStore.getLoggedInUser();

        back = findViewById(R.id.backinyourcart);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        shopnow = findViewById(R.id.shopnow);
        shopmore = findViewById(R.id.shopmorebelow);

        shopnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
            }
        });
        shopmore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
            }
        });

        proceedtocheckout = findViewById(R.id.proceedtocheckout);
        totalprize = findViewById(R.id.totalprizeincart);
        totalshipping = findViewById(R.id.shippingincart);
        pinshipping = findViewById(R.id.pinshippingincart);
        remotell = findViewById(R.id.remotell);

        grandtotal = findViewById(R.id.grandtotalincart);
        nodatall = findViewById(R.id.nocartdatall);

        rv = findViewById(R.id.rvinyourcart);

        // A staggered grid with one span behaves as a plain vertical list.
        manager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        rv.setLayoutManager(manager);

        rv.setEnabled(false);
        mData = new ArrayList<>();

        // An empty user id takes the locally stored cart path. TextUtils.equals is null-safe, so a
        // null id is not equal to the empty string and goes to the server branch instead.
        if (TextUtils.equals(user.getUserId(), "")) {

            SharedPreferences spf = getSharedPreferences("CART", MODE_PRIVATE);

            String response = spf.getString("cart", "");


            // A missing preference defaults to the empty string, which shows the empty-cart layout
            // and skips parsing and the count update entirely.
            if (TextUtils.equals(response, "")) {
                nodatall.setVisibility(View.VISIBLE);
            } else {
                nodatall.setVisibility(View.GONE);
                try {
                    cartResponse = spf.getString("cart", "");
                    // If the stored text is not a JSON array, the constructor throws, the
                    // exception is only logged, and the empty-cart layout stays hidden from the
                    // line above.
                    JSONArray json = new JSONArray(spf.getString("cart", ""));

                    String kunal = json.toString();
                    // Compares the re-serialised array with [], so an empty stored array shows the
                    // empty-cart layout; the code still goes on to save a count of 0 and call the
                    // parser, which then adds nothing.
                    if (TextUtils.equals(kunal, "[]")) {
                        nodatall.setVisibility(View.VISIBLE);
                    }

                    SharedPreferences mPrefs = getSharedPreferences("CARTCOUNT", MODE_PRIVATE);
                    SharedPreferences.Editor mEditor = mPrefs.edit();
                    // The saved count is the raw array length, taken before the parser drops any
                    // item whose fields fail to parse.
                    mEditor.putInt("cartcount", json.length());
                    mEditor.apply();
                    // Local entries go to the variant that passes an empty cart id, since this
                    // path reads no cart_id from the stored objects.
                    JSON_PARSE_DATA_AFTER_WEBCALLlocal(json);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        } else {

            // With from equal to DD the cart JSON arrives in the cartResponse extra and no request
            // is made; it must be an object holding a cart array, or the exception is logged and
            // nothing is shown.
            if (TextUtils.equals(from, "DD")) {

                cartResponse = i.getStringExtra("cartResponse");

                try {

                    loadingDialog.dismiss();
                    JSONObject jsonObjectcart = new JSONObject(cartResponse);
                    // Empty or not, the array is still counted and parsed; an empty array just
                    // leaves the list without an adapter.
                    JSONArray jsCart = jsonObjectcart.getJSONArray("cart");

                    if (jsCart.length() != 0) {
                        nodatall.setVisibility(View.GONE);
                    } else {
                        nodatall.setVisibility(View.VISIBLE);
                    }

                    SharedPreferences mPrefs = getSharedPreferences("CARTCOUNT", MODE_PRIVATE);
                    SharedPreferences.Editor mEditor = mPrefs.edit();
                    mEditor.putInt("cartcount", jsCart.length());
                    mEditor.apply();

                    JSON_PARSE_DATA_AFTER_WEBCALL(jsCart);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // show progressbar
                loadingDialog.show();
                // clear volley cache data
                mQueue = Volley.newRequestQueue(getApplicationContext());

                // Clearing the queue's cache, together with setShouldCache(false) on the request,
                // makes each opening fetch the cart from the server rather than reuse a stored
                // reply.
                Cache cache = mQueue.getCache();
                cache.clear();


                // The endpoint is the api string resource followed by cart/ and the user id, for
                // example base + cart/42 for a user id of 42.
                String url = getResources().getString(R.string.api) + "cart/" + user.getUserId();
                request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(url, response.toString());

                        // Saved before parsing because JSON_PARSE_DATA_AFTER_WEBCALL later parses
                        // this text as an object and replaces its cart array with the regrouped
                        // one.
                        cartResponse = response.toString();
                        try {
                            loadingDialog.dismiss();
                            JSONArray jsCart = response.getJSONArray("cart");

                            if (jsCart.length() != 0) {
                                nodatall.setVisibility(View.GONE);
                            } else {
                                nodatall.setVisibility(View.VISIBLE);
                            }
                            // Only reached when the response has a cart array, so a response
                            // without one changes neither the stored count nor the list.
                            SharedPreferences mPrefs = getSharedPreferences("CARTCOUNT", MODE_PRIVATE);
                            SharedPreferences.Editor mEditor = mPrefs.edit();
                            mEditor.putInt("cartcount", jsCart.length());
                            mEditor.apply();
                            JSON_PARSE_DATA_AFTER_WEBCALL(jsCart);


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        loadingDialog.dismiss();
                    }
                }, new Response.ErrorListener() {
                    // The counter lives in this listener instance, and re-adding the same request
                    // keeps the same listener, so it counts across retries. If TIMEOUT_RETRIES
                    // were 2, the first two timeouts re-queue (0 and 1 are below 2), and the third
                    // shows the try-again toast.
                    int timeouts;

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.e("**VolleyError", "error" + error.getMessage());
                        // A timeout re-queues the same request object, up to TIMEOUT_RETRIES times.
                        // Any other error, or the last timeout, closes the dialog and says so.
                        if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                            request.setShouldCache(false);
                            mQueue.add(request);
                        } else {
                            loadingDialog.dismiss();
                            Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Set before the first add so that the response is never written to the
                // just-cleared cache.
                request.setShouldCache(false);
                mQueue.add(request);
            }
        }

    }

    /**
     * Turns the server cart array into adapter rows in four passes. It builds a grouping key per
     * item, reorders items by key, derives first-of-group and last-of-group flags from the new
     * order, then builds CartData items. Items whose fields fail to parse are dropped with a
     * logged exception.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALL(JSONArray jsonArray) {
        // Holds one grouping key per item, kept at the same index as the item in jsonArray so the
        // grouping pass can map keys back to items.
        List<String> pin = new ArrayList<>();

        for (int counter = 0; counter < jsonArray.length(); counter++) {
            try {
                JSONObject obj = jsonArray.getJSONObject(counter);
                String cart_id = obj.getString("cart_id");
                String pincode = obj.getString("pincode");
                String product_id = obj.getString("product_id");
                String upload_photo = obj.getString("upload_photo");
                String product_name = obj.getString("product_name");
                String message = obj.getString("message");
                String message_char_limit = obj.getString("message_char_limit");
                String user_message = obj.getString("user_message");
                String product_price = obj.getString("product_price");
                String product_qty = obj.getString("product_qty");
                String product_type = obj.getString("product_type");
                String size = obj.getString("size");
                String flavour = obj.getString("flavour");
                String make_product = obj.getString("make_product");
                String delivery_date = obj.getString("delivery_date");
                String delivery_charge = obj.getString("delivery_charge");
                String product_image = obj.getString("product_image");
                String delivery = obj.getString("delivery");
                String delivery_from_time = obj.getString("delivery_from_time");
                String delivery_to_time = obj.getString("delivery_to_time");
                JSONArray add_on_product = obj.getJSONArray("add_on_product");

                String deliveryTimeId = obj.getString("delivery_time_id");
                String pincodesCharge = obj.getString("pincode_charge");
                String deliveryTimeCharge = obj.getString("delivery_time_charge");

                CartData cartItem
                        = new CartData(cart_id, pincode, product_id, upload_photo, product_name, message, message_char_limit, user_message, product_price, product_qty, product_type, size, flavour, make_product, delivery_date, delivery_charge, product_image, delivery, delivery_from_time, delivery_to_time, add_on_product, deliveryTimeId, pincodesCharge, deliveryTimeCharge);

                // The key joins pincode, delivery, date and from and to times with no separator,
                // so two items group only when all five strings match once joined.
                pin.add(cartItem.getPincode() + cartItem.getDelivery() + cartItem.getdDate() + cartItem.getDfrom() + cartItem.getdTo());


            } catch (JSONException e) {

                e.printStackTrace();
                // An empty key keeps pin index i on jsonArray index i and leaves the item out.
                pin.add("");
            }
        }
        // group items sharing the same pincode and delivery slot
        JSONArray subarray = new JSONArray();
        // Stable grouping by first appearance. For keys A, B, A, C, B, index 0 emits items 0 and
        // 2, index 1 emits items 1 and 4, and index 3 emits item 3, giving the order 0, 2, 1, 4,
        // 3.
        for (int i = 0; i < pin.size(); i++) {
            try {
                if (!TextUtils.equals(pin.get(i), "")) {
                    subarray.put(jsonArray.get(i));
                    for (int j = i + 1; j < pin.size(); j++) {
                        Log.d(pin.get(i), pin.get(j));
                        if (TextUtils.equals(pin.get(i), pin.get(j))) {
                            // Blanking the matched key makes the outer loop skip item j later, so
                            // every item is emitted once; failed items already carry an empty key
                            // and are never emitted.
                            pin.set(j, "");

                            subarray.put(jsonArray.get(j));

                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.e("new array", "--------------------" + String.valueOf(subarray.length()));
        // The list is reused to hold keys again, now in subarray order, so the flag passes below
        // compare neighbours in the displayed order.
        pin.clear();
        for (int counter = 0; counter < subarray.length(); counter++) {
            try {
                JSONObject obj = subarray.getJSONObject(counter);
                String cart_id = obj.getString("cart_id");
                String pincode = obj.getString("pincode");
                String product_id = obj.getString("product_id");
                String upload_photo = obj.getString("upload_photo");
                String product_name = obj.getString("product_name");
                String message = obj.getString("message");
                String message_char_limit = obj.getString("message_char_limit");
                String user_message = obj.getString("user_message");
                String product_price = obj.getString("product_price");
                String product_qty = obj.getString("product_qty");
                String product_type = obj.getString("product_type");
                String size = obj.getString("size");
                String flavour = obj.getString("flavour");
                String make_product = obj.getString("make_product");
                String delivery_date = obj.getString("delivery_date");
                String delivery_charge = obj.getString("delivery_charge");
                String product_image = obj.getString("product_image");
                String delivery = obj.getString("delivery");
                String delivery_from_time = obj.getString("delivery_from_time");
                String delivery_to_time = obj.getString("delivery_to_time");
                JSONArray add_on_product = obj.getJSONArray("add_on_product");

                String deliveryTimeId = obj.getString("delivery_time_id");

                String pincodesCharge = obj.getString("pincode_charge");
                String deliveryTimeCharge = obj.getString("delivery_time_charge");

                CartData cartItem
                        = new CartData(cart_id, pincode, product_id, upload_photo, product_name, message, message_char_limit, user_message, product_price, product_qty, product_type, size, flavour, make_product, delivery_date, delivery_charge, product_image, delivery, delivery_from_time, delivery_to_time, add_on_product, deliveryTimeId, pincodesCharge, deliveryTimeCharge);

                pin.add(cartItem.getPincode() +
                        cartItem.getDelivery() +
                        cartItem.getdDate() +
                        cartItem.getDfrom() +
                        cartItem.getdTo()
                );


            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
        // Marks 1 where the next item has a different key, i.e. the item ends its group. For keys
        // A, A, B this gives 0, 1, 1.
        List<String> lastOfGroup = new ArrayList<>();
        for (int k = 0; k < pin.size() - 1; k++) {
            if (TextUtils.equals(pin.get(k), pin.get(k + 1))) {
                lastOfGroup.add("0");
            } else {
                lastOfGroup.add("1");
            }
        }
        // The final item always ends a group. With zero items the loop above does not run, so this
        // list still holds one entry.
        lastOfGroup.add("1");
        // Marks 1 where the previous item has a different key, i.e. the item starts a group; index
        // 0 is always 1. For keys A, A, B this gives 1, 0, 1.
        List<String> firstOfGroup = new ArrayList<>();
        firstOfGroup.add("1");
        for (int q = 1; q < pin.size(); q++) {
            Log.d(pin.get(q), pin.get(q - 1));
            if (TextUtils.equals(pin.get(q), pin.get(q - 1))) {
                firstOfGroup.add("0");
            } else {
                firstOfGroup.add("1");
            }
        }
        try {
            // Expects cartResponse to be a JSON object, as set by both server paths; replacing its
            // cart array keeps the text the adapter receives in the same order as mData.
            JSONObject jsonObjectcart = new JSONObject(cartResponse);
            jsonObjectcart.put("cart", subarray);
            cartResponse = jsonObjectcart.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Builds the rows from subarray, so row positions match those of the two flag lists.
        for (int counter = 0; counter < subarray.length(); counter++) {
            try {
                JSONObject obj = subarray.getJSONObject(counter);
                String cart_id = obj.getString("cart_id");
                String pincode = obj.getString("pincode");
                String product_id = obj.getString("product_id");
                String upload_photo = obj.getString("upload_photo");
                String product_name = obj.getString("product_name");
                String message = obj.getString("message");
                String message_char_limit = obj.getString("message_char_limit");
                String user_message = obj.getString("user_message");
                String product_price = obj.getString("product_price");
                String product_qty = obj.getString("product_qty");
                String product_type = obj.getString("product_type");
                String size = obj.getString("size");
                String flavour = obj.getString("flavour");
                String make_product = obj.getString("make_product");
                String delivery_date = obj.getString("delivery_date");
                String delivery_charge = obj.getString("delivery_charge");
                String product_image = obj.getString("product_image");
                String delivery = obj.getString("delivery");
                String delivery_from_time = obj.getString("delivery_from_time");
                String delivery_to_time = obj.getString("delivery_to_time");
                JSONArray add_on_product = obj.getJSONArray("add_on_product");

                String deliveryTimeId = obj.getString("delivery_time_id");

                String pincodesCharge = obj.getString("pincode_charge");
                String deliveryTimeCharge = obj.getString("delivery_time_charge");

                CartData cartItem
                        = new CartData(cart_id, pincode,
                        product_id, upload_photo, product_name, message, message_char_limit, user_message, product_price, product_qty, product_type, size, flavour, make_product, delivery_date, delivery_charge, product_image, delivery, delivery_from_time, delivery_to_time, add_on_product, deliveryTimeId, pincodesCharge, deliveryTimeCharge);
                mData.add(cartItem);


                // A new adapter is built and attached after every item; once the loop ends, the
                // attached one holds all of mData. With an empty cart no adapter is ever attached.
                myAdapter = new CartAdapter(YourCartActivity.this, mData, totalprize, proceedtocheckout, cartResponse, totalshipping, pinshipping, grandtotal, lastOfGroup, firstOfGroup, remotell);
                myAdapter.notifyDataSetChanged();
                rv.setAdapter(myAdapter);
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
    }


    /**
     * Same four-pass grouping as the server version, applied to the array saved in preferences. It
     * differs in three ways: cart_id is never read and each CartData gets an empty cart id, items
     * are fetched with getJSONObject, and cartResponse becomes the grouped array text instead of
     * an object.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALLlocal(JSONArray jsonArray) {
        List<String> pin = new ArrayList<>();
        for (int counter = 0; counter < jsonArray.length(); counter++) {
            try {
                JSONObject obj = jsonArray.getJSONObject(counter);

                String pincode = obj.getString("pincode");
                String product_id = obj.getString("product_id");
                String upload_photo = obj.getString("upload_photo");
                String product_name = obj.getString("product_name");
                String message = obj.getString("message");
                String message_char_limit = obj.getString("message_char_limit");
                String user_message = obj.getString("user_message");
                String product_price = obj.getString("product_price");
                String product_qty = obj.getString("product_qty");
                String product_type = obj.getString("product_type");
                String size = obj.getString("size");
                String flavour = obj.getString("flavour");
                String make_product = obj.getString("make_product");
                String delivery_date = obj.getString("delivery_date");
                String delivery_charge = obj.getString("delivery_charge");
                String product_image = obj.getString("product_image");
                String delivery = obj.getString("delivery");
                String delivery_from_time = obj.getString("delivery_from_time");
                String delivery_to_time = obj.getString("delivery_to_time");
                JSONArray add_on_product = obj.getJSONArray("add_on_product");

                String deliveryTimeId = obj.getString("delivery_time_id");

                String pincodesCharge = obj.getString("pincode_charge");
                String deliveryTimeCharge = obj.getString("delivery_time_charge");

                // The cart_id key is not read on this path, so a stored entry lacking it still
                // parses.
                CartData cartItem
                        = new CartData("", pincode, product_id, upload_photo, product_name, message, message_char_limit, user_message, product_price, product_qty, product_type, size, flavour, make_product, delivery_date, delivery_charge, product_image, delivery, delivery_from_time, delivery_to_time, add_on_product, deliveryTimeId, pincodesCharge, deliveryTimeCharge);

                pin.add(cartItem.getPincode() +
                        cartItem.getDelivery() +
                        cartItem.getdDate() +
                        cartItem.getDfrom() +
                        cartItem.getdTo()
                );


            } catch (JSONException e) {

                e.printStackTrace();
                // As in the server version: the item keeps its index and is left out.
                pin.add("");
            }
        }
        // group items sharing the same pincode and delivery slot
        JSONArray subarray = new JSONArray();
        // Same first-appearance grouping as the server version; a blanked key marks an item either
        // already emitted or failed to parse.
        for (int i = 0; i < pin.size(); i++) {
            try {
                if (!TextUtils.equals(pin.get(i), "")) {
                    // getJSONObject throws if the stored entry is not an object; the exception is
                    // only logged, and any items not yet emitted for this key are skipped.
                    subarray.put(jsonArray.getJSONObject(i));
                    for (int j = i + 1; j < pin.size(); j++) {
                        Log.d(pin.get(i), pin.get(j));
                        if (TextUtils.equals(pin.get(i), pin.get(j))) {
                            pin.set(j, "");

                            subarray.put(jsonArray.getJSONObject(j));

                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.e("new array", "--------------------" + String.valueOf(subarray.length()));
        pin.clear();
        for (int counter = 0; counter < subarray.length(); counter++) {
            try {
                JSONObject obj = subarray.getJSONObject(counter);

                String pincode = obj.getString("pincode");
                String product_id = obj.getString("product_id");
                String upload_photo = obj.getString("upload_photo");
                String product_name = obj.getString("product_name");
                String message = obj.getString("message");
                String message_char_limit = obj.getString("message_char_limit");
                String user_message = obj.getString("user_message");
                String product_price = obj.getString("product_price");
                String product_qty = obj.getString("product_qty");
                String product_type = obj.getString("product_type");
                String size = obj.getString("size");
                String flavour = obj.getString("flavour");
                String make_product = obj.getString("make_product");
                String delivery_date = obj.getString("delivery_date");
                String delivery_charge = obj.getString("delivery_charge");
                String product_image = obj.getString("product_image");
                String delivery = obj.getString("delivery");
                String delivery_from_time = obj.getString("delivery_from_time");
                String delivery_to_time = obj.getString("delivery_to_time");
                JSONArray add_on_product = obj.getJSONArray("add_on_product");

                String deliveryTimeId = obj.getString("delivery_time_id");

                String pincodesCharge = obj.getString("pincode_charge");
                String deliveryTimeCharge = obj.getString("delivery_time_charge");

                CartData cartItem
                        = new CartData("", pincode, product_id, upload_photo, product_name, message, message_char_limit, user_message, product_price, product_qty, product_type, size, flavour, make_product, delivery_date, delivery_charge, product_image, delivery, delivery_from_time, delivery_to_time, add_on_product, deliveryTimeId, pincodesCharge, deliveryTimeCharge);

                pin.add(cartItem.getPincode() +
                        cartItem.getDelivery() +
                        cartItem.getdDate() +
                        cartItem.getDfrom() +
                        cartItem.getdTo()
                );


            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
        List<String> lastOfGroup = new ArrayList<>();
        for (int k = 0; k < pin.size() - 1; k++) {
            Log.d(pin.get(k), pin.get(k + 1));
            if (TextUtils.equals(pin.get(k), pin.get(k + 1))) {
                lastOfGroup.add("0");
            } else {
                lastOfGroup.add("1");
            }
        }
        lastOfGroup.add("1");

        List<String> firstOfGroup = new ArrayList<>();
        firstOfGroup.add("1");
        for (int q = 1; q < pin.size(); q++) {
            Log.d(pin.get(q), pin.get(q - 1));
            if (TextUtils.equals(pin.get(q), pin.get(q - 1))) {
                firstOfGroup.add("0");
            } else {
                firstOfGroup.add("1");
            }
        }
        // Unlike the server path, the adapter receives a bare JSON array here, because the stored
        // cart has no enclosing object.
        cartResponse = subarray.toString();
        Log.d("-------gift----", firstOfGroup.toString());
        for (int counter = 0; counter < subarray.length(); counter++) {
            try {
                JSONObject obj = subarray.getJSONObject(counter);

                String pincode = obj.getString("pincode");
                String product_id = obj.getString("product_id");
                String upload_photo = obj.getString("upload_photo");
                String product_name = obj.getString("product_name");
                String message = obj.getString("message");
                String message_char_limit = obj.getString("message_char_limit");
                String user_message = obj.getString("user_message");
                String product_price = obj.getString("product_price");
                String product_qty = obj.getString("product_qty");
                String product_type = obj.getString("product_type");
                String size = obj.getString("size");
                String flavour = obj.getString("flavour");
                String make_product = obj.getString("make_product");
                String delivery_date = obj.getString("delivery_date");
                String delivery_charge = obj.getString("delivery_charge");
                String product_image = obj.getString("product_image");
                String delivery = obj.getString("delivery");
                String delivery_from_time = obj.getString("delivery_from_time");
                String delivery_to_time = obj.getString("delivery_to_time");
                JSONArray add_on_product = obj.getJSONArray("add_on_product");

                String deliveryTimeId = obj.getString("delivery_time_id");

                String pincodesCharge = obj.getString("pincode_charge");
                String deliveryTimeCharge = obj.getString("delivery_time_charge");

                CartData cartItem
                        = new CartData("", pincode,
                        product_id, upload_photo, product_name, message, message_char_limit, user_message, product_price, product_qty, product_type, size, flavour, make_product, delivery_date, delivery_charge, product_image, delivery, delivery_from_time, delivery_to_time, add_on_product, deliveryTimeId, pincodesCharge, deliveryTimeCharge);
                mData.add(cartItem);


                myAdapter = new CartAdapter(YourCartActivity.this, mData, totalprize, proceedtocheckout, cartResponse, totalshipping, pinshipping, grandtotal, lastOfGroup, firstOfGroup, remotell);
                // lastOfGroup has one entry per key, so this index is in range as long as every
                // subarray item parsed in the key pass above.
                Log.d("-----------", lastOfGroup.get(counter));
                myAdapter.notifyDataSetChanged();
                rv.setAdapter(myAdapter);
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue exists only on the network branch, hence the null check; stopping it on
        // destroy halts its dispatch threads, so no further responses arrive for this activity.
        if (mQueue != null) mQueue.stop();
    }

    @Override
    public void onBackPressed() {
        // The default back handling closes this activity first, and HomeActivity is then started
        // on either branch.
        super.onBackPressed();
        if (TextUtils.equals(from, "DD")) {
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
        } else {
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
        }
    }
}
