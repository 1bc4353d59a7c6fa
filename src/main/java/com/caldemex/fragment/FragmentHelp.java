/*
 * Shows a help screen with sixteen question and answer rows, a terms link and two contact rows.
 * onCreateView binds each qN and aN view, fills every answer with fixed HTML and wires each
 * question to showSelected, which opens one answer by its index in aList and hides the rest. The
 * contact number comes from the "NUMBER" entry of the "APPDATA" preferences or, when that entry is
 * empty, from the server's "number" endpoint, whose response is saved there first. Both contact
 * rows read number.whatsapp_number from that JSON at tap time: one opens a chat app's
 * conversation, the other the phone dialer. onDestroyView cancels a fetch that is still in flight.
 */
package com.caldemex.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.caldemex.R;
import com.caldemex.utils.Common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHelp extends Fragment {
    TextView terms;
    /**
     * Question rows; tapping qN opens the answer with the same number.
     */
    TextView q1, q2, q3, q4, q5, q6, q7, q8, q9, q10, q11, q12, q13, q14, q15, q16;
    /**
     * Answer rows, filled with fixed HTML in onCreateView; which ones start hidden is up to the
     * layout.
     */
    TextView a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16;
    /**
     * Holds the answers in order a1 to a16, so index i holds answer i + 1; showSelected depends on
     * this order.
     */
    List<TextView> aList;
    /**
     * Contact rows: wall opens the chat app and callll the dialer, both with the same stored
     * number.
     */
    LinearLayout wall,callll;
    SharedPreferences sharedPreferences;
    /**
     * nrequest and nQueue are created only when no number is stored, and onDestroyView checks for
     * them.
     */
    JsonObjectRequest nrequest;
    RequestQueue nQueue;
    SharedPreferences.Editor editor;

    public FragmentHelp() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        terms = view.findViewById(R.id.terms);
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands a fixed web address to whatever app handles ACTION_VIEW for web pages.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://shop.example/terms.html"));
                startActivity(intent);
            }
        });
        q1 = view.findViewById(R.id.q1);
        q2 = view.findViewById(R.id.q2);
        q3 = view.findViewById(R.id.q3);
        q4 = view.findViewById(R.id.q4);
        q5 = view.findViewById(R.id.q5);
        q6 = view.findViewById(R.id.q6);
        q7 = view.findViewById(R.id.q7);
        q8 = view.findViewById(R.id.q8);
        q9 = view.findViewById(R.id.q9);
        q10 = view.findViewById(R.id.q10);
        q11 = view.findViewById(R.id.q11);
        q12 = view.findViewById(R.id.q12);
        q13 = view.findViewById(R.id.q13);
        q14 = view.findViewById(R.id.q14);
        q15 = view.findViewById(R.id.q15);
        q16 = view.findViewById(R.id.q16);

        a1 = view.findViewById(R.id.a1);
        a2 = view.findViewById(R.id.a2);
        a3 = view.findViewById(R.id.a3);
        a4 = view.findViewById(R.id.a4);
        a5 = view.findViewById(R.id.a5);
        a6 = view.findViewById(R.id.a6);
        a7 = view.findViewById(R.id.a7);
        a8 = view.findViewById(R.id.a8);
        a9 = view.findViewById(R.id.a9);
        a10 = view.findViewById(R.id.a10);
        a11 = view.findViewById(R.id.a11);
        a12 = view.findViewById(R.id.a12);
        a13 = view.findViewById(R.id.a13);
        a14 = view.findViewById(R.id.a14);
        a15 = view.findViewById(R.id.a15);
        a16 = view.findViewById(R.id.a16);
        // Built fresh on each view creation, so it always refers to the current view's answer
        // rows.
        aList = new ArrayList<>();
        aList.add(a1);
        aList.add(a2);
        aList.add(a3);
        aList.add(a4);
        aList.add(a5);
        aList.add(a6);
        aList.add(a7);
        aList.add(a8);
        aList.add(a9);
        aList.add(a10);
        aList.add(a11);
        aList.add(a12);
        aList.add(a13);
        aList.add(a14);
        aList.add(a15);
        aList.add(a16);
        wall = view.findViewById(R.id.wall);
        callll = view.findViewById(R.id.callll);

        // Uses the same "APPDATA" preference file as the category screen, under its own "NUMBER"
        // key.
        sharedPreferences = getActivity().getSharedPreferences("APPDATA", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        String cN = sharedPreferences.getString("NUMBER", "");
        // An empty or absent value triggers the fetch. Any stored text is used as it is and is
        // never refreshed here.
        if (TextUtils.equals(cN, "")) {
            nQueue = Volley.newRequestQueue(getActivity());
            // Clearing Volley's cache here and turning caching off below sends each fetch to the
            // server; the preference entry is the only cache.
            nQueue.getCache().clear();
            String url = getResources().getString(R.string.api) + "number";
            nrequest = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Saved first and read back, so both branches parse the same stored
                            // text; apply() updates the in-memory preferences at once.
                            editor.putString("NUMBER", response.toString());
                            editor.apply();
                            try {
                                JSONObject jsonObject = new JSONObject(sharedPreferences.getString("NUMBER", null));
                                // Listeners are attached only after a response is parsed, so taps
                                // on these rows before then do nothing.
                                wall.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // Expects {"number": {"whatsapp_number": ...}}. The
                                            // lookup runs on each tap, so a missing key only logs,
                                            // and the tap opens nothing.
                                            openWhatsApp(jsonObject.getJSONObject("number").getString("whatsapp_number"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                callll.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // ACTION_DIAL opens the dialer with the number filled in
                                        // but places no call, so no call permission is needed.
                                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                        try {
                                            // Dials the whatsapp_number value too. If the lookup
                                            // throws, the intent goes out with no data and the
                                            // dialer opens empty.
                                            callIntent.setData(Uri.parse("tel:" + jsonObject.getJSONObject("number").getString("whatsapp_number")));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        startActivity(callIntent);
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        // This counter is kept on the listener object, which stays with the
                        // re-queued request, so the count carries across attempts.
                        int timeouts;

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("NUMBER Error", "error" + error.getMessage());
                            // A first timeout re-queues the same request. Any other error, or a
                            // second timeout, leaves the chat and call rows with no action.
                            if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                                nrequest.setShouldCache(false);
                                nQueue.add(nrequest);
                            } else {
                                Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            // Caching is turned off for the first send as well as for each retry.
            nrequest.setShouldCache(false);
            nQueue.add(nrequest);
        } else {
            try {
                // This branch runs only for non-empty stored text, so the "" default is never
                // used. Text that is not a JSON object throws here and leaves both rows without
                // listeners.
                JSONObject jsonObject = new JSONObject(sharedPreferences.getString("NUMBER", ""));
                // Same handlers as in the fetch branch, built on the stored JSON instead of a
                // fresh response.
                wall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            openWhatsApp(jsonObject.getJSONObject("number").getString("whatsapp_number"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                callll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        try {
                            callIntent.setData(Uri.parse("tel:" + jsonObject.getJSONObject("number").getString("whatsapp_number")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        startActivity(callIntent);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The answers are fixed HTML, parsed into styled text on every view creation; after this
        // only their visibility changes.
        a1.setText(Html.fromHtml("<ul>\n" +
                "<li><p>Browse products from the app</p>\n" +
                "\n" +
                "</li>\n" +
                "<li><p>Go to the product you like and then select and check the availability by entering pincode.</p>\n" +
                "\n" +
                "</li>\n" +
                "<li><p>Then Select date, Delivery type, and delivery time according to your preference.</p>\n" +
                "\n" +
                "</li>\n" +
                "<li><p>Add products to cart if you want multiple products to be delivered in single order OR else just click on Buy now.</p>\n" +
                "\n" +
                "</li>\n" +
                "<li><p>Then you will be shown an option for Add-on products. Add the add-on products like chocolate, teddy, greeting etc if you wish to add any add-on product kindly select , else proceed.</p>\n" +
                "\n" +
                "</li>\n" +
                "<li><p>Move forward (It may ask you to login if you are not already logged in) Then just enter the address in the checkout page by clicking add address, after placing all the details it will be redirected to payment methods.</p>\n" +
                "\n" +
                "</li>\n" +
                "<li><p>Our system will you show you online payment methods or Cash on delivery option (It may or may not show you COD, which is dependent on many factors)</p>\n" +
                "\n" +
                "</li>\n" +
                "<li><p>After placing order, your order will be shown under My Account - My Orders</p>\n" +
                "\n" +
                "</li>\n" +
                "</ul>"));
        a2.setText(Html.fromHtml("<ul>\n" +
                "<p>If your pincode is not shown, not available, please reach us via whatsapp - 5550123456</p>\n" +
                "\n" +
                "\n" +
                "</ul>\n"));
        a3.setText(Html.fromHtml("<ul>\n" +
                "<p>Yes, you can schedule your order to be delivered at midnight</p>\n" +
                "\n" +
                "\n" +
                "</ul>"));
        a4.setText(Html.fromHtml("<ul>\n" +
                "<p>To track order, please go to my account - My orders.</p>\n" +
                "\n" +
                "\n" +
                "</ul>\n"));
        a5.setText(Html.fromHtml("<ul>\n" +
                "<p>While ordering, you have a convenience to schedule delivery time and date according to your preference. So you can prefer same day delivery or schedule delivery for another day.</p>\n" +
                "\n" +
                "\n" +
                "</ul>\n"));
        a6.setText(Html.fromHtml("<ul>\n" +
                "<p>Yes, available. Cash on delivery (COD) is subject to our system measures which is dependent on many factors. To check the COD availability after the checkout screen.</p>\n" +
                "\n" +
                "\n" +
                "</ul>\n"));
        a7.setText(Html.fromHtml("<ul>\n" +
                "<p>After placing the order, if you wish to cancel it, please go through our cancellation policy under Terms and conditions and follow the steps.</p>\n" +
                "\n" +
                "\n" +
                "</ul>"));
        a8.setText(Html.fromHtml("<ul>\n" +
                "<p>You can not update/change the Address if the status of order is Order Processed. However you can still reach us and request, we will check the possibility and try our best to help you.</p>\n" +
                "\n" +
                "\n" +
                "</ul>"));
        a9.setText(Html.fromHtml("<ul>\n" +
                "<p>It all depends on when and which products you want to order. Depending on the product and pincode, We have the same day, midnight, future date and courier delivery (for non perishable product) too.</p>\n" +
                "\n" +
                "\n" +
                "</ul>\n"));
        a10.setText(Html.fromHtml("<ul>\n" +
                "<p>We, recommend you to please login and check the ongoing offers and discounts under Offer's tab</p>\n" +
                "\n" +
                "\n" +
                "</ul>"));
        a11.setText(Html.fromHtml("<ul>\n" +
                "<p>Courier products are mainly Non perishable products like, personalized gifts, explosion box etc. It needs time for preparation and it is shipped through courier channels.</p>\n" +
                "\n" +
                "\n" +
                "</ul>\n"));
        a12.setText(Html.fromHtml("<ul>\n" +
                "<p>Yes, you can hide it, you will find this option in checkout page</p>\n" +
                "\n" +
                "\n" +
                "</ul>\n"));
        a13.setText(Html.fromHtml("<ul>\n" +
                "<p>Every cake we deliver is made freshly on the same day of delivery, and flowers are handpicked from our verified suppliers.</p>\n" +
                "\n" +
                "\n" +
                "</ul>"));
        a14.setText(Html.fromHtml("<ul>\n" +
                "<p>Yes, we made this App to overcome this problem. However one can also place an order for their own address too.</p>\n" +
                "\n" +
                "\n" +
                "</ul>"));
        a15.setText(Html.fromHtml("<ul>\n" +
                "<p>Yes, of course you can.</p>\n" +
                "\n" +
                "\n" +
                "</ul>\n"));
        a16.setText(Html.fromHtml("<ul>\n" +
                "<p>Yes, quality and safety is our first priority, we have our verified suppliers who take proper safety measures and precautions.</p>\n" +
                "\n" +
                "\n" +
                "</ul>\n"));

        // Each question passes its own 1-based number, and showSelected turns it into the aList
        // index.
        q1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelected(1);
            }
        });
        q2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelected(2);
            }
        });
        q3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelected(3);
            }
        });
        q4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelected(4);
            }
        });
        q5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelected(5);
            }
        });
        q6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelected(6);
            }
        });
        q7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelected(7);
            }
        });
        q8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelected(8);
            }
        });
        q9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelected(9);
            }
        });
        q10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelected(10);
            }
        });
        q11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelected(11);
            }
        });
        q12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelected(12);
            }
        });
        q13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelected(13);
            }
        });
        q14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelected(14);
            }
        });
        q15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelected(15);
            }
        });
        q16.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelected(16);
            }
        });
        return view;
    }

    /**
     * Toggles answers like an accordion: tapping an open answer hides it, and tapping a closed one
     * hides all sixteen and shows it. With answer 3 open, x = 3 hides it, while x = 5 hides 3 and
     * shows 5. x must be 1 to 16, since aList holds exactly sixteen entries.
     */
    public void showSelected(int x) {
        final int i = x - 1;
        // Only VISIBLE counts as open; INVISIBLE and GONE are both treated as closed.
        if (aList.get(i).getVisibility() == View.VISIBLE) {
            aList.get(i).setVisibility(View.GONE);
        } else {
            // Every answer is hidden, including the chosen one, before it is shown, which leaves
            // exactly one answer visible.
            for (int j = 0; j < aList.size(); j++) {
                aList.get(j).setVisibility(View.GONE);
            }
            aList.get(i).setVisibility(View.VISIBLE);
        }
    }

    /** An answer still on its way is dropped with the queue, and the queue's threads end. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // nQueue is set only on the fetch branch, together with nrequest, so the cached path skips
        // this.
        if (nQueue != null) {
            nrequest.cancel();
            nQueue.stop();
        }
    }

    /**
     * Opens the chat app's conversation screen for the given number, or shows a toast when that
     * fails.
     */
    private void openWhatsApp(String data) {
        try {
            // Spaces and the plus sign are removed first, then stripSeparators drops the remaining
            // dial separators: "+12 345-678" becomes "12345678".
            data = data.replace(" ", "").replace("+", "");
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // Names the app's conversation activity directly, so no chooser appears. If that app
            // is absent, startActivity throws and the catch below reports it.
            sendIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
            // The chat id is the bare digits plus the app's user-id suffix, passed in the "jid"
            // extra.
            sendIntent.putExtra("jid", PhoneNumberUtils.stripSeparators(data) + "@s.whatsapp.net");//phone number without "+" prefix
            startActivity(sendIntent);
        } catch (Exception e) {
            // Any exception, including a missing app, ends in this log line and a short toast
            // instead of a launch.
            Log.e("error", "ERROR_OPEN_MESSANGER" + e.toString());
            Toast.makeText(getActivity(), "WhatsApp not found", Toast.LENGTH_SHORT).show();
        }
    }
}
