/*
 * Binds product cards into a layout resource the caller passes in, so one adapter serves several
 * list styles as long as each layout has the same view ids. Each bind loads the image, shows the
 * selling price and the struck-through actual price with a computed discount, and shows or hides
 * the best-seller tag and the rating row. It then builds an "Earliest Delivery" note whose wording
 * depends on productType, and colours the part of the note after its fixed prefix. Prices,
 * counters and delivery times arrive as strings and are parsed as integers during binding.
 */
package com.caldemex.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.caldemex.R;
import com.caldemex.activity.SelectedProductActivity;
import com.caldemex.model.ProductData;
import com.caldemex.utils.SquareImageView;

import java.math.BigDecimal;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.MyViewHolder> {

    private Context mContext;
    private List<ProductData> mData;
    /**
     * The layout resource id inflated for every row; it has to contain every id the holder looks
     * up.
     */
    int mLayout;

    public ProductAdapter(Context mContext, List<ProductData> mData, int mLayout) {
        this.mContext = mContext;
        this.mData = mData;
        this.mLayout = mLayout;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        MyViewHolder vholder = null;
        View view;

        view = inflater.inflate(mLayout,parent,false);

        vholder = new MyViewHolder(view);
        return vholder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final ProductData data = mData.get(position);
        final CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(mContext);
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.start();
        // skipMemoryCache makes each bind load the image again from Glide's disk cache or the
        // network instead of from memory. The spinner shows until the image is ready, and PNG is
        // the format Glide uses when it writes a bitmap to its disk cache.
        Glide.with(mContext).load(data.getProductImage())
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(true)
                .centerCrop()
                .dontAnimate()
                .dontTransform()
                .placeholder(circularProgressDrawable)
                .priority(Priority.IMMEDIATE)
                .encodeFormat(Bitmap.CompressFormat.PNG)
                .format(DecodeFormat.DEFAULT)
                .into(holder.piv);
        holder.pname.setText(data.getProductName());
        holder.sprize.setText("₹"+data.getSellingPrize());
        holder.aprize.setText("₹"+data.getActualPrize());
        // OR-ing keeps the view's existing paint flags and adds the strike-through.
        holder.aprize.setPaintFlags(holder.aprize.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // Integer division truncates before the subtraction. For example, selling 333 and actual
        // 500 give 33300 / 500 = 66, so the row shows 34 % OFF; selling 450 and actual 500 give 10
        // % OFF.
        int discountPercent=100-(Integer.parseInt(data.getSellingPrize())*100)/(Integer.parseInt(data.getActualPrize()));
        holder.discount.setText(String.valueOf(discountPercent)+" % OFF");

        if (TextUtils.equals(data.getBestSeller(),"Yes")){
            holder.bstagll.setVisibility(View.VISIBLE);
        }else {
            holder.bstagll.setVisibility(View.GONE);
        }

        holder.pcv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext,SelectedProductActivity.class);
                intent.putExtra("PID",data.getProductId());
                mContext.startActivity(intent);
            }
        });

        // INVISIBLE rather than GONE keeps the rating row's space in the card.
        if (TextUtils.equals(data.getReviewCount(),"0")){
            holder.ratell.setVisibility(View.INVISIBLE);
        }else {
            holder.ratell.setVisibility(View.VISIBLE);

            // The average is rounded half up to one decimal, so "3.76" becomes 3.8, and that same
            // value drives both the stars and the text.
            Double rating = new Double(data.getAvgRate());
            BigDecimal decimal = new BigDecimal(rating);
            decimal = decimal.setScale(1, BigDecimal.ROUND_HALF_UP);
            rating = decimal.doubleValue();

            holder.ratingBar.setRating(Float.parseFloat(String.valueOf(rating)));
            holder.staravg.setText(String.valueOf(rating));
            holder.reviewcount.setText("("+data.getReviewCount()+")");
        }

        // For type 0, the product arrives today if the current hour is before 24 minus the express
        // counter. For example, a counter of 6 gives a cutoff of 18, so 17:xx shows Today and
        // 18:xx shows Tomorrow.
        if (TextUtils.equals(data.getProductType(),"0")){
            Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int express_cutoff_hour = 24-Integer.parseInt(data.getExpressCounter());

            if (express_cutoff_hour > hour){
                holder.dnote.setText("Earliest Delivery : Today");
            }else {
                holder.dnote.setText("Earliest Delivery : Tomorrow");
            }
        }else if (TextUtils.equals(data.getProductType(),"1")){
            Calendar c = Calendar.getInstance();
            // For type 1, the note shows today's date plus the delivery days, as a day and a month
            // name. Calendar rolls over into the next month, so 3 days from the 30th of a 31-day
            // month gives the 2nd.
            c.add(Calendar.DATE, Integer.parseInt(data.getDelivaryTime()));

            int date = c.get(Calendar.DATE);
            int month = c.get(Calendar.MONTH);

            holder.dnote.setText("Earliest Delivery : "+date+" "+getMonthForInt(month));
        }else if (TextUtils.equals(data.getProductType(),"2")) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, 1);
            int date = c.get(Calendar.DATE);
            int month = c.get(Calendar.MONTH);

            Calendar cal = Calendar.getInstance();
            // For type 2, the lead time in hours is added to now, and that day is compared with
            // tomorrow. For example, at 20:00 a lead of 10 hours lands tomorrow and reads
            // Tomorrow, while 30 hours lands a day later and prints that date.
            cal.add(Calendar.HOUR, Integer.parseInt(data.getNextDayDelivaryAgo()));
            int deliveryDate = cal.get(Calendar.DATE);
            int deliveryMonth = cal.get(Calendar.MONTH);

            if (date == deliveryDate && month == deliveryMonth){
                holder.dnote.setText("Earliest Delivery : Tomorrow");
            }else {
                holder.dnote.setText("Earliest Delivery : "+deliveryDate+" "+getMonthForInt(deliveryMonth));
            }
        }

        // colour the part after the "Earliest Delivery : " prefix
        try {
            SpannableStringBuilder str = new SpannableStringBuilder(holder.dnote.getText().toString());
            // Offset 20 is the length of "Earliest Delivery : ", so only the text after it turns
            // green. If no branch set the note (another productType) and its text is shorter than
            // 20 characters, setSpan throws and the note is hidden instead.
            str.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.green)), 20, holder.dnote.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.dnote.setText(str);
        }catch (IndexOutOfBoundsException e){
            e.printStackTrace();
            holder.dnote.setVisibility(View.INVISIBLE);
        }


    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Calendar.MONTH is zero-based like the DateFormatSymbols array, so 0 gives the first month
     * name in the default locale; any number outside 0–11 returns "wrong".
     */
    String getMonthForInt(int num) {
        String month = "wrong";
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        if (num >= 0 && num <= 11 ) {
            month = months[num];
        }
        return month;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is reused only for that same position.
        return position;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        CardView pcv;
        SquareImageView piv;
        TextView pname,sprize,aprize,dnote,discount,staravg,reviewcount;
        RatingBar ratingBar;
        LinearLayout ratell,bstagll;
        RelativeLayout imagerl;

        public MyViewHolder(View itemView) {
            super(itemView);
            pcv = itemView.findViewById(R.id.pcv);
            piv = itemView.findViewById(R.id.piv);
            pname = itemView.findViewById(R.id.pname);
            sprize = itemView.findViewById(R.id.sprize);
            aprize = itemView.findViewById(R.id.aprize);
            dnote = itemView.findViewById(R.id.dnote);
            staravg = itemView.findViewById(R.id.rateavginproduct);
            reviewcount = itemView.findViewById(R.id.reviewcountinproduct);
            ratell = itemView.findViewById(R.id.ratellinproduct);
            bstagll = itemView.findViewById(R.id.bstagll);
            discount = itemView.findViewById(R.id.discountoff);
            ratingBar = itemView.findViewById(R.id.ratingbarinproduct);
            imagerl = itemView.findViewById(R.id.imagerl);

        }
    }

}
