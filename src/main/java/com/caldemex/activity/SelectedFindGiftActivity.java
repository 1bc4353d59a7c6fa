/*
 * Lists the gift-finder options passed in the launch intent as image cards, and each card opens
 * ProductActivity for its option. onCreate sets the title from the TITLE extra and parses the DATA
 * extra as a JSON array. JSON_PARSE_DATA_AFTER_WEBCALL then inflates one card per element into ll,
 * in array order.
 */
package com.caldemex.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldemex.R;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectedFindGiftActivity extends AppCompatActivity {
    ImageView back;
    TextView title;
    LinearLayout ll;

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Selected Find Gift screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_find_gift);
        back = findViewById(R.id.backinselectedfindgift);
        title = findViewById(R.id.titleinselectedfindgift);
        ll = findViewById(R.id.findgiftdatallinselected);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Intent intent = getIntent();
        title.setText(intent.getStringExtra("TITLE"));
        try {
            // A DATA value that is not a valid JSON array is caught here, leaving ll empty beneath
            // the title.
            JSONArray jsonArray = new JSONArray(intent.getStringExtra("DATA"));
            JSON_PARSE_DATA_AFTER_WEBCALL(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void JSON_PARSE_DATA_AFTER_WEBCALL(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                // Each element has its own try, so an element lacking its image URL or name is
                // dropped while the rest still render. The element is held final so the click
                // listener can read its fields later.
                final JSONObject finalJson = array.getJSONObject(i);
                View v = getLayoutInflater().inflate(R.layout.find_gift_title_layout, null);
                CardView cv = v.findViewById(R.id.findgiftcv);
                ImageView img = v.findViewById(R.id.findgiftitletimage);
                TextView t = v.findViewById(R.id.findgifttitle);
                // A spinning progress drawable stands in while Picasso loads the image. fit()
                // resizes the image to the ImageView's measured size.
                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);
                circularProgressDrawable.setStrokeWidth(5f);
                circularProgressDrawable.setCenterRadius(30f);
                circularProgressDrawable.start();
                Picasso.get().load(Uri.parse(finalJson.getString("gift_finder_detail_image"))).placeholder(circularProgressDrawable).fit().into(img);
                t.setText(finalJson.getString("gift_finder_detail"));
                cv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), ProductActivity.class);
                        // A key missing at tap time is caught after any earlier extras were set,
                        // and the activity still starts. For example, without
                        // gift_finder_detail_id it starts with none of ID, NAME or TYPE.
                        try {
                            intent.putExtra("ID", finalJson.getString("gift_finder_detail_id"));
                            intent.putExtra("NAME", finalJson.getString("gift_finder_detail"));
                            intent.putExtra("TYPE", "GIFT");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        startActivity(intent);
                    }
                });
                ll.addView(v);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
