/*
 * Binds a list of BlockData into RecyclerView cards. Each card shows the block's name and a
 * Glide-loaded image, and a click sends the block's name and category to SelectedBlockActivity.
 * Holders are inflated from block_layout and reused. Each bind reads the list by position, so the
 * list and getItemCount must stay in step.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.caldemex.R;
import com.caldemex.activity.SelectedBlockActivity;
import com.caldemex.model.BlockData;

import java.util.List;

/**
 * The home screen's block cards. A tap opens the block's entries in SelectedBlockActivity.
 */
public class BlockAdapter extends RecyclerView.Adapter<BlockAdapter.MyViewHolder> {

    private Context mContext;
    /**
     * The caller's list is kept by reference. Later changes to it reach the screen only after the
     * adapter is notified.
     */
    private List<BlockData> mData;

    public BlockAdapter(Context mContext, List<BlockData> mData) {
        this.mContext = mContext;
        this.mData = mData;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. Passing parent still
        // gives the row its layout params.
        View view = LayoutInflater.from(mContext).inflate(R.layout.block_layout, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // Marked final so the click listener captures this row's item. Rebinding a reused holder
        // replaces the listener, so a tap always uses the current item.
        final BlockData data = mData.get(position);
        holder.name.setText(data.getBlockName());
        // DiskCacheStrategy.ALL caches both the source and the transformed image. Cards scrolled
        // back into view can then load from disk.
        Glide.with(mContext).load(data.getBlockImage())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.image);
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SelectedBlockActivity.class);
                // The receiving activity must read these exact extra keys.
                intent.putExtra("BLOCKTITLE", data.getBlockName());
                intent.putExtra("BLOCKARR", data.getBlockCategory());
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        ImageView image;
        TextView name;

        public MyViewHolder(View itemView) {
            super(itemView);
            // Each id must exist in block_layout; otherwise the field is null and binding fails.
            card = itemView.findViewById(R.id.blockcv);
            image = itemView.findViewById(R.id.blockiv);
            name = itemView.findViewById(R.id.blockname);
        }
    }
}
