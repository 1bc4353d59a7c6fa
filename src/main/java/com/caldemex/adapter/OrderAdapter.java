/*
 * Lists orders with their number, total, date and a payment status, and lets the user pay for an
 * order or open it. onBindViewHolder first derives the status label, its colour and the pay
 * button's visibility from paymentStatus and payBtn, and then lets the cancel flag override the
 * label. The pay button's listener then branches on the payment flag. The card's listener opens
 * the order's details, passing its discount as a whole number.
 */
package com.caldemex.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.caldemex.R;
import com.caldemex.activity.PaymentOptionActivity;
import com.caldemex.activity.SelectedOrderActivity;
import com.caldemex.model.OrderData;

import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.MyViewHolder> {

    private Context mContext;
    private List<OrderData> mData;

    public OrderAdapter(Context mContext, List<OrderData> mData) {
        this.mContext = mContext;
        this.mData = mData;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        MyViewHolder vholder = null;
        View view;

        view = inflater.inflate(R.layout.order_layout,parent,false);

        vholder = new MyViewHolder(view);
        return vholder;
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        final OrderData data = mData.get(position);

        holder.onoTv.setText("Order I'd : "+data.getoNo());
        // Html.fromHtml renders the rupee amount in bold; for example, a grand total of "1200"
        // shows as "Total Amount : ₹1200" with the amount in bold.
        holder.orderamountTv.setText(Html.fromHtml("Total Amount : "+"<b>"+"₹"+data.getGrandTotal()+"</b>"));
        // Keeps the first ten characters of the stored date, so the value needs at least ten; a
        // longer date-time string is cut down to its date part.
        holder.date.setText("Order placed on : "+data.getDate().substring(0,10));

        // Three unpaid-like states share one branch, and within it payBtn decides between a
        // payable "Pending" row and an "Expired" one. Both inner branches set the same label and
        // colour, so the payment flag only matters later, in the click listener.
        if (TextUtils.equals(data.getPaymentStatus(),"unpaid") || TextUtils.equals(data.getPaymentStatus(),"fail") || TextUtils.equals(data.getPaymentStatus(),"pending")){
            if (TextUtils.equals(data.getPayBtn(),"true")){
                holder.paybtn.setVisibility(View.VISIBLE);
                if (TextUtils.equals(data.getPayment(),"true")){
                    holder.paymentstatusTv.setText("Pending");
                    holder.paymentstatusTv.setTextColor(mContext.getResources().getColor(R.color.yellow));
                }else {
                    holder.paymentstatusTv.setText("Pending");
                    holder.paymentstatusTv.setTextColor(mContext.getResources().getColor(R.color.yellow));
                }
            }else {
                holder.paybtn.setVisibility(View.GONE);
                holder.paymentstatusTv.setText("Expired");
                holder.paymentstatusTv.setTextColor(Color.RED);
                holder.paybtn.setEnabled(false);
            }
        }else if (TextUtils.equals(data.getPaymentStatus(),"paid")){
            holder.paybtn.setVisibility(View.GONE);
            holder.paymentstatusTv.setText("Paid");
            holder.paymentstatusTv.setTextColor(mContext.getResources().getColor(R.color.green));
            holder.paybtn.setEnabled(false);
        }else if (TextUtils.equals(data.getPaymentStatus(),"COD pending")){
            holder.paybtn.setVisibility(View.GONE);
            holder.paymentstatusTv.setText("COD");
            holder.paymentstatusTv.setTextColor(mContext.getResources().getColor(R.color.green));
            holder.paybtn.setEnabled(false);
        }

        // Runs after the payment branches, so a cancelled order shows Cancelled in red whatever
        // its payment status, and its pay button is hidden. A status that matches none of the
        // branches above keeps whatever label and button state the layout or an earlier bind left.
        if (TextUtils.equals(data.getCancelStatus(),"true")){
            holder.paybtn.setVisibility(View.GONE);
            holder.paymentstatusTv.setText("Cancelled");
            holder.paymentstatusTv.setTextColor(mContext.getResources().getColor(R.color.red));
        }

        holder.paybtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Binding shows this button for unpaid, failed or pending orders whose payBtn is
                // "true". From there the payment flag picks between the payment screen and an
                // expiry notice.
                if (TextUtils.equals(data.getPayment(),"true")){
                    Intent intent = new Intent(mContext, PaymentOptionActivity.class);
                    intent.putExtra("OID",data.getoId());
                    intent.putExtra("from","MO");
                    intent.putExtra("total",data.getGrandTotal());
                    mContext.startActivity(intent);
                }else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage("It seems, some order have been expired, kindly reorder");
                    // The Ok button has no action of its own; AlertDialog dismisses itself when a
                    // dialog button is tapped.
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // User clicked OK button
                        }
                    });

                    builder.create();
                    builder.show();
                }
            }
        });

        holder.ordercv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SelectedOrderActivity.class);
                intent.putExtra("OID",data.getoId());
                // TITLE carries the order number, the same value shown in the row's heading.
                intent.putExtra("TITLE",data.getoNo());
                // The discount is rounded to whole rupees ("10.5" gives 11); an empty or "null"
                // discount counts as 0.
                int damount = 0;
                try {
                    damount = (int) Math.round(Double.parseDouble(data.getDiscountAmount()));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // DISCOUNT is put as an int extra, so the receiving screen has to read it as an
                // int.
                intent.putExtra("DISCOUNT",damount);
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
        // Returning the position makes every row its own view type, so a holder is reused only for
        // the same position.
        return position;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        /**
         * paybtn is a TextView that acts as the pay button.
         */
        TextView onoTv, orderamountTv, paymentstatusTv, paybtn, date;
        CardView ordercv;

        public MyViewHolder(View itemView) {
            super(itemView);
            ordercv = itemView.findViewById(R.id.ordercv);
            onoTv= itemView.findViewById(R.id.onotv);
            orderamountTv= itemView.findViewById(R.id.oamountTv);
            paymentstatusTv= itemView.findViewById(R.id.pstatusTv);
            paybtn = itemView.findViewById(R.id.paybtn);
            date = itemView.findViewById(R.id.odateTv);

        }
    }

}
