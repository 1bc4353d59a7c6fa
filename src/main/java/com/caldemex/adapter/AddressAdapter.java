/*
 * Binds a list of saved addresses into RecyclerView rows, each with an edit button and a second
 * button whose role depends on the from value passed in. When from is "CHECKOUT" or "DD", that
 * button reads Select and opens DeliveryDetailsActivity with the chosen address and the
 * passed-through cart, order, pno and pin strings. Otherwise it asks for confirmation, sends an
 * authenticated DELETE, clears the ADDRES preferences and, on a true status, reopens
 * MyAddressActivity. Edit opens SelectAddressActivity flagged for editing. The request queue is
 * created on the first confirmed delete and reused afterwards.
 */
package com.caldemex.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.caldemex.R;
import com.caldemex.activity.DeliveryDetailsActivity;
import com.caldemex.activity.MyAddressActivity;
import com.caldemex.activity.SelectAddressActivity;
import com.caldemex.model.AddressData;
import com.caldemex.model.CurrentUser;
import com.caldemex.utils.LoadingDialog;
import com.caldemex.utils.UserLocalStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.MyViewHolder> {

    private Context mContext;
    private List<AddressData> mData;
    RequestQueue mQueue;
    LoadingDialog loadingDialog;
    /**
     * Values handed in by the opening screen and passed unchanged into the intents this adapter
     * starts; from alone decides what the second button does.
     */
    String orderResposne, from, pno, pin, cartResponse;
    UserLocalStore userLocalStore;
    CurrentUser user;

    /**
     * Keeps the caller's list itself, so getItemCount and binding follow that list's current
     * contents.
     */
    public AddressAdapter(Context mContext, List<AddressData> mData, String from, String cartResponse, String pno, String pin, String orderResposne) {
        this.mContext = mContext;
        this.mData = mData;
        this.from = from;
        this.cartResponse = cartResponse;
        this.pno = pno;
        this.pin = pin;
        this.orderResposne = orderResposne;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // attachToRoot is false because RecyclerView adds the row to its parent itself; passing
        // the parent still lets the row's layout params be read.
        View view = LayoutInflater.from(mContext).inflate(R.layout.address_layout, viewGroup, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder myViewHolder, int i) {

        // Replaced on every bind, so the field always holds the dialog made for the most recently
        // bound row, and that is the one the delete listener dismisses.
        loadingDialog = new LoadingDialog(mContext);

        userLocalStore = new UserLocalStore(mContext);
        user = userLocalStore.getLoggedInUser();

        // Final so the click listeners below capture this row's address rather than reading the
        // list again later.
        final AddressData data = mData.get(i);
        myViewHolder.firstname.setText("Recipent : "+data.getfName());
        myViewHolder.lastname.setText(data.getlName());
        myViewHolder.fulladd.setText("Address : "+data.getFullAdd());
        myViewHolder.pincode.setText("Pincode : "+data.getpCode());
        myViewHolder.mobileno.setText("Number : "+data.getmNumber());

        // when picking an address for an order, the delete button acts as a select button
        if (TextUtils.equals(from, "CHECKOUT")) {
            myViewHolder.delete.setText("Select");
        } else if (TextUtils.equals(from,"DD")) {
            myViewHolder.delete.setText("Select");
        }

        myViewHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Must stay in step with the labelling above, or a button labelled Select would
                // delete instead.
                if (TextUtils.equals(from, "CHECKOUT") || TextUtils.equals(from, "DD")) {

                    // The lower-case "a…" extras carry the chosen address; the cart and order
                    // strings go along so the next screen can continue the order.
                    Intent intent = new Intent(mContext, DeliveryDetailsActivity.class);
                    intent.putExtra("cartResponse", cartResponse);
                    intent.putExtra("orderResponse", orderResposne);
                    intent.putExtra("aid", data.getAddId());
                    intent.putExtra("afname", data.getfName());
                    intent.putExtra("alname", data.getlName());
                    intent.putExtra("amno", data.getmNumber());
                    intent.putExtra("aamno", data.getAmNumber());
                    intent.putExtra("aemail", data.getEmail());
                    intent.putExtra("afadd", data.getFullAdd());
                    intent.putExtra("apin", data.getpCode());
                    intent.putExtra("acity", data.getCity());
                    intent.putExtra("astate", data.getState());
                    intent.putExtra("acountry", data.getCountry());
                    intent.putExtra("atype", data.getaType());
                    intent.putExtra("pno", pno);
                    intent.putExtra("pin", pin);
                    intent.putExtra("from", from);
                    mContext.startActivity(intent);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setCancelable(true);
                    builder.setMessage("Are you sure? You want to delete this address?");
                    // No does nothing beyond the dialog closing itself, so the address is kept.
                    builder.setNegativeButton(
                            "No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    builder.setPositiveButton(
                            "Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // One request queue serves every confirmed delete.
                                    if (mQueue == null) {
                                        // Built from the adapter's context on the first confirmed
                                        // delete and shared by every later one from this adapter.
                                        mQueue = Volley.newRequestQueue(mContext);
                                    }
                                    mQueue.getCache().clear();

                                    // For example, an address id of 17 gives the api base string
                                    // followed by "address/17".
                                    String url = mContext.getResources().getString(R.string.api) + "address/" + data.getAddId();

                                    JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.DELETE,
                                            url, null, new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            Log.d("address delete response", response.toString());
                                            // The ADDRES preferences are wiped on any successful
                                            // HTTP response, before the status is checked, so a
                                            // "false" status still clears them.
                                            SharedPreferences mPrefs = mContext.getSharedPreferences("ADDRES", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor mEditor = mPrefs.edit();
                                            mEditor.clear();
                                            mEditor.apply();

                                            // Dismissed before parsing, so a body without "status"
                                            // still closes the dialog before the JSONException is
                                            // caught.
                                            loadingDialog.dismiss();

                                            try {
                                                String status = response.getString("status");
                                                // getString returns a JSON boolean true as the text
                                                // "true", so either form of the flag passes this
                                                // check.
                                                if (TextUtils.equals(status, "true")) {
                                                    Toast.makeText(mContext, "Delete Successfully", Toast.LENGTH_SHORT).show();
                                                    // Opens a new MyAddressActivity over the current
                                                    // screen so the list is loaded again without the
                                                    // deleted address.
                                                    mContext.startActivity(new Intent(mContext, MyAddressActivity.class));
                                                }
                                                loadingDialog.dismiss();

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            Log.e("**VolleyError", "error" + error.getMessage()
                                            );
                                            // A failed delete is neither retried nor removed from
                                            // the list; the user only sees the try-again message.
                                            Toast.makeText(mContext, R.string.try_again, Toast.LENGTH_SHORT).show();
                                        }
                                    }) {

                                        @Override
                                        public Map<String, String> getHeaders() throws AuthFailureError {

                                            Map<String, String> headers = new HashMap<>();
                                            CurrentUser user = new UserLocalStore(mContext).getLoggedInUser();
                                            String credentials = "username";
                                            credentials += ":" + user.getToken();
                                            // Same Basic scheme as the other screens: "username:"
                                            // plus the stored token, Base64 on one line.
                                            String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                                            headers.put("Content-Type", "application/json");
                                            headers.put("Authorization", auth);
                                            return headers;
                                        }


                                    };

                                    jsonObjRequest.setShouldCache(false);
                                    mQueue.add(jsonObjRequest);

                                }
                            });

                    builder.create();
                    builder.show();
                }
            }
        });

        myViewHolder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This screen reads upper-case keys, unlike the delivery screen, and "FOR" set to
                // "edit" marks the launch as an edit of the address whose id is in "AID".
                Intent intent = new Intent(mContext, SelectAddressActivity.class);
                intent.putExtra("from", from);
                intent.putExtra("cartResponse", cartResponse);
                intent.putExtra("orderResponse", orderResposne);
                intent.putExtra("pno", pno);
                intent.putExtra("pin", pin);
                intent.putExtra("AID", data.getAddId());
                intent.putExtra("FNAME", data.getfName());
                intent.putExtra("LNAME", data.getlName());
                intent.putExtra("MNO", data.getmNumber());
                intent.putExtra("AMNO", data.getAmNumber());
                intent.putExtra("EMAIL", data.getEmail());

                intent.putExtra("FULLADD", data.getFullAdd());
                intent.putExtra("PIN", data.getpCode());
                intent.putExtra("CIYY", data.getCity());
                intent.putExtra("TYPE", data.getaType());
                intent.putExtra("FOR","edit");
                mContext.startActivity(intent);

            }
        });
    }




    @Override
    public int getItemCount() {
        // Follows the shared list's size, so changes the caller makes to the list appear once the
        // adapter is notified.
        return mData.size();
    }

    @Override
    public long getItemId(int position) {

        // Row position stands in as the item id.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes every row its own view type, so RecyclerView never reuses
        // one position's holder for another and each holder is bound for one address only.
        return position;
    }


    /**
     * Looks up the row's views once per holder so that binding only sets text and listeners.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView firstname,lastname,fulladd,pincode,mobileno;
        Button edit, delete;
        LinearLayout addparentll;

        public MyViewHolder(View itemView) {
            super(itemView);

            firstname = itemView.findViewById(R.id.addfname);
            lastname = itemView.findViewById(R.id.addflname);
            fulladd = itemView.findViewById(R.id.fulladd);
            pincode = itemView.findViewById(R.id.addpcode);
            mobileno = itemView.findViewById(R.id.addmno);
            edit = itemView.findViewById(R.id.editbtn);
            delete = itemView.findViewById(R.id.deletebtn);
            addparentll = itemView.findViewById(R.id.addparentll);
        }
    }

}
