/*
 * Shows one order fetched from the server as a list of sub-order cards, each with its products,
 * add-ons, shipping address, delivery status and an optional tracking link, and sums the price
 * lines into the totals at the bottom. onCreate reads the order id, title and discount from the
 * launching Intent and sends an authenticated GET. The response handler hands the "orders" array
 * to JSON_PARSE_DATA_AFTER_WEBCALL, which inflates one card per sub-order and adds into the shared
 * subtotal, remote and timecharge fields; the handler then writes those into the totals. A card's
 * rate button opens openrateDialog, which posts a review through a second queue created on first
 * use, and onDestroy stops both queues.
 */
package com.caldemex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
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

public class SelectedOrderActivity extends AppCompatActivity {
    /**
     * oQueue carries the order fetch and rQueue the review posts. rQueue stays null until the
     * first review that passes validation, which is why onDestroy checks it.
     */
    RequestQueue oQueue, rQueue;
    JsonObjectRequest objectRequest;
    ImageView back;
    LinearLayout discountll, remotell;
    TextView title;
    /**
     * Holds the most recent review request; each valid submit replaces it with a new one.
     */
    JsonObjectRequest rrequest_json;
    CurrentUser user;
    UserLocalStore userLocalStore;
    TextView subtotalTv, discountTv, remotechargeTv, timeChargeTv, grandTotal;
    LoadingDialog loadingDialog;
    LinearLayout ll;
    /**
     * oid and ono come from the Intent. The four ints are running sums in whole rupees; they start
     * at zero and are only ever added to, so each parsed response adds onto what is already there.
     */
    String oid = "", ono = "";
    int subtotal = 0, discount = 0, remote = 0, timecharge = 0;

