/*
 * Fetches gift-finder categories from the API and appends one inflated card per category to a
 * container. Tapping a card opens SelectedFindGiftActivity with that category's title and its
 * detail array as a JSON string. onCreate shows a loading dialog and sends a single uncached GET,
 * and success closes the dialog and passes the "gift_finder" array to
 * JSON_PARSE_DATA_AFTER_WEBCALL. A timeout re-queues the request up to Common.TIMEOUT_RETRIES
 * times, and onDestroy stops the queue.
 */
package com.caldemex.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldemex.R;
import com.caldemex.utils.Common;
import com.caldemex.utils.LoadingDialog;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindYourGiftActivity extends AppCompatActivity {

    ImageView back;
    JsonObjectRequest request;
    RequestQueue mQueue;
    LoadingDialog loadingDialog;
    /**
     * Container the category cards are appended to; it is never cleared here, so each parse adds
     * to whatever is already shown.
     */
    LinearLayout ll;

    @Override
    protected void onResume() {
        // Logs a screen-view analytics event named "Find Your Gift" each time the screen comes to
        // the front.
        super.onResume();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Find Your Gift");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_your_gift);

        loadingDialog = new LoadingDialog(FindYourGiftActivity.this);
        loadingDialog.show();

        back = findViewById(R.id.backinfindgift);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ll = findViewById(R.id.findgiftdatall);


        mQueue = Volley.newRequestQueue(getApplicationContext());
        // Clearing the cache, together with setShouldCache(false) below, makes the categories come
        // from the server rather than from a stored response.
        mQueue.getCache().clear();
        String url = getResources().getString(R.string.api)+"product/find_your_gift";
        request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Dismissing before parsing closes the dialog even when "gift_finder" is
                        // missing and getJSONArray throws.
                        loadingDialog.dismiss();
                        try {
                            JSONArray dataArr = response.getJSONArray("gift_finder");
                            JSON_PARSE_DATA_AFTER_WEBCALL(dataArr);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    // The same listener serves every retry of this request, so this counter
                    // accumulates across them and caps the re-queues at TIMEOUT_RETRIES.
                    int timeouts;

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("DC Error", "error" + error.getMessage());
                        // A timeout re-queues the same request, up to TIMEOUT_RETRIES times. Any
                        // other error, or the last timeout, closes the dialog and says so.
                        if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                            //Retrigger the network request
                            request.setShouldCache(false);
                            mQueue.add(request);
                        } else {
                            loadingDialog.dismiss();
                            Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        request.setShouldCache(false);
        mQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before the queue was created.
        if (mQueue != null) mQueue.stop();
    }

    /**
     * Each element that yields an image URL and a title becomes one card, in array order. An
     * element missing either key throws before addView, so no card is added for it and the loop
     * moves on.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALL(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {

                JSONObject json = array.getJSONObject(i);

                // The click listener keeps this element and reads its fields only when tapped. A
                // missing "gift_finder_detail" therefore does not stop the card from showing, but
                // the tap then starts the next screen without DATA.
                final JSONObject finalJson = json;

                // Inflating with a null parent ignores the layout root's layout attributes, so the
                // card takes the container's default layout params when it is added.
                View v = getLayoutInflater().inflate(R.layout.find_gift_title_layout,null);

                CardView cv = v.findViewById(R.id.findgiftcv);
                ImageView iv = v.findViewById(R.id.findgiftitletimage);
                TextView tv = v.findViewById(R.id.findgifttitle);

                // A spinning circle is shown as the placeholder until Picasso finishes loading.
                // fit() scales the image to the measured size of iv.
                CircularProgressDrawable cpd = new CircularProgressDrawable(this);
                cpd.setStrokeWidth(5f);
                cpd.setCenterRadius(30f);
                cpd.start();
                Picasso.get().load(Uri.parse(json.getString("gift_finder_title_image"))).placeholder(cpd).fit().into(iv);

                tv.setText(json.getString("gift_finder_title"));

                cv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getApplicationContext(),SelectedFindGiftActivity.class);
                        try {
                            intent.putExtra("TITLE",finalJson.getString("gift_finder_title"));
                            intent.putExtra("DATA",finalJson.getJSONArray("gift_finder_detail").toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        startActivity(intent);
                    }
                });
                // Only reached when both keys were read, so a card is never added with a blank
                // title or image.
                ll.addView(v);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
