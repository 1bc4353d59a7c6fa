/*
 * Builds the home screen from eight JSON sources: category tiles, three block lists, an image
 * slider with a delivery countdown and an announcement bar, deal and best-seller product rows,
 * video links, and the SD category lists. onCreateView shows a loading dialog, binds the views and
 * calls getAllData. getAllData counts a source as answered either at once, when its JSON is
 * already in the APPDATA or DELIVERY preferences, or when a Volley request stores it or finally
 * fails. When the shared counter reaches eight, showAllData closes the dialog, reads the APPDATA
 * entries back and passes each array to its JSON_PARSE_DATA_AFTER_WEBCALL method. Those parsers
 * fill lists and layout managers that showAllData creates just before calling them, so that order
 * must be kept.
 */
package com.caldemex.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ParseException;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.appbar.AppBarLayout;
import com.caldemex.R;
import com.caldemex.activity.FindYourGiftActivity;
import com.caldemex.activity.HomeActivity;
import com.caldemex.activity.LinkViewAllActivity;
import com.caldemex.activity.ProductActivity;
import com.caldemex.activity.SearchActivity;
import com.caldemex.activity.SelectedProductActivity;
import com.caldemex.adapter.BlockAdapter;
import com.caldemex.adapter.ProductAdapter;
import com.caldemex.model.BlockData;
import com.caldemex.model.ProductData;
import com.caldemex.utils.Common;
import com.caldemex.utils.HomeLoadingDialog;
import com.caldemex.utils.SquareImageView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen. It fills its sections from JSON cached in the APPDATA preferences and fetches only
 * what is missing. A loading dialog covers the screen until all eight sources are ready.
 */
public class FragmentHome extends Fragment {

    /**
     * dealrv shows the deals, bsrv the best sellers, and recyclerView, recyclerView2 and
     * recyclerView3 show block entry 0, entry 1 and every later entry. showAllData gives each of
     * them its layout manager, and the parsers set the adapters.
     */
    RecyclerView dealrv, rv, recyclerView,recyclerView2, recyclerView3, bsrv;
    /**
     * dmanager lays the deals in one horizontal row and manager lays the best sellers in two
     * horizontal rows. Both are created in showAllData right before their parsers run.
     */
    private StaggeredGridLayoutManager dmanager, manager;
    BlockAdapter blockAdapter;
    /**
     * These are the backing lists for the three block RecyclerViews. showAllData creates them
     * right before JSON_PARSE_DATA_AFTER_WEBCALLblock adds to them, so calling that parser any
     * earlier would add to null lists.
     */
    List<BlockData> mData, m2Data, m3Data;
    /**
     * pdData backs the deal row and pData the best-seller row. Like the block lists, each is
     * created in showAllData just before its parser fills it.
     */
    List<ProductData> pdData, pData;
    /**
     * A new adapter replaces this one for every parsed deal or best-seller product. Each
     * RecyclerView keeps the adapter set last, and that adapter wraps the whole list.
     */
    ProductAdapter productAdapter;
    /**
     * These are the APPDATA preferences, which hold the raw JSON text of seven home sources under
     * BLOCK, HPC, SLIDER, DEAL, BS, SD and LINK. editor is their shared editor; the request
     * callbacks write through it and refresh clears through it.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    LinearLayout findgiftll, linkll, rvll, msgll, linkmainll;
    CardView slidercv, toptoscrollcv, dealTitle, bsll, rvTitle;
    ViewFlipper viewFlipper;
    /**
     * This is the nested scroll view class below. Its bottom-reached callback and the
     * scroll-change listener set in onCreateView together decide when toptoscrollcv shows.
     */
    InteractiveScrollView scrollView;
    AppBarLayout appBarLayout;
    SwipeRefreshLayout pullToRefresh;
    /**
     * These are parallel lists filled by JSON_PARSE_DATA_AFTER_WEBCALLsd. The same index in
     * dscatList, dscatidList and dscattttList refers to one SD entry (its category name, id and
     * block category name), and the last JSON entry sits at index 0.
     */
    ArrayList<String> dscatList;
    List<String> dscatidList, dscattttList;
    /**
     * The bottom-reached callback sets this flag, and the scroll-change listener reads and clears
     * it. It is therefore true only during the scroll event that hit the bottom.
     */
    Boolean bottom = false;
    TextView countertitle, viewallbs, announcement, hr, min, sec,searchbar;
    ImageView closemsg, clockweb, iv1, iv2, iv3, iv4, iv5, iv6;
    /**
     * Each ProductData gets a copy of these counter values. showAllData fills them from DEAL and
     * later from BS. Deals therefore carry DEAL's values and best sellers carry BS's, as long as
     * each parse runs straight after its own read.
     */
    String expressCounter = "", nextDayCounter = "",nextDayDelivaryAgo="";
    HomeLoadingDialog loadingDialog;
    /**
     * Number of home sources answered so far (a failed one too), out of eight. It is never reset,
     * so showAllData is reached only once per fragment instance.
     */
    int responsecount = 0;
    /**
     * This flag limits the try-again toast to one showing, however many sources fail.
     */
    boolean failed = false;

    RelativeLayout b1,b2;
    /**
     * There is one request and one queue per home source. A queue exists only when its source had
     * to be fetched, which is why onDestroyView checks each one for null. On a timeout, the error
     * listeners put the stored request object back on its own queue.
     */
    JsonObjectRequest brequest,hpcrequest,slirequest,dealrequest,delrequest,bestrequest,sdrequest,dcrequest,lrequest;
    RequestQueue bQueue,hpcQueue,sliQueue,dealQueue,delQueue,bestQueue,sdQueue,dcQueue,lQueue;
    /**
     * This is the non-cancelable loading dialog. onCreateView builds and shows it, and showAllData
     * dismisses it.
     */
    Dialog dialog;
    @Override
    public void onResume() {
        super.onResume();
        // Clears any text left in the search bar each time the fragment resumes. The bar is bound
        // in onCreateView, which runs before the first onResume.
        searchbar.setText("");
    }

    /**
     * A source that finally failed counts as answered, so showAllData still closes the loading
     * dialog. The message shows once for all the failed sources.
     */
    void answerFailed() {
        if (!failed) {
            failed = true;
            Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();
        }
        // The failure path shares the counter with the success paths. Example: six sources are
        // stored and one request succeeds; a final failure then takes the count from 7 to 8 and
        // calls showAllData. The parse of the missing entry then fails there.
        responsecount++;
        if (responsecount == 8) {
            showAllData();
        }
    }

