/*
 * Lets the user set up to three product filters: a price range, a "best" flag and a minimum star
 * rating. The choice is handed back through the "FILTERDATA" SharedPreferences file rather than an
 * activity result. onCreate restores the previous state from intent extras into the fields and
 * widgets, and wires checkbox listeners that show or hide the price and star panels. The Apply and
 * Clear handlers each write the same six values plus a "from" marker, then call onBackPressed. A
 * disabled price filter is stored as 0 to 20000, and a disabled rating filter as mins 0.
 */
package com.caldemex.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.slider.RangeSlider;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldemex.R;

public class FilterActivity extends AppCompatActivity {


    LinearLayout pricell;
    CheckBox pricecheck,bestcheck,rateingcheck;
    RangeSlider rangeSlider;
    TextView selectedprice;
    RadioGroup stargroup;
    RadioButton one,two,three,four;
    ImageView back;
    TextView apply,clear;

    /**
     * Working copy of the filter state, overwritten from the intent extras and then from the
     * widgets on Apply.
     */
    Boolean fprice=false,fbest=false,fstar=false;
    /**
     * mina and maxa are whole-rupee price bounds, and mins is the star threshold, 1 to 4 when
     * active and 0 when off. These defaults match what Clear writes.
     */
    int mina=0,maxa=20000,mins=0;

