/*
 * Shows each InerCatData entry as a card with an image and a name in a RecyclerView, and opens
 * ProductActivity for the tapped entry. Each row binds from the caller's list at its position, and
 * the click listener captures that entry, so the extras always describe the row that was bound.
 */
package com.caldemex.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.caldemex.R;
import com.caldemex.activity.ProductActivity;
import com.caldemex.model.InerCatData;

import java.util.List;

public class InnerCategoryAdapter extends RecyclerView.Adapter<InnerCategoryAdapter.MyViewHolder> {

    private Context mContext;
    private List<InerCatData> mData;

    public InnerCategoryAdapter(Context mContext, List<InerCatData> mData) {
        this.mContext = mContext;
        this.mData = mData;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        MyViewHolder vholder = null;
        View view;

        // Inflating against the parent without attaching lets the row take the parent's layout
        // params, while RecyclerView does the attaching itself.
        view = inflater.inflate(R.layout.category_data_layout,parent,false);

        vholder = new MyViewHolder(view);
        return vholder;
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        final InerCatData data = mData.get(position);
        // A fresh spinning progress drawable is made on each bind and serves as Glide's
        // placeholder until the image arrives; the stroke of 5 and radius of 30 are pixel sizes.
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(mContext);
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.start();
        // DiskCacheStrategy.ALL stores both the downloaded and the decoded image on disk, so
        // scrolling back does not fetch the image again.
        Glide.with(mContext).load(data.getImage())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(circularProgressDrawable)
                .into(holder.image);
        holder.name.setText(data.getName());

        // Rebinding a holder replaces this listener, so a recycled card never opens a previous
        // row's entry.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ProductActivity.class);
                // ProductActivity reads TYPE, NAME, TTT and ID. NAME is the display name.
                intent.putExtra("TYPE","INNER");
                intent.putExtra("NAME",data.getName());
                intent.putExtra("TTT",data.getTtt());
                intent.putExtra("ID",data.getId());
                mContext.startActivity(intent);
            }
        });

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
        return position;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView image;
        TextView name;

        public MyViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.ic_card);
            image = itemView.findViewById(R.id.ic_img);
            name = itemView.findViewById(R.id.ic_name);
        }
    }

}
