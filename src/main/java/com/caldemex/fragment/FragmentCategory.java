/*
 * Builds one tab and one FragmentSelectedCategory page per qualifying category, from
 * drawer-category JSON that is either stored under "DC" in the "APPDATA" preferences or fetched
 * with Volley and saved there first. onCreateView sets up the views and adapter, then either reads
 * the stored text or starts the fetch. Both paths end in JSON_PARSE_DATA_AFTER_WEBCALL, which
 * walks the categories and asks the two helper methods whether any sub-category has an inner
 * category. It adds the tabs, attaches the pager and selects the tab whose category_id matches the
 * "CID" intent extra. Once "DC" holds text, this fragment never fetches again.
 */
package com.caldemex.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.tabs.TabLayout;
import com.caldemex.R;
import com.caldemex.adapter.ViewPagerAdapter;
import com.caldemex.utils.Common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCategory extends Fragment {
    TabLayout tabLayout;
    ViewPager viewPager;
    ViewPagerAdapter adapter;
    RequestQueue mQueue;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    RequestQueue dcQueue;
    JsonObjectRequest dcrequest;
    /**
     * Filled from the "category" array of the stored JSON; it stays null if that parse fails.
     */
    JSONArray catarray = null;
    String cId = "";
    /**
     * Index among added tabs, not among raw categories.
     */
    int selectedTab=0;
    /**
     * Public no-argument constructor, which the framework needs in order to recreate the fragment.
     */
    public FragmentCategory() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_category, container, false);
        tabLayout = view.findViewById(R.id.tabsinfc);
        viewPager = view.findViewById(R.id.view_pagerinfc);
        // Uses the child fragment manager, so the pages belong to this fragment and go away with
        // it.
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        cId = getActivity().getIntent().getStringExtra("CID");

        sharedPreferences = getActivity().getSharedPreferences("APPDATA",Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // An empty or absent "DC" value means no earlier successful fetch, so the server is asked;
        // any stored text skips the network.
        String checkDC = sharedPreferences.getString("DC","");

        //menu request
        if (TextUtils.equals(checkDC,"")){
            // Instantiate the RequestQueue.
            dcQueue = Volley.newRequestQueue(getActivity());
            // Volley's own disk cache is cleared here and bypassed below, so the preference entry
            // is the only cache.
            dcQueue.getCache().clear();
            String url = getResources().getString(R.string.api)+"product/drawer_category";

            dcrequest = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The response is stored first and read back, so both branches parse
                            // the same saved text. apply() updates the in-memory preferences at
                            // once, so the read sees the new value.
                            editor.putString("DC",response.toString());
                            editor.apply();
                            try {
                                JSONObject dcobject = new JSONObject(sharedPreferences.getString("DC",null));
                                // A missing "category" key throws here; then no tabs are added and
                                // the pager gets no adapter.
                                catarray = dcobject.getJSONArray("category");
                                JSON_PARSE_DATA_AFTER_WEBCALL(catarray,cId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        // This counter lives on the one listener object, which stays with the
                        // re-queued request, so the count carries over between attempts.
                        int timeouts;

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("DC Error","error" + error.getMessage());
                            // A timeout is retried once, by adding the same request to the queue
                            // again. Any other error, or a second timeout, leaves the tabs empty.
                            if (error instanceof TimeoutError && timeouts++ < Common.TIMEOUT_RETRIES){
                                dcrequest.setShouldCache(false);
                                dcQueue.add(dcrequest);
                            } else {
                                Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            dcrequest.setShouldCache(false);
            dcQueue.add(dcrequest);

        }else {
            try {
                JSONObject dcobject = new JSONObject(sharedPreferences.getString("DC", null));
                catarray = dcobject.getJSONArray("category");
                JSON_PARSE_DATA_AFTER_WEBCALL(catarray,cId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    /** An answer still on its way is dropped with the queue: the tabs it would fill are gone. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // dcQueue and dcrequest are set together, and only on the fetch branch. On the cached path
        // both stay null and nothing is cancelled.
        if (dcQueue != null) {
            dcrequest.cancel();
            dcQueue.stop();
        }
    }
    /**
     * Needs tabLayout, viewPager and adapter from onCreateView. It appends tabs and pages, so a
     * second call would add them again.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALL(JSONArray catarray,String catID) {
        int tabCount = 0;
        // A JSONException for one category, such as a missing sub_category or category_id, skips
        // only that category.
        for (int i = 0; i < catarray.length(); i++) {
            Boolean hasTab=false;
            JSONObject catobject = null;
            try {
                catobject = catarray.getJSONObject(i);
                hasTab=JSON_PARSE_DATA_AFTER_WEBCALLsub(catobject.getJSONArray("sub_category"));
                if (hasTab){
                    // catID comes from the "CID" intent extra and may be null. TextUtils.equals
                    // then matches nothing, and selectedTab stays at its previous value, 0 on a new
                    // fragment.
                    if (TextUtils.equals(catID,catobject.getString("category_id"))){
                        // selectedTab counts only the tabs actually added, not raw array positions. With
                        // categories A (skipped), B, C and catID C, selectedTab becomes 1.
                        selectedTab=tabCount;
                    }
                    tabCount=tabCount+1;
                    tabLayout.addTab(tabLayout.newTab().setText(catobject.getString("category_name")));
                    JSONArray subcatarray = catobject.getJSONArray("sub_category");
                    FragmentSelectedCategory fragmentSelectedCategory = new FragmentSelectedCategory();
                    // Each page is a new FragmentSelectedCategory. The adapter receives it
                    // together with the category name and that category's sub_category array as
                    // JSON text.
                    adapter.addFrag(fragmentSelectedCategory, catobject.getString("category_name"),subcatarray.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The adapter is attached only after every page is added, so the pager reads the full page
        // list at once.
        viewPager.setAdapter(adapter);
        // The raw category count is never below the number of pages, so every page is kept alive
        // once it has been created.
        viewPager.setOffscreenPageLimit(catarray.length());
        tabLayout.setupWithViewPager(viewPager);
        // Selecting after linking keeps the tab strip and the pager on the same page.
        viewPager.setCurrentItem(selectedTab);
    }
    /**
     * Decides from a category's sub_category array whether it gets a tab: true when any
     * sub-category has inner categories. An empty array yields false.
     */
    public Boolean JSON_PARSE_DATA_AFTER_WEBCALLsub(JSONArray subcatarray) {
        Boolean hasTab=false;
        JSONObject subcatobject = null;
        for (int j = 0; j < subcatarray.length(); j++) {
            try {
                subcatobject = subcatarray.getJSONObject(j);
                // The inner check runs for every sub-category, and once one returns true, hasTab
                // stays true. A sub-category without an inner_category key throws and is skipped.
                hasTab=JSON_PARSE_DATA_AFTER_WEBCALLinner(subcatobject.getJSONArray("inner_category")) || hasTab;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return hasTab;
    }
    /**
     * Returns true when at least one element is a JSON object. For example, [{...}, 5] gives true,
     * while [5] and [] give false, because a non-object element throws and is skipped.
     */
    public Boolean JSON_PARSE_DATA_AFTER_WEBCALLinner(JSONArray innnerarray) {
        Boolean hasEntry=false;
        JSONObject innerobject = null;
        for (int k = 0; k < innnerarray.length(); k++) {
            try {
                innerobject = innnerarray.getJSONObject(k);
                hasEntry=true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return hasEntry;
    }
}