    /** Answers still on their way are dropped with the queues: the screen they would fill is gone. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A queue is non-null only if its source was fetched in getAllData. The filter that
        // accepts every request cancels all pending ones, so Volley delivers none of their
        // callbacks, and stop ends the queue's dispatch threads.
        RequestQueue[] queues = {bQueue, hpcQueue, sliQueue, dealQueue, delQueue, bestQueue, sdQueue, lQueue};
        for (RequestQueue queue : queues) {
            if (queue != null) {
                queue.cancelAll(new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request<?> request) {
                        return true;
                    }
                });
                queue.stop();
            }
        }
    }

    /**
     * Inflates the layout, shows the loading dialog, binds views and click handlers, then starts
     * loading through getAllData. The recently viewed items are drawn here from RVIEW, apart from
     * the eight counted sources.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // The dialog layout holds seven alternative panels, pd1 to pd7. Exactly one of them is
        // made visible below, chosen by a counter kept in the DIALOG preferences.
        View dialogLayout = getLayoutInflater().inflate(R.layout.progressdialoghome, null);
        dialog = new Dialog(getActivity(),R.style.AppTheme);
        dialog.setContentView(dialogLayout);
        dialog.show();
        LinearLayout pd1 = dialog.findViewById(R.id.pd1);
        LinearLayout pd2 = dialog.findViewById(R.id.pd2);
        LinearLayout pd3 = dialog.findViewById(R.id.pd3);
        LinearLayout pd4 = dialog.findViewById(R.id.pd4);
        LinearLayout pd5 = dialog.findViewById(R.id.pd5);
        LinearLayout pd6 = dialog.findViewById(R.id.pd6);
        LinearLayout pd7 = dialog.findViewById(R.id.pd7);
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("DIALOG", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The stored index picks the one visible panel, and its default of 1 covers the first
        // launch. A stored 0, written after 7, matches no branch, so each panel keeps the
        // visibility set in the layout XML.
        if (sharedPreferences.getInt("dialog",1)==1){
            pd1.setVisibility(View.VISIBLE);
            pd2.setVisibility(View.GONE);
            pd3.setVisibility(View.GONE);
            pd4.setVisibility(View.GONE);
            pd5.setVisibility(View.GONE);
            pd6.setVisibility(View.GONE);
            pd7.setVisibility(View.GONE);
        }
        else if (sharedPreferences.getInt("dialog",1)==2){
            pd1.setVisibility(View.GONE);
            pd2.setVisibility(View.VISIBLE);
            pd3.setVisibility(View.GONE);
            pd4.setVisibility(View.GONE);
            pd5.setVisibility(View.GONE);
            pd6.setVisibility(View.GONE);
            pd7.setVisibility(View.GONE);
        }
        else if (sharedPreferences.getInt("dialog",1)==3){
            pd1.setVisibility(View.GONE);
            pd2.setVisibility(View.GONE);
            pd3.setVisibility(View.VISIBLE);
            pd4.setVisibility(View.GONE);
            pd5.setVisibility(View.GONE);
            pd6.setVisibility(View.GONE);
            pd7.setVisibility(View.GONE);
        }
        else if (sharedPreferences.getInt("dialog",1)==4){
            pd1.setVisibility(View.GONE);
            pd2.setVisibility(View.GONE);
            pd3.setVisibility(View.GONE);
            pd4.setVisibility(View.VISIBLE);
            pd5.setVisibility(View.GONE);
            pd6.setVisibility(View.GONE);
            pd7.setVisibility(View.GONE);
        }
        else if (sharedPreferences.getInt("dialog",1)==5){
            pd1.setVisibility(View.GONE);
            pd2.setVisibility(View.GONE);
            pd3.setVisibility(View.GONE);
            pd4.setVisibility(View.GONE);
            pd5.setVisibility(View.VISIBLE);
            pd6.setVisibility(View.GONE);
            pd7.setVisibility(View.GONE);
        }
        else if (sharedPreferences.getInt("dialog",1)==6){
            pd1.setVisibility(View.GONE);
            pd2.setVisibility(View.GONE);
            pd3.setVisibility(View.GONE);
            pd4.setVisibility(View.GONE);
            pd5.setVisibility(View.GONE);
            pd6.setVisibility(View.VISIBLE);
            pd7.setVisibility(View.GONE);
        }
        else if (sharedPreferences.getInt("dialog",1)==7){
            pd1.setVisibility(View.GONE);
            pd2.setVisibility(View.GONE);
            pd3.setVisibility(View.GONE);
            pd4.setVisibility(View.GONE);
            pd5.setVisibility(View.GONE);
            pd6.setVisibility(View.GONE);
            pd7.setVisibility(View.VISIBLE);
        }
        // With cancelable false, the back key does not close the dialog; only the dismiss in
        // showAllData does.
        dialog.setCancelable(false);
        // Advances the panel index for the next time the view is created: 1 becomes 2, and so on
        // up to 6 becoming 7. A 7 is written back as 0, which the following run turns into 1. Over
        // successive creations the sequence is 1, 2, 3, 4, 5, 6, 7, 0, 1 and so on.
        if (sharedPreferences.getInt("dialog",1)<7){
            editor.putInt("dialog",sharedPreferences.getInt("dialog",1)+1);
        }
        else {
            editor.putInt("dialog",0);
        }
        editor.apply();
        dialog.show();
        loadingDialog = new HomeLoadingDialog(getContext());
        pullToRefresh = view.findViewById(R.id.pullToRefresh);

        // These lists are created before getAllData because getAllData can call showAllData
        // synchronously when every source is stored. In that case the SD parser adds to these
        // lists before onCreateView returns.
        dscatList = new ArrayList<>();
        dscatidList = new ArrayList<>();
        dscattttList = new ArrayList<>();

        // The search bar acts as a button: a tap opens SearchActivity, and no text is typed here.
        searchbar = view.findViewById(R.id.searchbarmain);
        searchbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SearchActivity.class));
            }
        });
        linkll = view.findViewById(R.id.linkll);
        linkmainll = view.findViewById(R.id.linkmainll);
        dealTitle = view.findViewById(R.id.dealTitle);
        dealrv = view.findViewById(R.id.dealrv);
        rvTitle = view.findViewById(R.id.rvTitle);
        rvll = view.findViewById(R.id.rvll);
        bsll = view.findViewById(R.id.bsll);
        viewallbs = view.findViewById(R.id.viewallbs);
        bsrv = view.findViewById(R.id.bsrv);
        findgiftll = view.findViewById(R.id.findgiftll);
        findgiftll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), FindYourGiftActivity.class));
            }
        });
        slidercv = view.findViewById(R.id.slidercv);
        viewFlipper = view.findViewById(R.id.viewflipper);
        appBarLayout = view.findViewById(R.id.appbarfh);
        toptoscrollcv = view.findViewById(R.id.toptoscrollcv);
        scrollView = view.findViewById(R.id.scrollView);
        msgll = view.findViewById(R.id.msgll);
        announcement = view.findViewById(R.id.announcement);
        closemsg = view.findViewById(R.id.closemsg);
        hr = view.findViewById(R.id.hr);
        min = view.findViewById(R.id.min);
        sec = view.findViewById(R.id.sec);
        clockweb = view.findViewById(R.id.clockweb);
        Glide.with(getActivity()).load(getActivity().getDrawable(R.drawable.clockgif)).into(clockweb);
        countertitle = view.findViewById(R.id.countertitle);
        iv1 = view.findViewById(R.id.hciv1);
        iv2 = view.findViewById(R.id.hciv2);
        iv3 = view.findViewById(R.id.hciv3);
        iv4 = view.findViewById(R.id.hciv4);
        iv5 = view.findViewById(R.id.hciv5);
        iv6 = view.findViewById(R.id.hciv6);
        // Tiles 4 to 6 start hidden. showAllData reveals some of them according to how many HPC
        // categories arrived.
        iv4.setVisibility(View.GONE);
        iv5.setVisibility(View.GONE);
        iv6.setVisibility(View.GONE);
        // The announcement bar starts hidden and appears only when SLIDER enables it and the user
        // has not closed it before.
        msgll.setVisibility(View.GONE);

        recyclerView = view.findViewById(R.id.blockrv);
        recyclerView2 = view.findViewById(R.id.blockrv2);
        recyclerView3 = view.findViewById(R.id.blockrv3);

        // getAllData and every response listener read and write through these two fields, so they
        // must be set before the call below.
        this.sharedPreferences = getActivity().getSharedPreferences("APPDATA", Context.MODE_PRIVATE);
        this.editor = this.sharedPreferences.edit();

        // If all eight sources are already stored, getAllData reaches showAllData synchronously,
        // before onCreateView returns. Every view showAllData touches therefore has to be bound
        // above this line.
        getAllData();

        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // refresh clears the stored data and starts HomeActivity again. The spinner is
                // switched off right away instead of waiting for any answer.
                pullToRefresh.setRefreshing(true);
                refresh();
                pullToRefresh.setRefreshing(false);

            }

        });
        toptoscrollcv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes both the content and the collapsing app bar back to the top, then hides
                // the button until the bottom is reached again.
                scrollView.smoothScrollTo(0, 0);
                appBarLayout.setExpanded(true, true);
                toptoscrollcv.setVisibility(View.GONE);
            }
        });

        // View.setOnScrollChangeListener exists only from Build.VERSION_CODES.M on. On older
        // systems nothing hides the button again until it is tapped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // This listener runs right after onBottomReached in the same scroll event,
                    // because InteractiveScrollView calls its listener before
                    // super.onScrollChanged. The button therefore stays visible only while the
                    // view rests exactly at the bottom; the next scroll finds bottom false and
                    // hides it.
                    if (bottom) {
                        toptoscrollcv.setVisibility(View.VISIBLE);
                    } else {
                        toptoscrollcv.setVisibility(View.GONE);
                    }
                    bottom = false;

                }
            });
        }

        scrollView.setOnBottomReachedListener(new InteractiveScrollView.OnBottomReachedListener() {
            @Override
            public void onBottomReached() {
                bottom = true;
                toptoscrollcv.setVisibility(View.VISIBLE);
            }
        });

        // The recently viewed products come from the RVIEW key as a JSON array string. An empty
        // string hides the section and its title. A JSONException is printed and leaves the
        // section with nothing added.
        SharedPreferences rviewPrefs = getActivity().getSharedPreferences("RVIEW", Context.MODE_PRIVATE);
        if (TextUtils.equals(rviewPrefs.getString("rview", ""), "")) {
            rvll.setVisibility(View.GONE);
            rvTitle.setVisibility(View.GONE);
        } else {
            try {
                JSON_PARSE_DATA_AFTER_WEBCALLrv(new JSONArray(rviewPrefs.getString("rview", "")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Both banners open the product list with id "0", an empty name and block, and type "B".
        b1 = view.findViewById(R.id.b1);
        b2 = view.findViewById(R.id.b2);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProductList("0", "", "B", "");
            }
        });
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProductList("0", "", "B", "");
            }
        });

        return view;
    }

    /**
     * Runs when responsecount reaches 8, called either from getAllData or from a Volley callback.
     * It closes the loading dialog, then draws the sections from the stored JSON in a fixed order:
     * HPC tiles, BLOCK lists, SLIDER with its countdown and announcement, DEAL, BS, SD and finally
     * LINK.
     */
    public void showAllData(){
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("DIALOG", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The first time this runs on the device, the dialog stays up 4000 ms longer. Writing
        // dialogfirst as true below makes every later run close it at once. The delayed Runnable
        // runs on the main looper because it is posted from the main thread.
        if (!sharedPreferences.getBoolean("dialogfirst",false)){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Any exception from dismiss is printed and ignored, so the sections below
                        // are still drawn.
                        dialog.dismiss();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }, 4000);
        }
        else {
            try {
                dialog.dismiss();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        editor.putBoolean("dialogfirst",true);
        editor.apply();
        try {
            // showAllData runs once all eight sources have answered. A source that failed is not
            // stored, and its "" default fails to parse. All sections share the outer try. A
            // JSONException in one section therefore skips every section after it, while the
            // earlier ones stay drawn.
            JSONObject jsonObject = new JSONObject(this.sharedPreferences.getString("HPC", ""));
            JSONArray jsonArray = jsonObject.getJSONArray("category");
            // Reveals the extra tiles to match the slots JSON_PARSE_DATA_AFTER_WEBCALL fills. Four
            // categories fill iv1 to iv3 plus iv6, five fill iv1 to iv5, and six or more fill iv1
            // to iv6 and ignore the rest. Fewer than four entries also land in the last branch.
            if (jsonArray.length() == 4) {
                iv6.setVisibility(View.VISIBLE);
            } else if (jsonArray.length() == 5) {
                iv4.setVisibility(View.VISIBLE);
                iv5.setVisibility(View.VISIBLE);
            } else {
                iv4.setVisibility(View.VISIBLE);
                iv5.setVisibility(View.VISIBLE);
                iv6.setVisibility(View.VISIBLE);
            }
            JSON_PARSE_DATA_AFTER_WEBCALL(jsonArray);

            // The three block lists and their vertical layout managers must exist before the block
            // parser runs, because it adds to these lists and sets the adapters.
            mData = new ArrayList<>();
            m2Data = new ArrayList<>();
            m3Data = new ArrayList<>();
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setStackFromEnd(false);
            layoutManager.setReverseLayout(false);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(layoutManager);
            LinearLayoutManager layoutManager2 = new LinearLayoutManager(getActivity());
            layoutManager2.setStackFromEnd(false);
            layoutManager2.setReverseLayout(false);
            recyclerView2.setHasFixedSize(true);
            recyclerView2.setLayoutManager(layoutManager2);
            LinearLayoutManager layoutManager3 = new LinearLayoutManager(getActivity());
            layoutManager3.setStackFromEnd(false);
            layoutManager3.setReverseLayout(false);
            recyclerView3.setHasFixedSize(true);
            recyclerView3.setLayoutManager(layoutManager3);
            // In BLOCK, entry 0 goes to recyclerView, entry 1 to recyclerView2 and all later
            // entries to recyclerView3.
            jsonObject = new JSONObject(this.sharedPreferences.getString("BLOCK", ""));
            jsonArray = jsonObject.getJSONArray("block");
            JSON_PARSE_DATA_AFTER_WEBCALLblock(jsonArray);

            jsonObject = new JSONObject(this.sharedPreferences.getString("SLIDER", ""));
            jsonArray = jsonObject.getJSONArray("slider");
            // An empty slider array hides only the slider card. The countdown and announcement
            // below still read their fields from this same SLIDER object.
            if (jsonArray.length() == 0) {
                slidercv.setVisibility(View.GONE);
            }


            // The cutoff hour counts back from midnight by express_counter hours. For example,
            // express_counter "6" gives 24 - 6 = 18, so the cutoff is 18:00.
            int express_cutoff_hour = 24 - Integer.parseInt(jsonObject.getString("express_counter"));
            // The SETING preference YB remembers whether the announcement was closed. Its default
            // "true" shows the bar until the close button stores "false".
            SharedPreferences settingPrefs = getActivity().getSharedPreferences("SETING", Context.MODE_PRIVATE);
            SharedPreferences.Editor settingEditor = settingPrefs.edit();
            // The bar appears only when announcement_show is exactly "yes" and YB is still "true".
            // The announcement text is set only in that case.
            if (TextUtils.equals(jsonObject.getString("announcement_show"), "yes")) {
                if (TextUtils.equals(settingPrefs.getString("YB", "true"), "true")) {
                    msgll.setVisibility(View.VISIBLE);
                }

                closemsg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        msgll.setVisibility(View.GONE);
                        settingEditor.putString("YB", "false");
                        settingEditor.apply();
                    }
                });
                announcement.setText(jsonObject.getString("announcement"));
            }
            else {
                msgll.setVisibility(View.GONE);
            }
            // The close listener is attached whatever announcement_show says. It hides the bar and
            // stores YB as "false", so later loads keep it hidden.
            closemsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    msgll.setVisibility(View.GONE);
                    settingEditor.putString("YB", "false");
                    settingEditor.apply();
                }
            });
            Date date = new Date();
            String currentTime = new SimpleDateFormat("dd/mm/yyyy HH:mm:ss").format(date);
            SimpleDateFormat format = new SimpleDateFormat("dd/mm/yyyy HH:mm:ss");
            try {
                Date cutoffDate, currentDate;
                Calendar calendar = Calendar.getInstance();
                Calendar now = Calendar.getInstance();
                int cur_year = now.get(Calendar.YEAR), cur_month = now.get(Calendar.MONTH), cur_day = now.get(Calendar.DATE);
                // The cutoff is today's day at express_cutoff_hour:00:00. It is built as text and
                // parsed back with the same pattern object that reads currentTime, so both dates
                // go through identical parsing.
                cutoffDate = format.parse(String.valueOf(cur_day) + "/" + String.valueOf(cur_month) + "/" + String.valueOf(cur_year) + " " + String.valueOf(express_cutoff_hour) + ":00:00");
                currentDate = format.parse(currentTime);
                // Before the cutoff hour the countdown targets today; from that hour on it targets
                // the next day. With a cutoff of 18, 17:59 counts toward today, but 18:00 counts
                // toward tomorrow because 18 is not greater than 18. cur_day + 1 past a month's
                // end is carried over because parsing is lenient by default.
                if (express_cutoff_hour > calendar.get(Calendar.HOUR_OF_DAY)) {
                    countertitle.setText("Time Left For Today's Delivery");
                } else {
                    countertitle.setText("Time Left For Tomorrow's Delivery");
                    cutoffDate = format.parse(String.valueOf(cur_day + 1) + "/" + String.valueOf(cur_month) + "/" + String.valueOf(cur_year) + " " + String.valueOf(express_cutoff_hour) + ":00:00");
                }
                // Example with a cutoff of 18: at 15:20:00 the difference is 2 h 40 min, or
                // 9,600,000 ms. At 19:00:00 the target is the next day's 18:00, 23 h ahead, or
                // 82,800,000 ms.
                long difference = DateDifference(currentDate, cutoffDate);
                CountDownTimer counter = new CountDownTimer(difference, 1000) {
                    public void onTick(long millisUntilFinished) {
                        // Peels whole days, hours, minutes and seconds off the remaining
                        // milliseconds in turn, and the "00" format pads each to two digits. For
                        // example, 9,600,000 ms gives 0 days, then hours 02, minutes 40 and
                        // seconds 00. The day part is only removed, never shown.
                        long days = millisUntilFinished / 86400000;
                        millisUntilFinished %= 86400000;

                        long hours = millisUntilFinished / 3600000;
                        millisUntilFinished %= 3600000;

                        long minutes = millisUntilFinished / 60000;
                        millisUntilFinished %= 60000;

                        long seconds = millisUntilFinished / 1000;
                        NumberFormat f = new DecimalFormat("00");
                        hr.setText(String.valueOf(f.format(hours)));
                        min.setText(String.valueOf(f.format(minutes)));
                        sec.setText(String.valueOf(f.format(seconds)));
                    }

                    // Nothing happens when the countdown ends; the digits keep the values of the
                    // last tick.
                    public void onFinish() {
                    }
                };
                counter.start();

            } catch (ParseException | java.text.ParseException e) {
                e.printStackTrace();
            }
            // jsonArray still holds the SLIDER array here, since the countdown and announcement
            // code above reads only from jsonObject.
            JSON_PARSE_DATA_AFTER_WEBCALLslider(jsonArray);

            jsonObject = new JSONObject(this.sharedPreferences.getString("DEAL", ""));
            // DEAL's counter values must be set before JSON_PARSE_DATA_AFTER_WEBCALLdeal runs,
            // because that parser copies the fields into every ProductData it builds.
            expressCounter = jsonObject.getString("express_counter");
            nextDayCounter = jsonObject.getString("next_day_counter");
            nextDayDelivaryAgo = jsonObject.getString("next_day_delivery_hrs_ago");
            jsonArray = jsonObject.getJSONArray("product");
            // An empty deal array hides the row and its title. The layout manager is still
            // attached, but the parser then sets no adapter.
            if (jsonArray.length() == 0) {
                dealrv.setVisibility(View.GONE);
                dealTitle.setVisibility(View.GONE);
            }
            pdData = new ArrayList<>();
            dmanager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
            dealrv.setLayoutManager(dmanager);
            JSON_PARSE_DATA_AFTER_WEBCALLdeal(jsonArray);

            // With a span count of 2 and HORIZONTAL orientation, the best sellers form two rows
            // that scroll sideways.
            manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL);
            bsrv.setLayoutManager(manager);
            pData = new ArrayList<>();
            jsonObject = new JSONObject(this.sharedPreferences.getString("BS", ""));
            // These fields are read again from BS, so from here on they apply to the best sellers.
            // The deals were already built with DEAL's values.
            expressCounter = jsonObject.getString("express_counter");
            nextDayCounter = jsonObject.getString("next_day_counter");
            nextDayDelivaryAgo = jsonObject.getString("next_day_delivery_hrs_ago");
            jsonArray = jsonObject.getJSONArray("product");
            // An empty best-seller array hides the header card, the view-all link and the grid
            // together.
            if (jsonArray.length() == 0) {
                bsll.setVisibility(View.GONE);
                viewallbs.setVisibility(View.GONE);
                bsrv.setVisibility(View.GONE);
            }
            JSON_PARSE_DATA_AFTER_WEBCALLbest(jsonArray);
            // The view-all link opens the product list with id "NOT", name "Bestseller", type
            // "BEST" and an empty block.
            viewallbs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openProductList("NOT", "Bestseller", "BEST", "");
                }
            });

            // The SD step only fills the three dscat lists and draws nothing on screen.
            jsonObject = new JSONObject(this.sharedPreferences.getString("SD", ""));
            jsonArray = jsonObject.getJSONArray("category");
            JSON_PARSE_DATA_AFTER_WEBCALLsd(jsonArray);

        // The link section has its own try, so a missing or unparsable LINK entry hides only that
        // section. It does not abort the rest of showAllData.
        try {
            jsonObject = new JSONObject(this.sharedPreferences.getString("LINK", ""));
            jsonArray = jsonObject.getJSONArray("video_link");
            JSON_PARSE_DATA_AFTER_WEBCALLlink(jsonArray);
        }
        catch (Exception e){
            linkmainll.setVisibility(View.GONE);
        }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the eight home sources: BLOCK, HPC, SLIDER, DEAL, DELIVERYINFO, BS, SD and LINK. A
     * source already stored in preferences counts as ready at once, with no request. A fetched one
     * counts when its response has been stored, or when it finally fails. Whichever event makes
     * responsecount reach 8 calls showAllData, so it runs once per fragment instance. Volley
     * delivers responses on the main thread, so the increments do not race with each other or with
     * the synchronous ones.
     */
    public void getAllData(){

        // BLOCK is fetched only when APPDATA holds no text for it; otherwise the stored copy is
        // reused with no request. The queue's cache is cleared and response caching is turned off,
        // so every request goes to the network.
        if(TextUtils.equals(sharedPreferences.getString("BLOCK",""),"")){
            bQueue = Volley.newRequestQueue(getActivity());
            bQueue.getCache().clear();
            String block_url = getResources().getString(R.string.api) + "product/block";
            brequest = new JsonObjectRequest(Request.Method.GET, block_url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The response is stored before it is counted. If this increment is the
                    // eighth, showAllData runs right away and must find the entry. apply updates
                    // the in-memory preferences at once, so that read does not wait for the disk
                    // write.
                    editor.putString("BLOCK", response.toString());
                    editor.apply();
                    responsecount++;
                    if (responsecount == 8) {
                        showAllData();
                    }
                }
            }, new Response.ErrorListener() {
                // This retry counter belongs to the listener object, which stays with this one
                // request across retries, and it starts at 0. The post-increment compares the
                // count from before the current timeout and then raises it.
                int timeouts;

                @Override
                public void onErrorResponse(VolleyError error) {
                    // A first TimeoutError re-queues the same request. Any other error, or a second
                    // timeout, counts as an answer, so showAllData still closes the loading dialog.
                    Log.e("Block error", "error" + error.getMessage());
                    if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES){
                        // The same request object goes back on its own queue. Caching is switched
                        // off again so the retry also skips the cache.
                        brequest.setShouldCache(false);
                        bQueue.add(brequest);
                    } else {
                        answerFailed();
                    }
                }
            });
            brequest.setShouldCache(false);
            bQueue.add(brequest);
        }
        else {
            // A stored source counts as answered at once. If it is the eighth count, showAllData
            // runs synchronously inside this call.
            responsecount++;
            if (responsecount == 8) {
                showAllData();
            }
        }

        // HPC, the source of the category tiles, follows the same pattern as BLOCK: fetch only
        // when nothing is stored, store before counting, retry on timeout, and otherwise call
        // answerFailed.
        if(TextUtils.equals(sharedPreferences.getString("HPC",""),"")) {
            hpcQueue = Volley.newRequestQueue(getActivity());
            hpcQueue.getCache().clear();
            String hpc_url = getResources().getString(R.string.api) + "product/home_page_category";
            hpcrequest = new JsonObjectRequest(Request.Method.GET, hpc_url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    editor.putString("HPC", response.toString());
                    editor.apply();
                    responsecount++;
                    if (responsecount == 8) {
                        showAllData();
                    }
                }
            }, new Response.ErrorListener() {
                int timeouts;

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("HPC Error", "error" + error.getMessage());
                    if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES){
                        hpcrequest.setShouldCache(false);
                        hpcQueue.add(hpcrequest);
                    } else {
                        answerFailed();
                    }
                }
            });
            hpcrequest.setShouldCache(false);
            hpcQueue.add(hpcrequest);
        }
        else {
            responsecount++;
            if (responsecount == 8) {
                showAllData();
            }
        }

        // SLIDER follows the same pattern. Its object also carries express_counter and the
        // announcement fields that showAllData reads.
        if(TextUtils.equals(sharedPreferences.getString("SLIDER",""),"")) {
            sliQueue = Volley.newRequestQueue(getActivity());
            sliQueue.getCache().clear();
            String slider_url = getResources().getString(R.string.api) + "slider";
            slirequest = new JsonObjectRequest(Request.Method.GET, slider_url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    editor.putString("SLIDER", response.toString());
                    editor.apply();
                    responsecount++;
                    if (responsecount == 8) {
                        showAllData();
                    }
                }
            }, new Response.ErrorListener() {
                int timeouts;

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Slider Error", "error" + error.getMessage());
                    if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES){
                        slirequest.setShouldCache(false);
                        sliQueue.add(slirequest);
                    } else {
                        answerFailed();
                    }
                }
            });
            slirequest.setShouldCache(false);
            sliQueue.add(slirequest);
        }
        else {
            responsecount++;
            if (responsecount == 8) {
                showAllData();
            }
        }

        // DEAL follows the same pattern. Its object carries the three counter fields as well as
        // the product array.
        if(TextUtils.equals(sharedPreferences.getString("DEAL",""),"")) {
            dealQueue = Volley.newRequestQueue(getActivity());
            dealQueue.getCache().clear();
            String deal_url = getResources().getString(R.string.api) + "product/deal_of_the_day";
            dealrequest = new JsonObjectRequest(Request.Method.GET, deal_url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    editor.putString("DEAL", response.toString());
                    editor.apply();
                    responsecount++;
                    if (responsecount == 8) {
                        showAllData();
                    }
                }
            }, new Response.ErrorListener() {
                int timeouts;

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("DEAL Error", "error" + error.getMessage());
                    if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES){
                        dealrequest.setShouldCache(false);
                        dealQueue.add(dealrequest);
                    } else {
                        answerFailed();
                    }
                }
            });
            dealrequest.setShouldCache(false);
            dealQueue.add(dealrequest);
        }
        else {
            responsecount++;
            if (responsecount == 8) {
                showAllData();
            }
        }

        // DELIVERYINFO lives in its own DELIVERY preferences file, so refresh, which clears only
        // APPDATA, leaves it stored. It still counts as one of the eight answers, although
        // showAllData never reads it.
        SharedPreferences deliveryPrefs = getActivity().getSharedPreferences("DELIVERY", Context.MODE_PRIVATE);
        if(TextUtils.equals(deliveryPrefs.getString("DELIVERYINFO",""),"")) {
            delQueue = Volley.newRequestQueue(getActivity());
            delQueue.getCache().clear();
            String delivery_url = getResources().getString(R.string.api) + "product/delivery";
            delrequest = new JsonObjectRequest(Request.Method.GET, delivery_url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A local editor for the DELIVERY file. Inside this listener it hides the
                    // APPDATA editor field of the same name.
                    SharedPreferences.Editor editor = deliveryPrefs.edit();
                    editor.putString("DELIVERYINFO", response.toString());
                    editor.apply();
                    responsecount++;
                    if (responsecount == 8) {
                        showAllData();
                    }
                }
            }, new Response.ErrorListener() {
                int timeouts;

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Delivery Error", "error" + error.getMessage());
                    if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES){
                        delrequest.setShouldCache(false);
                        delQueue.add(delrequest);
                    } else {
                        answerFailed();
                    }
                }
            });
            delrequest.setShouldCache(false);
            delQueue.add(delrequest);
        }
        else {
            responsecount++;
            if (responsecount == 8) {
                showAllData();
            }
        }

        // BS follows the same pattern, except that a successful response is written to two
        // preference files.
        if(TextUtils.equals(sharedPreferences.getString("BS",""),"")) {
            bestQueue = Volley.newRequestQueue(getActivity());
            bestQueue.getCache().clear();
            String best_url = getResources().getString(R.string.api) + "product/best_seller";
            bestrequest = new JsonObjectRequest(Request.Method.GET, best_url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // One copy goes to the PSP file under the full best-seller URL as its key. The
                    // APPDATA copy under BS is the one showAllData reads.
                    SharedPreferences pspPrefs = getActivity().getSharedPreferences("PSP", Context.MODE_PRIVATE);
                    SharedPreferences.Editor pspEditor = pspPrefs.edit();
                    pspEditor.putString(best_url,response.toString());
                    pspEditor.apply();
                    FragmentHome.this.editor.putString("BS", response.toString());
                    FragmentHome.this.editor.apply();
                    responsecount++;
                    if (responsecount == 8) {
                        showAllData();
                    }
                }
            }, new Response.ErrorListener() {
                int timeouts;

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("BEST Error", "error" + error.getMessage());
                    if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES){
                        bestrequest.setShouldCache(false);
                        bestQueue.add(bestrequest);
                    } else {
                        answerFailed();
                    }
                }
            });
            bestrequest.setShouldCache(false);
            bestQueue.add(bestrequest);
        }
        else {
            responsecount++;
            if (responsecount == 8) {
                showAllData();
            }
        }

        // SD follows the same pattern as BLOCK.
        if(TextUtils.equals(sharedPreferences.getString("SD",""),"")) {
            sdQueue = Volley.newRequestQueue(getActivity());
            sdQueue.getCache().clear();
            String sd_url = getResources().getString(R.string.api) + "product/search_default_suggestion";
            sdrequest = new JsonObjectRequest(Request.Method.GET, sd_url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    editor.putString("SD", response.toString());
                    editor.apply();
                    responsecount++;
                    if (responsecount == 8) {
                        showAllData();
                    }
                }
            }, new Response.ErrorListener() {
                int timeouts;

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("SD Error", "error" + error.getMessage());
                    if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES){
                        sdrequest.setShouldCache(false);
                        sdQueue.add(sdrequest);
                    } else {
                        answerFailed();
                    }
                }
            });
            sdrequest.setShouldCache(false);
            sdQueue.add(sdrequest);
        }
        else {
            responsecount++;
            if (responsecount == 8) {
                showAllData();
            }
        }

        // LINK, the last of the eight, follows the same pattern. Since showAllData parses LINK
        // inside its own try, a failed LINK hides only the video section.
        if(TextUtils.equals(sharedPreferences.getString("LINK",""),"")) {
            lQueue = Volley.newRequestQueue(getActivity());
            lQueue.getCache().clear();
            String link_url = getResources().getString(R.string.api) + "product/video_link";
            lrequest = new JsonObjectRequest(Request.Method.GET, link_url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    editor.putString("LINK", response.toString());
                    editor.apply();
                    responsecount++;
                    if (responsecount == 8) {
                        showAllData();
                    }
                }
            }, new Response.ErrorListener() {
                int timeouts;

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("LINK Error", "error" + error.getMessage());
                    if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES){
                        lrequest.setShouldCache(false);
                        lQueue.add(lrequest);
                    } else {
                        answerFailed();
                    }
                }
            });
            lrequest.setShouldCache(false);
            lQueue.add(lrequest);
        }
        else {
            responsecount++;
            if (responsecount == 8) {
                showAllData();
            }
        }

    }

    /**
     * Binds up to six HPC entries to the tiles by position: 0 to iv1, 1 to iv2, 2 to iv3, 3 to iv4
     * (or to iv6 when there are exactly four), 4 to iv5 and 5 to iv6; any later entries are
     * ignored. Each entry is tried first as a category, then as a sub-category, then as an inner
     * category. getString throws when the image key is missing, and its catch moves on to the next
     * kind. If none of the three fits, the tile is left untouched.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALL(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                // The click listeners capture finalJson and read the id, name and block name only
                // when tapped. If a key is missing at that point, the exception is printed and
                // nothing opens.
                JSONObject finalJson = array.getJSONObject(i);
                if (i == 0) {
                    try {

                        // A spinning drawable fills the tile until Glide delivers the image.
                        // DiskCacheStrategy.ALL keeps both the original and the resized image on
                        // disk.
                        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(getActivity());
                        circularProgressDrawable.setStrokeWidth(5f);
                        circularProgressDrawable.setCenterRadius(30f);
                        circularProgressDrawable.start();
                        Glide.with(getActivity()).load(finalJson.getString("category_other_image"))
                                .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(circularProgressDrawable).into(iv1);

                        iv1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    openProductList(finalJson.getString("category_id"), finalJson.getString("category_name"), "CAT", finalJson.getString("block_category_name"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        // This branch is reached when category_other_image is missing. It retries
                        // the same tile as a sub-category, which uses the SUB type and the
                        // sub_category keys.
                        try {
                            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(getActivity());
                            circularProgressDrawable.setStrokeWidth(5f);
                            circularProgressDrawable.setCenterRadius(30f);
                            circularProgressDrawable.start();
                            Glide.with(getActivity()).load(finalJson.getString("sub_category_other_image"))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(circularProgressDrawable).into(iv1);

                            iv1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        openProductList(finalJson.getString("sub_category_id"), finalJson.getString("sub_category_name"), "SUB", finalJson.getString("block_sub_category_name"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e1) {
                            // This is the last fallback, the inner category. If it fails too, the
                            // empty catch leaves the tile with no image and no click handler.
                            try {
                                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(getActivity());
                                circularProgressDrawable.setStrokeWidth(5f);
                                circularProgressDrawable.setCenterRadius(30f);
                                circularProgressDrawable.start();
                                Glide.with(getActivity()).load(finalJson.getString("inner_category_other_image"))
                                        .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(circularProgressDrawable).into(iv1);
                                iv1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            openProductList(finalJson.getString("inner_category_id"), finalJson.getString("inner_category_name"), "INNER", finalJson.getString("block_inner_category_name"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e2) {

                            }
                        }
                    }
                } else if (i == 1) {
                    // The second entry goes through the same three-step fallback, into iv2.
                    try {
                        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(getActivity());
                        circularProgressDrawable.setStrokeWidth(5f);
                        circularProgressDrawable.setCenterRadius(30f);
                        circularProgressDrawable.start();
                        Glide.with(getActivity()).load(finalJson.getString("category_other_image"))
                                .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(circularProgressDrawable).into(iv2);
                        iv2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    openProductList(finalJson.getString("category_id"), finalJson.getString("category_name"), "CAT", finalJson.getString("block_category_name"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        try {
                            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(getActivity());
                            circularProgressDrawable.setStrokeWidth(5f);
                            circularProgressDrawable.setCenterRadius(30f);
                            circularProgressDrawable.start();
                            Glide.with(getActivity()).load(finalJson.getString("sub_category_other_image"))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(circularProgressDrawable).into(iv2);
                            iv2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        openProductList(finalJson.getString("sub_category_id"), finalJson.getString("sub_category_name"), "SUB", finalJson.getString("block_sub_category_name"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e1) {
                            try {
                                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(getActivity());
                                circularProgressDrawable.setStrokeWidth(5f);
                                circularProgressDrawable.setCenterRadius(30f);
                                circularProgressDrawable.start();
                                Glide.with(getActivity()).load(finalJson.getString("inner_category_other_image"))
                                        .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(circularProgressDrawable).into(iv2);
                                iv2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            openProductList(finalJson.getString("inner_category_id"), finalJson.getString("inner_category_name"), "INNER", finalJson.getString("block_inner_category_name"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e2) {

                            }
                        }
                    }
                } else if (i == 2) {
                    // The third entry goes through the same three-step fallback, into iv3.
                    try {
                        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(getActivity());
                        circularProgressDrawable.setStrokeWidth(5f);
                        circularProgressDrawable.setCenterRadius(30f);
                        circularProgressDrawable.start();
                        Glide.with(getActivity()).load(finalJson.getString("category_other_image"))
                                .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(circularProgressDrawable).into(iv3);
                        iv3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    openProductList(finalJson.getString("category_id"), finalJson.getString("category_name"), "CAT", finalJson.getString("block_category_name"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        try {
                            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(getActivity());
                            circularProgressDrawable.setStrokeWidth(5f);
                            circularProgressDrawable.setCenterRadius(30f);
                            circularProgressDrawable.start();
                            Glide.with(getActivity()).load(finalJson.getString("sub_category_other_image"))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(circularProgressDrawable).into(iv3);
                            iv3.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        openProductList(finalJson.getString("sub_category_id"), finalJson.getString("sub_category_name"), "SUB", finalJson.getString("block_sub_category_name"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e1) {
                            try {
                                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(getActivity());
                                circularProgressDrawable.setStrokeWidth(5f);
                                circularProgressDrawable.setCenterRadius(30f);
                                circularProgressDrawable.start();
                                Glide.with(getActivity()).load(finalJson.getString("inner_category_other_image"))
                                        .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(circularProgressDrawable).into(iv3);
                                iv3.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            openProductList(finalJson.getString("inner_category_id"), finalJson.getString("inner_category_name"), "INNER", finalJson.getString("block_inner_category_name"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e2) {

                            }
                        }
                    }
                } else if (i == 3) {
                    // When a fifth entry exists, the fourth goes to iv4 so that iv4 and iv5 sit
                    // together. With exactly four entries it goes to iv6, the only extra tile
                    // showAllData reveals for four. The condition is the same as a length of at
                    // least 5.
                    if (array.length() == 5 || array.length() >= 6) {
                        try {
                            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(getActivity());
                            circularProgressDrawable.setStrokeWidth(5f);
                            circularProgressDrawable.setCenterRadius(30f);
                            circularProgressDrawable.start();
                            Glide.with(getActivity()).load(finalJson.getString("category_other_image"))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(circularProgressDrawable).into(iv4);
                            iv4.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        openProductList(finalJson.getString("category_id"), finalJson.getString("category_name"), "CAT", finalJson.getString("block_category_name"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            try {
                                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(getActivity());
                                circularProgressDrawable.setStrokeWidth(5f);
                                circularProgressDrawable.setCenterRadius(30f);
                                circularProgressDrawable.start();
                                Glide.with(getActivity()).load(finalJson.getString("sub_category_other_image"))
                                        .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(circularProgressDrawable).into(iv4);
                                iv4.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            openProductList(finalJson.getString("sub_category_id"), finalJson.getString("sub_category_name"), "SUB", finalJson.getString("block_sub_category_name"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e1) {
                                try {
                                    CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(getActivity());
                                    circularProgressDrawable.setStrokeWidth(5f);
                                    circularProgressDrawable.setCenterRadius(30f);
                                    circularProgressDrawable.start();
                                    Glide.with(getActivity()).load(finalJson.getString("inner_category_other_image"))
                                            .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(circularProgressDrawable).into(iv4);
                                    iv4.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                openProductList(finalJson.getString("inner_category_id"), finalJson.getString("inner_category_name"), "INNER", finalJson.getString("block_inner_category_name"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                } catch (Exception e2) {

                                }
                            }
                        }
                    } else if (array.length() == 4) {
                        try {
                            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(getActivity());
                            circularProgressDrawable.setStrokeWidth(5f);
                            circularProgressDrawable.setCenterRadius(30f);
                            circularProgressDrawable.start();
                            Glide.with(getActivity()).load(finalJson.getString("category_other_image"))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(circularProgressDrawable).into(iv6);
                            iv6.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        openProductList(finalJson.getString("category_id"), finalJson.getString("category_name"), "CAT", finalJson.getString("block_category_name"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            try {
                                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(getActivity());
                                circularProgressDrawable.setStrokeWidth(5f);
                                circularProgressDrawable.setCenterRadius(30f);
                                circularProgressDrawable.start();
                                Glide.with(getActivity()).load(finalJson.getString("sub_category_other_image"))
                                        .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(circularProgressDrawable).into(iv6);
                                iv6.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            openProductList(finalJson.getString("sub_category_id"), finalJson.getString("sub_category_name"), "SUB", finalJson.getString("block_sub_category_name"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e1) {
                                try {
                                    CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(getActivity());
                                    circularProgressDrawable.setStrokeWidth(5f);
                                    circularProgressDrawable.setCenterRadius(30f);
                                    circularProgressDrawable.start();
                                    Glide.with(getActivity()).load(finalJson.getString("inner_category_other_image"))
                                            .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(circularProgressDrawable).into(iv6);
                                    iv6.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                openProductList(finalJson.getString("inner_category_id"), finalJson.getString("inner_category_name"), "INNER", finalJson.getString("block_inner_category_name"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                } catch (Exception e2) {

                                }
                            }
                        }
                    }

                } else if (i == 4) {
                    // Index 4 exists only with five or more entries. For those lengths showAllData
                    // has made iv5 visible.
                    try {
                        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(getActivity());
                        circularProgressDrawable.setStrokeWidth(5f);
                        circularProgressDrawable.setCenterRadius(30f);
                        circularProgressDrawable.start();
                        Glide.with(getActivity()).load(finalJson.getString("category_other_image"))
                                .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(circularProgressDrawable).into(iv5);
                        iv5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    openProductList(finalJson.getString("category_id"), finalJson.getString("category_name"), "CAT", finalJson.getString("block_category_name"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        try {
                            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(getActivity());
                            circularProgressDrawable.setStrokeWidth(5f);
                            circularProgressDrawable.setCenterRadius(30f);
                            circularProgressDrawable.start();
                            Glide.with(getActivity()).load(finalJson.getString("sub_category_other_image"))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(circularProgressDrawable).into(iv5);
                            iv5.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        openProductList(finalJson.getString("sub_category_id"), finalJson.getString("sub_category_name"), "SUB", finalJson.getString("block_sub_category_name"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e1) {
                            try {
                                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(getActivity());
                                circularProgressDrawable.setStrokeWidth(5f);
                                circularProgressDrawable.setCenterRadius(30f);
                                circularProgressDrawable.start();
                                Glide.with(getActivity()).load(finalJson.getString("inner_category_other_image"))
                                        .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(circularProgressDrawable).into(iv5);
                                iv5.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            openProductList(finalJson.getString("inner_category_id"), finalJson.getString("inner_category_name"), "INNER", finalJson.getString("block_inner_category_name"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e2) {

                            }
                        }
                    }

                } else if (i == 5) {
                    // Index 5 exists only with six or more entries, the case in which showAllData
                    // reveals all three extra tiles.
                    try {
                        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(getActivity());
                        circularProgressDrawable.setStrokeWidth(5f);
                        circularProgressDrawable.setCenterRadius(30f);
                        circularProgressDrawable.start();
                        Glide.with(getActivity()).load(finalJson.getString("category_other_image"))
                                .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(circularProgressDrawable).into(iv6);
                        iv6.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    openProductList(finalJson.getString("category_id"), finalJson.getString("category_name"), "CAT", finalJson.getString("block_category_name"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        try {
                            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(getActivity());
                            circularProgressDrawable.setStrokeWidth(5f);
                            circularProgressDrawable.setCenterRadius(30f);
                            circularProgressDrawable.start();
                            Glide.with(getActivity()).load(finalJson.getString("sub_category_other_image"))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(circularProgressDrawable).into(iv6);
                            iv6.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        openProductList(finalJson.getString("sub_category_id"), finalJson.getString("sub_category_name"), "SUB", finalJson.getString("block_sub_category_name"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e1) {
                            try {
                                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(getActivity());
                                circularProgressDrawable.setStrokeWidth(5f);
                                circularProgressDrawable.setCenterRadius(30f);
                                circularProgressDrawable.start();
                                Glide.with(getActivity()).load(finalJson.getString("inner_category_other_image"))
                                        .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(circularProgressDrawable).into(iv6);
                                iv6.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            openProductList(finalJson.getString("inner_category_id"), finalJson.getString("inner_category_name"), "INNER", finalJson.getString("block_inner_category_name"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e2) {

                            }
                        }
                    }

                }
            } catch (JSONException e) {
                // An entry that is not a JSON object is skipped, and the other positions still
                // bind.
                e.printStackTrace();
            }
        }
    }

    /**
     * Index 0 fills recyclerView and index 1 fills recyclerView2, one BlockData each. Every later
     * entry is appended to m3Data, so recyclerView3 lists entries 2 onward. A new BlockAdapter is
     * made for each entry, and for recyclerView3 the adapter set last wraps every appended entry.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALLblock(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject finalJson = array.getJSONObject(i);
                if (i == 0) {
                    // Each block needs block_name, block_image and block_category. If one is
                    // missing, only that entry is skipped; if it is entry 0 or 1, that
                    // RecyclerView gets no adapter.
                    BlockData blockData = new BlockData(finalJson.getString("block_name"), finalJson.getString("block_image"), finalJson.getString("block_category"));
                    mData.add(blockData);
                    blockAdapter = new BlockAdapter(getActivity(), mData);
                    recyclerView.setAdapter(blockAdapter);
                } else if (i == 1) {
                    BlockData blockData = new BlockData(finalJson.getString("block_name"), finalJson.getString("block_image"), finalJson.getString("block_category"));
                    m2Data.add(blockData);
                    blockAdapter = new BlockAdapter(getActivity(), m2Data);
                    blockAdapter.notifyDataSetChanged();
                    recyclerView2.setAdapter(blockAdapter);
                } else {
                    BlockData blockData = new BlockData(finalJson.getString("block_name"), finalJson.getString("block_image"), finalJson.getString("block_category"));
                    m3Data.add(blockData);
                    blockAdapter = new BlockAdapter(getActivity(), m3Data);
                    blockAdapter.notifyDataSetChanged();
                    recyclerView3.setAdapter(blockAdapter);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds one stretched ImageView per slider entry to the ViewFlipper, in JSON order. A tap tries
     * its targets in order: product, inner category, sub-category, then category. A step is
     * skipped when its id is "0" or a key is missing. The RuntimeException thrown for "0" only
     * moves control into the next catch.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALLslider(JSONArray array) {
        // Holds each entry's image URL by index. It is used only inside this loop.
        String[] imgArray = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject finalJson = array.getJSONObject(i);
                imgArray[i] = finalJson.getString("slider_image");
                ImageView img = new ImageView(getActivity());
                img.setScaleType(ImageView.ScaleType.FIT_XY);
                setImageInFlipr(imgArray[i], img);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (TextUtils.equals(finalJson.getString("product_id"), "0")) {
                                throw new RuntimeException("slider");
                            }
                            // A product_id other than "0" takes priority and opens
                            // SelectedProductActivity with PID.
                            Intent intent = new Intent(getActivity(), SelectedProductActivity.class);
                            intent.putExtra("PID", finalJson.getString("product_id"));
                            getActivity().startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                if (TextUtils.equals(finalJson.getString("inner_category_id"), "0")) {
                                    throw new RuntimeException("slider");
                                }
                                openProductList(finalJson.getString("inner_category_id"), finalJson.getString("inner_category_name"), "INNER", finalJson.getString("block_inner_category_name"));
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                try {
                                    if (TextUtils.equals(finalJson.getString("sub_category_id"), "0")) {
                                        throw new RuntimeException("slider");
                                    }
                                    openProductList(finalJson.getString("sub_category_id"), finalJson.getString("sub_category_name"), "SUB", finalJson.getString("block_sub_category_name"));
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                    // If all four steps fail, the tap only prints the stack
                                    // traces.
                                    try {
                                        if (TextUtils.equals(finalJson.getString("category_id"), "0")) {
                                            throw new RuntimeException("slider");
                                        }
                                        openProductList(finalJson.getString("category_id"), finalJson.getString("category_name"), "CAT", finalJson.getString("block_category_name"));
                                    } catch (Exception e3) {
                                        e3.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Glide loads asynchronously, so the view joins the flipper at once and its image appears once
     * it arrives.
     */
    private void setImageInFlipr(String image, ImageView img) {
        Glide.with(getActivity()).load(image)
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(img);
        viewFlipper.addView(img);
    }

    /**
     * This is the shared way into ProductActivity. The callers here pass TYPE as CAT, SUB, INNER,
     * BEST or B, TTT as the block name, and NAME and ID as given.
     */
    public void openProductList(String id, String name, String type, String block) {
        Intent intent = new Intent(getContext(), ProductActivity.class);
        intent.putExtra("TYPE", type);
        intent.putExtra("TTT", block);
        intent.putExtra("NAME", name);
        intent.putExtra("ID", id);
        startActivity(intent);
    }

    /**
     * Clears every stored APPDATA source, so the next getAllData refetches BLOCK, HPC, SLIDER,
     * DEAL, BS, SD and LINK. DELIVERYINFO lives in the separate DELIVERY file and is kept. HomeActivity
     * is started with N set to "0". The zero transitions on both sides of startActivity suppress
     * the switch animation.
     */
    public void refresh() {
        // editor is the APPDATA editor, so clear removes every key in that file, not only the
        // source entries.
        editor.clear();
        editor.apply();
        Intent home = new Intent(getActivity(), HomeActivity.class);
        home.putExtra("N", "0");
        getActivity().overridePendingTransition(0, 0);
        startActivity(home);
        getActivity().overridePendingTransition(0, 0);
    }



    /**
     * Returns the milliseconds from startTime to endTime; the result is negative when endTime is
     * earlier. For the countdown, 15:20:00 to 18:00:00 gives 9,600,000.
     */
    public long DateDifference(Date startTime, Date endTime) {
        long diff = endTime.getTime() - startTime.getTime();
        return diff;
    }


    /**
     * Builds one ProductData per deal from the product fields plus the three counter fields as
     * they are at call time, and sets dealrv's adapter with the deal layout. A JSON null
     * delivery_time reads back as the text "null" and is stored as "0". An entry missing any key
     * is skipped.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALLdeal(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject finalJson = array.getJSONObject(i);
                String dt = finalJson.getString("delivery_time");
                if (TextUtils.equals(dt,"null")) {
                    dt = "0";
                }
                ProductData productData = new ProductData(finalJson.getString("product_id"), finalJson.getString("product_name"), finalJson.getString("product_image"),
                        finalJson.getString("actual_price"), finalJson.getString("selling_price"), finalJson.getString("product_type"), finalJson.getString("best_seller"), dt, expressCounter, nextDayCounter,nextDayDelivaryAgo,
                        finalJson.getString("avg_rate"), finalJson.getString("total_rated_user"), finalJson.getString("date_created"));
                pdData.add(productData);
                // A new adapter is made after each product. The last one set wraps the full list.
                productAdapter = new ProductAdapter(getActivity(),pdData,R.layout.deal_product_layout);
                productAdapter.notifyDataSetChanged();
                dealrv.setAdapter(productAdapter);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inflates one card per recently viewed item and adds it to rvll. The loop walks the array
     * from its end, so the last stored item appears first. Only the image and name are shown; both
     * price views are hidden and the discount view is left as inflated.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALLrv(JSONArray array) {

        for (int i = array.length() - 1; i >= 0; i--) {
            try {
                JSONObject finalJson = array.getJSONObject(i);
                LayoutInflater inflater = getLayoutInflater();
                // Inflating with no root means the card's XML layout parameters are not applied.
                // rvll supplies default parameters in addView.
                View parent = inflater.inflate(R.layout.recently_view_product_layout, null);
                CardView productcv = parent.findViewById(R.id.cpcv);
                SquareImageView productiv = parent.findViewById(R.id.cpiv);
                TextView productname = parent.findViewById(R.id.cpname);
                TextView sellpg = parent.findViewById(R.id.csprize);
                TextView actualpg = parent.findViewById(R.id.caprize);
                TextView discount = parent.findViewById(R.id.sdiscountoff);

                // A tap opens SelectedProductActivity with PID, PNAME and PIMAGE taken from this
                // item's pid, pname and image keys.
                productcv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent intent = new Intent(getActivity(), SelectedProductActivity.class);
                            intent.putExtra("PID", finalJson.getString("pid"));
                            intent.putExtra("PNAME", finalJson.getString("pname"));
                            intent.putExtra("PIMAGE", finalJson.getString("image"));
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(getActivity());
                circularProgressDrawable.setStrokeWidth(5f);
                circularProgressDrawable.setCenterRadius(30f);
                circularProgressDrawable.start();
                Glide.with(getActivity()).load(finalJson.getString("image"))
                        .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(circularProgressDrawable).into(productiv);
                productname.setText(finalJson.getString("pname"));
                sellpg.setVisibility(View.GONE);
                actualpg.setVisibility(View.GONE);

                rvll.addView(parent);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same mapping as the deal parser, but fills pData and uses the best-seller layout on
     * bsrv. It stops after index 19, so at most 20 products show.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALLbest(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject finalJson = array.getJSONObject(i);
                String dt = finalJson.getString("delivery_time");
                if (TextUtils.equals(dt,"null")) {
                    dt = "0";
                }
                ProductData productData = new ProductData(finalJson.getString("product_id"), finalJson.getString("product_name"), finalJson.getString("product_image"),
                        finalJson.getString("actual_price"), finalJson.getString("selling_price"), finalJson.getString("product_type"), finalJson.getString("best_seller"), dt, expressCounter, nextDayCounter,nextDayDelivaryAgo,
                        finalJson.getString("avg_rate"), finalJson.getString("total_rated_user"), finalJson.getString("date_created"));
                pData.add(productData);
                productAdapter = new ProductAdapter(getActivity(),pData,R.layout.best_product_layout);
                productAdapter.notifyDataSetChanged();
                bsrv.setAdapter(productAdapter);
                // The loop stops here after adding the twentieth product, at index 19. For
                // example, 35 entries give 20 cards.
                if (i == 19) {
                    break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks the array from its end and adds each category's name, id and block name to the three
     * lists. A list that already holds entries gets the new ones appended after them.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALLsd(JSONArray array) {
        for (int i = array.length() - 1; i >= 0; i--) {
            try {
                JSONObject finalJson = array.getJSONObject(i);
                dscatList.add(finalJson.getString("category_name"));
                dscatidList.add(finalJson.getString("category_id"));
                dscattttList.add(finalJson.getString("block_category_name"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds up to ten video-link cards to linkll, in JSON order. Only the tenth card, at index 9,
     * shows its view-all button, which opens LinkViewAllActivity, so that button appears only when
     * there are at least ten links. Tapping a card passes its video_link to openVideoPlayer. An
     * empty array hides the whole section.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALLlink(JSONArray array) {
        if (array.length() == 0) {
            linkmainll.setVisibility(View.GONE);
        }
        int vlen = array.length();
        // For example, 14 links give a vlen of 10, so cards are built for indexes 0 to 9; 3 links
        // give cards 0 to 2 and no view-all button.
        if (array.length() > 10) {
            vlen = 10;
        }
        for (int i = 0; i < vlen; i++) {
            try {
                JSONObject finalJson = array.getJSONObject(i);
                LayoutInflater inflater = getLayoutInflater();
                View parent = inflater.inflate(R.layout.link_layout, null);
                ImageView linkimg = parent.findViewById(R.id.linkiv);
                CardView linkcv = parent.findViewById(R.id.linkcv);
                CardView linkviewcv = parent.findViewById(R.id.viewallcv);
                if (i == 9) {
                    linkviewcv.setVisibility(View.VISIBLE);
                }
                // Every card's view-all button gets this listener, but it stays hidden on all
                // cards except index 9.
                linkviewcv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        startActivity(new Intent(getActivity(), LinkViewAllActivity.class));
                    }
                });
                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(getActivity());
                circularProgressDrawable.setStrokeWidth(5f);
                circularProgressDrawable.setCenterRadius(30f);
                circularProgressDrawable.start();
                Glide.with(getActivity()).load(finalJson.getString("video_link_image"))
                        .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(circularProgressDrawable).into(linkimg);

                linkcv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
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

    /**
     * Shows a cancelable dialog whose WebView plays the link through an embedded YouTube iframe.
     * The video id is the 11 characters right after the pattern's match. If there is no match, the
     * id stays empty and the iframe path ends with no id.
     */
    public void openVideoPlayer(String link) {
        final Dialog videoDialog = new Dialog(getActivity());
        videoDialog.setCancelable(true);
        videoDialog.setContentView(R.layout.video_player_layout);
        final WebView webview = videoDialog.findViewById(R.id.webview);
        ImageView closewebview = videoDialog.findViewById(R.id.closewebview);

        // The match starts at a slash and ends just after one of these markers: youtu.be/, v/, u/
        // followed by one word character and a slash, embed/, or a watch? query through its v=.
        Pattern pattern = Pattern.compile("/.*(?:youtu.be\\/|v\\/|u/\\w/|embed\\/|watch\\?.*&?v=)");
        Matcher matcher = pattern.matcher(link);
        String id = "";
        if (matcher.find()) {
            // At least 11 characters must follow the marker. With fewer, substring throws
            // StringIndexOutOfBoundsException.
            id = link.substring(matcher.end(), matcher.end() + 11);
        }
        // MyCrome handles the full-screen requests that the iframe's allowfullscreen attribute
        // permits.
        webview.setWebChromeClient(new MyCrome());
        String framevideo = "<html><body style=\"line-height:0px;\"> <iframe width=\"100%\" height=\"90%\" src=\"http://www.youtube.com/embed/" + id + "\" frameborder=\"0\" allowfullscreen></iframe></body></html>";
        webview.getSettings().setJavaScriptEnabled(true);
        // loadData takes the HTML text itself rather than a URL. JavaScript is enabled on the line
        // above so the embedded player can run.
        webview.loadData(framevideo, "text/html", "utf-8");

        closewebview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Loading about:blank replaces the player page before the dialog closes, so
                // playback stops instead of going on in the hidden WebView.
                webview.loadUrl("about:blank");
                videoDialog.dismiss();
            }
        });
        videoDialog.create();
        videoDialog.show();
    }

    /**
     * Handles the WebView's full-screen requests. onShowCustomView places the supplied view over
     * the whole window and saves the system UI flags and the requested orientation.
     * onHideCustomView removes that view and restores both. Show must come before hide, because
     * hide calls the callback that show saves.
     */
    public class MyCrome extends WebChromeClient {
        private View mCustomView;
        private WebChromeClient.CustomViewCallback mCustomViewCallback;
        protected FrameLayout mFullscreenContainer;
        /**
         * These two fields hold the orientation and system UI flags from before full screen.
         * onHideCustomView puts them back.
         */
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;

        MyCrome() {}

        /**
         * WebView draws this bitmap when a video has no poster. Both branches return a new, fully
         * transparent 50 by 50 ARGB_8888 bitmap.
         */
        public Bitmap getDefaultVideoPoster() {
            if (getActivity() == null) {
                return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
            }
            return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        }

        /**
         * The window's decor view is a FrameLayout, so this cast holds. The method needs an
         * earlier onShowCustomView, because mCustomViewCallback is null until then.
         */
        public void onHideCustomView() {
            ((FrameLayout) getActivity().getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView = null;
            getActivity().getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            getActivity().setRequestedOrientation(this.mOriginalOrientation);
            // The callback tells WebView the custom view is gone, so the page can leave
            // full-screen mode. The reference is then dropped.
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // A new request while a view is already showing closes the current one instead. The
            // view passed in this call is not shown.
            if (this.mCustomView != null) {
                onHideCustomView();
                return;
            }
            this.mCustomView = view;
            view.setBackgroundColor(Color.BLACK);
            this.mOriginalSystemUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = getActivity().getRequestedOrientation();
            this.mCustomViewCallback = callback;
            ((FrameLayout) getActivity().getWindow().getDecorView()).addView(this.mCustomView,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Hides the status and navigation bars and lays the content out behind them in
            // immersive mode. onHideCustomView restores the saved flags.
            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * A NestedScrollView that reports when its last child's bottom edge lines up exactly with the
     * bottom of the visible area. onCreateView pairs this report with an OnScrollChangeListener to
     * show and hide the back-to-top button.
     */
    public static class InteractiveScrollView extends NestedScrollView {

        OnBottomReachedListener mListener;

        public InteractiveScrollView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public InteractiveScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public InteractiveScrollView(Context context) {
            super(context);
        }

        /**
         * The bottom listener fires before super.onScrollChanged, which is where View dispatches
         * its OnScrollChangeListener. The listener in onCreateView relies on this order to see
         * bottom set during the same event. Only a difference of exactly 0 counts as the bottom.
         */
        @Override protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            // Grab the last child placed in the ScrollView, we need it to determinate the bottom position.
            View view = getChildAt(getChildCount() - 1);
            // Calculate the scrolldiff
            int diff = (view.getBottom() - (getHeight() + getScrollY()));
            // if diff is zero, then the bottom has been reached
            if (diff == 0) {
                // notify listener
                if (mListener != null) {
                    mListener.onBottomReached();
                }
            }
            super.onScrollChanged(l, t, oldl, oldt);
        }

        public OnBottomReachedListener getOnBottomReachedListener() {
            return mListener;
        }

        public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener) {
            // Only one listener is kept: setting another replaces it, and null turns the bottom
            // callback off.
            mListener = onBottomReachedListener;
        }

        /**
         * A single-method callback, called from onScrollChanged each time a scroll ends exactly at
         * the bottom.
         */
        public interface OnBottomReachedListener {
            public void onBottomReached();
        }
    }
}
