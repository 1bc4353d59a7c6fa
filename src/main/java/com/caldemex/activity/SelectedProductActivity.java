/*
 * Product page that keeps the user's pincode, date, slot and options in fields and turns them into
 * one cart line. onCreate binds the views and listeners and then calls loadProduct. The product
 * response fills pincodeResponse and goes to showProduct, which renders prices, rating, option
 * spinners and the message box, then calls saveRecentlyViewed and showDates. showDates reads the
 * delivery JSON from preferences, fetching it through loadDelivery when it is absent, and
 * showSlots fills the slot spinner from slotsFor. onResume picks up the pincode left by the
 * picker, and addToCart refuses to build a line until the product, pincode, date and slot are all
 * present.
 */
package com.caldemex.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldemex.R;
import com.caldemex.adapter.TestFragmentAdapter;
import com.caldemex.model.CurrentUser;
import com.caldemex.utils.Common;
import com.caldemex.utils.LoadingDialog;
import com.caldemex.utils.UserLocalStore;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The product page for the PID extra. It loads product/product_detail/{pid}, lets the user pick a
 * pincode (SelectPincodeActivity, through LONGSP/PIN and PINDATA), a delivery date and slot (from
 * DELIVERY/DELIVERYINFO), the size/flavour/make and a gift message, then builds the cart line and
 * opens AddOnActivity. It also records the product in RVIEW/rview.
 */
