/*
 * Shows a titled two-column grid built from a JSON array passed in the launch intent. onCreate
 * reads the BLOCKTITLE and BLOCKARR extras. JSON_PARSE_DATA_AFTER_WEBCALL turns each element into
 * a SelectedBlockData tagged "CAT", "SUB", "INNER" or "PRODUCT" and hands the list to
 * SelectedBlockAdapter. An element's kind is recognised by which key names it carries, tried in a
 * fixed order.
 */
package com.caldemex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldemex.R;
import com.caldemex.adapter.SelectedBlockAdapter;
import com.caldemex.model.SelectedBlockData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectedBlockActivity extends AppCompatActivity {
    RecyclerView rv;
    ImageView back;
    List<SelectedBlockData> mData;
    private StaggeredGridLayoutManager manager;
    SelectedBlockAdapter myAdapter;
    String title = "";
    JSONArray array;
    TextView titletv;

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "View all for block");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_block);
        titletv = findViewById(R.id.titleinselectedblock);
        back = findViewById(R.id.backinselectedblock);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        rv = findViewById(R.id.rvinsb);
        // A staggered grid with two vertical columns, so items of different heights pack without
        // forcing aligned rows.
        manager = new StaggeredGridLayoutManager(2, LinearLayout.VERTICAL);
        rv.setLayoutManager(manager);
        rv.setEnabled(false);
        mData = new ArrayList<>();
        Intent intent = getIntent();
        title = intent.getStringExtra("BLOCKTITLE");
        titletv.setText(title);
        // Any failure while parsing BLOCKARR is caught, leaving the grid empty under the title.
        try {
            array = new JSONArray(intent.getStringExtra("BLOCKARR"));
            JSON_PARSE_DATA_AFTER_WEBCALL(array);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void JSON_PARSE_DATA_AFTER_WEBCALL(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject json = array.getJSONObject(i);
                // The nested tries form a fallback chain, because getString throws when a key is
                // absent. An element with category_id, category_name, category_image and
                // block_category_name becomes "CAT". One lacking any of these is tried as
                // sub_category, then inner_category, then product. An element matching none of
                // them is skipped.
                try {
                    SelectedBlockData data = new SelectedBlockData(json.getString("category_id"), json.getString("category_name"), json.getString("category_image"), json.getString("block_category_name"), "CAT");
                    mData.add(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                    try {
                        SelectedBlockData data = new SelectedBlockData(json.getString("sub_category_id"), json.getString("sub_category_name"), json.getString("sub_category_image"), json.getString("block_sub_category_name"), "SUB");
                        mData.add(data);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        try {
                            SelectedBlockData data = new SelectedBlockData(json.getString("inner_category_id"), json.getString("inner_category_name"), json.getString("inner_category_image"), json.getString("block_inner_category_name"), "INNER");
                            mData.add(data);
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                            try {
                                // Products carry no block name, so an empty string takes its
                                // place.
                                SelectedBlockData data = new SelectedBlockData(json.getString("product_id"), json.getString("product_name"), json.getString("product_image"), "", "PRODUCT");
                                mData.add(data);
                            } catch (JSONException e3) {
                                e3.printStackTrace();
                            }
                        }
                    }
                }
                // The adapter is built over mData and set on rv inside the loop, so the grid shows
                // the items gathered up to the latest element.
                myAdapter = new SelectedBlockAdapter(SelectedBlockActivity.this, mData);
                myAdapter.notifyDataSetChanged();
                rv.setAdapter(myAdapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
