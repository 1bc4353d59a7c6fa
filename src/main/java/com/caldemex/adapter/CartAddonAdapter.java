/*
 * Lists add-on products in a RecyclerView, showing each AddonCartData's image, name, quantity and
 * price. Binding only sets text and an image, and adds no click handling.
 */
package com.caldemex.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.caldemex.R;
import com.caldemex.model.AddonCartData;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CartAddonAdapter extends RecyclerView.Adapter<CartAddonAdapter.MyViewHolder>{

    private Context mContext;
    /**
     * The list is held as passed in; getItemCount reads its current size.
     */
    private List<AddonCartData> mData;

    public CartAddonAdapter(Context mContext, List<AddonCartData> mData) {
        this.mContext = mContext;
        this.mData = mData;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.cart_addon_product_layout,parent,false);
        MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final AddonCartData data = mData.get(position);

        final CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(mContext);
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.start();

        // A spinning placeholder shows until Picasso loads the image, and fit() waits for the view
        // to be measured.
        Picasso.get().load(Uri.parse(data.getAddOnProductImage())).placeholder(circularProgressDrawable).fit().into(holder.addOnImageview);

        holder.addOnpName.setText(data.getAddOnProductName());
        // The quantity and price are set as raw strings, without the "Qty : " and "₹" prefixes
        // that CartAdapter adds to its add-on rows.
        holder.addOnCount.setText(data.getAddOnProductQty());
        holder.addonpPrize.setText(data.getAddOnProductPrice());


    }

    @Override
    public int getItemCount() {
        return mData.size();
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position has its own view type, so a holder is never rebound to a different
        // position.
        return position;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{

        ImageView addOnImageview,addonpDelete;
        /**
         * The minus, plus and delete views are looked up, but bind sets only the image, name,
         * count and price.
         */
        TextView addOnpName,addOnMinus,addOnPlus,addOnCount,addonpPrize;

        public MyViewHolder(View itemView) {
            super(itemView);

            addOnImageview = itemView.findViewById(R.id.cart_addon_image);
            addOnpName = itemView.findViewById(R.id.cart_addon_pname);
            addOnMinus = itemView.findViewById(R.id.cart_addon_minus);
            addOnPlus = itemView.findViewById(R.id.cart_addon_plus);
            addOnCount = itemView.findViewById(R.id.cart_addon_count);
            addonpPrize = itemView.findViewById(R.id.cart_addon_pprize);
            addonpDelete = itemView.findViewById(R.id.cart_addon_pdelete);
        }
    }

}