public class SelectedProductActivity extends AppCompatActivity {
    /**
     * pId and from come from the extras, while pName, pImage and pType come from the loaded
     * product. pincodeResponse holds the {"pincode":[...]} text that is handed to the pincode
     * picker.
     */
    String pId = "", pName = "", pImage = "", from = "", pType = "", pincodeResponse = "";
    /**
     * The pincode chosen in SelectPincodeActivity; "" until one is chosen.
     */
    String pincode = "", pincodeId = "", pinCod = "";
    /**
     * Extra charge for the chosen pincode, read from PINDATA. It is 0 when there is none, and
     * addToCart adds it to the slot charge to get delivery_charge.
     */
    int pinCharge = 0;
    /**
     * The date whose slots the slot spinner shows; -1 before the first one.
     */
    int shownDate = -1;
    /**
     * Makes showDates fetch the delivery data at most once per screen. After that, an empty store
     * yields no dates instead of another request.
     */
    boolean deliveryRequested = false;
    /**
     * Null until showProduct runs; the pincode row, addToCart and showMsgCounter check it so
     * nothing acts on a product that has not loaded.
     */
    JSONObject product;
    /**
     * Dates as yyyy-MM-dd, one per date-spinner row in the same order, so a spinner position
     * indexes this list.
     */
    List<String> dateList;
    /**
     * Slots for shownDate, in the slot spinner's order; addToCart indexes it with the spinner
     * position.
     */
    List<JSONObject> slotList;
    ImageView back;
    ViewPager imagePager;
    LinearLayout ratell, sizell, flavourll, makell, msgll;
    TextView title, name, sprize, aprize, discount, rateavg, reviewcount, pincodeTv, msgtitle, msgcounter, description, addtocart, buynow;
    RatingBar ratingBar;
    Spinner size, flavour, make, dateSp, slotSp;
    EditText msg;
    /**
     * Separate queues for the product, delivery and cart requests. Each one is created on its
     * first use and stopped in onDestroy.
     */
    RequestQueue mQueue, delQueue, cartQueue;
    JsonObjectRequest request, delrequest;
    LoadingDialog loadingDialog;
    CurrentUser user;
    UserLocalStore userLocalStore;

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Product Detail");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        // SelectPincodeActivity hands the chosen pincode back through PINDATA. It is read once
        // and cleared.
        SharedPreferences PINDATA = getSharedPreferences("PINDATA", MODE_PRIVATE);
        // Only a pick in the picker leaves from=selectpin behind. Clearing it right after means a
        // later resume keeps the current pincode instead of reading it again. pincodeTv is bound
        // in onCreate, which runs before the first onResume.
        if (TextUtils.equals(PINDATA.getString("from", ""), "selectpin")) {
            pincode = PINDATA.getString("pc", "");
            pincodeId = PINDATA.getString("pcid", "");
            pinCharge = PINDATA.getInt("pincharge", 0);
            pinCod = PINDATA.getString("pincod", "");
            PINDATA.edit().clear().apply();
            // Example: pincode 123456 with charge 50 shows "Deliver to 123456 (₹50 extra,
            // change)"; a charge of 0 drops the extra part.
            if (pinCharge == 0) {
                pincodeTv.setText("Deliver to " + pincode + " (change)");
            } else {
                pincodeTv.setText("Deliver to " + pincode + " (₹" + pinCharge + " extra, change)");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_product);

        back = findViewById(R.id.backinsp);
        title = findViewById(R.id.titleinsp);
        imagePager = findViewById(R.id.spimages);
        name = findViewById(R.id.spname);
        sprize = findViewById(R.id.spsprize);
        aprize = findViewById(R.id.spaprize);
        discount = findViewById(R.id.spdiscount);
        ratell = findViewById(R.id.spratell);
        ratingBar = findViewById(R.id.spratingbar);
        rateavg = findViewById(R.id.sprateavg);
        reviewcount = findViewById(R.id.spreviewcount);
        sizell = findViewById(R.id.spsizell);
        size = findViewById(R.id.spsize);
        flavourll = findViewById(R.id.spflavourll);
        flavour = findViewById(R.id.spflavour);
        makell = findViewById(R.id.spmakell);
        make = findViewById(R.id.spmake);
        pincodeTv = findViewById(R.id.sppincode);
        dateSp = findViewById(R.id.spdate);
        slotSp = findViewById(R.id.spslot);
        msgll = findViewById(R.id.spmsgll);
        msgtitle = findViewById(R.id.spmsgtitle);
        msg = findViewById(R.id.spmsg);
        msgcounter = findViewById(R.id.spmsgcounter);
        description = findViewById(R.id.spdescription);
        addtocart = findViewById(R.id.spaddtocart);
        buynow = findViewById(R.id.spbuynow);

        loadingDialog = new LoadingDialog(this);
        userLocalStore = new UserLocalStore(this);
        user = userLocalStore.getLoggedInUser();
        dateList = new ArrayList<>();
        slotList = new ArrayList<>();

        Intent intent = getIntent();
        pId = intent.getStringExtra("PID");
        // FROM is only checked in onBackPressed, where "deep" adds a trip to Home.
        from = intent.getStringExtra("FROM");
        // Recently viewed passes the name and image, so they show while the product loads.
        if (intent.getStringExtra("PNAME") != null) {
            title.setText(intent.getStringExtra("PNAME"));
        }
        if (intent.getStringExtra("PIMAGE") != null) {
            // A one-page pager with the passed image, until showProduct replaces the adapter with
            // the full image list.
            imagePager.setAdapter(new TestFragmentAdapter(getSupportFragmentManager(), this, Collections.singletonList(intent.getStringExtra("PIMAGE"))));
        }

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        pincodeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pincode list arrives with the product response, so the picker cannot open
                // before the product has loaded.
                if (product == null) {
                    Toast.makeText(getApplicationContext(), "Please wait, loading product", Toast.LENGTH_SHORT).show();
                    return;
                }
                // SelectPincodeActivity reads LONGSP/PIN once and clears it, so it is written
                // before every start.
                SharedPreferences.Editor editor = getSharedPreferences("LONGSP", MODE_PRIVATE).edit();
                editor.putString("PIN", pincodeResponse);
                editor.apply();
                Intent i = new Intent(SelectedProductActivity.this, SelectPincodeActivity.class);
                i.putExtra("PID", pId);
                i.putExtra("PTYPE", pType);
                startActivity(i);
            }
        });

        dateSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Re-selecting the date already shown does nothing. This also skips the spinner's
                // first selection callback for position 0, because showDates has already built
                // that date's slots.
                if (position != shownDate) {
                    showSlots(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        msg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit; showMsgCounter ignores edits until a product with a numeric
                // limit is loaded.
                showMsgCounter();
            }
        });

        addtocart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addToCart("cart");
            }
        });
        buynow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addToCart("buy");
            }
        });

        // Loading starts only after every listener is in place.
        loadProduct();
    }

    public void loadProduct() {
        loadingDialog.show();
        // Called once, from onCreate, so this is the only product queue.
        mQueue = Volley.newRequestQueue(getApplicationContext());
        mQueue.getCache().clear();
        String url = getResources().getString(R.string.api) + "product/product_detail/" + pId;
        request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loadingDialog.dismiss();
                // A response that arrives after the screen was destroyed is ignored, so
                // showProduct never touches dead views.
                if (isDestroyed()) {
                    return;
                }
                try {
                    // SelectPincodeActivity wants {"pincode":[...]}.
                    JSONObject pins = new JSONObject();
                    // Only the pincode array is kept, wrapped in a new object. For example,
                    // {"pincode":[a,b],"product":{...}} gives {"pincode":[a,b]}. A reply without
                    // the array throws here, so showProduct never runs.
                    pins.put("pincode", response.getJSONArray("pincode"));
                    pincodeResponse = pins.toString();
                    showProduct(response.getJSONObject("product"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("**VolleyError", "error" + error.getMessage());
                // Same retry rule as the other screens: with N retries allowed, N timeouts resend
                // this request and the next timeout shows the error.
                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    request.setShouldCache(false);
                    mQueue.add(request);
                    return;
                }
                loadingDialog.dismiss();
                // Shows the server's message if the error body has one, else "Product not
                // available". product stays null, so the page's actions keep refusing.
                showError(error, "Product not available");
            }
        });
        request.setShouldCache(false);
        mQueue.add(request);
    }

    public void showProduct(JSONObject p) throws JSONException {
        product = p;
        // pType must be set before showDates, because slotsFor keeps only the deliveries whose
        // product_type matches it.
        pType = p.getString("product_type");
        pName = p.getString("product_name");
        pImage = p.getString("product_image");
        title.setText(pName);
        name.setText(pName);

        // The main and other images, one page each.
        List<String> images = new ArrayList<>();
        images.add(pImage);
        JSONArray others = p.getJSONArray("product_other_image");
        for (int i = 0; i < others.length(); i++) {
            images.add(others.getString(i));
        }
        imagePager.setAdapter(new TestFragmentAdapter(getSupportFragmentManager(), this, images));

        sprize.setText("₹" + p.getString("selling_price"));
        aprize.setText("₹" + p.getString("actual_price"));
        aprize.setPaintFlags(aprize.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // Prices are parsed as whole rupees for the discount calculation; the text above shows
        // them exactly as sent.
        int sell = Integer.parseInt(p.getString("selling_price"));
        int actual = Integer.parseInt(p.getString("actual_price"));
        if (actual > sell) {
            // Integer division rounds the share paid down, so the discount rounds up. Sell 450 of
            // actual 600 gives 100 - 45000/600 = 25 % OFF; sell 499 of 600 gives 100 - 83 = 17.
            discount.setText((100 - (sell * 100) / actual) + " % OFF");
        } else {
            // When the actual price is not above the selling price, both the struck-through price
            // and the badge are hidden.
            aprize.setVisibility(View.GONE);
            discount.setVisibility(View.GONE);
        }

        // A total_rated_user of "0" leaves the rating row hidden.
        if (!TextUtils.equals(p.getString("total_rated_user"), "0")) {
            ratell.setVisibility(View.VISIBLE);
            // The average is rounded half-up to one decimal, e.g. 4.25 gives 4.3, and that one
            // value drives both the stars and the text.
            double avg = new BigDecimal(Double.parseDouble(p.getString("avg_rate"))).setScale(1, RoundingMode.HALF_UP).doubleValue();
            ratingBar.setRating((float) avg);
            rateavg.setText(String.valueOf(avg));
            reviewcount.setText("(" + p.getString("total_rated_user") + ")");
        }

        // Each option row stays hidden unless its field lists at least one value, and choice()
        // then reports "" for it.
        setChoices(sizell, size, p.getString("size"));
        setChoices(flavourll, flavour, p.getString("flavour"));
        setChoices(makell, make, p.getString("make_product"));

        // The gift message shows when the product has both a title and a limit, as in
        // DeliveryDetailsActivity. Only letters, digits and spaces are kept there, so only those
        // can be typed here.
        if (!TextUtils.isEmpty(value(p, "message")) && value(p, "message_char_limit").matches("[0-9]+")) {
            msgll.setVisibility(View.VISIBLE);
            msgtitle.setText(value(p, "message"));
            InputFilter letters = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    for (int i = start; i < end; i++) {
                        // A chunk with any disallowed character is rejected whole. Pasting "Hi!"
                        // inserts nothing rather than "Hi"; returning null accepts the chunk
                        // unchanged.
                        if (!String.valueOf(source.charAt(i)).matches("[A-Za-z0-9 ]")) {
                            return "";
                        }
                    }
                    return null;
                }
            };
            // Filters run in array order: the character check first, then the length cap. A limit
            // of 30 allows at most 30 characters.
            msg.setFilters(new InputFilter[]{letters, new InputFilter.LengthFilter(Integer.parseInt(value(p, "message_char_limit")))});
            showMsgCounter();
        }

        description.setText(value(p, "description"));

        // The product enters recently viewed only after a successful load, so a failed load leaves
        // that list unchanged.
        saveRecentlyViewed();
        showDates();
    }

    /**
     * Shows a spinner of the comma-separated values, or leaves its row hidden when there are none.
     */
    public void setChoices(LinearLayout ll, Spinner sp, String values) {
        // An empty string or the literal text "null" from the server counts as no choices.
        if (TextUtils.equals(values.trim(), "") || TextUtils.equals(values.trim(), "null")) {
            return;
        }
        List<String> list = new ArrayList<>();
        // Blank pieces are skipped and the rest trimmed, e.g. "Small, ,Large," offers Small and
        // Large.
        for (String v : values.split(",")) {
            if (!TextUtils.equals(v.trim(), "")) {
                list.add(v.trim());
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);
        ll.setVisibility(View.VISIBLE);
    }

    /**
     * The spinner's chosen value, or "" when its row is hidden.
     */
    public String choice(LinearLayout ll, Spinner sp) {
        if (ll.getVisibility() != View.VISIBLE || sp.getSelectedItem() == null) {
            return "";
        }
        return sp.getSelectedItem().toString();
    }

    /**
     * A product text, with a JSON null or a missing key as "".
     */
    public String value(JSONObject p, String key) {
        String v = p.optString(key, "");
        return TextUtils.equals(v, "null") ? "" : v;
    }

    public void showMsgCounter() {
        if (product != null && value(product, "message_char_limit").matches("[0-9]+")) {
            // Example: a limit of 30 with 12 characters typed shows "Left 18".
            msgcounter.setText("Left " + (Integer.parseInt(value(product, "message_char_limit")) - msg.getText().length()));
        }
    }

    /**
     * RVIEW/rview holds [{pid, pname, image}], oldest first (FragmentHome shows the last first).
     * This product moves to the end; at most 10 are kept.
     */
    public void saveRecentlyViewed() {
        SharedPreferences RVIEW = getSharedPreferences("RVIEW", MODE_PRIVATE);
        JSONArray list = new JSONArray();
        try {
            // An empty or unreadable store throws here, so the list starts out empty.
            JSONArray old = new JSONArray(RVIEW.getString("rview", ""));
            for (int i = 0; i < old.length(); i++) {
                // Dropping any earlier entry for this pid before appending keeps each product
                // once. For example, [A,B,C] viewed B becomes [A,C,B].
                if (!TextUtils.equals(old.getJSONObject(i).optString("pid"), pId)) {
                    list.put(old.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            // nothing stored yet
        }
        try {
            JSONObject entry = new JSONObject();
            entry.put("pid", pId);
            entry.put("pname", pName);
            entry.put("image", pImage);
            list.put(entry);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Removing from index 0 drops the oldest entries, e.g. an eleventh product pushes out the
        // first one.
        while (list.length() > 10) {
            list.remove(0);
        }
        SharedPreferences.Editor editor = RVIEW.edit();
        editor.putString("rview", list.toString());
        editor.apply();
    }

    /**
     * Offers the next 7 days (courier products from their delivery_time days on) that still have
     * a slot of a delivery type for this product type.
     */
    public void showDates() {
        SharedPreferences DELIVERY = getSharedPreferences("DELIVERY", MODE_PRIVATE);
        // With no stored delivery data and no fetch yet, loadDelivery runs and calls back here
        // once the data is stored.
        if (TextUtils.equals(DELIVERY.getString("DELIVERYINFO", ""), "") && !deliveryRequested) {
            loadDelivery();
            return;
        }
        int start = 0;
        // Only product type "1" uses delivery_time as a lead time in days. For example,
        // delivery_time 2 offers today+2 through today+8.
        if (TextUtils.equals(pType, "1") && value(product, "delivery_time").matches("[0-9]+")) {
            start = Integer.parseInt(value(product, "delivery_time"));
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat label = new SimpleDateFormat("EEE, d MMM yyyy", Locale.ENGLISH);
        List<String> labels = new ArrayList<>();
        dateList.clear();
        for (int d = start; d < start + 7; d++) {
            // Calendar.getInstance is the current time in the device's zone; adding d days keeps
            // the time of day, and the formats drop it.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, d);
            String date = day.format(c.getTime());
            // A day without any future slot for this product type is left out, so the spinner can
            // list fewer than 7 dates.
            if (!slotsFor(date).isEmpty()) {
                dateList.add(date);
                labels.add(label.format(c.getTime()));
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dateSp.setAdapter(adapter);
        // If no date qualifies, shownDate stays -1, and addToCart stops on the empty dateList
        // before it could use it.
        shownDate = -1;
        if (!dateList.isEmpty()) {
            showSlots(0);
        }
    }

    public void showSlots(int position) {
        shownDate = position;
        // slotList is replaced together with the spinner, so the spinner position and the list
        // always index the same slots.
        slotList = slotsFor(dateList.get(position));
        List<String> labels = new ArrayList<>();
        for (JSONObject slot : slotList) {
            String charge = slot.optString("delivery_time_charge");
            // Label example: "Express 10:00 - 13:00 (₹49)". A charge of exactly "0" shows (Free)
            // instead.
            labels.add(slot.optString("delivery") + " " + slot.optString("delivery_from_time") + " - " + slot.optString("delivery_to_time")
                    + (TextUtils.equals(charge, "0") ? " (Free)" : " (₹" + charge + ")"));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        slotSp.setAdapter(adapter);
    }

    /**
     * The slots on a date (yyyy-MM-dd) whose start is more than delivery_hrs_ago hours away, each
     * with the cart line's delivery keys.
     */
    public List<JSONObject> slotsFor(String date) {
        List<JSONObject> list = new ArrayList<>();
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        try {
            // The stored JSON is parsed again on each call. An empty or malformed store, or a bad
            // entry, throws to the outer catch, which keeps only the slots found so far.
            JSONArray deliveries = new JSONObject(getSharedPreferences("DELIVERY", MODE_PRIVATE).getString("DELIVERYINFO", "")).getJSONArray("delivery");
            for (int i = 0; i < deliveries.length(); i++) {
                JSONObject d = deliveries.getJSONObject(i);
                if (!TextUtils.equals(d.getString("product_type"), pType)) {
                    continue;
                }
                // A delivery_hrs_ago that is not all digits counts as 0 hours of notice.
                long hrs = d.getString("delivery_hrs_ago").matches("[0-9]+") ? Long.parseLong(d.getString("delivery_hrs_ago")) : 0;
                JSONArray times = d.getJSONArray("delivery_time");
                for (int j = 0; j < times.length(); j++) {
                    JSONObject t = times.getJSONObject(j);
                    try {
                        // Times are read as HH:mm on the given date; a time that cannot be parsed
                        // skips only that slot.
                        Date slotStart = stamp.parse(date + " " + t.getString("delivery_from_time"));
                        // Slot start minus the notice must still be in the future. With 4 h notice
                        // and a slot at 15:00 today, 11:00 is the cutoff: at 10:30 the slot is
                        // offered, at 11:30 it is not.
                        if (slotStart.getTime() - hrs * 3600000L > System.currentTimeMillis()) {
                            JSONObject slot = new JSONObject();
                            slot.put("delivery_id", d.getString("delivery_id"));
                            slot.put("delivery", d.getString("delivery"));
                            slot.put("delivery_hrs_ago", d.getString("delivery_hrs_ago"));
                            slot.put("delivery_time_id", t.getString("delivery_time_id"));
                            slot.put("delivery_from_time", t.getString("delivery_from_time"));
                            slot.put("delivery_to_time", t.getString("delivery_to_time"));
                            slot.put("delivery_time_charge", t.getString("delivery_time_charge"));
                            list.add(slot);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Fetches product/delivery when the splash has not stored it, stores it as the splash does
     * and offers the dates.
     */
    public void loadDelivery() {
        // Set before the request goes out, so showDates never starts a second fetch, whether this
        // one is pending or has failed.
        deliveryRequested = true;
        delQueue = Volley.newRequestQueue(getApplicationContext());
        delQueue.getCache().clear();
        String url = getResources().getString(R.string.api) + "product/delivery";
        delrequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                SharedPreferences.Editor editor = getSharedPreferences("DELIVERY", MODE_PRIVATE).edit();
                editor.putString("DELIVERYINFO", response.toString());
                editor.apply();
                // The reply is stored even if the screen has closed; only the redraw is skipped.
                if (!isDestroyed()) {
                    showDates();
                }
            }
        }, new Response.ErrorListener() {
            int timeouts;

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("**VolleyError", "error" + error.getMessage());
                if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                    delrequest.setShouldCache(false);
                    delQueue.add(delrequest);
                } else {
                    // After the final failure the date spinner stays empty, and deliveryRequested
                    // keeps showDates from trying again on this screen.
                    Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
                }
            }
        });
        delrequest.setShouldCache(false);
        delQueue.add(delrequest);
    }

    /**
     * Builds the cart line and opens AddOnActivity: a guest takes the line along as CARTDATA
     * (AddOnAdapter stores it in CART/cart), a logged-in user first adds it to the server cart
     * and takes its cart id as CID. fors is "buy" for Buy now, "cart" for Add to cart.
     */
    public void addToCart(final String fors) {
        if (product == null) {
            Toast.makeText(getApplicationContext(), "Please wait, loading product", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.equals(pincode, "")) {
            Toast.makeText(getApplicationContext(), "Please select delivery pincode", Toast.LENGTH_SHORT).show();
            return;
        }
        if (dateList.isEmpty() || slotList.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Please select delivery date and time", Toast.LENGTH_SHORT).show();
            return;
        }
        // With nothing selected the spinner reports -1; taking the max with 0 falls back to the
        // first slot.
        int position = Math.max(slotSp.getSelectedItemPosition(), 0);
        JSONObject slot = slotList.get(position);
        final JSONObject line = new JSONObject();
        final int price;
        try {
            price = Integer.parseInt(product.getString("selling_price"));
            line.put("product_id", pId);
            line.put("product_name", pName);
            line.put("product_image", pImage);
            line.put("product_price", product.getString("selling_price"));
            // Every line starts with a quantity of 1 and an empty add_on_product array.
            line.put("product_qty", "1");
            line.put("product_type", pType);
            line.put("size", choice(sizell, size));
            line.put("flavour", choice(flavourll, flavour));
            line.put("make_product", choice(makell, make));
            line.put("upload_photo", "");
            // The three message fields are filled only while the message row is shown; otherwise
            // they are empty strings.
            line.put("message", msgll.getVisibility() == View.VISIBLE ? value(product, "message") : "");
            line.put("message_char_limit", msgll.getVisibility() == View.VISIBLE ? value(product, "message_char_limit") : "");
            line.put("user_message", msgll.getVisibility() == View.VISIBLE ? msg.getText().toString().trim() : "");
            line.put("pincode", pincode);
            line.put("pincode_id", pincodeId);
            line.put("pincode_charge", String.valueOf(pinCharge));
            line.put("cod", pinCod);
            // Uses shownDate rather than the spinner, so the date always matches the slots in
            // slotList.
            line.put("delivery_date", dateList.get(shownDate));
            line.put("delivery_id", slot.getString("delivery_id"));
            line.put("delivery", slot.getString("delivery"));
            line.put("delivery_hrs_ago", slot.getString("delivery_hrs_ago"));
            line.put("delivery_time_id", slot.getString("delivery_time_id"));
            line.put("delivery_from_time", slot.getString("delivery_from_time"));
            line.put("delivery_to_time", slot.getString("delivery_to_time"));
            line.put("delivery_time_charge", slot.getString("delivery_time_charge"));
            // delivery_charge is the pincode charge plus the slot charge, e.g. 50 + 49 gives "99".
            line.put("delivery_charge", String.valueOf(pinCharge + Integer.parseInt(slot.getString("delivery_time_charge"))));
            line.put("add_on_product", new JSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // An empty user id is treated as a guest: no request is made, and the line travels on as
        // JSON text.
        if (TextUtils.equals(user.getUserId(), "")) {
            openAddOn(fors, price, "CARTDATA", line.toString());
            return;
        }

        loadingDialog.show();
        if (cartQueue == null) cartQueue = Volley.newRequestQueue(getApplicationContext());
        cartQueue.getCache().clear();
        // The server receives a one-element cart array, e.g. {"user_id":"42","cart":[{...}]}.
        JSONObject body = new JSONObject();
        try {
            body.put("user_id", user.getUserId());
            body.put("cart", new JSONArray().put(line));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = getResources().getString(R.string.api) + "cart";
        JsonObjectRequest cartRequest = new JsonObjectRequest(Request.Method.POST, url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loadingDialog.dismiss();
                try {
                    if (TextUtils.equals(response.getString("status"), "true")) {
                        SharedPreferences CARTCOUNT = getSharedPreferences("CARTCOUNT", MODE_PRIVATE);
                        SharedPreferences.Editor editor = CARTCOUNT.edit();
                        // The stored cart count goes up by one for each line the server accepts.
                        // The guest path does not change it here.
                        editor.putInt("cartcount", CARTCOUNT.getInt("cartcount", 0) + 1);
                        editor.apply();
                        openAddOn(fors, price, "CID", response.getString("cart_id"));
                    } else {
                        // A refusal without a message shows "Could not add to cart".
                        Toast.makeText(getApplicationContext(), response.optString("message", "Could not add to cart"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("**VolleyError", "error" + error.getMessage());
                // A POST is not sent again on a timeout, so the line cannot be added twice.
                loadingDialog.dismiss();
                showError(error, "Could not add to cart, please try again");
            }
        });
        cartRequest.setShouldCache(false);
        cartQueue.add(cartRequest);
    }

    public void openAddOn(String fors, int price, String key, String value) {
        // Something went into the cart: this arms MyApp's cart reminder.
        SharedPreferences.Editor neditor = getSharedPreferences("NOTIFICATION", MODE_PRIVATE).edit();
        neditor.putBoolean("searchNset", true);
        neditor.apply();
        Intent intent = new Intent(SelectedProductActivity.this, AddOnActivity.class);
        intent.putExtra("PID", pId);
        // The same whole-rupee selling price that was parsed for the line.
        intent.putExtra("PRODUCTPRIZE", price);
        intent.putExtra("FOR", fors);
        // key is CARTDATA with the line's JSON text for a guest, or CID with the server's cart id.
        intent.putExtra(key, value);
        startActivity(intent);
    }

    /**
     * Shows the server's message from an error body, else the given text.
     */
    public void showError(VolleyError error, String fallback) {
        String message = fallback;
        NetworkResponse response = error.networkResponse;
        if (response != null && response.data != null) {
            try {
                message = new JSONObject(new String(response.data)).getString("message");
            } catch (JSONException e) {
                // not JSON: the fallback stays
            }
        }
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Opened from a link, back leads home as in ProductActivity.
        if (TextUtils.equals(from, "deep")) {
            // Started without flags, so a new Home goes on top of whatever the task already holds.
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The dialog can still be up if the screen closes during a request. It is dismissed so
            // it does not outlive the screen, and any exception from that is ignored.
            loadingDialog.dismiss();
        } catch (Exception e) {

        }
        // delQueue and cartQueue exist only after their first request, so each stop is guarded.
        if (mQueue != null) mQueue.stop();
        if (delQueue != null) delQueue.stop();
        if (cartQueue != null) cartQueue.stop();
    }
}
