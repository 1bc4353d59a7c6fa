/*
 * Runs the checkout step where each cart item gets a shipping address, a gift message, a quantity
 * and its add-ons, while running money totals are kept, coupons are applied and the finished order
 * goes to payment. onCreate picks one of four entry paths from the "from" extra (DD, AddOn,
 * CHECKOUT, HERE), parses the cart JSON and calls JSON_PARSE_DATA_AFTER_WEBCALL. That method
 * inflates one row per cart item into ddll and appends a matching entry to the order array. The
 * order array, the message lists, the per-item view lists and ddll's children all share the item
 * index, and listeners in each row update order, cartresponse and the totals in place. Leaving for
 * address selection or add-ons, or relaunching after a deletion, sends the current cartresponse
 * and an order snapshot, with saveMessages run first so typed messages travel with it.
 */
package com.caldemex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldemex.R;
import com.caldemex.model.AddonDdData;
import com.caldemex.model.AddressData;
import com.caldemex.model.CartData;
import com.caldemex.model.CurrentUser;
import com.caldemex.utils.LoadingDialog;
import com.caldemex.utils.UserLocalStore;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in instance fields that the anonymous listeners read and write. A change made in
 * one row (quantity, add-on, deletion) is therefore seen by the coupon dialog, the place-order
 * checks and the snapshots sent to other screens.
 */
public class DeliveryDetailsActivity extends AppCompatActivity {

    /**
     * cartresponse holds the cart JSON text with its "cart" array; quantity changes and deletions
     * rewrite it, so the cart screen and later screens see the edits. from selects the entry path
     * in onCreate, and pno and pin come from the intent on the DD and CHECKOUT paths only.
     */
    String cartresponse="",from="",pno="",pin="";
    /**
     * Shipping address fields read from intent extras on the DD and CHECKOUT paths; on the AddOn
     * and HERE paths they keep their empty start values.
     */
    String baddid="",bfname="",blname="",bmno="",bamno="",bemail="",bfadd="",bpin="",bcity="",bstate="",bcountry="",baddtype="";
    /**
     * Money totals in whole rupees as ints. subtotal sums price times quantity for items and
     * add-ons. shipping, pinshipping and timeshipping sum delivery_charge, pincode_charge and
     * delivery_time_charge once per delivery group. grandtotal is recomputed as subtotal +
     * shipping - discount wherever it is set.
     */
    int subtotal=0,discount=0,shipping=0,pinshipping=0,timeshipping=0,grandtotal=0;
    /**
     * bdiscountTv also acts as the button that opens the coupon dialog. applycoupon starts hidden
     * and becomes visible once a coupon is accepted.
     */
    TextView bsubtotalTv,bdiscountTv,bshippingTv,bpinshippingTv,bgrandtotalTv,applycoupon;
    /**
     * When this box is ticked at place-order time, sender_info_show is sent as the text "false".
     */
    CheckBox checkBox;
    /**
     * Sender details that place order validates and sends as sender_info; their start values come
     * from either the saved shipping contact or the user profile.
     */
    TextView bnameTv,bmobielTv,bemailTv;
    TextView placeorder;
    ImageView back;
    UserLocalStore userLocalStore;
    CurrentUser user;
    /**
     * The order being built: one JSON entry per cart item, appended in cart order, so entry i,
     * cart item i and ddll child i describe the same product. Listeners and place order read and
     * write it by that index.
     */
    JSONArray order=new JSONArray();
    LinearLayout remotell,ddll;
    /**
     * True when the cart has more than one item. It is sent as multi_product "yes" in every order
     * snapshot and, through preferences, hides the same-as-shipping checkbox.
     */
    Boolean multiple=false;

    /**
     * Message boxes and title views, one per row in build order, so saveMessages can copy box m
     * into order entry m.
     */
    List<EditText> allmsgList=new ArrayList<>();
    List<TextView> allmsgTitleList=new ArrayList<>();
    /**
     * Per-row address views (name, city, pincode, mobile) and layouts (no-address prompt, address
     * card, delivery block), kept by item index so a later row can fill the address of earlier
     * rows in its delivery group.
     */
    List<List<TextView>> addtvtvs=new ArrayList<>();
    List<List<LinearLayout>> addlllls=new ArrayList<>();

    /**
     * orderResposne is the order JSON text from the intent. newarray is its "order" array on the
     * DD path and is later pointed at order.
     */
    String orderResposne="";
    JSONArray newarray=null;
    /**
     * The "SAME" preferences file keeps the last shipping name, mobile and email, the
     * same-as-shipping choice and the multiple flag between launches.
     */
    SharedPreferences spsame;
    SharedPreferences.Editor editorsame;
    CheckBox samecheck;
    /**
     * cQueue and crequest carry the coupon lookup; cQueue is created anew on each apply press.
     */
    RequestQueue cQueue,mQueue;
    JsonObjectRequest crequest,request;
    /**
     * Code of the coupon currently counted in discount, or empty. Quantity changes, add-on changes
     * and deletions clear it together with discount.
     */
    String selectedCoupon="";

    /**
     * Shown while the coupon request runs; both the success and error listeners dismiss it.
     */
    LoadingDialog loadingDialog;



