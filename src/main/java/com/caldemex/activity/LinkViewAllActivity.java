/*
 * Reads the "video_link" array stored as JSON under APPDATA/LINK and adds one inflated card per
 * entry to a vertical list. Each card's image loads through Glide. Tapping a card passes the
 * entry's video_link to openVideoPlayer, which pulls out a YouTube video id and plays it in an
 * iframe inside a WebView dialog. FullScreenChrome moves the player's full-screen view onto this
 * activity's window and back again.
 */
package com.caldemex.activity;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldemex.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every video link of APPDATA/LINK as an image card; a tap plays the video in a dialog, as the home
 * screen does.
 */
public class LinkViewAllActivity extends AppCompatActivity {

    /**
     * Holds the cards, added in array order.
     */
    LinearLayout linkll;

    @Override
    protected void onResume() {
        super.onResume();
        // The screen view is logged on every resume, not only the first.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "All Videos");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_view_all);

        linkll = findViewById(R.id.linkallll);
        findViewById(R.id.backinlink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A missing or malformed LINK value leaves the array empty, so the toast below shows and
        // no cards are added.
        SharedPreferences sharedPreferences = getSharedPreferences("APPDATA", MODE_PRIVATE);
        JSONArray array = new JSONArray();
        try {
            array = new JSONObject(sharedPreferences.getString("LINK", "")).getJSONArray("video_link");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (array.length() == 0) {
            Toast.makeText(LinkViewAllActivity.this, "No videos yet", Toast.LENGTH_SHORT).show();
        }
        for (int i = 0; i < array.length(); i++) {
            // Each entry has its own try: an entry without video_link_image fails before addView
            // and is left out, while the rest are still shown.
            try {
                final JSONObject finalJson = array.getJSONObject(i);
                // Inflated with attachToRoot false, so the card joins the list only at addView,
                // after it is fully set up.
                View parent = getLayoutInflater().inflate(R.layout.link_layout, linkll, false);
                ImageView linkimg = parent.findViewById(R.id.linkiv);
                CardView linkcv = parent.findViewById(R.id.linkcv);
                // This screen is the "view all" itself.
                parent.findViewById(R.id.viewallcv).setVisibility(View.GONE);

                // A spinning drawable stands in until the image arrives; DiskCacheStrategy.ALL
                // keeps both the fetched and the resized image on disk.
                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);
                circularProgressDrawable.setStrokeWidth(5f);
                circularProgressDrawable.setCenterRadius(30f);
                circularProgressDrawable.start();
                Glide.with(this).load(finalJson.getString("video_link_image"))
                        .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(circularProgressDrawable).into(linkimg);

                linkcv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // video_link is read at tap time; an entry lacking it only logs when
                            // tapped.
                            openVideoPlayer(finalJson.getString("video_link"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                linkll.addView(parent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** Plays a YouTube link embedded in a WebView dialog (video_player_layout). */
    public void openVideoPlayer(String link) {
        // Each tap builds a new dialog and WebView.
        final Dialog dialog = new Dialog(this);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.video_player_layout);
        final WebView webview = dialog.findViewById(R.id.webview);
        ImageView closewebview = dialog.findViewById(R.id.closewebview);

        // The 11-character video id follows the matched marker ("v=", "youtu.be/", "embed/", "v/").
        Pattern pattern = Pattern.compile("/.*(?:youtu.be\\/|v\\/|u/\\w/|embed\\/|watch\\?.*&?v=)");
        Matcher matcher = pattern.matcher(link);
        String id = "";
        if (matcher.find()) {
            // The id is the up to 11 characters after the marker, capped at the link's end; for
            // ".../watch?v=abcdefghijk&t=5" that is "abcdefghijk". With no marker the id stays
            // empty.
            id = link.substring(matcher.end(), Math.min(matcher.end() + 11, link.length()));
        }
        // The embedded player needs JavaScript, and its full-screen button only works through a
        // WebChromeClient that handles custom views.
        webview.setWebChromeClient(new FullScreenChrome());
        webview.getSettings().setJavaScriptEnabled(true);
        String framevideo = "<html><body style=\"line-height:0px;\"> <iframe width=\"100%\" height=\"90%\" src=\"http://www.youtube.com/embed/" + id + "\" frameborder=\"0\" allowfullscreen></iframe></body></html>";
        webview.loadData(framevideo, "text/html", "utf-8");

        closewebview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blank page stops the video before the dialog closes.
                webview.loadUrl("about:blank");
                dialog.dismiss();
            }
        });
        // Cancelable, so back or an outside tap also closes it, without the blank page load.
        dialog.show();
    }

    /** Lays the player's full-screen view over the window and takes it away again. */
    class FullScreenChrome extends WebChromeClient {
        /**
         * The full-screen view now on the window, or null when none is shown.
         */
        private View mCustomView;
        private WebChromeClient.CustomViewCallback mCustomViewCallback;

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // A second request while one is shown hides the current view instead of stacking
            // another.
            if (mCustomView != null) {
                onHideCustomView();
                return;
            }
            mCustomView = view;
            mCustomViewCallback = callback;
            // The black background covers the activity behind the player.
            view.setBackgroundColor(Color.BLACK);
            ((FrameLayout) getWindow().getDecorView()).addView(view,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(mCustomView);
            mCustomView = null;
            if (mCustomViewCallback != null) {
                mCustomViewCallback.onCustomViewHidden();
                mCustomViewCallback = null;
            }
        }
    }
}