    @Override
    protected void onResume() {
        // Logs a screen-view analytics event named "Product Filter" each time the screen comes to
        // the front.
        super.onResume();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Product Filter");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        back = findViewById(R.id.backinfilter);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        apply = findViewById(R.id.applyfilter);
        pricecheck = findViewById(R.id.filterpricecheck);
        bestcheck = findViewById(R.id.filterbestcheck);
        rateingcheck = findViewById(R.id.filterratingcheck);
        pricell = findViewById(R.id.filterpricell);
        rangeSlider = findViewById(R.id.rangeslider);
        selectedprice = findViewById(R.id.selectedrange);
        stargroup = findViewById(R.id.stargroup);
        one = findViewById(R.id.onestar);
        two = findViewById(R.id.twostar);
        three = findViewById(R.id.threestar);
        four = findViewById(R.id.fourstar);


        clear = findViewById(R.id.clearfilter);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Puts the widgets back to the no-filter look: all boxes unticked, both panels
                // hidden, the slider spanning 0 to 20000, and four stars preselected for the next
                // time rating is ticked.
                pricecheck.setChecked(false);
                bestcheck.setChecked(false);
                rateingcheck.setChecked(false);
                four.setChecked(true);
                pricell.setVisibility(View.GONE);
                stargroup.setVisibility(View.GONE);
                // Parsing the literal strings gives 0f and 20000f, the same bounds used as
                // defaults elsewhere.
                rangeSlider.setValues(Float.parseFloat("0"), Float.parseFloat("20000"));

                fprice=false;
                fbest=false;
                fstar=false;
                mina=0;
                maxa=20000;
                mins=0;

                // "from" is "clear" here and "filter" on apply, so the
                // reader can tell a reset from an applied filter. All six values are written so
                // none survives from an earlier apply.
                SharedPreferences sp = FilterActivity.this.getSharedPreferences("FILTERDATA", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("from", "clear");
                editor.putBoolean("fprice",fprice);
                editor.putBoolean("fbest",fbest);
                editor.putBoolean("fstar",fstar);
                editor.putInt("mina",mina);
                editor.putInt("maxa",maxa);
                editor.putInt("mins",mins);
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so the screen returned to can read the new values right away.
                editor.apply();

                onBackPressed();
            }
        });


        // Missing extras fall back to the same defaults as the fields, so a screen opened with no
        // extras shows no active filter.
        Intent sender = getIntent();
        fprice = sender.getBooleanExtra("FPRICE",false);
        fbest = sender.getBooleanExtra("FBEST",false);
        fstar = sender.getBooleanExtra("FSTAR",false);
        mina = sender.getIntExtra("MINA",0);
        maxa = sender.getIntExtra("MAXA",20000);
        mins = sender.getIntExtra("MINS",0);

        String type = sender.getStringExtra("type");
        // With type "BEST" the box is hidden, but a restored FBEST of true still ticks it below,
        // and Apply reads isChecked on the hidden box.
        if(TextUtils.equals(type,"BEST")){
            bestcheck.setVisibility(View.GONE);
        }

        if(fprice==true){
            pricecheck.setChecked(true);
            // The slider's change listener is also attached later, so the label is set here in the
            // same format. For example, mina 500 and maxa 3000 give "Selected Price : ₹500 -
            // ₹3000".
            rangeSlider.setValues(Float.parseFloat(String.valueOf(mina)), Float.parseFloat(String.valueOf(maxa)));;
            selectedprice.setText("Selected Price : ₹"+String.valueOf(Math.round(mina))+" - ₹"+String.valueOf(Math.round(maxa)));
            pricell.setVisibility(View.VISIBLE);
        }


        if(fbest==true){
            bestcheck.setChecked(true);
        }

        if(fstar==true){
            stargroup.setVisibility(View.VISIBLE);
            rateingcheck.setChecked(true);
            // A mins outside 1 to 4 while fstar is true checks no star button here.
            if(mins==1){
                one.setChecked(true);
            }
            else if(mins==2){
                two.setChecked(true);
            }
            else if(mins==3){
                three.setChecked(true);
            }
            else if(mins==4){
                four.setChecked(true);
            }
        }
        else {
            // With no rating filter, four stars is preselected so that ticking the rating box
            // later shows a default choice.
            four.setChecked(true);
        }



        // Hiding the panel leaves the slider values untouched, so ticking the box again shows the
        // last range that was picked.
        pricecheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    pricell.setVisibility(View.VISIBLE);
                }
                else {
                    pricell.setVisibility(View.GONE);
                }
            }
        });

        rangeSlider.addOnChangeListener(new RangeSlider.OnChangeListener() {
            @Override
            public void onValueChange(@NonNull RangeSlider slider, float value, boolean fromUser) {
                // Both thumbs are read from the slider, because value holds only the thumb that
                // moved. Each bound is rounded, so 1499.6 shows as 1500.
                selectedprice.setText("Selected Price : ₹"+String.valueOf(Math.round(slider.getValues().get(0)))+" - ₹"+String.valueOf(Math.round(slider.getValues().get(1))));
            }
        });

        rateingcheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    stargroup.setVisibility(View.VISIBLE);
                }
                else {
                    stargroup.setVisibility(View.GONE);
                }
            }
        });

        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Apply reads the live widgets, not the restored fields. When the price box is
                // unticked, the bounds reset to 0 to 20000 whatever the slider shows.
                if(pricecheck.isChecked()){
                    fprice = true;
                    mina = Math.round(rangeSlider.getValues().get(0));
                    maxa = Math.round(rangeSlider.getValues().get(1));
                }
                else {
                    fprice = false;
                    mina = 0;
                    maxa = 20000;
                }

                if(bestcheck.isChecked()){
                    fbest = true;
                }
                else {
                    fbest = false;
                }

                if(rateingcheck.isChecked()){
                    fstar = true;
                    // getCheckedRadioButtonId returns -1 when no button is checked, which falls to
                    // the default of 4, the same as the four-star case.
                    switch (stargroup.getCheckedRadioButtonId()){
                        case R.id.onestar:
                            mins = 1;
                            break;

                        case R.id.twostar:
                            mins = 2;
                            break;

                        case R.id.threestar:
                            mins = 3;
                            break;

                        case R.id.fourstar:
                            mins = 4;
                            break;

                        default:
                            mins = 4;
                    }
                }
                else {
                    fstar = false;
                    mins = 0;
                }

                Log.d("filter applye","price "+fprice+"\n"+String.valueOf(mina)+"---"+String.valueOf(maxa)+"\n best "+fbest+"\n star "+fstar+"\n "+String.valueOf(mins));


                SharedPreferences sp = FilterActivity.this.getSharedPreferences("FILTERDATA", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // "filter" here versus "clear" in the Clear handler tells the reader which action
                // produced the stored values.
                editor.putString("from", "filter");
                editor.putBoolean("fprice",fprice);
                editor.putBoolean("fbest",fbest);
                editor.putBoolean("fstar",fstar);
                editor.putInt("mina",mina);
                editor.putInt("maxa",maxa);
                editor.putInt("mins",mins);
                editor.apply();

                // Leaving the screen returns to its opener, which finds the result only in
                // "FILTERDATA".
                onBackPressed();
            }
        });

    }
}
