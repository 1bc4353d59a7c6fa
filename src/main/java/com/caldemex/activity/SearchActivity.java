/*
 * Shows a tappable list of categories read from stored preferences, plus a search box, and passes
 * either choice on to ProductActivity. onCreate builds the category rows from the JSON kept under
 * "SD" in the "APPDATA" preferences, then wires the search box's IME search action. Row taps and
 * the search action both end in openProductList. The two paths differ only in the TYPE extra
 * ("CAT" or "SEARCH") and the values passed with it. onResume logs a screen view and empties the
 * search box each time the screen comes back to the front.
 */
package com.caldemex.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldemex.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {
    LinearLayout sdll;
    ImageView back;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    EditText searchbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        sdll = findViewById(R.id.sdll);
        back = findViewById(R.id.backinsearch);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        sharedPreferences = getSharedPreferences("APPDATA", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // A missing "SD" value comes back as an empty string, which new JSONObject rejects. The
        // exception is caught, so the screen opens with no category rows instead of failing.
        try {
            JSONObject jsonObject = new JSONObject(sharedPreferences.getString("SD", ""));
            JSON_PARSE_DATA_AFTER_WEBCALLsd(jsonObject.getJSONArray("category"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        searchbar = findViewById(R.id.searchbarinsearch);
        searchbar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Whitespace-only input opens nothing, but the search action is still consumed
                    // by returning true. Spaces become underscores, so "red rose" is sent as ID
                    // "red_rose" with an empty NAME and TTT.
                    if (!TextUtils.equals(searchbar.getText().toString().trim(), "")) {
                        openProductList(searchbar.getText().toString().trim().replaceAll(" ", "_"), "", "SEARCH", "");
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Search screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        try {
            // Clears the previous query, so coming back from the results screen shows an empty
            // field.
            searchbar.setText("");
        } catch (Exception e) {

        }
    }

    public void JSON_PARSE_DATA_AFTER_WEBCALLsd(JSONArray array) {
        // Each element is parsed in its own try. An entry missing "category_name" is skipped while
        // the rest still appear, and rows are appended to sdll in array order.
        for (int i = 0; i < array.length(); i++) {
            try {
                final JSONObject finalJson = array.getJSONObject(i);

                TextView tv = new TextView(SearchActivity.this);
                tv.setText(finalJson.getString("category_name"));
                tv.setPadding(25, 20, 25, 20);
                tv.setCompoundDrawablePadding(10);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setTextSize(18);
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.searchicon, 0, 0, 0);
                // "category_id" and "block_category_name" are read only on tap. An entry lacking
                // them still shows a row, but tapping it opens nothing. The block name travels as
                // the TTT extra.
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            openProductList(finalJson.getString("category_id"), finalJson.getString("category_name"), "CAT", finalJson.getString("block_category_name"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                sdll.addView(tv);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every launch from here carries FROM "search", and the title argument is sent under the TTT
     * key.
     */
    public void openProductList(String id, String name, String type, String title) {
        Intent intent = new Intent(getApplicationContext(), ProductActivity.class);
        intent.putExtra("TYPE", type);
        intent.putExtra("TTT", title);
        intent.putExtra("NAME", name);
        intent.putExtra("ID", id);
        intent.putExtra("FROM", "search");
        startActivity(intent);
    }
}
