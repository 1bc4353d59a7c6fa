/*
 * Shows a list of add-on products, each with a checkbox and plus and minus quantity controls, and
 * keeps running totals in summary TextViews and a Continue button that the hosting screen passes
 * in. Every bind wires the row's listeners to three adapter-wide sums and to addonList, which
 * holds one JSON text slot per position and an empty string for rows with nothing selected.
 * Tapping Continue collects the non-empty slots into a JSON array; setContinue wires that tap, and
 * each bind calls it again. Depending on fors, from and whether a user id is stored, the array is
 * saved into a local cart in SharedPreferences, posted to the server's add-on cart endpoint, or
 * written into a cart response passed in. Each successful path ends by starting another activity,
 * and after a post, getCartResponse fetches the cart before opening address selection.
 */
package com.caldemex.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldemex.R;
import com.caldemex.activity.DeliveryDetailsActivity;
import com.caldemex.activity.HomeActivity;
import com.caldemex.activity.SelectAddressActivity;
import com.caldemex.activity.YourCartActivity;
import com.caldemex.model.CurrentUser;
import com.caldemex.model.ProductData;
import com.caldemex.utils.Common;
import com.caldemex.utils.LoadingDialog;
import com.caldemex.utils.SquareImageView;
import com.caldemex.utils.UserLocalStore;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddOnAdapter extends RecyclerView.Adapter<AddOnAdapter.MyViewHolder>{
    /**
     * Sums shared by every row: the total quantity of add-ons chosen, and the price times quantity
     * of those add-ons. addonprizecount and addontotalcount change by the same amount on every
     * path, so they stay equal; only the TOTAL label adds productprize to the latter, and only
     * when it is shown.
     */
    int addonseletectedcount=0,addonprizecount=0,addontotalcount=0;
    private Context mContext;
    private List<ProductData> mData;
    /**
     * These summary views and the Continue button belong to the hosting screen, and every row
     * writes to the same instances, so the last update from any row is what the user sees.
     */
    TextView addoncount,addonprize,addontotal;
    Button continuebtn;
    RequestQueue mQueue,cartQueue;
    /**
     * One slot per adapter position, holding an empty string or the text of a JSON object for that
     * row's selection. Slots built here use single-quoted keys and values, which the org.json
     * parser accepts when Continue turns them back into JSONObjects.
     */
    public final List<String> addonList = new ArrayList<String>();
    /**
     * Price of the main product. It is added to the add-on sum only inside the TOTAL label and
     * never to addontotalcount itself.
     */
    int productprize;
    JsonObjectRequest request,cartrequest;
    UserLocalStore userLocalStore;
    /**
     * Context for the Continue paths. fors equal to "buy" selects the checkout path. cartData is
     * the cart entry JSON used when no user id is stored, and cId ends the add-on POST URL. When
     * from is "DD", cartResposne, pno and orderResponse are used, with pno indexing the cart
     * array, and addonarr holds the add-ons to preselect.
     */
    String fors,cId,cartData,pno,cartResposne;
    String totalAddon,addonarr,from,orderResponse;
    LoadingDialog loadingDialog;
    CurrentUser user;
    /**
     * Only stores its arguments. No view or sum is touched until the first row binds.
     */
    public AddOnAdapter(Context mContext, List<ProductData> mData,TextView addoncount,
                        TextView addonprize,TextView addontotal,Button continuebtn,int productprize,String fors,
                        String cId,String cartData,String pno,String cartResposne,String orderResponse,String addonarr,String from,String totalAddon) {
        this.mContext = mContext;
        this.mData = mData;
        this.addoncount=addoncount;
        this.addonprize=addonprize;
        this.addontotal=addontotal;
        this.continuebtn=continuebtn;
        this.productprize=productprize;
        this.fors=fors;
        this.cId=cId;
        this.cartData=cartData;
        this.pno=pno;
        this.cartResposne=cartResposne;
        this.orderResponse=orderResponse;
        this.addonarr=addonarr;
        this.from=from;
        this.totalAddon=totalAddon;
    }

    @Override
    public AddOnAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The row is inflated without being attached, because RecyclerView attaches the returned
        // view itself.
        LayoutInflater mInflater = LayoutInflater.from(mContext);
        View view = mInflater.inflate(R.layout.add_on_product_layout, parent, false);
        return new AddOnAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AddOnAdapter.MyViewHolder holder, int position) {
        final ProductData data = mData.get(position);
        // A spinning progress drawable serves as Picasso's placeholder until the image loads, and
        // fit() scales the image to the SquareImageView's measured size.
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(mContext);
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.start();

        Picasso.get().load(Uri.parse(data.getProductImage())).placeholder(circularProgressDrawable).fit().into(holder.iv);
        holder.name.setText(data.getProductName());
        // The selling price is kept as a string. The listeners below parse it with
        // Integer.parseInt, so it must be integer text; a value such as "149.50" would throw
        // NumberFormatException on the first tap.
        holder.prize.setText("₹" + data.getSellingPrize() + "");


        // The checkbox, plus and minus share this listener. Plus, minus and the preselection
        // detach it before calling setChecked, so their own updates to the count and sums are not
        // repeated here.
        final CompoundButton.OnCheckedChangeListener listener= new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checking by hand always starts the row at quantity 1 and adds one unit's price.
                // Example: with a selling price of 150, sums at 0 and productprize 500, the labels
                // show 1 Add Ons, ₹150 and TOTAL ₹650.
                if (isChecked) {
                    // The box is already checked at this point, and setChecked fires no change
                    // event when the state does not change, so this call does not re-enter the
                    // listener.
                    holder.checkBox.setChecked(true);
                    holder.cv.setBackgroundColor(mContext.getResources().getColor(R.color.yellow));
                    holder.minus.setEnabled(true);
                    addonseletectedcount = addonseletectedcount + 1;
                    holder.count.setText("1");
                    addoncount.setText(String.valueOf(addonseletectedcount) + " Add Ons");
                    addonprizecount = addonprizecount + Integer.parseInt(data.getSellingPrize());
                    addonprize.setText("₹" + String.valueOf(addonprizecount));
                    addontotalcount = addontotalcount + Integer.parseInt(data.getSellingPrize());
                    addontotal.setText("TOTAL ₹" + String.valueOf(addontotalcount + productprize));
                    continuebtn.setText("Continue with " + addonseletectedcount + " Add Ons");
                    try {
                        // Removing and then adding at the same index acts as a replace. The slot
                        // loop below keeps the list longer than position, so the catch only
                        // matters if the list is shorter than that.
                        addonList.remove(position);
                        addonList.add(position, "{"
                                + "'add_on_product_cart_id': '" + data.getProductType() + "' ,"
                                + "'cart_id': '" + data.getProductType() + "' ,"
                                + "'user_id': '" + data.getProductType() + "' ,"
                                + "'add_on_product_id': '" + data.getProductId() + "' ,"
                                + "'add_on_product_qty':'" + holder.count.getText().toString() + "' ,"
                                + "'add_on_product_name':" + JSONObject.quote(data.getProductName()) + " ,"
                                + "'add_on_product_price':'" + data.getSellingPrize() + "' ,"
                                + "'add_on_product_image':" + JSONObject.quote(data.getProductImage()) + "}");

                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Unchecking removes the whole quantity the row holds, not just one unit. With
                    // price 150 and count 3, the sums drop by 450 and the quantity by 3. The count
                    // text must still hold the old quantity for this, which is why it is reset to
                    // 0 only afterwards.
                    holder.plus.setEnabled(true);
                    addonseletectedcount = addonseletectedcount - Integer.parseInt(holder.count.getText().toString());
                    addoncount.setText(String.valueOf(addonseletectedcount) + " Add Ons");
                    addonprizecount = addonprizecount - (Integer.parseInt(data.getSellingPrize()) * (Integer.parseInt(holder.count.getText().toString())));
                    addonprize.setText("₹" + String.valueOf(addonprizecount));
                    addontotalcount = addontotalcount - (Integer.parseInt(data.getSellingPrize()) * (Integer.parseInt(holder.count.getText().toString())));
                    addontotal.setText("TOTAL ₹" + String.valueOf(addontotalcount + productprize));
                    holder.count.setText("0");
                    holder.cv.setBackgroundColor(Color.WHITE);
                    continuebtn.setText("Continue with " + addonseletectedcount + " Add Ons");

                    // With the row back at 0 there is nothing left to subtract, so minus stays
                    // blocked until plus or the checkbox adds a unit.
                    holder.minus.setEnabled(false);
                    try {
                        addonList.set(position, "");
                    } catch (IndexOutOfBoundsException e) {

                    }
                }
            }
        };
        // reserve this item's slot in the add-on list
        // An empty string marks a row with nothing selected, and the continue button skips those
        // slots. A row bound again keeps the slot it has.
        while (addonList.size() <= position) {
            addonList.add("");
        }

        // For "DD", the rows are preselected from addonarr. Each entry whose add_on_product_id
        // matches this row adds its add_on_product_qty to the row and to the sums, at the row's
        // first bind only: a row bound again keeps what it shows.
        if(TextUtils.equals(from,"DD")){
            try {
                // addonarr must be JSON array text. If it does not parse, the catch skips the
                // preselection, and the labels keep whatever earlier rows set.
                JSONArray jsonarr= new JSONArray(addonarr);

                for (int a=0;a<jsonarr.length() && !holder.preselected;a++) {
                    JSONObject jsonobject = jsonarr.getJSONObject(a);
                    // Rows are matched by product id text. Every matching entry adds to the row,
                    // so two entries for one product sum their quantities. Example: qty "2" at
                    // price 150 gives count 2, adds 2 to the total quantity and adds 300 to both
                    // price sums.
                    if (TextUtils.equals(data.getProductId(),jsonobject.getString("add_on_product_id"))) {
                        // The listener is detached while the box is checked, so the checked branch
                        // does not reset the count to 1 and add a second unit's price.
                        holder.checkBox.setOnCheckedChangeListener(null);
                        holder.checkBox.setChecked(true);
                        holder.checkBox.setOnCheckedChangeListener(listener);
                        holder.cv.setBackgroundColor(mContext.getResources().getColor(R.color.yellow));
                        holder.minus.setEnabled(true);
                        addonseletectedcount = addonseletectedcount + Integer.parseInt(jsonobject.getString("add_on_product_qty"));
                        holder.count.setText(String.valueOf(Integer.parseInt(holder.count.getText().toString()) + Integer.parseInt(jsonobject.getString("add_on_product_qty"))));
                        // Reaching exactly 20 disables plus, the same cap the plus button keeps.
                        if (Integer.parseInt(holder.count.getText().toString().trim()) == 20) {
                            holder.plus.setEnabled(false);
                        }
                        addoncount.setText(String.valueOf(addonseletectedcount) + " Add Ons");
                        addonprizecount = addonprizecount + Integer.parseInt(data.getSellingPrize()) * Integer.parseInt(jsonobject.getString("add_on_product_qty"));
                        addonprize.setText("₹" + String.valueOf(addonprizecount));
                        addontotalcount = addontotalcount + Integer.parseInt(data.getSellingPrize()) * Integer.parseInt(jsonobject.getString("add_on_product_qty"));
                        addontotal.setText("TOTAL ₹" + String.valueOf(addontotalcount + productprize));
                        continuebtn.setText("Continue with " + addonseletectedcount + " Add Ons");
                        try {
                            addonList.remove(position);
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                        // The slot gets the stored entry itself as JSON text, so its fields pass
                        // on unchanged to Continue.
                        addonList.add(position, jsonarr.getJSONObject(a).toString());
                    }

                }
                holder.preselected = true;
                // With nothing preselected, TOTAL still starts at the product price.
                addontotal.setText("TOTAL ₹" + String.valueOf(addontotalcount + productprize));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            // Outside "DD", every bind rewrites the three labels. TOTAL comes from productprize
            // alone, and the other two come from the shared sums.
            addontotal.setText("TOTAL ₹" + productprize);
            addonprize.setText("₹" + String.valueOf(addonprizecount));
            addoncount.setText(String.valueOf(addonseletectedcount) + " Add Ons");
        }

        // This test uses the adapter-wide quantity. While no add-on is chosen anywhere, minus
        // starts disabled, so a row's count cannot go below 0 from the first tap.
        if(addonseletectedcount==0){
            holder.minus.setEnabled(false);
        }

        // The listener is attached only after the preselection has set the checkbox, so binding
        // itself never runs it.
        holder.checkBox.setOnCheckedChangeListener(listener);



        holder.plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The box is checked with the listener detached, so only the single unit added
                // below counts. If the listener were attached, the first tap on an unchecked row
                // would set the count to 1, add the price, and then be followed by a second unit
                // and a second price from this handler.
                holder.checkBox.setOnCheckedChangeListener(null);
                holder.checkBox.setChecked(true);
                holder.checkBox.setOnCheckedChangeListener(listener);
                holder.cv.setBackgroundColor(mContext.getResources().getColor(R.color.yellow));
                holder.minus.setEnabled(true);
                addonseletectedcount = addonseletectedcount + 1;
                // Example: a count of 19 becomes 20, each sum grows by one unit's price, and the
                // check at the end then disables plus.
                holder.count.setText(String.valueOf(Integer.parseInt(holder.count.getText().toString()) + 1));
                addoncount.setText(String.valueOf(addonseletectedcount) + " Add Ons");
                addonprizecount = addonprizecount + Integer.parseInt(data.getSellingPrize());
                addonprize.setText("₹" + String.valueOf(addonprizecount));
                addontotalcount = addontotalcount + Integer.parseInt(data.getSellingPrize());
                addontotal.setText("TOTAL ₹" + String.valueOf(addontotalcount + productprize));
                continuebtn.setText("Continue with " + addonseletectedcount + " Add Ons");
                try {
                    addonList.remove(position);
                    // The slot is rebuilt with the new count text, so it always carries the
                    // quantity the row shows.
                    addonList.add(position, "{"
                            + "'add_on_product_cart_id': '" + data.getProductType() + "' ,"
                            + "'cart_id': '" + data.getProductType() + "' ,"
                            + "'user_id': '" + data.getProductType() + "' ,"
                            + "'add_on_product_id': '" + data.getProductId() + "' ,"
                            + "'add_on_product_qty':'" + holder.count.getText().toString() + "' ,"
                            + "'add_on_product_name':" + JSONObject.quote(data.getProductName()) + " ,"
                            + "'add_on_product_price':'" + data.getSellingPrize() + "' ,"
                            + "'add_on_product_image':" + JSONObject.quote(data.getProductImage()) + "}");
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                if(Integer.parseInt(holder.count.getText().toString())==20){
                    holder.plus.setEnabled(false);
                }

            }
        });
        holder.minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap takes off exactly one unit and one unit's price. It re-enables plus,
                // since the count is now below the cap of 20.
                holder.plus.setEnabled(true);
                addonseletectedcount= addonseletectedcount - 1;
                holder.count.setText(String.valueOf(Integer.parseInt(holder.count.getText().toString())-1));
                addoncount.setText(String.valueOf(addonseletectedcount)+" Add Ons");
                addonprizecount=addonprizecount-Integer.parseInt(data.getSellingPrize());
                addonprize.setText("₹"+String.valueOf(addonprizecount));
                addontotalcount=addontotalcount- Integer.parseInt(data.getSellingPrize());
                addontotal.setText("TOTAL ₹"+String.valueOf(addontotalcount+productprize));
                if(Integer.parseInt(holder.count.getText().toString())==0){
                    // At zero units the row returns to its unselected look. The box is cleared
                    // with the listener detached, so the unchecked branch does not run its own
                    // subtraction and label updates on top of those above.
                    holder.checkBox.setOnCheckedChangeListener(null);
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setOnCheckedChangeListener(listener);
                    holder.cv.setBackgroundColor(Color.WHITE);
                    continuebtn.setText("Continue with " + addonseletectedcount + " Add Ons");

                    holder.minus.setEnabled(false);
                }else {
                    continuebtn.setText("Continue with " + addonseletectedcount + " Add Ons");
                }

                // The slot follows the new count: it is rebuilt with the lower quantity, or
                // emptied at 0 so that Continue leaves the row out.
                if(Integer.parseInt(holder.count.getText().toString())>0) {
                    addonList.set(position,"{"
                            +"'add_on_product_cart_id': '"+data.getProductType()+"' ,"
                            +"'cart_id': '"+data.getProductType()+"' ,"
                            +"'user_id': '"+data.getProductType()+"' ,"
                            +"'add_on_product_id': '" + data.getProductId() + "' ,"
                            +"'add_on_product_qty':'"+holder.count.getText().toString()+"' ,"
                            +"'add_on_product_name':"+JSONObject.quote(data.getProductName())+" ,"
                            +"'add_on_product_price':'"+data.getSellingPrize()+"' ,"
                            +"'add_on_product_image':"+JSONObject.quote(data.getProductImage())+"}");
                }
                else {
                    addonList.set(position, "");
                }
            }
        });

        // Continue is wired again at every bind. Each call replaces the button's previous
        // listener, and every version reads the same addonList and sums.
        setContinue();
    }

    /**
     * Gives Continue its listener; AddOnActivity calls it itself when there is no add-on row to bind.
     */
    public void setContinue() {
        // The logged-in user is read when this runs, not when Continue is tapped. An empty user id
        // selects the guest paths below.
        userLocalStore=new UserLocalStore(mContext);
        user=userLocalStore.getLoggedInUser();
        loadingDialog=new LoadingDialog(mContext);
        continuebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled on the first tap, so a second tap cannot send the same
                // selection again; a failure gives it back.
                continuebtn.setEnabled(false);
                JSONArray jsonarray=null;
                try {
                    // The array is created before the loop, so it is never null below. Only
                    // non-empty slots become entries, in position order. A slot whose text does
                    // not parse ends the loop in the catch, and the entries already added are
                    // kept.
                    jsonarray=new JSONArray();
                    for(int i=0;i<addonList.size();i++) {
                        if(!TextUtils.equals(addonList.get(i),"")) {
                            jsonarray.put(new JSONObject(addonList.get(i)));
                        }
                    }
                    Log.d("jsonarray", String.valueOf(jsonarray));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // fors equal to "buy" is the path that ends at checkout. Any other value adds to
                // the cart and then returns to browsing or opens the cart screen.
                if(TextUtils.equals(fors,"buy")) {
                    Log.d("username", user.getUserId() + "---------------");
                    if(TextUtils.equals(user.getUserId(),"")){
                        try {
                            // cartData must be a JSON object holding every key read below. Any
                            // missing key makes getString throw JSONException before the first
                            // apply, so the catch gives Continue back and nothing is saved.
                            JSONObject cartJson = new JSONObject(cartData);
                            cartJson.put("add_on_product",jsonarray);
                            // The delivery choices go into CARTCOUNT, and the cart count there
                            // rises by one in the same apply.
                            SharedPreferences sharedpreferences=mContext.getSharedPreferences("CARTCOUNT",Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor=sharedpreferences.edit();
                            editor.putString("pinid",cartJson.getString("pincode_id"));
                            editor.putString("pin",cartJson.getString("pincode"));
                            editor.putString("date",cartJson.getString("delivery_date"));
                            editor.putString("did",cartJson.getString("delivery_id"));
                            editor.putString("dtid",cartJson.getString("delivery_time_id"));
                            editor.putString("delivery",cartJson.getString("delivery"));
                            editor.putString("from",cartJson.getString("delivery_from_time"));
                            editor.putString("to",cartJson.getString("delivery_to_time"));
                            editor.putInt("cartcount",sharedpreferences.getInt("cartcount",0)+1);
                            editor.apply();
                            SharedPreferences sharedpreferenceslocal=mContext.getSharedPreferences("CART",Context.MODE_PRIVATE);
                            SharedPreferences.Editor editorlocal=sharedpreferenceslocal.edit();
                            JSONArray jsonArray;
                            // The CART "cart" value is a JSON array of cart entries. An empty or
                            // absent value starts a new array; otherwise the new entry is
                            // appended, so adding the same product twice gives two separate
                            // entries.
                            if(TextUtils.equals(sharedpreferenceslocal.getString("cart",""),"")){
                                jsonArray=new JSONArray();
                                jsonArray.put(cartJson);
                                editorlocal.putString("cart",jsonArray.toString());
                            }else {
                                jsonArray=new JSONArray(sharedpreferenceslocal.getString("cart",""));
                                jsonArray.put(cartJson);
                                editorlocal.putString("cart",jsonArray.toString());
                            }
                            editorlocal.apply();
                            Log.d("local json data",sharedpreferenceslocal.getString("cart",""));
                            // The analytics event records the main product's id and price from the
                            // cart entry; the add-ons are not counted in it.
                            addTocartEvent(cartJson.getString("product_id"),cartJson.getString("product_price"));
                            Intent mi = new Intent(mContext, HomeActivity.class);
                            mi.putExtra("from", "CHECKOUT");
                            // HomeActivity receives the whole stored cart, pno "0", and the
                            // pincode of the first stored entry.
                            mi.putExtra("cartResponse", sharedpreferenceslocal.getString("cart",""));
                            mi.putExtra("N", "4");
                            mi.putExtra("pno", "0");
                            try {
                                mi.putExtra("pin",new JSONArray(sharedpreferenceslocal.getString("cart","")).getJSONObject(0).getString("pincode"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            mContext.startActivity(mi);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            continuebtn.setEnabled(true);
                        }
                    }else {
                        // With no add-on chosen there is nothing to post, so the cart is fetched
                        // straight away.
                        if (jsonarray.length() == 0) {
                            getCartResponse();
                        } else {
                            // The queue is created on the first post, kept across taps, and its
                            // cache is emptied before each post.
                            if (mQueue == null) {
                                mQueue = Volley.newRequestQueue(mContext);
                            }
                            mQueue.getCache().clear();

                            // The add-on list is posted to the cart item cId, with the user id in
                            // the request body.
                            String mURL = mContext.getResources().getString(R.string.api) + "cart/addon_product_cart/" + cId;

                            JSONObject mObject = new JSONObject();
                            try {

                                mObject.put("user_id", user.getUserId());
                                mObject.put("add_on_product", jsonarray);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.d(cId, mObject.toString());
                            request = new JsonObjectRequest(Request.Method.POST, mURL, mObject,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            Log.d("add on added", response.toString());
                                            try {
                                                // Only a status string of exactly "true" moves on;
                                                // any other answer leaves the user on this screen to
                                                // try again.
                                                if (TextUtils.equals(response.getString("status"), "true")) {
                                                    getCartResponse();
                                                } else {
                                                    continuebtn.setEnabled(true);
                                                    Toast.makeText(mContext, R.string.try_again, Toast.LENGTH_SHORT).show();
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                continuebtn.setEnabled(true);
                                            }

                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            loadingDialog.dismiss();
                                            continuebtn.setEnabled(true);
                                            NetworkResponse networkResponse = error.networkResponse;

                                            // The server's "message" is shown when there is one;
                                            // any other failure, such as a timeout, asks to try
                                            // again.
                                            if (networkResponse != null && networkResponse.data != null) {
                                                String jsonError = new String(networkResponse.data);
                                                try {
                                                    JSONObject jsonObject = new JSONObject(jsonError);
                                                    String message = jsonObject.getString("message");
                                                    Log.d("add on error", message);
                                                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                                                } catch (JSONException e) {
                                                    Toast.makeText(mContext, R.string.try_again, Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                Toast.makeText(mContext, R.string.try_again, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                            );
                            // Add JsonObject Request to Request Queue
                            request.setShouldCache(true);
                            // Each attempt has a 30 s timeout, with Volley's default retry count.
                            // A backoff multiplier of 0 keeps every retry's timeout at 30 s
                            // instead of letting it grow.
                            request.setRetryPolicy(new DefaultRetryPolicy(30000,
                                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                                    0));
                            mQueue.add(request);

                        }
                    }

                } else {
                    // For a guest adding to the cart, the local storage is the same as on the buy
                    // path. Here the count is raised only after the entry is saved, and the next
                    // screen depends on the count as it was before the rise.
                    if(TextUtils.equals(user.getUserId(),"")){
                        try {
                            SharedPreferences sharedpreferences=mContext.getSharedPreferences("CARTCOUNT",Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor=sharedpreferences.edit();
                            JSONObject cartJson = new JSONObject(cartData);
                            cartJson.put("add_on_product",jsonarray);
                            editor.putString("pinid",cartJson.getString("pincode_id"));
                            editor.putString("pin",cartJson.getString("pincode"));
                            editor.putString("date",cartJson.getString("delivery_date"));
                            editor.putString("did",cartJson.getString("delivery_id"));
                            editor.putString("dtid",cartJson.getString("delivery_time_id"));
                            editor.putString("delivery",cartJson.getString("delivery"));
                            editor.putString("from",cartJson.getString("delivery_from_time"));
                            editor.putString("to",cartJson.getString("delivery_to_time"));
                            SharedPreferences sharedpreferenceslocal=mContext.getSharedPreferences("CART",Context.MODE_PRIVATE);
                            SharedPreferences.Editor editorlocal=sharedpreferenceslocal.edit();
                            JSONArray jsonArray;
                            if(TextUtils.equals(sharedpreferenceslocal.getString("cart",""),"")){
                                jsonArray=new JSONArray();
                                jsonArray.put(cartJson);
                                editorlocal.putString("cart",jsonArray.toString());
                            }else {
                                jsonArray=new JSONArray(sharedpreferenceslocal.getString("cart",""));
                                jsonArray.put(cartJson);
                                editorlocal.putString("cart",jsonArray.toString());
                            }
                            editorlocal.apply();
                            Log.d("local json data",sharedpreferenceslocal.getString("cart",""));
                            Toast.makeText(mContext,"Added successfully",Toast.LENGTH_SHORT).show();
                            addTocartEvent(cartJson.getString("product_id"),cartJson.getString("product_price"));
                            // Example: with cartcount 0, the first item sets it to 1 and opens
                            // YourCartActivity. With cartcount 1 or more, it goes up by one and
                            // HomeActivity opens.
                            if(sharedpreferences.getInt("cartcount",0)>=1) {
                                editor.putInt("cartcount", sharedpreferences.getInt("cartcount", 0) + 1);
                                editor.apply();

                                mContext.startActivity(new Intent(mContext, HomeActivity.class));
                            }else{
                                editor.putInt("cartcount",sharedpreferences.getInt("cartcount",0)+1);
                                editor.apply();
                               mContext.startActivity(new Intent(mContext, YourCartActivity.class));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            continuebtn.setEnabled(true);
                        }
                    }else {
                        // For "DD" nothing is sent. The add-on array replaces add_on_product in
                        // the cart entry at index pno of the passed cart response, and the edited
                        // response goes on to DeliveryDetailsActivity with orderResponse
                        // unchanged.
                        if (TextUtils.equals(from, "DD")) {
                            try {
                                JSONObject js = new JSONObject(cartResposne);
                                JSONArray cartArray = js.getJSONArray("cart");
                                // pno must be integer text that indexes an entry of the cart
                                // array.
                                JSONObject json = cartArray.getJSONObject(Integer.parseInt(pno));
                                json.put("add_on_product", jsonarray);
                                Intent mi = new Intent(mContext, DeliveryDetailsActivity.class);
                                mi.putExtra("cartResponse", js.toString());
                                mi.putExtra("orderResponse", orderResponse);
                                mi.putExtra("from", "AddOn");
                                mi.putExtra("pno", pno);
                                mContext.startActivity(mi);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                continuebtn.setEnabled(true);
                            }
                        } else {
                            // A logged-in add with no add-ons skips the post. The next screen is
                            // chosen by cartcount: at 2 or more HomeActivity opens, and below that
                            // YourCartActivity.
                            if (jsonarray.length() == 0) {

                                SharedPreferences sharedpreferences = mContext.getSharedPreferences("CARTCOUNT", Context.MODE_PRIVATE);
                                if (sharedpreferences.getInt("cartcount", 0) >= 2) {
                                    mContext.startActivity(new Intent(mContext, HomeActivity.class));
                                } else {
                                    mContext.startActivity(new Intent(mContext, YourCartActivity.class));
                                }
                            } else {

                                if (mQueue == null) {
                                    mQueue = Volley.newRequestQueue(mContext);
                                }
                                mQueue.getCache().clear();

                                String mURL = mContext.getResources().getString(R.string.api) + "cart/addon_product_cart/" + cId;

                                JSONObject mObject = new JSONObject();
                                try {

                                    mObject.put("user_id", user.getUserId());
                                    mObject.put("add_on_product", jsonarray);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Log.d(cId, mObject.toString());
                                request = new JsonObjectRequest(Request.Method.POST, mURL, mObject,
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                // The dialog is dismissed on any answer, before the
                                                // status is read.
                                                loadingDialog.dismiss();
                                                Log.d("add on added", response.toString());
                                                try {
                                                    // On status "true", the same cartcount rule as the
                                                    // no-add-on case picks the next screen, after a
                                                    // success toast.
                                                    if (TextUtils.equals(response.getString("status"), "true")) {
                                                        Toast.makeText(mContext, "Added successfully", Toast.LENGTH_SHORT).show();
                                                        SharedPreferences sharedpreferences = mContext.getSharedPreferences("CARTCOUNT", Context.MODE_PRIVATE);
                                                        if (sharedpreferences.getInt("cartcount", 0) >= 2) {
                                                            mContext.startActivity(new Intent(mContext, HomeActivity.class));
                                                        } else {
                                                            mContext.startActivity(new Intent(mContext, YourCartActivity.class));
                                                        }
                                                    } else {
                                                        continuebtn.setEnabled(true);
                                                        Toast.makeText(mContext, R.string.try_again, Toast.LENGTH_SHORT).show();
                                                    }

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    continuebtn.setEnabled(true);
                                                }

                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                loadingDialog.dismiss();
                                                continuebtn.setEnabled(true);
                                                NetworkResponse networkResponse = error.networkResponse;

                                                if (networkResponse != null && networkResponse.data != null) {
                                                    String jsonError = new String(networkResponse.data);
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(jsonError);
                                                        String message = jsonObject.getString("message");
                                                        Log.d("add on error", message);
                                                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                                                    } catch (JSONException e) {
                                                        Toast.makeText(mContext, R.string.try_again, Toast.LENGTH_SHORT).show();
                                                    }
                                                } else {
                                                    Toast.makeText(mContext, R.string.try_again, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                );
                                // Add JsonObject Request to Request Queue
                                request.setShouldCache(true);
                                request.setRetryPolicy(new DefaultRetryPolicy(30000,
                                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                                        0));
                                mQueue.add(request);

                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Holds one row's views. preselected records that the "DD" preselection has already run for
     * this holder.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        CardView cv;
        SquareImageView iv;
        TextView prize,name,minus,plus,count;
        CheckBox checkBox;
        boolean preselected;

        public MyViewHolder(View itemView) {
            super(itemView);
            cv=itemView.findViewById(R.id.aopcv);
            iv=itemView.findViewById(R.id.aopiv);
            name=itemView.findViewById(R.id.aopname);
            prize=itemView.findViewById(R.id.aosprize);
            checkBox=itemView.findViewById(R.id.aocheck);
            minus=itemView.findViewById(R.id.minus);
            plus=itemView.findViewById(R.id.plus);
            count=itemView.findViewById(R.id.count);

        }

    }
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is only ever rebound to the position it
        // was made for. preselected, the count text and the plus and minus states therefore always
        // belong to the same product.
        return position;
    }
    /**
     * Fetches the logged-in user's cart and opens address selection with it. It reads user for the
     * URL, so setContinue must have run first to set that field.
     */
    public void getCartResponse(){
        if (cartQueue == null) {
            cartQueue= Volley.newRequestQueue(mContext);
        }
        cartQueue.getCache().clear();
        // The request is a GET on cart/ followed by the user id, under the api base string.
        String CART_URL = mContext.getResources().getString(R.string.api)+"cart/"+user.getUserId();
        cartrequest = new JsonObjectRequest(Request.Method.GET, CART_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // On success the whole cart response goes on to SelectAddressActivity for
                        // checkout, with pno "0".
                        loadingDialog.dismiss();
                        Log.d("cart response",response.toString());
                        String cartResponse=response.toString();
                        Intent mi = new Intent(mContext, SelectAddressActivity.class);
                        mi.putExtra("from", "CHECKOUT");
                        mi.putExtra("cartResponse", cartResponse);
                        mi.putExtra("pno","0");
                        try {
                            // The pin extra is the pincode of the first cart entry. If the cart is
                            // empty or that entry has no pincode, the activity still starts, only
                            // without pin.
                            mi.putExtra("pin",new JSONObject(cartResponse).getJSONArray("cart").getJSONObject(0).getString("pincode"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mContext.startActivity(mi);
                    }
                }, new Response.ErrorListener() {
            // Counts timeouts for this request only. Each getCartResponse call makes a new
            // listener, so the count starts again at 0.
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("**VolleyError", "error" +error.getMessage());
                // A timeout puts the same request back on the queue, up to TIMEOUT_RETRIES times;
                // any other failure gives Continue back to try again.
                if(error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    // The same request object goes back on the queue, with caching turned off.
                    cartrequest.setShouldCache(false);
                    cartQueue.add(cartrequest);
                } else {
                    loadingDialog.dismiss();
                    continuebtn.setEnabled(true);
                    Toast.makeText(mContext, R.string.try_again, Toast.LENGTH_SHORT).show();
                }
            }
        });
// Add JsonObject Request to Request Queue
        cartrequest.setShouldCache(false);
        // Caching is off, so each call asks the server for the current cart.
        cartQueue.add(cartrequest);
    }

    /**
     * Logs Firebase's add-to-cart event in INR. price must parse as a double and product_id as an
     * int, or the parse throws before the event is logged. Example: a price of "450" gives VALUE
     * 450.0.
     */
    public void addTocartEvent(String product_id,String price){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        Bundle firebaseBundle = new Bundle();
        firebaseBundle.putString(FirebaseAnalytics.Param.CURRENCY, "INR");
        firebaseBundle.putDouble(FirebaseAnalytics.Param.VALUE,Double.parseDouble(price));
        firebaseBundle.putDouble(FirebaseAnalytics.Param.ITEM_ID, Integer.parseInt(product_id));
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, firebaseBundle);
    }
}
