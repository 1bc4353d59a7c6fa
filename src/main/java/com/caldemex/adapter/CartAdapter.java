/*
 * Shows a shopping cart as a RecyclerView list, with one row per CartData item and its add-ons
 * drawn as inflated child rows inside that row. The constructor computes the item total and the
 * delivery and pin charges once from the whole list, and writes them into the summary TextViews
 * the caller passes in. Binding never changes those figures. Each row branches on whether the
 * stored user id is empty: a guest cart is a JSON array in the "CART" preferences and is edited
 * there, while a signed-in cart is changed through DELETE calls to the API. After any delete,
 * YourCartActivity is started again so the screen is rebuilt from fresh data rather than patched
 * in place.
 */
package com.caldemex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.caldemex.R;
import com.caldemex.activity.HomeActivity;
import com.caldemex.activity.SelectAddressActivity;
import com.caldemex.activity.YourCartActivity;
import com.caldemex.model.AddonCartData;
import com.caldemex.model.CartData;
import com.caldemex.model.CurrentUser;
import com.caldemex.utils.LoadingDialog;
import com.caldemex.utils.UserLocalStore;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartAdapter extends RecyclerView.Adapter<CartAdapter.MyViewHolder>{

    private Context mContext;
    private List<CartData> mData;
    /**
     * Rupee sum of every item's price × quantity plus every add-on's price × quantity. It is set
     * only in the constructor.
     */
    int total =0;
    /**
     * Sum of dCharge over rows whose lastOfGroup entry is not "0". It is the only charge that goes
     * into the grand total.
     */
    int totalshiping =0;
    /**
     * Sum of pin charges over the same rows. It is only displayed, and drives whether remotell is
     * visible.
     */
    int pincharge =0;
    /**
     * Sum of time charges over the same rows. It is shown on shippingTv but is not added to the
     * grand total.
     */
    int timeCharge =0;
    TextView totalTv,proceedtocheckout,shippingTv,pinShippinfTv,grandTv;
    /**
     * For a guest this is a JSON array of cart items; for a signed-in user it is an object holding
     * a "cart" array. Click handlers read it at click time, and a successful signed-in delete
     * overwrites it with the refetched cart.
     */
    String cartResponse;
    List<String> lastOfGroup,firstOfGroup;
    LinearLayout remotell;
    /**
     * user and loadingDialog are reassigned on every bind. The listeners read these fields when
     * clicked, so they see whatever the latest bind stored.
     */
    CurrentUser user;
    UserLocalStore userLocalStore;
    LoadingDialog loadingDialog;
    /**
     * Both queues are created lazily on the first delete and reused afterwards. cQueue only
     * carries the cart refetch that follows a successful delete.
     */
    RequestQueue mQueue,cQueue;

    /**
     * lastOfGroup and firstOfGroup are indexed by the same position as mData, so each must hold at least as
     * many entries as mData. cartResponse is the raw cart JSON that checkout and guest deletes
     * read from.
     */
    public CartAdapter(Context mContext, List<CartData> mData, TextView totalTv, TextView proceedtocheckout, String cartResponse, TextView shippingTv, TextView pinShippinfTv, TextView grandTv, List<String> lastOfGroup, List<String> firstOfGroup, LinearLayout remotell) {
        this.mContext = mContext;
        this.mData = mData;
        this.totalTv = totalTv;
        this.proceedtocheckout = proceedtocheckout;
        this.cartResponse = cartResponse;
        this.shippingTv = shippingTv;
        this.pinShippinfTv = pinShippinfTv;
        this.grandTv = grandTv;
        this.lastOfGroup = lastOfGroup;
        this.firstOfGroup = firstOfGroup;
        this.remotell = remotell;
        // The totals are summed here over every row, so they do not depend on which rows are
        // bound, nor on how often. The product price is multiplied by the quantity, as in
        // Delivery Details; an add-on adds its price × quantity (e.g. "50" × "2" adds 100).
        for (int p = 0; p < mData.size(); p++) {
            CartData row = mData.get(p);
            // Worked example: a price of "250" with a quantity of "2" adds 500. A non-numeric
            // string throws NumberFormatException, which this constructor does not catch.
            total = total + Integer.parseInt(row.getpPrize()) * Integer.parseInt(row.getpQty());
            // "0" marks a row whose delivery is shown with a later row of its group.
            if (!TextUtils.equals(lastOfGroup.get(p), "0")) {
                // Example: two rows whose lastOfGroup entries are "0" and "1", each with a dCharge
                // of 40, add 40 in all, because only the row not marked "0" contributes.
                totalshiping = totalshiping + Integer.parseInt(row.getdCharge());
                pincharge = pincharge + Integer.parseInt(row.getPinCharge());
                timeCharge = timeCharge + Integer.parseInt(row.getTimeCharge());
            }
            // A JSONException on one add-on skips only that add-on; the amounts already added stay
            // in total.
            for (int a = 0; a < row.getAddOnArr().length(); a++) {
                try {
                    JSONObject json = row.getAddOnArr().getJSONObject(a);
                    total = total + (Integer.parseInt(json.getString("add_on_product_price")) * Integer.parseInt(json.getString("add_on_product_qty")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        totalTv.setText("₹"+String.valueOf(total));
        // A zero sum shows "Free" rather than "₹0".
        if(timeCharge == 0){
            shippingTv.setText("Free");
        }else {
            shippingTv.setText("₹" + String.valueOf(timeCharge));
        }
        // remotell is hidden when no row contributes a pin charge, and shown otherwise.
        if(pincharge == 0){
            pinShippinfTv.setText("Free");
            remotell.setVisibility(View.GONE);
        }else {
            remotell.setVisibility(View.VISIBLE);
            pinShippinfTv.setText("₹" + String.valueOf(pincharge));
        }

        // Only totalshiping is added to total here; timeCharge and pincharge are displayed but
        // left out. Example: with total 600, totalshiping 50 and timeCharge 30, the screen shows
        // ₹650.
        grandTv.setText("₹"+String.valueOf(total+totalshiping));
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.cart_product_layout,parent,false);
        MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final CartData data = mData.get(position);

        // "0" hides the delivery block; its charges are left out of the totals.
        if (TextUtils.equals(lastOfGroup.get(position),"0")){
            holder.deliveryll.setVisibility(View.GONE);
        }
        // Gift labels are numbered by position, starting at "GIFT 1" and counting only rows
        // whose firstOfGroup entry is not "0".
        if (TextUtils.equals(firstOfGroup.get(position),"0")){
            holder.giftll.setVisibility(View.GONE);
        }else {
            // Example: with firstOfGroup ["1","0","1"] and position 2, the sublist holds two "1"
            // entries, so the label reads "GIFT 2".
            holder.gifttv.setText("GIFT "+Collections.frequency(firstOfGroup.subList(0, position + 1), "1"));
        }

        // The logged-in user is read again on every bind, and the handlers below decide between
        // guest and signed-in paths from this field.
        userLocalStore = new UserLocalStore(mContext);
        user = userLocalStore.getLoggedInUser();


        loadingDialog = new LoadingDialog(mContext);


        // The spinner shows as Glide's placeholder until the image arrives; thumbnail(0.1f) first
        // loads a preview at a tenth of full size.
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(mContext);
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.start();

        Glide.with(mContext)
                .load(data.getpImage())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(circularProgressDrawable)
                .thumbnail(0.1f)
                .into(holder.pImage);

        holder.pName.setText(data.getpName());



        // trim() makes a whitespace-only value hide the field, just as an empty one does.
        if(TextUtils.equals(data.getSize().trim(),"")){
            holder.pSize.setVisibility(View.GONE);
        }else {
            holder.pSize.setText(data.getSize());
        }

        if(TextUtils.equals(data.getFlavour().trim(),"")){
            holder.pFlavour.setVisibility(View.GONE);
        }else {
            holder.pFlavour.setText(data.getFlavour());
        }

        if(TextUtils.equals(data.getMakeProduct().trim(),"")){
            holder.pMake.setVisibility(View.GONE);
        }else {
            holder.pMake.setText(data.getMakeProduct());
        }

        holder.pPrize.setText("₹"+data.getpPrize());
            holder.date.setText(data.getdDate());

            // A pType of "1" marks a courier row. It gets a fixed notice instead of a time window,
            // and its time charge is shown as "(Free)" when it is "0" or as "(N/-)" otherwise.
            if(TextUtils.equals(data.getpType(),"1")){
                if(TextUtils.equals(data.getTimeCharge(),"0")){holder.type.setText("Courier Product (Free)");}
                else {holder.type.setText("Courier Product ("+data.getTimeCharge()+"/-)");}
                holder.type.setTextColor(mContext.getResources().getColor(R.color.green));

                    holder.time.setText("This Product may deliver before or after this date");
                    holder.time.setTextSize(14);

            }else {
                // Any other type shows the delivery name with its charge, plus a from–to time
                // window.
                if(TextUtils.equals(data.getTimeCharge(),"0")){holder.type.setText(data.getDelivery()+" (Free)");}
                else {holder.type.setText(data.getDelivery()+" ("+data.getTimeCharge()+"/-)");}
                holder.time.setText(data.getDfrom()+" - "+data.getdTo());

                    // If the delivery name or the start time is empty or the literal text "null",
                    // both the type and time lines are hidden.
                    if((TextUtils.equals(data.getDelivery(), "")) || (TextUtils.equals(data.getDfrom(), "")) || (TextUtils.equals(data.getDelivery(), "null")) || (TextUtils.equals(data.getDfrom(), "null"))){
                        holder.time.setVisibility(View.GONE);
                        holder.type.setVisibility(View.GONE);
                    }

            }

        holder.qty.setText("Qty : "+data.getpQty());

        // Add-on rows are appended to this layout, so it has to be emptied first, or a rebind
        // would show them twice.
        holder.addonll.removeAllViews();
        // An empty user id means a guest. Guest add-ons get local delete handlers; the others get
        // API delete handlers.
        if(TextUtils.equals(user.getUserId(),"")) {
            JSON_PARSE_DATA_AFTER_WEBCALLlocal(data.getAddOnArr(), holder.addonll,position);
        }else {
            JSON_PARSE_DATA_AFTER_WEBCALL(data.getAddOnArr(), holder.addonll);
        }



        // This listener is set again on every bind, and the last bind wins. Every copy behaves the
        // same, because it reads user and cartResponse from fields at click time.
        proceedtocheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guest checkout goes to HomeActivity with "N" set to "4". The pin comes from the
                // first element of the cart array; if parsing fails, the intent starts without
                // "pin".
                if(TextUtils.equals(user.getUserId(),"")) {
                    Intent intent = new Intent(mContext, HomeActivity.class);
                    intent.putExtra("N","4");
                    intent.putExtra("from","CHECKOUT");
                    intent.putExtra("cartResponse",cartResponse);
                    intent.putExtra("pno","0");
                    try {
                        JSONArray jsonArray = new JSONArray(cartResponse);
                        intent.putExtra("pin",jsonArray.getJSONObject(0).getString("pincode"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mContext.startActivity(intent);
                }else {
                    Intent intent =new Intent(mContext, SelectAddressActivity.class);
                    intent.putExtra("from","CHECKOUT");
                    intent.putExtra("cartResponse",cartResponse);
                    intent.putExtra("pno","0");
                    // For a signed-in user, cartResponse is an object, so the pin is read from the
                    // first entry of its "cart" array.
                    try {
                        JSONObject jsonObject = new JSONObject(cartResponse);
                        JSONArray jsonArray = jsonObject.getJSONArray("cart");
                        intent.putExtra("pin",jsonArray.getJSONObject(0).getString("pincode"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mContext.startActivity(intent);
                }
            }
        });

        holder.pDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TextUtils.equals(user.getUserId(),"")) {
                    try {

                        // The guest cart is parsed fresh from cartResponse, and the adapter
                        // position is used as the array index. This is only correct while mData is
                        // in the same order as the stored array.
                        JSONArray cartArray = new JSONArray(cartResponse);

                        cartArray.remove(position);

                        SharedPreferences sharedPreferences = mContext.getSharedPreferences("CART", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("cart",cartArray.toString());
                        editor.apply();

                        // Restarting the cart screen rebuilds the list and the totals from the
                        // updated preferences.
                        mContext.startActivity(new Intent(mContext,YourCartActivity.class));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    loadingDialog.show();

                    if (mQueue == null) {
                        mQueue = Volley.newRequestQueue(mContext);
                    }
                    // The cache is cleared, and each request below also disables caching, so the
                    // DELETE and the refetch are never answered from a stored response.
                    mQueue.getCache().clear();

                    // The URL form "cart/0/<cartId>" deletes a whole item; add-on deletes use
                    // "cart/<addOnCartId>/0" instead.
                    String url = mContext.getResources().getString(R.string.api) + "cart/0/" + data.getCartId();

                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.DELETE, url, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("cart  delete response", response.toString());
                            loadingDialog.dismiss();

                            try {
                                // status is compared as the string "true". Any other value just
                                // dismisses the dialog, with no message.
                                if(TextUtils.equals(response.getString("status"),"true")){
                                    // The cart screen is started before the refetch completes. The
                                    // refetched cart only updates this adapter's cartResponse
                                    // field.
                                    mContext.startActivity(new Intent(mContext, YourCartActivity.class));

                                    if (cQueue == null) {
                                        cQueue = Volley.newRequestQueue(mContext);
                                    }
                                    cQueue.getCache().clear();

                                    String url = mContext.getResources().getString(R.string.api) + "cart/" + user.getUserId();
                                    JsonObjectRequest jsonObjectRequests = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            Log.d("cart response", response.toString());
                                            cartResponse = response.toString();
                                            loadingDialog.dismiss();
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            Log.e("**VolleyError", "error" + error.getMessage());
                                        }
                                    });
                                    jsonObjectRequests.setShouldCache(false);
                                    cQueue.add(jsonObjectRequests);
                                }
                                loadingDialog.dismiss();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // On a network or server error, the dialog closes and a retry toast is
                            // shown; the cart is left as it was.
                            Log.e("**VolleyError", "error" + error.getMessage());
                            loadingDialog.dismiss();
                            Toast.makeText(mContext, R.string.try_again, Toast.LENGTH_SHORT).show();
                        }
                    });

                    jsonObjectRequest.setShouldCache(false);
                    mQueue.add(jsonObjectRequest);
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        return mData.size();
    }


    /**
     * Draws the server-side add-ons of one cart item into llAddon (the constructor adds their
     * amounts to total). An entry with a missing key throws, is skipped, and adds no row.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALL(JSONArray jsonArrayaddon,LinearLayout llAddon) {
       
        
        for(int i=0; i< jsonArrayaddon.length(); i++) {
            JSONObject json = null;
            try {
                json = jsonArrayaddon.getJSONObject(i);


                // Every one of the eight keys must be present. A missing one throws JSONException,
                // and that entry gets no row.
                final AddonCartData addonData = new AddonCartData(json.getString("add_on_product_cart_id"),
                        json.getString("cart_id"),
                        json.getString("user_id"),
                        json.getString("add_on_product_id"),
                        json.getString("add_on_product_qty"),
                        json.getString("add_on_product_name"),
                        json.getString("add_on_product_price"),
                        json.getString("add_on_product_image"));

                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // The view is inflated without a parent, so layout_ attributes on the root of the
                // layout file are not applied to it.
                @SuppressLint("InflateParams") final View dynamicLayout = inflater.inflate(R.layout.cart_addon_product_layout, null);

                final ImageView pImageview = dynamicLayout.findViewById(R.id.cart_addon_image);
                final TextView pName = dynamicLayout.findViewById(R.id.cart_addon_pname);
                TextView pCount = dynamicLayout.findViewById(R.id.cart_addon_count);
                TextView pPrize = dynamicLayout.findViewById(R.id.cart_addon_pprize);
                ImageView pDelete = dynamicLayout.findViewById(R.id.cart_addon_pdelete);

                final CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(mContext);
                circularProgressDrawable.setStrokeWidth(5f);
                circularProgressDrawable.setCenterRadius(30f);
                circularProgressDrawable.start();

                Glide.with(mContext)
                        .load(addonData.getAddOnProductImage())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(circularProgressDrawable)
                        .thumbnail(0.1f)
                        .into(pImageview);
                pName.setText(addonData.getAddOnProductName());
                pCount.setText("Qty : "+addonData.getAddOnProductQty());
                pPrize.setText("₹"+addonData.getAddOnProductPrice());

                pDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only signed-in users can delete here; for a guest, pressing delete does
                        // nothing.
                        if(!TextUtils.equals(user.getUserId(),"")) {

                            loadingDialog.show();

                            if (mQueue == null) {
                                mQueue = Volley.newRequestQueue(mContext);
                            }
                            mQueue.getCache().clear();

                            // addonData is captured for each row, so each delete button targets
                            // its own add-on's cart id.
                            String url = mContext.getResources().getString(R.string.api) + "cart/" + addonData.getAddOnCartId()+"/"+"0";

                            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.DELETE, url, null, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.d("addon delete response", response.toString());
                                    loadingDialog.dismiss();

                                    try {
                                        // On success, the same sequence as the item delete
                                        // follows: restart the cart screen, then refetch the
                                        // server cart into cartResponse.
                                        if(TextUtils.equals(response.getString("status"),"true")){
                                            mContext.startActivity(new Intent(mContext, YourCartActivity.class));

                                            if (cQueue == null) {
                                                cQueue = Volley.newRequestQueue(mContext);
                                            }
                                            cQueue.getCache().clear();

                                            String url = mContext.getResources().getString(R.string.api) + "cart/" + user.getUserId();
                                            JsonObjectRequest jsonObjectRequests = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                                                @Override
                                                public void onResponse(JSONObject response) {
                                                    Log.d("cart response", response.toString());
                                                    cartResponse = response.toString();
                                                    loadingDialog.dismiss();
                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    Log.e("**VolleyError", "error" + error.getMessage());
                                                }
                                            });
                                            jsonObjectRequests.setShouldCache(false);
                                            cQueue.add(jsonObjectRequests);
                                        }
                                        loadingDialog.dismiss();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                    Log.e("**VolleyError", "error" + error.getMessage());
                                    loadingDialog.dismiss();
                                    Toast.makeText(mContext, R.string.try_again, Toast.LENGTH_SHORT).show();
                                }
                            });

                            jsonObjectRequest.setShouldCache(false);
                            mQueue.add(jsonObjectRequest);
                        }
                    }
                });


                // Rows are appended here; onBindViewHolder empties llAddon first.
                llAddon.addView(dynamicLayout);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws the add-ons of a guest cart item. The three id fields are left empty because the local
     * cart has no server ids, and position together with the loop index locates the add-on inside
     * the stored array.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALLlocal(JSONArray jsonArrayaddon,LinearLayout llAddon,int position) {


        for(int i=0; i< jsonArrayaddon.length(); i++) {
            JSONObject json = null;
            // A per-iteration copy of i, so that the anonymous listener can capture the index.
            int finalI = i;
            try {
                json = jsonArrayaddon.getJSONObject(i);


                // Only the five product keys are read. A missing one throws JSONException, and
                // that add-on gets no row.
                final AddonCartData addonData = new AddonCartData("", "", "",
                        json.getString("add_on_product_id"),
                        json.getString("add_on_product_qty"),
                        json.getString("add_on_product_name"),
                        json.getString("add_on_product_price"),
                        json.getString("add_on_product_image"));

                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                @SuppressLint("InflateParams") final View dynamicLayout = inflater.inflate(R.layout.cart_addon_product_layout, null);

                final ImageView pImageview = dynamicLayout.findViewById(R.id.cart_addon_image);
                final TextView pName = dynamicLayout.findViewById(R.id.cart_addon_pname);
                TextView pCount = dynamicLayout.findViewById(R.id.cart_addon_count);
                TextView pPrize = dynamicLayout.findViewById(R.id.cart_addon_pprize);
                ImageView pDelete = dynamicLayout.findViewById(R.id.cart_addon_pdelete);

                final CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(mContext);
                circularProgressDrawable.setStrokeWidth(5f);
                circularProgressDrawable.setCenterRadius(30f);
                circularProgressDrawable.start();

                // Picasso's fit() resizes the image to the ImageView's measured bounds, so loading
                // waits until the view has been laid out.
                Picasso.get().load(Uri.parse(addonData.getAddOnProductImage())).placeholder(circularProgressDrawable).fit().into(pImageview);
                pName.setText(addonData.getAddOnProductName());
                pCount.setText("Qty : "+addonData.getAddOnProductQty());
                pPrize.setText("₹"+addonData.getAddOnProductPrice());

                pDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only guests can delete here; for a signed-in user this press does
                        // nothing.
                        if(TextUtils.equals(user.getUserId(),"")) {
                            try {
                                JSONArray cartArray = new JSONArray(cartResponse);
                                // Example: with position 1 and finalI 0, the first add-on of the
                                // second cart item is removed before the array is saved back.
                                JSONArray addOns = cartArray.getJSONObject(position).getJSONArray("add_on_product");
                                addOns.remove(finalI);

                                SharedPreferences sharedPreferences = mContext.getSharedPreferences("CART", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("cart",cartArray.toString());
                                editor.apply();

                                mContext.startActivity(new Intent(mContext,YourCartActivity.class));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });


                llAddon.addView(dynamicLayout);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        // The scale uses xdpi, the screen's horizontal dots per inch, divided by the 160 dpi
        // baseline. Example: 10 dp on a screen with an xdpi of 320 gives 20 px.
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    @Override
    public long getItemId(int position) {
        // The position is returned as the item id, so the ids shift whenever rows are inserted or
        // removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so RecyclerView never reuses one row's holder for
        // another position.
        return position;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{

        ImageView pImage,pDelete;
        TextView pName,pSize,pFlavour,pMake,pPrize,date,type,time,qty,gifttv;
        LinearLayout addonll,deliveryll,giftll;

        public MyViewHolder(View itemView) {
            super(itemView);
            pImage = itemView.findViewById(R.id.cart_pimage);
            pName  = itemView.findViewById(R.id.cart_pname);
            pSize  = itemView.findViewById(R.id.cart_psize);
            pFlavour  = itemView.findViewById(R.id.cart_pflavour);
            pMake  = itemView.findViewById(R.id.cart_pmake);
            pPrize  = itemView.findViewById(R.id.cart_pprize);
            pDelete = itemView.findViewById(R.id.cart_pdelete);
            date = itemView.findViewById(R.id.cart_date);
            type = itemView.findViewById(R.id.cart_type);
            time = itemView.findViewById(R.id.cart_time);
            qty = itemView.findViewById(R.id.cart_pqty);
            addonll = itemView.findViewById(R.id.cart_addonll);
            deliveryll = itemView.findViewById(R.id.deliveryll);
            gifttv = itemView.findViewById(R.id.gifttv);
            giftll = itemView.findViewById(R.id.giftll);
        }
    }

}