    /**
     * Logs a screen-view analytics event every time the activity comes to the foreground, not just
     * when it is first created.
     */
    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalytics fa = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Single Order");
        fa.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_order);

        // The user read here supplies the review's user_id and name. The loading dialog is shown
        // before any request is sent and is closed by the response handler or by the final error
        // branch.
        userLocalStore = new UserLocalStore(this);
        user = userLocalStore.getLoggedInUser();
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        back = findViewById(R.id.backinselectedorder);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        title = findViewById(R.id.titleinselectedorder);
        ll = findViewById(R.id.selectedorderll);

        discountll = findViewById(R.id.so_discountll);
        remotell = findViewById(R.id.so_remotell);
        subtotalTv = findViewById(R.id.so_subtotal);
        discountTv = findViewById(R.id.so_discount);
        remotechargeTv = findViewById(R.id.so_pinshipping);
        timeChargeTv = findViewById(R.id.so_shipping);
        grandTotal = findViewById(R.id.so_grandtotal);

        Intent intent = getIntent();
        // getStringExtra gives null when an extra is missing; the discount falls back to 0.
        oid = intent.getStringExtra("OID");
        ono = intent.getStringExtra("TITLE");
        discount = intent.getIntExtra("DISCOUNT", 0);
        Log.d("discount", String.valueOf(discount));
        // A zero discount hides the whole discount row. The text below is still set either way,
        // and the same discount is subtracted in the grand total.
        if (discount == 0) {
            discountll.setVisibility(View.GONE);
        }
        discountTv.setText("-₹" + String.valueOf(discount));
        title.setText(ono);

        // Clearing the cache here and turning caching off on the request below means the order
        // always comes from the network, never from Volley's cache.
        oQueue = Volley.newRequestQueue(getApplicationContext());
        oQueue.getCache().clear();

        // The URL is the api base from the string resources, then the endpoint path, then the
        // order id.
        String url = getResources().getString(R.string.api) + "order_1/single_order/" + oid;

        // A GET with a null body; the listener runs on the main thread, so it can touch views
        // directly.
        objectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("single order", response.toString());
                // The dialog is dismissed before parsing, so it still closes if the JSON turns out
                // to be malformed.
                loadingDialog.dismiss();
                try {
                    JSONArray orders = response.getJSONArray("orders");
                    // Parsing has to run first, because it is what fills subtotal, remote and
                    // timecharge for the lines below.
                    JSON_PARSE_DATA_AFTER_WEBCALL(orders);
                    subtotalTv.setText("₹" + String.valueOf(subtotal));
                    if (remote == 0) {
                        remotell.setVisibility(View.GONE);
                    }
                    remotechargeTv.setText("₹" + String.valueOf(remote));
                    timeChargeTv.setText("₹" + String.valueOf(timecharge));
                    // The grand total is the subtotal plus both charges minus the discount. For
                    // example, 500 + 50 + 100 − 70 gives ₹580.
                    grandTotal.setText("₹" + String.valueOf(subtotal + remote + timecharge - discount));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // The counter belongs to this single listener instance, and that instance stays
            // attached to the re-queued request, so it counts timeouts across every resend.
            // Because it is compared before it is increased, a limit of N permits N resends.
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("DC Error", "error" + error.getMessage());
                // A timeout re-queues the same request object once. Any other error, or a second
                // timeout, closes the loading dialog and says so.
                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    // The same request object, with its URL, headers and listeners, goes back into
                    // the queue.
                    objectRequest.setShouldCache(false);
                    oQueue.add(objectRequest);
                } else {
                    loadingDialog.dismiss();
                    Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            // Volley calls this each time it sends the request, so every resend reads the stored
            // token afresh. The credential is the fixed prefix plus the token, Base64-encoded;
            // NO_WRAP keeps the header value free of line breaks.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                UserLocalStore localStore = new UserLocalStore(getApplicationContext());
                CurrentUser user = localStore.getLoggedInUser();
                String token = user.getToken();
                String credentials = "username:" + token;
                String base64EncodedCredentials = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", base64EncodedCredentials);
                return headers;
            }
        };
        // Caching is turned off before the first send to match the cleared queue cache above.
        objectRequest.setShouldCache(false);
        oQueue.add(objectRequest);
    }

    /**
     * For each sub-order it inflates a card, fills in the delivery, status, link and address
     * fields, adds one row per product and per add-on, wires up the rate and query buttons, and
     * finally appends the card to ll. A JSONException in the outer part drops that whole card, but
     * any charges already summed for it stay in the totals.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALL(JSONArray array) {

        for (int i = 0; i < array.length(); i++) {

            try {

                final JSONObject json = array.getJSONObject(i);
                View view = getLayoutInflater().inflate(R.layout.selected_order_data_layout, null);

                TextView otno = view.findViewById(R.id.selected_sub_order_no);

                LinearLayout productll = view.findViewById(R.id.selected_order_ll);
                LinearLayout addonll = view.findViewById(R.id.selected_add_on_order_ll);

                TextView sodate = view.findViewById(R.id.so_date);
                TextView sotype = view.findViewById(R.id.so_type);
                TextView sotime = view.findViewById(R.id.so_time);
                TextView extra = view.findViewById(R.id.so_extra);
                TextView sostatus = view.findViewById(R.id.so_status);
                TextView url = view.findViewById(R.id.so_url);

                TextView sname = view.findViewById(R.id.so_s_name);
                TextView saddress = view.findViewById(R.id.so_s_fulladd);
                TextView scity = view.findViewById(R.id.so_s_city);
                TextView spin = view.findViewById(R.id.so_s_pin);
                TextView smobile = view.findViewById(R.id.so_s_mobile);
                TextView semail = view.findViewById(R.id.so_s_email);

                TextView ratethisproductt = view.findViewById(R.id.ratethisproduct);
                TextView raisequery = view.findViewById(R.id.raisequery);

                // Both charges arrive as strings and are converted to ints. For example, "40" and
                // "60" raise remote by 40 and timecharge by 60.
                remote = remote + Integer.parseInt(json.getString("pincode_charge"));
                timecharge = timecharge + Integer.parseInt(json.getString("delivery_time_charge"));

                otno.setText("Suborder I'd : " + json.getString("sub_order_no"));
                sodate.setText(json.getString("delivery_date"));

                // A product_type of "0" or "2" is shown as a time-slot delivery with its from–to
                // window. Any other value gets the courier wording instead.
                if (TextUtils.equals(json.getString("product_type"), "0") || TextUtils.equals(json.getString("product_type"), "2")) {
                    sotype.setText(json.getString("delivery_type"));
                    sotime.setText(json.getString("delivery_from_time") + "-" + json.getString("delivery_to_time"));
                    extra.setText("(Order will be delivered anytime between your time slot)");
                    extra.setTextSize(14);
                    extra.setVisibility(View.VISIBLE);
                } else {
                    sotype.setText("Courier Product");
                    sotype.setTextColor(getResources().getColor(R.color.green));
                    sotime.setText("This Product may deliver before or after this date");
                    sotime.setTextSize(14);
                }
                String status = json.getString("order_detail_status");
                Log.d("status", status);
                // Statuses are matched as exact lower-case strings. An unmatched status leaves the
                // layout's default text in place. Only "order delivered" makes the rate button
                // visible.
                if (TextUtils.equals(status, "order accepted")) {
                    sostatus.setText("Order Accepted");
                } else if (TextUtils.equals(status, "order process")) {
                    sostatus.setText("Order Process");
                } else if (TextUtils.equals(status, "order out for delivery")) {
                    sostatus.setText("Order Out for Delivery");
                } else if (TextUtils.equals(status, "order delivered")) {
                    sostatus.setText("Order Delivered");
                    ratethisproductt.setVisibility(View.VISIBLE);
                } else if (TextUtils.equals(status, "order canceled")) {
                    sostatus.setText("Order canceled");
                } else if (TextUtils.equals(status, "order pending")) {
                    sostatus.setText("Order Pending");
                }

                // org.json's getString turns a JSON null into the text "null", so any other value
                // means a review already exists; the button is then relabelled and disabled.
                if (!TextUtils.equals(json.getString("review"), "null")) {
                    ratethisproductt.setText("ALREADY RATED");
                    ratethisproductt.setEnabled(false);
                }

                // The link is hidden first and shown only when the string is non-empty.
                url.setVisibility(View.GONE);
                if (!TextUtils.equals(json.getString("tracking_link"), "")) {
                    url.setVisibility(View.VISIBLE);
                    url.setText(json.getString("tracking_link"));
                }

                // The listener is attached even when the link is hidden. It reads the view's text
                // at click time and opens it with whatever app handles ACTION_VIEW.
                url.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url.getText().toString()));
                        startActivity(i);
                    }
                });

                // obj is captured by the rate button's listener, which reads the city from it at
                // click time.
                JSONObject obj = json.getJSONObject("shipping_address");

                sname.setText(obj.getString("first_name") + " " + obj.getString("last_name"));
                saddress.setText(obj.getString("full_address"));
                scity.setText(obj.getString("city"));
                spin.setText(obj.getString("pincode"));
                smobile.setText(obj.getString("mobile_number"));
                semail.setText(obj.getString("email"));

                // A missing order_product array throws here and drops the whole card.
                JSONArray pro = json.getJSONArray("order_product");

                // A broken product entry is skipped, the rest of the sub-order is still shown
                for (int p = 0; p < pro.length(); p++) {
                    try {
                        JSONObject pobj = pro.getJSONObject(p);
                        LayoutInflater pinflater = getLayoutInflater();
                        View pview = pinflater.inflate(R.layout.selected_order_order_layout, null);

                        ImageView pimage = pview.findViewById(R.id.so_pimage);
                        TextView pname = pview.findViewById(R.id.so_pname);
                        TextView psize = pview.findViewById(R.id.so_psize);
                        TextView pflavour = pview.findViewById(R.id.so_pflavour);
                        TextView pmake = pview.findViewById(R.id.so_pmake);
                        TextView pqty = pview.findViewById(R.id.so_pqty);
                        TextView pprize = pview.findViewById(R.id.so_pprize);

                        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);
                        circularProgressDrawable.setStrokeWidth(5f);
                        circularProgressDrawable.setCenterRadius(30f);
                        circularProgressDrawable.start();

                        // Glide loads the image asynchronously and ties the load to this
                        // activity's lifecycle. It shows the spinning placeholder first, then a
                        // 10% thumbnail, then the full image.
                        Glide.with(this)
                                .load(pobj.getString("product_image"))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(circularProgressDrawable)
                                .thumbnail(0.10f)
                                .into(pimage);
                        // Each product adds quantity times unit price. For example, qty "2" at
                        // price "250" adds 500 to the subtotal.
                        subtotal = subtotal + ((Integer.parseInt(pobj.getString("product_qty")) * Integer.parseInt(pobj.getString("product_price"))));
                        pname.setText(pobj.getString("product_name"));
                        if (TextUtils.equals(pobj.getString("size"), "")) {
                            psize.setVisibility(View.GONE);
                        } else {
                            psize.setText(pobj.getString("size"));
                        }
                        if (TextUtils.equals(pobj.getString("flavour"), "")) {
                            pflavour.setVisibility(View.GONE);
                        } else {
                            pflavour.setText(pobj.getString("flavour"));
                        }
                        if (TextUtils.equals(pobj.getString("make_product"), "")) {
                            pmake.setVisibility(View.GONE);
                        } else {
                            pmake.setText(pobj.getString("make_product"));
                        }
                        pqty.setText("Qty : " + pobj.getString("product_qty"));
                        pprize.setText("₹" + pobj.getString("product_price"));

                        productll.addView(pview);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // A missing add_on_product array throws here too, so the card is not added,
                // although its products have already been summed.
                JSONArray addon = json.getJSONArray("add_on_product");

                for (int a = 0; a < addon.length(); a++) {
                    try {
                        JSONObject aobj = addon.getJSONObject(a);
                        LayoutInflater ainflater = getLayoutInflater();
                        View aview = ainflater.inflate(R.layout.selected_order_addon_layout, null);

                        ImageView aimage = aview.findViewById(R.id.so_addon_pimage);
                        TextView aname = aview.findViewById(R.id.so_addon_pname);
                        TextView aqty = aview.findViewById(R.id.so_addon_pqty);
                        TextView aprize = aview.findViewById(R.id.so_addon_pprize);

                        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);
                        circularProgressDrawable.setStrokeWidth(5f);
                        circularProgressDrawable.setCenterRadius(30f);
                        circularProgressDrawable.start();

                        // Add-ons are summed into the same subtotal as the products, using
                        // quantity times price.
                        subtotal = subtotal + (Integer.parseInt(aobj.getString("add_on_product_qty")) * Integer.parseInt(aobj.getString("add_on_product_price")));
                        Glide.with(this)
                                .load(aobj.getString("add_on_product_image"))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(circularProgressDrawable)
                                .thumbnail(0.10f)
                                .into(aimage);
                        aname.setText(aobj.getString("add_on_product_name"));
                        aqty.setText("Qty : " + aobj.getString("add_on_product_qty"));
                        aprize.setText("₹" + aobj.getString("add_on_product_price"));

                        addonll.addView(aview);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The sub-order id is read at click time from the captured JSON. The button itself
                // is passed along so the dialog can relabel it once the review succeeds.
                ratethisproductt.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            openrateDialog(json.getString("sub_order_id"),obj.getString("city"),ratethisproductt);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // The query screen receives both the order id and this card's sub-order id.
                raisequery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(getApplicationContext(), RaiseQueryActivity.class);
                            intent.putExtra("OID", oid);
                            intent.putExtra("SOID", json.getString("sub_order_id"));
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The card is appended only after every part of it has been parsed without a
                // JSONException.
                ll.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Checks that a star rating and some review text are present, then posts the review as JSON.
     * If the server answers with status "true", the button is relabelled and the dialog closes; in
     * every other case the dialog stays open so the user can try again.
     */
    public void openrateDialog(String suborderid, String city, TextView ratethisroduct){
        final Dialog dialog = new Dialog(this);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.give_review_dialog);

        RatingBar ratingBar = dialog.findViewById(R.id.ratingbaringivereview);
        EditText editText = dialog.findViewById(R.id.writeareview);
        TextView submitreview = dialog.findViewById(R.id.submitreview);

        submitreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rating of 0 means no star was chosen. Trimmed-empty text is rejected next, so
                // whitespace alone does not count as a review.
                if(ratingBar.getRating() ==0.0f){
                    Toast.makeText(getApplicationContext(),"Please select star",Toast.LENGTH_SHORT).show();
                }
                else if(TextUtils.equals(editText.getText().toString().trim(),"")){
                    Toast.makeText(getApplicationContext(),"Please write a review",Toast.LENGTH_SHORT).show();
                }
                else {
                    loadingDialog.show();

                    // The queue is made on the first submit that passes validation.
                    if (rQueue == null) rQueue = Volley.newRequestQueue(getApplicationContext());
                    // The cache is cleared on each submit, in addition to disabling caching on the
                    // request itself.
                    rQueue.getCache().clear();

                    String reviewurl = getResources().getString(R.string.api) + "review";

                    // The rating is sent as a float string, so four stars becomes "4.0". The city
                    // comes from the card's shipping address.
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("user_id", user.getUserId());
                    map.put("user_name", user.getFirstName() + " " + user.getLastName());
                    map.put("sub_order_id", suborderid);
                    map.put("rate", String.valueOf(ratingBar.getRating()));
                    map.put("review", editText.getText().toString().trim());
                    map.put("city",city);

                    // This Volley constructor uses POST because the JSON body is non-null.
                    rrequest_json = new JsonObjectRequest(reviewurl, new JSONObject(map), new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("login response", response.toString());
                            loadingDialog.dismiss();
                            try {
                                // Any other status closes only the loading dialog. A response with
                                // no "status" key throws and is just printed.
                                if (TextUtils.equals(response.getString("status"), "true")) {
                                    ratethisroduct.setText("ALREADY RATED");
                                    Toast.makeText(getApplicationContext(),"Your review submitted successfully",Toast.LENGTH_SHORT).show();
                                    dialog.dismiss();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A review is not sent again, not even after a timeout: the server
                            // may have stored it, and a second one would be a duplicate. The
                            // review dialog stays open.
                            Log.e("error " + String.valueOf(error.getNetworkTimeMs()), String.valueOf(error));
                            // The loading dialog is closed so the user can press submit again.
                            loadingDialog.dismiss();
                            Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
                        }
                    }) {

                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> headers = new HashMap<>();
                            UserLocalStore localStore = new UserLocalStore(getApplicationContext());
                            CurrentUser user = localStore.getLoggedInUser();
                            String token = user.getToken();
                            String credentials = "username:" + token;
                            String base64EncodedCredentials = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                            headers.put("Content-Type", "application/json");
                            headers.put("Authorization", base64EncodedCredentials);
                            return headers;
                        }

                    };
                    rrequest_json.setShouldCache(false);
                    // The timeout is in milliseconds.
                    int socketTimeout = 30000;
                    // One try of 30 s: Volley does not send the review again after a timeout
                    // either.
                    RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0.0f);
                    rrequest_json.setRetryPolicy(policy);
                    rQueue.add(rrequest_json);
                }
            }
        });
        // The dialog is built from its layout when openrateDialog runs; the listener above only
        // fires on each submit tap.
        dialog.create();
        dialog.show();
    }

    /**
     * Stopping the queues halts their dispatcher threads. rQueue is still null here if no review
     * was ever submitted.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (oQueue != null) oQueue.stop();
        if (rQueue != null) rQueue.stop();
    }
}
