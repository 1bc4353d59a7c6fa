/*
 * Shows blocks that each have a name and an image. On a tap it routes by the block's type string:
 * the three category-like types open ProductActivity with the same four extras, PRODUCT opens
 * SelectedProductActivity, and any other type, including null, does nothing. Each row's listener
 * captures its own data item, so the route always matches the bound block.
 */
package com.caldemex.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.caldemex.R;
import com.caldemex.activity.ProductActivity;
import com.caldemex.activity.SelectedProductActivity;
import com.caldemex.model.SelectedBlockData;

import java.util.List;

public class SelectedBlockAdapter extends RecyclerView.Adapter<SelectedBlockAdapter.MyViewHolder> {

    private Context mContext;
    private List<SelectedBlockData> mData;

    public SelectedBlockAdapter(Context mContext, List<SelectedBlockData> mData) {
        this.mContext = mContext;
        this.mData = mData;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        MyViewHolder vholder = null;
        View view;

        view = inflater.inflate(R.layout.selected_block_layout,parent,false);

        vholder = new MyViewHolder(view);
        return vholder;
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        final SelectedBlockData data = mData.get(position);
        holder.tv.setText(data.getName());
        // A new progress drawable is made on each bind, with pixel sizes of 5 for the stroke and
        // 30 for the radius, and started so it spins while shown.
        final CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(mContext);
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.start();
        // thumbnail(0.1f) first shows a copy at a tenth of the size, and the full image then
        // replaces it; the spinner covers the time before either one arrives.
        Glide.with(mContext).load(data.getImage())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(circularProgressDrawable)
                .thumbnail(0.1f)
                .into(holder.iv);

        holder.ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // CAT, SUB and INNER open ProductActivity with TYPE set to the block type, NAME
                // carrying the name, ID the id, and TTT the title name.
                if (TextUtils.equals(data.getType(),"CAT")){
                    Intent intent = new Intent(mContext, ProductActivity.class);
                    intent.putExtra("TYPE","CAT");
                    intent.putExtra("NAME",data.getName());
                    intent.putExtra("TTT",data.getTitlename());
                    intent.putExtra("ID",data.getId());
                    mContext.startActivity(intent);
                }else if (TextUtils.equals(data.getType(),"SUB")){
                    Intent intent = new Intent(mContext, ProductActivity.class);
                    intent.putExtra("TYPE","SUB");
                    intent.putExtra("NAME",data.getName());
                    intent.putExtra("TTT",data.getTitlename());
                    intent.putExtra("ID",data.getId());
                    mContext.startActivity(intent);
                }else if (TextUtils.equals(data.getType(),"INNER")){
                    Intent intent = new Intent(mContext, ProductActivity.class);
                    intent.putExtra("TYPE","INNER");
                    intent.putExtra("NAME",data.getName());
                    intent.putExtra("TTT",data.getTitlename());
                    intent.putExtra("ID",data.getId());
                    mContext.startActivity(intent);
                }else if (TextUtils.equals(data.getType(),"PRODUCT")){
                    // PRODUCT blocks use their id as the product id and also pass the name as
                    // PNAME, which ProductAdapter's clicks do not send.
                    Intent intent = new Intent(mContext, SelectedProductActivity.class);
                    intent.putExtra("PID",data.getId());
                    intent.putExtra("PNAME",data.getName());
                    mContext.startActivity(intent);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        // Reads the caller's list on each call, so whoever changes that list must notify the
        // adapter afterwards.
        return mData.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so holders are reused only for
        // the same position.
        return position;
    }

    /**
     * Static, unlike the holders in the other adapters, so it keeps no reference to its adapter;
     * it only caches the three views found by id.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tv;
        ImageView iv;
        LinearLayout ll;

        public MyViewHolder(View itemView) {
            super(itemView);
            tv = itemView.findViewById(R.id.sbtv);
            iv = itemView.findViewById(R.id.sbiv);
            ll = itemView.findViewById(R.id.sbll);
        }
    }

}
