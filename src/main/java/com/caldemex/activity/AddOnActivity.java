/*
 * Shows the add-on products for one product in a two-column grid and passes the base price and the
 * checkout context on to AddOnAdapter, along with the count, price and total views and the
 * Continue button. onCreate reads the intent extras and keeps one set of context strings, chosen
 * by whether a user is logged in and where the screen was opened from. It then sends a single
 * uncached GET, and the success listener hands the "add_on_product" array to
 * JSON_PARSE_DATA_AFTER_WEBCALL. A loading dialog shown at start is closed on success or on the
 * final failure, and onDestroy stops the request queue.
 */
package com.caldemex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldemex.R;
import com.caldemex.adapter.AddOnAdapter;
import com.caldemex.model.CurrentUser;
import com.caldemex.model.ProductData;
import com.caldemex.utils.Common;
import com.caldemex.utils.LoadingDialog;
import com.caldemex.utils.UserLocalStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddOnActivity extends AppCompatActivity {

    LoadingDialog loadingDialog;
    JsonObjectRequest request;
    RequestQueue mQueue;
    /**
     * Context strings start as "" so that any not filled by the branch in onCreate still reach the
     * adapter as empty strings.
     */
    String fors="",cId="",from="",pno="",cartResponse="",orderResponse="",addOnarr="";
    List<ProductData> mData;
    RecyclerView rv;
    TextView addoncount,addonprize,addontotal;
    Button continuebtn;
    /**
     * Base product price from the PRODUCTPRIZE extra, or 0 when the extra is absent; it is shown
     * alone as the total when there are no add-ons.
     */
    int productprize=0;
    private StaggeredGridLayoutManager manager;
    AddOnAdapter myAdapter;
    ImageView back;
    String pId="",cartData = "";
    CurrentUser user;
    UserLocalStore userLocalStore;

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Add On Product list");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_on);

        back = findViewById(R.id.backinaddon);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        loadingDialog = new LoadingDialog(AddOnActivity.this);
        loadingDialog.show();

        userLocalStore = new UserLocalStore(this);
        user = userLocalStore.getLoggedInUser();

        Intent sender = getIntent();
        productprize = sender.getIntExtra("PRODUCTPRIZE",0);
        pId = sender.getStringExtra("PID");
        fors = sender.getStringExtra("FOR");

        // An empty user id means no one is logged in, so only CARTDATA is kept. When logged in,
        // "from" equal to "DD" keeps pno, cartResponse, orderResponse and addonarr, and any other
        // value keeps only CID.
        if(TextUtils.equals(user.getUserId(),"")){
            cartData = sender.getStringExtra("CARTDATA");
        }
        else {
            from = sender.getStringExtra("from");
            if(TextUtils.equals(from,"DD")){
                pno = sender.getStringExtra("pno");
                cartResponse = sender.getStringExtra("cartResponse");
                orderResponse = sender.getStringExtra("orderResponse");
                addOnarr = sender.getStringExtra("addonarr");
            }
            else {
                cId = sender.getStringExtra("CID");
            }
        }


        addoncount = findViewById(R.id.addoncount);
        addonprize = findViewById(R.id.addonprice);
        addontotal = findViewById(R.id.addontotal);
        continuebtn = findViewById(R.id.continuebtn);
        rv = findViewById(R.id.rvinaddon);

        // Two columns, laid out and scrolled vertically.
        manager = new StaggeredGridLayoutManager(2, LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(manager);
        rv.setEnabled(false);
        mData = new ArrayList<>();
        mQueue = Volley.newRequestQueue(getApplicationContext());
        // Clearing the cache here, together with setShouldCache(false) below, makes the list come
        // from the server rather than from a stored response.
        mQueue.getCache().clear();
        String url = getResources().getString(R.string.api)+"product/add_on_product/"+pId;
        request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Dismissing before parsing closes the dialog even when the
                            // "add_on_product" key is missing and getJSONArray throws.
                            loadingDialog.dismiss();
                            JSONArray add_on_product = response.getJSONArray("add_on_product");
                            JSON_PARSE_DATA_AFTER_WEBCALL(add_on_product);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        loadingDialog.dismiss();
                    }
                },
                new Response.ErrorListener() {
                    // One listener instance serves every retry of this request, so this counter
                    // accumulates across them. If TIMEOUT_RETRIES were 3, timeouts 0, 1 and 2
                    // re-queue the request and the fourth timeout shows the toast.
                    int timeouts;

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("**VolleyError", "error" + error.getMessage());
                        // A timeout re-queues the same request object, up to TIMEOUT_RETRIES times.
                        // Any other error, or the last timeout, closes the dialog and says so.
                        if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                            //Retrigger the network request
                            request.setShouldCache(false);
                            mQueue.add(request);
                        } else {
                            loadingDialog.dismiss();
                            Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        request.setShouldCache(false);
        mQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before the queue was created in onCreate.
        if (mQueue != null) mQueue.stop();
    }

    /**
     * Turns each element into a ProductData holding only id, name, image and price, with every
     * other field empty. After each element it builds a new adapter over the list so far and sets
     * it on the grid, so the grid ends up bound to the adapter built after the last element.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALL(JSONArray array) {
        // With no add-ons there is no row to bind, so the total and Continue's listener are set here.
        if (array.length() == 0) {
            addontotal.setText("TOTAL ₹" + productprize);
            // Passes "0" as the count, and calls setContinue on an adapter that is never attached
            // to the grid.
            new AddOnAdapter(AddOnActivity.this,mData,addoncount,addonprize,addontotal,continuebtn,productprize,fors,cId,cartData,pno,cartResponse,orderResponse,addOnarr,from,"0").setContinue();
        }
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject json = array.getJSONObject(i);
                // A missing key makes getString throw, and the catch below skips only that element
                // before the loop continues.
                String addOnProductId = json.getString("add_on_product_id");
                String addOnProductName = json.getString("add_on_product_name");
                String addOnProductImage = json.getString("add_on_product_image");
                String addOnProductPrice = json.getString("add_on_product_price");

                ProductData pd = new ProductData(addOnProductId,addOnProductName,addOnProductImage,"",addOnProductPrice,"","","","","","","","","");
                mData.add(pd);

                // The count argument is the array's full length, for example "3" for a
                // three-element array, not the number of rows parsed so far.
                myAdapter = new AddOnAdapter(AddOnActivity.this,mData,addoncount,addonprize,addontotal,continuebtn,productprize,fors,cId,cartData,pno,cartResponse,orderResponse,addOnarr,from,String.valueOf(array.length()));
                myAdapter.notifyDataSetChanged();
                rv.setAdapter(myAdapter);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