    /**
     * Logs a screen_view analytics event each time the screen comes to the front, so returning
     * from another screen counts as a new view too.
     */
    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle=new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME,"Delivery Details");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_details);

        // The editor is kept as a field so the checkbox listener, the CHECKOUT path and the
        // multiple flag write through the same editor.
        spsame=getSharedPreferences("SAME",MODE_PRIVATE);
        editorsame=spsame.edit();

        loadingDialog=new LoadingDialog(this);
        userLocalStore = new UserLocalStore(this);
        // user supplies the profile name, mobile and email for the sender fields and the user_id
        // that goes into every order snapshot.
        user = userLocalStore.getLoggedInUser();

        // The back arrow goes through onBackPressed, so it also returns to the cart with the
        // edited cartresponse.
        back=findViewById(R.id.backindd);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        placeorder=findViewById(R.id.placeorder);
        samecheck=findViewById(R.id.checkboxsame);
        bnameTv=findViewById(R.id.dd_b_name);
        bmobielTv=findViewById(R.id.dd_b_mobile);
        bemailTv=findViewById(R.id.dd_b_email);
        checkBox=findViewById(R.id.checkbox);


        // If the same-as-shipping choice was saved before, sender name and mobile come from the
        // saved shipping contact; otherwise from the logged-in profile. Email comes from the
        // profile in both cases.
        if (spsame.getBoolean("same",false)){
            bnameTv.setText(spsame.getString("name",""));
            bmobielTv.setText(spsame.getString("mno",""));
            bemailTv.setText(user.getEmail());
        }else {
            bnameTv.setText(user.getFirstName());
            bmobielTv.setText(user.getMobileNo());
            bemailTv.setText(user.getEmail());
        }

        // Ticking or unticking swaps the sender fields between the two sources at once and saves
        // the choice, so the next launch starts the same way.
        samecheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editorsame.putBoolean("same",isChecked);
                editorsame.apply();
                if (isChecked){
                    bnameTv.setText(spsame.getString("name",""));
                    bmobielTv.setText(spsame.getString("mno",""));
                    bemailTv.setText(user.getEmail());

                }else {
                    bnameTv.setText(user.getFirstName());
                    bmobielTv.setText(user.getMobileNo());
                    bemailTv.setText(user.getEmail());
                }
            }
        });

        bsubtotalTv=findViewById(R.id.dd_subtotal);
        bdiscountTv=findViewById(R.id.dd_discount);
        bshippingTv=findViewById(R.id.dd_shipping);
        bpinshippingTv=findViewById(R.id.dd_pinshipping);
        remotell=findViewById(R.id.dd_remotell);
        bgrandtotalTv=findViewById(R.id.dd_grandtotal);
        applycoupon=findViewById(R.id.dd_applycoupon);
        ddll=findViewById(R.id.ddll);

        // The from extra selects one of four setups below. Any other value, or none, builds no
        // rows and leaves every total at zero.
        Intent i=getIntent();
        cartresponse=i.getStringExtra("cartResponse");
        from=i.getStringExtra("from");
        // DD: the intent carries a chosen address, the item index pno and an order snapshot in
        // orderResponse. The address is written into that entry of the snapshot before the rows
        // are rebuilt from it.
        if (TextUtils.equals(from,"DD")){
            baddid=i.getStringExtra("aid");
            bfname=i.getStringExtra("afname");
            blname=i.getStringExtra("alname");
            bmno=i.getStringExtra("amno");
            bamno=i.getStringExtra("aamno");
            bemail=i.getStringExtra("aemail");
            bfadd=i.getStringExtra("afadd");
            bpin=i.getStringExtra("apin");
            bcity=i.getStringExtra("acity");
            bstate=i.getStringExtra("astate");
            bcountry=i.getStringExtra("acountry");
            baddtype=i.getStringExtra("atype");
            pin=i.getStringExtra("pin");
            pno=i.getStringExtra("pno");

            orderResposne=i.getStringExtra("orderResponse");
            try {

                JSONObject shippingAdd=new JSONObject();
                shippingAdd.put("first_name",bfname);
                shippingAdd.put("last_name",blname);
                shippingAdd.put("mobile_number",bmno);
                shippingAdd.put("alt_mobile_number",bamno);
                shippingAdd.put("email",bemail);
                shippingAdd.put("full_address",bfadd);
                shippingAdd.put("pincode",bpin);
                shippingAdd.put("city",bcity);
                shippingAdd.put("state",bstate);
                shippingAdd.put("country",bcountry);
                shippingAdd.put("address_type",baddtype);

                JSONObject jsonObject1=new JSONObject(orderResposne);


                newarray=jsonObject1.getJSONArray("order");

                // JSONArray.put(index, value) replaces the entry at pno, so the same entry object
                // gains shipping_address_id and then shipping_address. Example: pno "2" updates
                // the third item. pno must parse as an int that points at an existing entry.
                newarray.put(Integer.parseInt(pno),newarray.getJSONObject(Integer.parseInt(pno)).put("shipping_address_id",baddid));
                newarray.put(Integer.parseInt(pno),newarray.getJSONObject(Integer.parseInt(pno)).put("shipping_address",shippingAdd));

                jsonObject1.put("order",newarray);

                // The cart is parsed again from cartresponse; its length sets multiple before any
                // row is built.
                JSONObject jsonObject=new JSONObject(cartresponse);
                JSONArray cart=jsonObject.getJSONArray("cart");





                if (cart.length()>1){
                    multiple=true;
                }
                jsonObject1.put("order",newarray);

                // The patched array goes in as orderArray so rows show the addresses and messages
                // already chosen; addressArray is empty because the addresses come from the order
                // here.
                JSON_PARSE_DATA_AFTER_WEBCALL(cart,newarray,new JSONArray());


            } catch (JSONException e) {
                e.printStackTrace();
            }


        }else if (TextUtils.equals(from,"AddOn")){
            orderResposne=i.getStringExtra("orderResponse");

            try {
                JSONObject jsonObject=new JSONObject(cartresponse);
                JSONArray cart=jsonObject.getJSONArray("cart");
                if (cart.length()>1){
                    multiple=true;
                }

                JSONObject jsonObject1=new JSONObject(orderResposne);

                newarray=jsonObject1.getJSONArray("order");
                jsonObject1.put("order",newarray);

                JSON_PARSE_DATA_AFTER_WEBCALL(cart,newarray,new JSONArray());

                JSONObject jsonGiftObject=new JSONObject();
                if (multiple){
                    jsonGiftObject.put("multi_product","yes");
                }else{
                    jsonGiftObject.put("multi_product","");
                }

                jsonGiftObject.put("user_id",user.getUserId());
                jsonGiftObject.put("total_product_amount",String.valueOf(subtotal));
                jsonGiftObject.put("charge",String.valueOf(shipping));
                jsonGiftObject.put("total_amount",String.valueOf(subtotal+shipping));
                jsonGiftObject.put("discount_amount",String.valueOf(discount));
                if (!TextUtils.isEmpty(selectedCoupon)){
                    jsonGiftObject.put("coupon_code",selectedCoupon);
                }else {
                    jsonGiftObject.put("coupon_code","");
                }
                jsonGiftObject.put("total_order_amount",String.valueOf(grandtotal));
                newarray=order;
                jsonGiftObject.put("order",newarray);

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }else if (TextUtils.equals(from,"CHECKOUT")){

            try {
                JSONObject jsonObject=new JSONObject(cartresponse);
                JSONArray cart=jsonObject.getJSONArray("cart");
                if (cart.length()>1){
                    multiple=true;
                }


                baddid=i.getStringExtra("aid");
                bfname=i.getStringExtra("afname");
                blname=i.getStringExtra("alname");
                bmno=i.getStringExtra("amno");
                bamno=i.getStringExtra("aamno");
                bemail=i.getStringExtra("aemail");
                bfadd=i.getStringExtra("afadd");
                bpin=i.getStringExtra("apin");
                bcity=i.getStringExtra("acity");
                bstate=i.getStringExtra("astate");
                bcountry=i.getStringExtra("acountry");
                baddtype=i.getStringExtra("atype");
                pin=i.getStringExtra("pin");
                pno=i.getStringExtra("pno");

                // The shipping name, mobile and email are saved so that ticking samecheck, now or
                // on a later launch, offers them as sender details.
                editorsame.putString("name",bfname);
                editorsame.putString("mno",bmno);
                editorsame.putString("email",bemail);
                editorsame.apply();

                JSONObject shippingAdd=new JSONObject();
                shippingAdd.put("address_id",baddid);
                shippingAdd.put("first_name",bfname);
                shippingAdd.put("last_name",blname);
                shippingAdd.put("mobile_number",bmno);
                shippingAdd.put("alt_mobile_number",bamno);
                shippingAdd.put("email",bemail);
                shippingAdd.put("full_address",bfadd);
                shippingAdd.put("pincode",bpin);
                shippingAdd.put("city",bcity);
                shippingAdd.put("state",bstate);
                shippingAdd.put("country",bcountry);
                shippingAdd.put("address_type",baddtype);

                // A one-element array; the builder compares its pincode with each item's pincode.
                JSONArray addressArray=new JSONArray();
                addressArray.put(shippingAdd);
                // newarray is still null in this branch. That is only acceptable because the
                // builder reads orderArray just for DD, AddOn and HERE; CHECKOUT takes addresses
                // from addressArray instead.
                JSON_PARSE_DATA_AFTER_WEBCALL(cart,newarray,addressArray);

                JSONObject jsonGiftObject=new JSONObject();
                if (multiple){
                    jsonGiftObject.put("multi_product","yes");
                }else{
                    jsonGiftObject.put("multi_product","");
                }

                jsonGiftObject.put("user_id",user.getUserId());
                jsonGiftObject.put("total_product_amount",String.valueOf(subtotal));
                jsonGiftObject.put("charge",String.valueOf(shipping));
                jsonGiftObject.put("total_amount",String.valueOf(subtotal+shipping));
                jsonGiftObject.put("discount_amount",String.valueOf(discount));
                if (!TextUtils.isEmpty(selectedCoupon)){
                    jsonGiftObject.put("coupon_code",selectedCoupon);
                }else {
                    jsonGiftObject.put("coupon_code","");
                }

                jsonGiftObject.put("total_order_amount",String.valueOf(grandtotal));
                newarray=order;
                jsonGiftObject.put("order",newarray);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else if (TextUtils.equals(from,"HERE")){
            orderResposne=i.getStringExtra("orderResponse");

            try {
                JSONObject jsonObject=new JSONObject(cartresponse);
                JSONArray cart=jsonObject.getJSONArray("cart");
                if (cart.length()>1){
                    multiple=true;
                }

                JSONObject jsonObject1=new JSONObject(orderResposne);

                newarray=jsonObject1.getJSONArray("order");
                jsonObject1.put("order",newarray);

                JSON_PARSE_DATA_AFTER_WEBCALL(cart,newarray,new JSONArray());

                JSONObject jsonGiftObject=new JSONObject();
                if (multiple){
                    jsonGiftObject.put("multi_product","yes");
                }else{
                    jsonGiftObject.put("multi_product","");
                }

                jsonGiftObject.put("user_id",user.getUserId());
                jsonGiftObject.put("total_product_amount",String.valueOf(subtotal));
                jsonGiftObject.put("charge",String.valueOf(shipping));
                jsonGiftObject.put("total_amount",String.valueOf(subtotal+shipping));
                jsonGiftObject.put("discount_amount",String.valueOf(discount));
                if (!TextUtils.isEmpty(selectedCoupon)){
                    jsonGiftObject.put("coupon_code",selectedCoupon);
                }else {
                    jsonGiftObject.put("coupon_code","");
                }
                jsonGiftObject.put("total_order_amount",String.valueOf(grandtotal));
                newarray=order;
                jsonGiftObject.put("order",newarray);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // apply() updates the in-memory preferences at once, so the read just below already sees
        // this launch's value. With more than one item the same-as-shipping option is hidden.
        editorsame.putBoolean("multiple",multiple);
        editorsame.apply();
        if (spsame.getBoolean("multiple",false)){
            samecheck.setVisibility(View.GONE);
        }

       // Hidden until a coupon is accepted in the dialog below.
       applycoupon.setVisibility(View.GONE);

        // Tapping the discount row opens a coupon dialog. Each apply press makes one GET request
        // and, on success, recomputes discount and every summary row from the current fields.
        bdiscountTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Dialog dialog= new Dialog(DeliveryDetailsActivity.this);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.apply_coupon_layout);
                EditText couponText=dialog.findViewById(R.id.couponcoeEt);
                Button apply=dialog.findViewById(R.id.couponsubmit);
                TextView msg=dialog.findViewById(R.id.cmsg);

                apply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // An empty or all-space code is refused on the spot and no request is
                        // made.
                        if (TextUtils.equals(couponText.getText().toString().trim(),"")){
                            couponText.setError("Enter coupon code");
                        }else {
                            loadingDialog.show();
                            msg.setText("");
                            // A fresh queue with its cache cleared, plus caching turned off on the
                            // request, so each press asks the server again.
                            cQueue = Volley.newRequestQueue(getApplicationContext());

                            cQueue.getCache().clear();
                            // Uri.encode keeps spaces, slashes or other reserved characters in the
                            // typed code from changing the request path.
                            String URL = getResources().getString(R.string.api) + "cart/coupon/" + Uri.encode(couponText.getText().toString().trim());
                            crequest = new JsonObjectRequest(Request.Method.GET, URL, null, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {

                                    try {
                                        JSONObject couponObject=response.getJSONObject("coupon");
                                        // The coupon's minimum and cap arrive as strings and must
                                        // parse as ints. A missing coupon object or field falls to
                                        // the catch below, which shows the server's message
                                        // instead.
                                        int min=Integer.parseInt(couponObject.getString("min_on_order"));
                                        int maxdis=Integer.parseInt(couponObject.getString("max_discount"));
                                        // The minimum is compared with subtotal alone, so shipping
                                        // and pincode charges do not count towards it.
                                        if (min<=subtotal){
                                            if (TextUtils.equals(couponObject.getString("coupon_type"),"P")){
                                                // Percent coupons use integer division and then the
                                                // cap. Example: 10 percent of a 1250 subtotal is
                                                // 125; with max_discount 100 the discount is 100 and
                                                // the grand total is 1250 + shipping - 100.
                                                int percent = (Integer.parseInt(couponObject.getString("coupon_discount")) * subtotal) / 100;
                                                discount = Math.min(percent, maxdis);
                                                grandtotal = subtotal + shipping - discount;
                                                bsubtotalTv.setText("₹" + String.valueOf(subtotal));
                                                // A computed discount of 0 leaves no coupon
                                                // selected, so later snapshots and the order carry
                                                // an empty coupon_code.
                                                if (discount == 0) {
                                                    bdiscountTv.setText("Add Coupon");
                                                    selectedCoupon = "";
                                                } else {
                                                    bdiscountTv.setText("₹" + String.valueOf(discount));
                                                    selectedCoupon=couponText.getText().toString().trim();
                                                }
                                                // The shipping row shows timeshipping, and the
                                                // remote-area row appears only when pinshipping is
                                                // non-zero.
                                                if (timeshipping == 0) {
                                                    bshippingTv.setText("Free");
                                                } else {
                                                    bshippingTv.setText("₹" + String.valueOf(timeshipping));
                                                }
                                                if (pinshipping == 0) {
                                                    bpinshippingTv.setText("Free");
                                                    remotell.setVisibility(View.GONE);
                                                } else {
                                                    bpinshippingTv.setText("₹" + String.valueOf(pinshipping));
                                                    remotell.setVisibility(View.VISIBLE);
                                                }
                                                bgrandtotalTv.setText("₹" + String.valueOf(grandtotal));
                                            }else {
                                                // Flat coupons read coupon_amount and are still
                                                // capped by max_discount. Example: amount 200 with a
                                                // cap of 150 gives a discount of 150.
                                                int amount = Integer.parseInt(couponObject.getString("coupon_amount"));
                                                discount = Math.min(amount, maxdis);
                                                grandtotal = subtotal + shipping - discount;
                                                bsubtotalTv.setText("₹" + String.valueOf(subtotal));
                                                if (discount == 0) {
                                                    bdiscountTv.setText("Add Coupon");
                                                    selectedCoupon = "";
                                                } else {
                                                    bdiscountTv.setText("₹" + String.valueOf(discount));
                                                    selectedCoupon=couponText.getText().toString().trim();
                                                }
                                                if (timeshipping == 0) {
                                                    bshippingTv.setText("Free");
                                                } else {
                                                    bshippingTv.setText("₹" + String.valueOf(timeshipping));
                                                }
                                                if (pinshipping == 0) {
                                                    bpinshippingTv.setText("Free");
                                                    remotell.setVisibility(View.GONE);
                                                } else {
                                                    remotell.setVisibility(View.VISIBLE);
                                                    bpinshippingTv.setText("₹" + String.valueOf(pinshipping));
                                                }
                                                bgrandtotalTv.setText("₹" + String.valueOf(grandtotal));
                                            }

                                            // The dialog closes only on this success path; a
                                            // too-small order or an error keeps it open with the
                                            // reason in msg.
                                            applycoupon.setText("Coupon code applied");
                                            applycoupon.setVisibility(View.VISIBLE);
                                            dialog.dismiss();


                                        }else {
                                            // Example: min_on_order 999 with a subtotal of 800
                                            // lands here and shows the 999 minimum; discount and
                                            // totals stay as they were.
                                            msg.setText("Minimum order amount value to use this coupon is ₹"+String.valueOf(min));

                                        }

                                    } catch (JSONException e) {
                                        // A body without the coupon fields is treated as a refusal
                                        // whose "message" is shown in the dialog; if that key is
                                        // missing too, msg stays blank.
                                        e.printStackTrace();
                                        try {
                                            msg.setText(response.getString("message"));

                                        } catch (JSONException jsonException) {
                                            jsonException.printStackTrace();
                                        }

                                    }

                                    // Reached after both the success path and the JSON-error path,
                                    // so the loading dialog closes after a response in either
                                    // case.
                                    loadingDialog.dismiss();

                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                    Log.e("**VolleyError", "error" + error.getMessage());
                                    loadingDialog.dismiss();
                                    // Volley routes HTTP error codes here. When the body is JSON
                                    // with a "message", it is shown; otherwise msg stays blank
                                    // after being cleared on the press.
                                    NetworkResponse response = error.networkResponse;
                                    if (response != null && response.data != null) {
                                        try {
                                            // Show the server's error message
                                            String res = new String(response.data);
                                            JSONObject jsonError = new JSONObject(res);
                                            String errorMessage = jsonError.getString("message");
                                            msg.setText(errorMessage);
                                        } catch (JSONException e1) {
                                        }
                                    }
                                }
                            });
                            crequest.setShouldCache(false);
                            cQueue.add(crequest);


                        }
                    }
                });


                dialog.create();
                dialog.show();

            }
        });

        // Place order runs three gates in turn: every cart item must have a shipping address, then
        // the sender fields must be valid, and only then is the order JSON built and handed to
        // PaymentOptionActivity.
        placeorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {




                // cartresponse is parsed on each press, so deletions and quantity edits made since
                // the screen opened are seen.
                try {
                    JSONObject jsonObject=new JSONObject(cartresponse);
                    JSONArray cart=jsonObject.getJSONArray("cart");

                    // The cart index doubles as the order index. An entry whose shipping_address
                    // is still the empty object "{}" stops the press with a prompt.
                    for (int i = 0; i < cart.length(); i++) {

                        try {

                            JSONObject shippingaddressobj=order.getJSONObject(i).getJSONObject("shipping_address");
                            if (TextUtils.equals(shippingaddressobj.toString(),"{}")){
                                Toast.makeText(getApplicationContext(), "Please select shipping address", Toast.LENGTH_SHORT).show();
                                return;
                            }

                        }catch (NullPointerException e) {
                            Toast.makeText(getApplicationContext(), "Please select shipping address", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Checks run in order and stop at the first failure, which marks the field with an
                // error and shows a toast.
                if (TextUtils.equals(bnameTv.getText().toString().trim(),"")){
                    bnameTv.setError("Sender name required...");
                    Toast.makeText(getApplicationContext(), "Please enter sender's name", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.equals(bmobielTv.getText().toString().trim(),"")){
                    bmobielTv.setError("Mobile number required...");
                    Toast.makeText(getApplicationContext(), "Please enter sender's mobile number", Toast.LENGTH_SHORT).show();
                }else if (TextUtils.equals(String.valueOf(bmobielTv.getText().toString().trim().charAt(0)),"0")){
                    bmobielTv.setError("Invalid Mobile number...");
                    Toast.makeText(getApplicationContext(), "Invalid Mobile number", Toast.LENGTH_SHORT).show();
                }else if (TextUtils.equals(String.valueOf(bmobielTv.getText().toString().trim().charAt(0)),"+")){
                    bmobielTv.setError("Invalid Mobile number...");
                    Toast.makeText(getApplicationContext(), "Invalid Mobile number", Toast.LENGTH_SHORT).show();
                }else if (bmobielTv.getText().toString().trim().length()!=10){
                    bmobielTv.setError("Invalid Mobile number...");
                    Toast.makeText(getApplicationContext(), "Please enter correct Mobile number", Toast.LENGTH_SHORT).show();
                }else if (TextUtils.equals(bemailTv.getText().toString().trim(),"")){
                    bemailTv.setError("Email address required...");
                    Toast.makeText(getApplicationContext(), "Please enter sender's email address", Toast.LENGTH_SHORT).show();
                }else if (!Patterns.EMAIL_ADDRESS.matcher(bemailTv.getText().toString().trim()).matches()){
                    bemailTv.setError("Invalid email address...");
                    Toast.makeText(getApplicationContext(), "Please enter valid email address", Toast.LENGTH_SHORT).show();
                }else {
                    // Cash on delivery is offered only if no cart item has cod "Off"; one such
                    // item turns it off for the whole order.
                    Boolean iscodcart=true;
                    try {
                        JSONObject jsonObject=new JSONObject(cartresponse);
                        JSONArray cart=jsonObject.getJSONArray("cart");
                        for (int i = 0; i < cart.length(); i++) {
                            if (TextUtils.equals(cart.getJSONObject(i).getString("cod"),"Off")){
                                iscodcart=false;
                            }
                        }
                        // Copies the current message boxes into order first, so text typed since
                        // the rows were built is sent.
                        saveMessages();

                        // Totals are read from the fields as they stand; selectedCoupon is empty
                        // if a quantity, add-on or deletion change came after the coupon was
                        // applied.
                        JSONObject jsonGiftObject=new JSONObject();
                        if (multiple){
                            jsonGiftObject.put("multi_product","yes");
                        }else{
                            jsonGiftObject.put("multi_product","");
                        }

                        jsonGiftObject.put("user_id",user.getUserId());
                        jsonGiftObject.put("total_product_amount",String.valueOf(subtotal));
                        jsonGiftObject.put("charge",String.valueOf(shipping));
                        jsonGiftObject.put("total_amount",String.valueOf(subtotal+shipping));
                        jsonGiftObject.put("discount_amount",String.valueOf(discount));
                        if (!TextUtils.isEmpty(selectedCoupon)){
                            jsonGiftObject.put("coupon_code",selectedCoupon);
                        }else {
                            jsonGiftObject.put("coupon_code","");
                        }
                        jsonGiftObject.put("total_order_amount",String.valueOf(grandtotal));
                        jsonGiftObject.put("order",order);

                        JSONObject sender_info=new JSONObject();
                        sender_info.put("full_name",bnameTv.getText().toString().trim());
                        sender_info.put("mobile_number",bmobielTv.getText().toString().trim());
                        sender_info.put("email",bemailTv.getText().toString().trim());
                        // Ticked means the sender's details are not to be shown to the recipient,
                        // so the flag is sent inverted as text.
                        if (checkBox.isChecked()){
                            sender_info.put("sender_info_show","false");
                        }else {
                            sender_info.put("sender_info_show","true");
                        }

                        jsonGiftObject.put("sender_info",sender_info);

                        // The payment screen gets the full order text as ORDER, the cart's
                        // min_order_amt_cod value as MIN and the COD flag. If the cart JSON lacks
                        // min_order_amt_cod, getString throws and the press ends in the catch
                        // without opening payment.
                        Intent i=new Intent(getApplicationContext(),PaymentOptionActivity.class);
                        i.putExtra("ORDER",jsonGiftObject.toString());
                        i.putExtra("MIN",jsonObject.getString("min_order_amt_cod"));
                        i.putExtra("COD",iscodcart);
                        startActivity(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /** Each order line takes the gift message and title as they stand in its boxes now. */
    private void saveMessages() throws JSONException {
        // Index m ties order entry m to the m-th message box and title; the boxes are added in the
        // same loop that appends order entries, and in the same order. Trimmed text replaces
        // whatever message the entry held before.
        for (int m = 0; m < order.length(); m++) {
            order.getJSONObject(m).put("message", allmsgList.get(m).getText().toString().trim());
            order.getJSONObject(m).put("message_title", allmsgTitleList.get(m).getText().toString().trim());
        }
    }

    /**
     * Builds the item rows and the order array from the cart array. orderArray supplies already
     * chosen addresses and messages on the DD, AddOn and HERE paths; addressArray supplies
     * addresses to match by pincode on the CHECKOUT path. It adds to subtotal, shipping,
     * pinshipping and timeshipping instead of resetting them, so it is meant to run once per
     * activity instance, from onCreate.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALL(JSONArray array,JSONArray orderArray,JSONArray addressArray)
    {


        // Scratch strings reused by both passes over the cart; each item overwrites all of them
        // before they are used.
        String cartid="",pincode="",productid="",uploadphoto="",productname="",productprice="",productqty="",producttype="",size="" ,flavour="",makeproduct="",deliverydate="",deliverycharge="",productimage="",delivery="",dfrom="",dto="",deliverytimeid="",pincodecharge="",deliverytimecharge="",message="",msglimit="",userMessgae="";

        List<String> pincodelist=new ArrayList<>();
        // First pass builds one grouping key per item from pincode, delivery type, date and time
        // window. pincodelist needs one key per cart item, or lastOfGroup and firstOfGroup stop lining up with
        // array.
        for (int i = 0; i < array.length(); i++) {

            JSONObject jsonObject;
            try {
                jsonObject = array.getJSONObject(i);
                cartid = jsonObject.getString("cart_id");
                pincode = jsonObject.getString("pincode");
                productid = jsonObject.getString("product_id");
                uploadphoto = jsonObject.getString("upload_photo");
                productname = jsonObject.getString("product_name");
                message = jsonObject.getString("message");
                msglimit= jsonObject.getString("message_char_limit");
                userMessgae= jsonObject.getString("user_message");
                productprice = jsonObject.getString("product_price");
                productqty = jsonObject.getString("product_qty");
                producttype = jsonObject.getString("product_type");
                size = jsonObject.getString("size");
                flavour = jsonObject.getString("flavour");
                makeproduct = jsonObject.getString("make_product");
                deliverydate = jsonObject.getString("delivery_date");
                deliverycharge = jsonObject.getString("delivery_charge");
                productimage = jsonObject.getString("product_image");
                delivery = jsonObject.getString("delivery");
                dfrom = jsonObject.getString("delivery_from_time");
                dto = jsonObject.getString("delivery_to_time");
                JSONArray addonArr = jsonObject.getJSONArray("add_on_product");
                deliverytimeid = jsonObject.getString("delivery_time_id");
                pincodecharge = jsonObject.getString("pincode_charge");
                deliverytimecharge = jsonObject.getString("delivery_time_charge");

                // In this first pass CartData is only used to build the grouping key.
                CartData cartData=new CartData(cartid,pincode,productid,uploadphoto,productname,message,msglimit,userMessgae,productprice,productqty,producttype,size,flavour,makeproduct,deliverydate,deliverycharge,productimage,delivery,dfrom,dto,addonArr,deliverytimeid,pincodecharge,deliverytimecharge);

                pincodelist.add(cartData.getPincode()+cartData.getDelivery()+cartData.getdDate()+cartData.getDfrom()+cartData.getdTo());

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // "0" when the next item has the same delivery slot, so only the last item of a group shows delivery details
        List<String> lastOfGroup=new ArrayList<>();
        // An item gets "0" when the next item has the same key, so delivery details and charges
        // appear once per run of adjacent items. Example: keys A, A, B give lastOfGroup = 0, 1, 1 and
        // firstOfGroup = 1, 0, 1. Only neighbours group, so A, B, A forms three groups.
        for (int i=0;i<pincodelist.size()-1;i++){

            if (TextUtils.equals(pincodelist.get(i),pincodelist.get(i+1))){
                lastOfGroup.add("0");
            }else {
                lastOfGroup.add("1");
            }
        }
        // The last item always closes its group.
        lastOfGroup.add("1");

        // "0" when the previous item has the same delivery slot, so only the first item of a group gets a gift header
        List<String> firstOfGroup=new ArrayList<>();
        // The first item always opens a group.
        firstOfGroup.add("1");
        for (int i=1;i<pincodelist.size();i++){

            if (TextUtils.equals(pincodelist.get(i),pincodelist.get(i-1))){
                firstOfGroup.add("0");
            }else {
                firstOfGroup.add("1");
            }
        }

        // Gift headers are numbered by group. Example: keys A, A, B give GIFT 1 on the first row,
        // no header on the second and GIFT 2 on the third.
        int gistno=1;
       for (int i = 0; i < array.length(); i++) {

            // This item's order entry. It is appended to order after the try block, so order gains
            // one entry per cart item even if the item's JSON fails partway.
            JSONObject jsonObject=new JSONObject();
            // The item's index at build time; every row listener uses it to reach the matching
            // entry in order, in the cart JSON and in ddll.
            final int finalI = i;
            try {
                JSONObject jsonObject1 = array.getJSONObject(i);
                cartid = jsonObject1.getString("cart_id");
                pincode = jsonObject1.getString("pincode");
                productid = jsonObject1.getString("product_id");
                uploadphoto = jsonObject1.getString("upload_photo");
                productname = jsonObject1.getString("product_name");
                message = jsonObject1.getString("message");
                msglimit= jsonObject1.getString("message_char_limit");
                userMessgae= jsonObject1.getString("user_message");
                productprice = jsonObject1.getString("product_price");
                productqty = jsonObject1.getString("product_qty");
                producttype = jsonObject1.getString("product_type");
                size = jsonObject1.getString("size");
                flavour = jsonObject1.getString("flavour");
                makeproduct = jsonObject1.getString("make_product");
                deliverydate = jsonObject1.getString("delivery_date");
                deliverycharge = jsonObject1.getString("delivery_charge");
                productimage = jsonObject1.getString("product_image");
                delivery = jsonObject1.getString("delivery");
                dfrom = jsonObject1.getString("delivery_from_time");
                dto = jsonObject1.getString("delivery_to_time");
                JSONArray addonArr = jsonObject1.getJSONArray("add_on_product");
                deliverytimeid = jsonObject1.getString("delivery_time_id");
                pincodecharge = jsonObject1.getString("pincode_charge");
                deliverytimecharge = jsonObject1.getString("delivery_time_charge");

                CartData cartData=new CartData(cartid,pincode,productid,uploadphoto,productname,message,msglimit,userMessgae,productprice,productqty,producttype,size,flavour,makeproduct,deliverydate,deliverycharge,productimage,delivery,dfrom,dto,addonArr,deliverytimeid,pincodecharge,deliverytimecharge);


                // Inflated without a parent; it is added to ddll near the end of this item, after
                // its listeners are wired.
                View l=getLayoutInflater().inflate(R.layout.dd_layout,null);
                ImageView pImage=l.findViewById(R.id.dd_pimage);
                TextView pName=l.findViewById(R.id.dd_pname);
                TextView pSize=l.findViewById(R.id.dd_psize);
                TextView pFlavour=l.findViewById(R.id.dd_pflavour);
                TextView pMake=l.findViewById(R.id.dd_pmake);
                TextView pPrize=l.findViewById(R.id.dd_pprize);
                TextView date=l.findViewById(R.id.dd_date);
                TextView type=l.findViewById(R.id.dd_type);
                TextView time=l.findViewById(R.id.dd_time);
                LinearLayout addonll=l.findViewById(R.id.dd_addonll);

                TextView makeit=l.findViewById(R.id.dd_makeit);

                LinearLayout ns = l.findViewById(R.id.dd_noshippingdetail);
                LinearLayout ss = l.findViewById(R.id.dd_shippingdetall);

                TextView sname = l.findViewById(R.id.dd_s_name);
                TextView sadd = l.findViewById(R.id.dd_s_city);
                TextView spin = l.findViewById(R.id.dd_s_pin);
                TextView snumber = l.findViewById(R.id.dd_s_mobile);
                TextView editadd = l.findViewById(R.id.dd_s_editadd);

                ImageView pdelete=l.findViewById(R.id.dd_pdelete);
                Spinner spinner=l.findViewById(R.id.dd_spinner);

                LinearLayout giftll=l.findViewById(R.id.giftllindd);
                TextView gifttv=l.findViewById(R.id.gifttvindd);
                LinearLayout deliveryll=l.findViewById(R.id.deliveryllindd);

                // Charges are counted only on the last item of a group, so adjacent items sharing
                // pincode, type, date and window pay them once. Example: two such items with
                // delivery_charge 50 add 50 to shipping, not 100. The delivery block likewise
                // shows only on the group's last row.
                if (TextUtils.equals(lastOfGroup.get(i),"0")){
                    deliveryll.setVisibility(View.GONE);
                }else {
                    shipping+=Integer.parseInt(cartData.getdCharge());
                    pinshipping+=Integer.parseInt(cartData.getPinCharge());

                    timeshipping+=Integer.parseInt(cartData.getTimeCharge());
                }

                // Example: price 499 and quantity 2 add 998. Price and quantity must parse as
                // ints.
                subtotal += Integer.parseInt(cartData.getpPrize()) * Integer.parseInt(cartData.getpQty());

                // One-element array so the spinner listener can change it; it holds the quantity
                // currently counted in subtotal.
                final int[] oldqty = {Integer.parseInt(cartData.getpQty())};

                if (TextUtils.equals(firstOfGroup.get(i),"0")){
                    giftll.setVisibility(View.GONE);
                }else {
                    gifttv.setText("GIFT "+gistno);
                    gistno++;
                }

                // Stored in index order so the back-fill below can reach an earlier row k through
                // addtvtvs.get(k).
                List<TextView> d=new ArrayList<>();
                d.add(sname);
                d.add(sadd);
                d.add(spin);
                d.add(snumber);
                addtvtvs.add(d);

                // Position inside each list matters: 0 is the no-address prompt, 1 the address
                // card, 2 the delivery block.
                List<LinearLayout> s=new ArrayList<>();
                s.add(ns);
                s.add(ss);
                s.add(deliveryll);
                addlllls.add(s);


                // Shipping address already chosen for this item
                if (TextUtils.equals(from,"DD") || TextUtils.equals(from,"AddOn") || TextUtils.equals(from,"HERE")){

                    try {

                        // A missing entry or shipping_address throws JSONException, which the
                        // outer catch for this item handles.
                        JSONObject shippingaddressobj=orderArray.getJSONObject(i).getJSONObject("shipping_address");

                        // The empty object "{}" marks an item without an address; then the prompt
                        // stays and the card stays hidden.
                        if (!TextUtils.equals(shippingaddressobj.toString(),"{}")){
                            ns.setVisibility(View.GONE);
                            ss.setVisibility(View.VISIBLE);

                            sname.setText(orderArray.getJSONObject(i).getJSONObject("shipping_address").getString("first_name")+" "+orderArray.getJSONObject(i).getJSONObject("shipping_address").getString("last_name"));
                            sadd.setText(orderArray.getJSONObject(i).getJSONObject("shipping_address").getString("city"));
                            spin.setText(orderArray.getJSONObject(i).getJSONObject("shipping_address").getString("pincode"));
                            snumber.setText(orderArray.getJSONObject(i).getJSONObject("shipping_address").getString("mobile_number"));

                            // Walks back over earlier items of the same delivery group (lastOfGroup "0")
                            // and gives them this address, stopping at the first item that closes
                            // an earlier group. order already holds entries 0..i-1 here because
                            // each iteration appends at its end; entry i is not in order yet.
                            if (i!=0){
                                // Earlier items of the same delivery group share this address
                                for (int k = i-1; k>=0; k--) {
                                    if (TextUtils.equals(lastOfGroup.get(k),"0")){
                                        addlllls.get(k).get(0).setVisibility(View.GONE);
                                        addlllls.get(k).get(1).setVisibility(View.VISIBLE);
                                        addtvtvs.get(k).get(0).setText(orderArray.getJSONObject(i).getJSONObject("shipping_address").getString("first_name")+" "+orderArray.getJSONObject(i).getJSONObject("shipping_address").getString("last_name"));
                                        addtvtvs.get(k).get(1).setText(orderArray.getJSONObject(i).getJSONObject("shipping_address").getString("city"));
                                        addtvtvs.get(k).get(2).setText(orderArray.getJSONObject(i).getJSONObject("shipping_address").getString("pincode"));
                                        addtvtvs.get(k).get(3).setText(orderArray.getJSONObject(i).getJSONObject("shipping_address").getString("mobile_number"));
                                        // Earlier entry k gets the same shipping_address_id and
                                        // the same address object, so place order finds an address
                                        // on every item of the group.
                                        order.put(k,order.getJSONObject(k).put("shipping_address_id",orderArray.getJSONObject(i).getString("shipping_address_id")));
                                        order.put(k,order.getJSONObject(k).put("shipping_address",orderArray.getJSONObject(i).getJSONObject("shipping_address")));
                                    }else {
                                        break;
                                    }
                                }
                            }

                        }

                    }catch (NullPointerException e){
                        e.printStackTrace();
                    }
                }


                // Gift message
                String mx = cartData.getMsgLimit();
                // mx is the character limit as text and msgtit is the title text from CartData;
                // both are checked below before mx is parsed.
                String msgtit = cartData.getMsgTitle();
                LinearLayout messagell=l.findViewById(R.id.dd_msgll);
                TextView msgtitle=l.findViewById(R.id.dd_msg_title);
                EditText msgtext=l.findViewById(R.id.dd_msgtext);
                TextView msgcounter=l.findViewById(R.id.dd_msgcounter);
                ImageView msgseperator=l.findViewById(R.id.msgseperator);

                // Tapping the empty-address prompt saves messages, snapshots totals and order, and
                // opens address selection for this item. pno carries finalI and pin the item's
                // pincode; onCreate's DD branch reads pno to patch that entry.
                ns.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        JSONObject jsonObject=new JSONObject();
                        try {
                            if (multiple){
                                jsonObject.put("multi_product","yes");
                            }else{
                                jsonObject.put("multi_product","");
                            }

                            jsonObject.put("user_id",user.getUserId());
                            jsonObject.put("total_product_amount",String.valueOf(subtotal));
                            jsonObject.put("charge",String.valueOf(shipping));
                            jsonObject.put("total_amount",String.valueOf(subtotal+shipping));
                            jsonObject.put("discount_amount",String.valueOf(discount));
                            if (!TextUtils.isEmpty(selectedCoupon)){
                                jsonObject.put("coupon_code",selectedCoupon);
                            }else {
                                jsonObject.put("coupon_code","");
                            }

                            jsonObject.put("total_order_amount",String.valueOf(grandtotal));

                            // saveMessages runs before order is put into the snapshot, so the
                            // snapshot carries the messages typed so far and a rebuild from it
                            // restores them.
                            saveMessages();
                            jsonObject.put("order",order);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Intent i=new Intent(getApplicationContext(), SelectAddressActivity.class);
                        i.putExtra("from","DD");
                        i.putExtra("pno",String.valueOf(finalI));
                        i.putExtra("pin",cartData.getPincode());
                        i.putExtra("cartResponse",cartresponse);
                        i.putExtra("orderResponse",jsonObject.toString());
                        startActivity(i);



                    }
                });

                // The edit link on the address card goes through the same flow as the prompt
                // above, with the same extras, so an address can be replaced.
                editadd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        JSONObject jsonObject=new JSONObject();
                        try {
                            if (multiple){
                                jsonObject.put("multi_product","yes");
                            }else{
                                jsonObject.put("multi_product","");
                            }

                            jsonObject.put("user_id",user.getUserId());
                            jsonObject.put("total_product_amount",String.valueOf(subtotal));
                            jsonObject.put("charge",String.valueOf(shipping));
                            jsonObject.put("total_amount",String.valueOf(subtotal+shipping));
                            jsonObject.put("discount_amount",String.valueOf(discount));
                            if (!TextUtils.isEmpty(selectedCoupon)){
                                jsonObject.put("coupon_code",selectedCoupon);
                            }else {
                                jsonObject.put("coupon_code","");
                            }
                            jsonObject.put("total_order_amount",String.valueOf(grandtotal));

                            saveMessages();
                            jsonObject.put("order",order);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Intent i=new Intent(getApplicationContext(), SelectAddressActivity.class);
                        i.putExtra("from","DD");
                        i.putExtra("pno",String.valueOf(finalI));
                        i.putExtra("pin",cartData.getPincode());
                        i.putExtra("cartResponse",cartresponse);
                        i.putExtra("orderResponse",jsonObject.toString());
                        startActivity(i);



                    }
                });

                // Added before the hide rules below, so each row that gets this far has a box at
                // its own index even when its message area is hidden.
                allmsgList.add(msgtext);
                allmsgTitleList.add(msgtitle);


                // A blank or literal "null" title hides the message area and sets the limit to 0.
                if (TextUtils.equals(msgtit.trim(),"") || TextUtils.equals(msgtit.trim(),"null")){
                    messagell.setVisibility(View.GONE);
                    msgseperator.setVisibility(View.GONE);
                    mx="0";
                }else {
                    msgtitle.setText(msgtit);
                }

                // The same rule applies to the limit itself; otherwise mx must parse as an int for
                // the counter and the length filter.
                if (TextUtils.equals(cartData.getMsgLimit(),"") || TextUtils.equals(cartData.getMsgLimit(),"null")){
                    messagell.setVisibility(View.GONE);
                    msgseperator.setVisibility(View.GONE);
                    mx="0";
                }

                // Rejects a whole insertion if any of its characters is not an ASCII letter, digit
                // or space: returning "" drops the inserted text and returning null keeps it.
                // Example: pasting Hi! inserts nothing, while typing H then i inserts both.
                InputFilter filter = new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        for (int i = start; i < end; i++) {
                            if (!Pattern.compile("[ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz 1234567890]*").matcher(String.valueOf(source.charAt(i))).matches()) {
                                return "";
                            }
                        }

                        return null;
                    }
                };


                // Remaining characters are the limit minus the text length. Example: a limit of 50
                // with a 12-character saved message shows "Left 38".
                // Coming back (DD, AddOn, HERE), the box shows the message that the order line took
                // from it before.
                String typed = cartData.getMsgText();
                if (TextUtils.equals(from,"DD") || TextUtils.equals(from,"AddOn") || TextUtils.equals(from,"HERE")){
                    typed = orderArray.getJSONObject(i).optString("message", typed);
                }
                // The counter starts from the restored text's length before any filtering.
                msgcounter.setText("Left "+String.valueOf(Integer.parseInt(mx) - typed.length()));
                // Filters are set before setText, so TextView applies them to the restored message
                // as well. Example: with a limit of 5, a restored "Hello there" becomes "Hello".
                // With mx 0 the box takes no input.
                msgtext.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(Integer.parseInt(mx))});
                msgtext.setText(typed);

                final String finalMx = mx;
                // The watcher is added after setText, so restoring the text does not fire it; the
                // counter line above sets the first value.
                msgtext.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        // finalMx is the limit after the hide rules, so a hidden box counts from
                        // 0.
                        msgcounter.setText("Left "+String.valueOf(Integer.parseInt(finalMx) - s.length()));

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });


                // Product details
                CircularProgressDrawable progressCircularDrawable = new CircularProgressDrawable(this);
                // The spinning drawable stands in while Glide loads; thumbnail(0.1f) first shows a
                // tenth-size version. The same drawable serves as the add-on placeholder below.
                progressCircularDrawable.setStrokeWidth(5f);
                progressCircularDrawable.setCenterRadius(30f);
                progressCircularDrawable.start();

                Glide.with(this).load(cartData.getpImage()).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(progressCircularDrawable).thumbnail(0.1f).into(pImage);
                pName.setText(cartData.getpName());

                // Size, flavour and make lines are hidden when blank after trimming.
                if (!TextUtils.equals(cartData.getSize().trim(),"")){
                    pSize.setText(cartData.getSize());
                }else {
                    pSize.setVisibility(View.GONE);
                }

                if (!TextUtils.equals(cartData.getFlavour().trim(),"")){
                    pFlavour.setText(cartData.getFlavour());
                }else {
                    pFlavour.setVisibility(View.GONE);
                }

                if (!TextUtils.equals(cartData.getMakeProduct().trim(),"")){
                    pMake.setText(cartData.getMakeProduct());
                }else {
                    pMake.setVisibility(View.GONE);
                }

                // Shows the unit price at first; the quantity spinner later shows price times
                // quantity.
                pPrize.setText("₹"+cartData.getpPrize());
                date.setText(cartData.getdDate());

                // Product type "1" is shown as courier, and the time line becomes a note that
                // delivery may fall before or after the date. Other types show the delivery type
                // and time window, with the time charge or Free.
                if (TextUtils.equals(cartData.getpType(),"1")){
                    if (TextUtils.equals(cartData.getTimeCharge(),"0")){
                        type.setText("Courier Product (Free)");
                    }else {
                        type.setText("Courier Product ("+cartData.getTimeCharge()+"/-)");
                    }
                    type.setTextColor(getResources().getColor(R.color.green));
                    time.setText("This Product may deliver before or after this date");
                    time.setTextSize(14f);
                }else {
                    if (TextUtils.equals(cartData.getTimeCharge(),"0")){
                        type.setText(cartData.getDelivery()+" (Free)");
                    }else {
                        type.setText(cartData.getDelivery()+" ("+cartData.getTimeCharge()+"/-)");
                    }
                    time.setText(cartData.getDfrom()+" - "+cartData.getdTo());
                    // A blank or "null" delivery type or start time hides both the type and time
                    // lines.
                    if (TextUtils.equals(cartData.getDelivery(),"") || TextUtils.equals(cartData.getDfrom(),"") || TextUtils.equals(cartData.getDelivery(),"null") || TextUtils.equals(cartData.getDfrom(),"null")){
                        time.setVisibility(View.GONE);
                        type.setVisibility(View.GONE);
                    }
                }


                List<String> qtyList = new ArrayList<>();

                // Quantities offered are 1 to 10. A cart quantity outside that range matches no
                // entry and leaves the spinner on its first one.
                for (int ind = 1; ind < 11; ind++) {

                    qtyList.add(String.valueOf(ind));
                }

                spinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item, qtyList));

                for (int ind = 0; ind < qtyList.size(); ind++) {
                    if (TextUtils.equals(cartData.getpQty(), qtyList.get(ind))) {
                        spinner.setSelection(ind);
                    }
                }

                // Keeps the row price, order entry, cartresponse and subtotal in step with the
                // chosen quantity. The listener can also fire for the initial selection; then pq
                // equals oldqty and subtotal does not move. Example: price 500, quantity 2 to 3
                // adds 1500 - 1000 = 500.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int p, long id) {

                        int pq= Integer.parseInt(qtyList.get(p));

                        try {
                            // Both the order entry and the cart JSON get the new quantity, so
                            // place order, snapshots and the cart screen agree.
                            order.getJSONObject(finalI).put("product_qty",String.valueOf(pq));

                            JSONObject jsonObject=new JSONObject(cartresponse);
                            JSONArray cartar=jsonObject.getJSONArray("cart");
                            cartar.getJSONObject(finalI).put("product_qty",String.valueOf(pq));
                            jsonObject.put("cart",cartar);
                            cartresponse=jsonObject.toString();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        pPrize.setText("₹"+String.valueOf(Integer.parseInt(cartData.getpPrize())*pq));
                        subtotal+=(Integer.parseInt(cartData.getpPrize())*pq)-(Integer.parseInt(cartData.getpPrize())* oldqty[0]);
                        oldqty[0] =pq;

                        // Any quantity change drops the coupon, since its minimum and percent
                        // depend on subtotal; the user must apply it again.
                        discount=0;
                        applycoupon.setText("Apply Coupons/Offer");

                        grandtotal = subtotal + shipping - discount;
                        bsubtotalTv.setText("₹" + String.valueOf(subtotal));
                        if (discount == 0) {
                            bdiscountTv.setText("Add Coupon");
                            selectedCoupon = "";
                        } else {
                            bdiscountTv.setText("₹" + String.valueOf(discount));
                        }
                        if (timeshipping == 0) {
                            bshippingTv.setText("Free");
                        } else {
                            bshippingTv.setText("₹" + String.valueOf(timeshipping));
                        }
                        if (pinshipping == 0) {
                            bpinshippingTv.setText("Free");
                            remotell.setVisibility(View.GONE);
                        } else {
                            remotell.setVisibility(View.VISIBLE);
                            bpinshippingTv.setText("₹" + String.valueOf(pinshipping));
                        }
                        bgrandtotalTv.setText("₹" + String.valueOf(grandtotal));



                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });


                pdelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The last remaining gift cannot be deleted.
                        if (order.length()==1){
                            Toast.makeText(getApplicationContext(), "Minimum 1 gift required to place order", Toast.LENGTH_SHORT).show();
                        }else {
                            // Subtracts the item at its selected quantity so the summary updates
                            // at once; the new instance started below recomputes every total from
                            // the shortened cart.
                            subtotal-=Integer.parseInt(cartData.getpPrize())*Integer.parseInt(qtyList.get(spinner.getSelectedItemPosition()));

                            discount=0;
                            applycoupon.setText("Apply Coupons/Offer");

                            grandtotal = subtotal + shipping - discount;
                            bsubtotalTv.setText("₹" + String.valueOf(subtotal));
                            if (discount == 0) {
                                bdiscountTv.setText("Add Coupon");
                                selectedCoupon = "";
                            } else {
                                bdiscountTv.setText("₹" + String.valueOf(discount));
                            }
                            if (timeshipping == 0) {
                                bshippingTv.setText("Free");
                            } else {
                                bshippingTv.setText("₹" + String.valueOf(timeshipping));
                            }
                            if (pinshipping == 0) {
                                bpinshippingTv.setText("Free");
                                remotell.setVisibility(View.GONE);
                            } else {
                                remotell.setVisibility(View.VISIBLE);
                                bpinshippingTv.setText("₹" + String.valueOf(pinshipping));
                            }
                            bgrandtotalTv.setText("₹" + String.valueOf(grandtotal));

                            // The boxes are saved first, so each message stays with its own gift.
                            try {
                                saveMessages();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // order, the row and the cart entry are removed at the same index
                            // finalI, keeping the three aligned for the relaunch.
                            order.remove(finalI);

                            ddll.removeViewAt(finalI);

                            // Remove the item from the cart response too
                            try {

                                JSONObject jsonObject=new JSONObject(cartresponse);
                                JSONArray cartar=jsonObject.getJSONArray("cart");
                                cartar.remove(finalI);

                                jsonObject.put("cart",cartar);
                                cartresponse=jsonObject.toString();


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            try {

                                JSONObject jsonObject=new JSONObject();
                                try {
                                    if (multiple){
                                        jsonObject.put("multi_product","yes");
                                    }else{
                                        jsonObject.put("multi_product","");
                                    }

                                    jsonObject.put("user_id",user.getUserId());
                                    jsonObject.put("total_product_amount",String.valueOf(subtotal));
                                    jsonObject.put("charge",String.valueOf(shipping));
                                    jsonObject.put("total_amount",String.valueOf(subtotal+shipping));
                                    jsonObject.put("discount_amount",String.valueOf(discount));
                                    if (!TextUtils.isEmpty(selectedCoupon)){
                                        jsonObject.put("coupon_code",selectedCoupon);
                                    }else {
                                        jsonObject.put("coupon_code","");
                                    }

                                    jsonObject.put("total_order_amount",String.valueOf(grandtotal));

                                    jsonObject.put("order",order);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                                // A new instance on the HERE path rebuilds every row and total
                                // from the shortened cart and order, so every row's index is
                                // assigned afresh.
                                Intent i_here=new Intent(getApplicationContext(),DeliveryDetailsActivity.class);
                                i_here.putExtra("from","HERE");
                                i_here.putExtra("cartResponse",cartresponse);
                                i_here.putExtra("orderResponse",jsonObject.toString());
                                startActivity(i_here);

                            }catch (Exception e){

                            }



                        }


                    }
                });


                // Order entry for this item
                jsonObject.put("delivery_time_id",cartData.getDeliveryTimeId());
                jsonObject.put("pincode",cartData.getPincode());
                // pincode_id and delivery_hrs_ago come straight from the cart JSON, not from
                // CartData; a missing key ends this item's setup at the outer catch.
                jsonObject.put("pincode_id",jsonObject1.getString("pincode_id"));
                jsonObject.put("delivery_hrs_ago",jsonObject1.getString("delivery_hrs_ago"));
                jsonObject.put("product_type",cartData.getpType());
                jsonObject.put("delivery_date",cartData.getdDate());
                jsonObject.put("delivery_type",cartData.getDelivery());
                jsonObject.put("delivery_from_time",cartData.getDfrom());
                jsonObject.put("delivery_to_time",cartData.getdTo());
                jsonObject.put("delivery_charge",cartData.getdCharge());
                jsonObject.put("delivery_time_charge",jsonObject1.getString("delivery_time_charge"));
                jsonObject.put("pincode_charge",jsonObject1.getString("pincode_charge"));
                // Empty until an address is known for this item; the branches below fill it.
                jsonObject.put("shipping_address_id","");


                // Stays the empty object when no address is found, which place order reads as "{}"
                // and refuses.
                JSONObject jsonObject2=new JSONObject();

                if (TextUtils.equals(from,"DD") || TextUtils.equals(from,"AddOn") || TextUtils.equals(from,"HERE")){
                    try {
                        // Reuses the address object and id from the earlier snapshot as they
                        // stand.
                        if (!TextUtils.equals(orderArray.getJSONObject(i).getJSONObject("shipping_address").toString(),"{}")){
                            jsonObject.put("shipping_address_id",orderArray.getJSONObject(i).getString("shipping_address_id"));
                            jsonObject2=orderArray.getJSONObject(i).getJSONObject("shipping_address");
                        }
                    }catch (NullPointerException e){
                        e.printStackTrace();
                    }
                }else {
                    // CHECKOUT: each address whose pincode equals the item's pincode is written
                    // into the row and the entry; with several matches the last one wins. Example:
                    // an address for 400001 fills items with pincode 400001 and leaves the others
                    // needing a choice.
                    for (int j = 0; j < addressArray.length(); j++) {

                        try {
                            JSONObject jsonObject3=addressArray.getJSONObject(j);

                            String addid = jsonObject3.getString("address_id");
                            String addfirst = jsonObject3.getString("first_name");
                            String addlast = jsonObject3.getString("last_name");
                            String addmno = jsonObject3.getString("mobile_number");
                            String addambo = jsonObject3.getString("alt_mobile_number");
                            String addemail = jsonObject3.getString("email");
                            String addfull = jsonObject3.getString("full_address");
                            String addpincode = jsonObject3.getString("pincode");
                            String addcity = jsonObject3.getString("city");
                            String addstate = jsonObject3.getString("state");
                            String addcountry = jsonObject3.getString("country");
                            String addatype = jsonObject3.getString("address_type");

                            AddressData addressData = new AddressData(addid, addfirst, addlast, addmno, addambo, addemail, addfull, addpincode, addcity, addstate, addcountry, addatype);

                            if (TextUtils.equals(cartData.getPincode(),addressData.getpCode())){

                                ns.setVisibility(View.GONE);
                                ss.setVisibility(View.VISIBLE);
                                sname.setText(addressData.getfName() + " " + addressData.getlName());
                                sadd.setText(addressData.getCity());
                                spin.setText(addressData.getpCode());
                                snumber.setText(addressData.getmNumber());

                                jsonObject2.put("first_name",addressData.getfName());
                                jsonObject2.put("last_name",addressData.getlName());
                                jsonObject2.put("mobile_number",addressData.getmNumber());
                                jsonObject2.put("alt_mobile_number",addressData.getAmNumber());
                                jsonObject2.put("email",addressData.getEmail());
                                jsonObject2.put("full_address",addressData.getFullAdd());
                                jsonObject2.put("pincode",addressData.getpCode());
                                jsonObject2.put("city",addressData.getCity());
                                jsonObject2.put("state",addressData.getState());
                                jsonObject2.put("country",addressData.getCountry());
                                jsonObject2.put("address_type",addressData.getaType());

                                jsonObject.put("shipping_address_id",addressData.getAddId());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }


                }
                jsonObject.put("shipping_address",jsonObject2);


                jsonObject.put("product_id",cartData.getpId());
                jsonObject.put("product_code","");
                jsonObject.put("product_name",cartData.getpName());
                jsonObject.put("product_image",cartData.getpImage());
                jsonObject.put("product_price",cartData.getpPrize());
                jsonObject.put("product_qty",cartData.getpQty());
                jsonObject.put("size",cartData.getSize());

                jsonObject.put("flavour",cartData.getFlavour());
                jsonObject.put("make_product",cartData.getMakeProduct());
                jsonObject.put("upload_photo",cartData.getUploadPhoto());
                // Takes the box text at build time; saveMessages refreshes it, trimmed, before any
                // snapshot or order is sent.
                jsonObject.put("message",msgtext.getText().toString());
                jsonObject.put("message_title",msgtitle.getText().toString());

                // Opens the add-on screen for this item with a snapshot, the entry's current
                // add-ons and PRODUCTPRIZE as price times the cart quantity from build time.
                // Example: 450 times 2 gives 900.
                makeit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        JSONObject jsonObject=new JSONObject();
                        try {
                            if (multiple){
                                jsonObject.put("multi_product","yes");
                            }else{
                                jsonObject.put("multi_product","");
                            }

                            jsonObject.put("user_id",user.getUserId());
                            jsonObject.put("total_product_amount",String.valueOf(subtotal));
                            jsonObject.put("charge",String.valueOf(shipping));
                            jsonObject.put("total_amount",String.valueOf(subtotal+shipping));
                            jsonObject.put("discount_amount",String.valueOf(discount));
                            if (!TextUtils.isEmpty(selectedCoupon)){
                                jsonObject.put("coupon_code",selectedCoupon);
                            }else {
                                jsonObject.put("coupon_code","");
                            }

                            jsonObject.put("total_order_amount",String.valueOf(grandtotal));
                            saveMessages();
                            jsonObject.put("order",order);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Intent i=new Intent(getApplicationContext(), AddOnActivity.class);
                        i.putExtra("from","DD");
                        try {
                            i.putExtra("pno",String.valueOf(finalI));
                            i.putExtra("PID", cartData.getpId());
                            i.putExtra("cartResponse",cartresponse);
                            i.putExtra("orderResponse",jsonObject.toString());
                            i.putExtra("addonarr",order.getJSONObject(finalI).getJSONArray("add_on_product").toString());

                            i.putExtra("PRODUCTPRIZE",Integer.parseInt(cartData.getpPrize())*Integer.parseInt(cartData.getpQty()));
                        }catch (JSONException e){
                            e.printStackTrace();
                        }

                        startActivity(i);




                    }
                });


                // Add-on products
                JSONArray addonarr=new JSONArray();
                // Each add-on adds its own row and a copy of its fields to addonarr, which becomes
                // the entry's add_on_product array.
                for (int j=0;j<cartData.getAddOnArr().length();j++){
                    JSONObject obj=new JSONObject();
                    try {
                        String addonproductid=cartData.getAddOnArr().getJSONObject(j).getString("add_on_product_id");
                        String addonproductqty=cartData.getAddOnArr().getJSONObject(j).getString("add_on_product_qty");
                        String addonproductname=cartData.getAddOnArr().getJSONObject(j).getString("add_on_product_name");
                        String addonproductprice=cartData.getAddOnArr().getJSONObject(j).getString("add_on_product_price");
                        String addonproduct_image=cartData.getAddOnArr().getJSONObject(j).getString("add_on_product_image");
                        AddonDdData addonDdData=new AddonDdData(addonproductid,addonproductqty,addonproductname,addonproductprice,addonproduct_image);

                        // Example: an add-on at 199 with quantity 3 adds 597 to subtotal.
                        subtotal+=Integer.parseInt(cartData.getAddOnArr().getJSONObject(j).getString("add_on_product_price"))*Integer.parseInt(cartData.getAddOnArr().getJSONObject(j).getString("add_on_product_qty"));

                        // Per-add-on counterpart of oldqty, holding the quantity currently counted
                        // for this add-on.
                        final int[] addonoldqty = {Integer.parseInt(cartData.getAddOnArr().getJSONObject(j).getString("add_on_product_qty"))};

                        View addonl=getLayoutInflater().inflate(R.layout.dd_addon_layout,null);

                        ImageView addon_pimage=addonl.findViewById(R.id.dd_addon_image);
                        TextView addon_pname=addonl.findViewById(R.id.dd_addon_pname);
                        TextView addon_pprize=addonl.findViewById(R.id.dd_addon_pprize);
                        ImageView addon_pdelete=addonl.findViewById(R.id.dd_addon_pdelete);
                        addon_pname.setText(addonDdData.getAddOnProductName());

                        addon_pprize.setText("₹"+addonDdData.getAddOnProductPrice());

                        Glide.with(this).load(addonDdData.getAddOnProductImage()).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(progressCircularDrawable).thumbnail(0.1f).into(addon_pimage);

                        List<String> addonQtyList=new ArrayList<>();

                        // Add-on quantities run from 1 to 20.
                        for (int ind = 1; ind < 21; ind++) {

                            addonQtyList.add(String.valueOf(ind));
                        }

                        Spinner addonspinner=addonl.findViewById(R.id.dd_addon_spinner);

                        addonspinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item, addonQtyList));

                        for (int k = 0; k < addonQtyList.size(); k++) {
                            if (TextUtils.equals(addonDdData.getAddOnProductQty(), addonQtyList.get(k))) {
                                addonspinner.setSelection(k);
                            }
                        }



                        addonspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int p, long id) {


                                int addonpq= Integer.parseInt(addonQtyList.get(p));
                                // The row's place now, as add-ons above it may have been removed.
                                int at = addonll.indexOfChild(addonl);

                                try {
                                    // Both copies are updated so order and cartresponse agree on
                                    // the add-on quantity.
                                    order.getJSONObject(finalI).getJSONArray("add_on_product").getJSONObject(at).put("add_on_product_qty",String.valueOf(addonpq));

                                    JSONObject jsonObject=new JSONObject(cartresponse);
                                    JSONArray cartar=jsonObject.getJSONArray("cart");

                                    cartar.getJSONObject(finalI).getJSONArray("add_on_product").getJSONObject(at).put("add_on_product_qty",String.valueOf(addonpq));

                                    jsonObject.put("cart",cartar);
                                    cartresponse=jsonObject.toString();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                addon_pprize.setText("₹"+String.valueOf(Integer.parseInt(addonDdData.getAddOnProductPrice())*addonpq));
                                // Adds the price difference only. Example: 199 going from quantity
                                // 1 to 3 adds 597 - 199 = 398.
                                subtotal+=(Integer.parseInt(addonDdData.getAddOnProductPrice())*addonpq)-(Integer.parseInt(addonDdData.getAddOnProductPrice())* addonoldqty[0]);
                                addonoldqty[0] =addonpq;

                                // As with item quantities, any add-on change drops the coupon.
                                discount=0;
                                applycoupon.setText("Apply Coupons/Offer");

                                grandtotal = subtotal + shipping - discount;
                                bsubtotalTv.setText("₹" + String.valueOf(subtotal));
                                if (discount == 0) {
                                    bdiscountTv.setText("Add Coupon");
                                    selectedCoupon = "";
                                } else {
                                    bdiscountTv.setText("₹" + String.valueOf(discount));
                                }
                                if (timeshipping == 0) {
                                    bshippingTv.setText("Free");
                                } else {
                                    bshippingTv.setText("₹" + String.valueOf(timeshipping));
                                }
                                if (pinshipping == 0) {
                                    bpinshippingTv.setText("Free");
                                    remotell.setVisibility(View.GONE);
                                } else {
                                    remotell.setVisibility(View.VISIBLE);
                                    bpinshippingTv.setText("₹" + String.valueOf(pinshipping));
                                }
                                bgrandtotalTv.setText("₹" + String.valueOf(grandtotal));




                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });


                        addon_pdelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Uses the spinner's shown quantity, the one last counted into
                                // subtotal.
                                subtotal-=Integer.parseInt(addonDdData.getAddOnProductPrice())*Integer.parseInt(addonspinner.getSelectedItem().toString());

                                discount=0;
                                applycoupon.setText("Apply Coupons/Offer");

                                grandtotal = subtotal + shipping - discount;
                                bsubtotalTv.setText("₹" + String.valueOf(subtotal));
                                if (discount == 0) {
                                    bdiscountTv.setText("Add Coupon");
                                    selectedCoupon = "";
                                } else {
                                    bdiscountTv.setText("₹" + String.valueOf(discount));
                                }
                                if (timeshipping == 0) {
                                    bshippingTv.setText("Free");
                                } else {
                                    bshippingTv.setText("₹" + String.valueOf(timeshipping));
                                }
                                if (pinshipping == 0) {
                                    bpinshippingTv.setText("Free");
                                    remotell.setVisibility(View.GONE);
                                } else {
                                    remotell.setVisibility(View.VISIBLE);
                                    bpinshippingTv.setText("₹" + String.valueOf(pinshipping));
                                }
                                bgrandtotalTv.setText("₹" + String.valueOf(grandtotal));

                                // The row's place now, as add-ons above it may have been removed.
                                int at = addonll.indexOfChild(addonl);
                                try {
                                    // The same index removes the add-on from order, from the row
                                    // list and from the cart JSON, since rows were added in array
                                    // order.
                                    order.getJSONObject(finalI).getJSONArray("add_on_product").remove(at);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // A failed view removal is ignored, so the cart JSON below is
                                    // still updated.
                                    addonll.removeViewAt(at);
                                }catch (Exception e){}

                                // Remove the add-on from the cart response too
                                try {
                                    JSONObject jsonObject=new JSONObject(cartresponse);
                                    JSONArray cartar=jsonObject.getJSONArray("cart");

                                    cartar.getJSONObject(finalI).getJSONArray("add_on_product").remove(at);

                                    jsonObject.put("cart",cartar);
                                    cartresponse=jsonObject.toString();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }



                            }
                        });

                        // Rows are appended in add-on array order, which makes a row's child index
                        // equal its array index.
                        addonll.addView(addonl);

                        obj.put("add_on_product_id",addonDdData.getAddOnProductId());
                        obj.put("add_on_product_name",addonDdData.getAddOnProductName());
                        obj.put("add_on_product_image",addonDdData.getAddOnProductImage());
                        obj.put("add_on_product_price",addonDdData.getAddOnProductPrice());
                        obj.put("add_on_product_qty",addonDdData.getAddOnProductQty());


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Appended even if parsing failed, keeping addonarr aligned with the cart's
                    // add-on array.
                    addonarr.put(obj);
                }
                // Row i becomes child i of ddll, which pdelete's removeViewAt relies on.
                ddll.addView(l);
                // Set after the add-on loop; makeit reads this array when tapped.
                jsonObject.put("add_on_product",addonarr);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Appended after every row-level write, so the back-fill loop above only reaches
            // earlier entries.
            order.put(jsonObject);

        }

        // Totals shown once all rows are counted. Example: items of 998 and 597 plus one delivery
        // charge of 50 give subtotal 1595 and grand total 1645 with no coupon. discount is still 0
        // on a new screen, so the coupon label starts reset.
        grandtotal = subtotal + shipping - discount;
        bsubtotalTv.setText("₹" + String.valueOf(subtotal));
        if (discount == 0) {
            bdiscountTv.setText("Add Coupon");
            selectedCoupon = "";
        } else {
            bdiscountTv.setText("₹" + String.valueOf(discount));
        }
        if (timeshipping == 0) {
            bshippingTv.setText("Free");
        } else {
            bshippingTv.setText("₹" + String.valueOf(timeshipping));
        }
        if (pinshipping == 0) {
            bpinshippingTv.setText("Free");
            remotell.setVisibility(View.GONE);
        } else {
            remotell.setVisibility(View.VISIBLE);
            bpinshippingTv.setText("₹" + String.valueOf(pinshipping));
        }
        bgrandtotalTv.setText("₹" + String.valueOf(grandtotal));





    }

    /**
     * super.onBackPressed closes this screen, and the cart screen is then opened with the edited
     * cartresponse and from "DD".
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent=new Intent(getApplicationContext(),YourCartActivity.class);
        intent.putExtra("cartResponse",cartresponse);
        intent.putExtra("from","DD");
        startActivity(intent);
    }
}
