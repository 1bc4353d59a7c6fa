/*
 * Lists store offers as HTML-formatted rows. On first use the offers are fetched with a Volley GET
 * from the API's cart/offer path, and the raw JSON is saved under "OFR" in the "APPDATA"
 * preferences. After that the saved text is parsed instead, and no request is made. Both paths
 * pass the response's "offer" array to JSON_PARSE_DATA_AFTER_WEBCALL, which adds one row per entry
 * to the llinoffer layout.
 */
package com.caldemex.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.caldemex.R;
import com.caldemex.model.CurrentUser;
import com.caldemex.utils.Common;
import com.caldemex.utils.UserLocalStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentOffers extends Fragment {

    /**
     * Set only when a fetch is started; both request fields stay null when saved data is used.
     */
    RequestQueue ofrQueue;
    JsonObjectRequest ofrrequest;
    SharedPreferences.Editor editor;
    SharedPreferences sharedPreferences;
    LinearLayout ll;
    UserLocalStore userLocalStore;
    CurrentUser user;


    public FragmentOffers() {
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_offers, container, false);

        userLocalStore = new UserLocalStore(getActivity());
        user = userLocalStore.getLoggedInUser();

        ll = root.findViewById(R.id.llinoffer);

        sharedPreferences = getActivity().getSharedPreferences("APPDATA", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // A missing key and an empty value both read as "", so either one starts a fetch. Nothing
        // in this class clears "OFR", so once it is saved the offers are not fetched again here.
        if (TextUtils.equals(sharedPreferences.getString("OFR", ""), "")) {

            ofrQueue = Volley.newRequestQueue(getActivity());
            // Together with setShouldCache(false), this keeps Volley's own cache out of the way
            // and leaves the preferences as the only store.
            ofrQueue.getCache().clear();
            String url = getResources().getString(R.string.api) + "cart/offer";
            ofrrequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                /* Caches the offers response and shows it. */
                @Override
                public void onResponse(JSONObject response) {

                    editor.putString("OFR", response.toString());
                    editor.apply();

                    try {
                        // Parses the text just saved rather than the response object, so both
                        // paths read the data the same way. A response without "offer" throws here
                        // and shows nothing, though it stays saved.
                        JSONObject jsonObject = new JSONObject(sharedPreferences.getString("OFR", null));
                        JSONArray jsonArray = jsonObject.getJSONArray("offer");
                        JSON_PARSE_DATA_AFTER_WEBCALL(jsonArray);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            }, new Response.ErrorListener() {
                // The counter lives in this listener, so there is one per request built. It starts
                // at 0 and keeps counting across re-sends.
                int timeouts;

                /* Logs the error message and retries the request once on a timeout. */
                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.e("DC Error", "error" + error.getMessage());
                    // A first timeout re-queues the same request object. Other errors, and a
                    // second timeout, end in a message.
                    if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES) {
                        ofrrequest.setShouldCache(false);
                        ofrQueue.add(ofrrequest);
                    } else {
                        Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            ofrrequest.setShouldCache(false);
            ofrQueue.add(ofrrequest);
        } else {
            try {
                JSONObject jsonObject = new JSONObject(sharedPreferences.getString("OFR", ""));
                JSONArray jsonArray = jsonObject.getJSONArray("offer");
                JSON_PARSE_DATA_AFTER_WEBCALL(jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return root;
    }

    /** An answer still on its way is dropped with the queue: the screen it would fill is gone. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check also covers ofrrequest, because both are set together.
        if (ofrQueue != null) {
            ofrrequest.cancel();
            ofrQueue.stop();
        }
    }

    /**
     * Appends one offer_layout row per array entry to ll without clearing it first, so a malformed
     * entry is skipped and the rest still show. The key offer_descriprtion is read exactly as
     * spelled, and its value goes through Html.fromHtml, so tags such as <b> format the text.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALL(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject json = array.getJSONObject(i);

                LayoutInflater layoutInflater
                        = getActivity()
                        .getLayoutInflater();
                View view = layoutInflater.inflate(R.layout.offer_layout, null);

                TextView title = view.findViewById(R.id.offertv);

                title.setText(Html.fromHtml(json.getString("offer_descriprtion")));
                ll.addView(view);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
