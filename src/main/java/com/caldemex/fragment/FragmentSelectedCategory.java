/*
 * Shows one category's sub-categories as a strip of tabs, and the chosen sub-category's inner
 * categories as a three-column staggered grid. All of this data arrives as a JSON array string in
 * the "sub_cat_name" argument, and nothing is fetched. showsidetab builds the whole strip,
 * highlights one index and fills the grid for it. A tab click clears the strip and grid and calls
 * showsidetab again with that tab's index.
 */
package com.caldemex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.caldemex.R;
import com.caldemex.adapter.InnerCategoryAdapter;
import com.caldemex.model.InerCatData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSelectedCategory extends FragmentCategory {
    List<InerCatData> mData;
    private StaggeredGridLayoutManager manager;
    InnerCategoryAdapter innerCategoryAdapter;
    RecyclerView rv;
    String sub_cat = "";
    LinearLayout tabll;
    private static final String SUB_CAT_NAME = "sub_cat_name";

    public static FragmentSelectedCategory newInstance(String title, String text) {

        Bundle b = new Bundle();
        FragmentSelectedCategory fragment = new FragmentSelectedCategory();
        b.putString(SUB_CAT_NAME, text);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_selected_category, container, false);
        tabll = root.findViewById(R.id.tabll);
        // The arguments are set by ViewPagerAdapter.addFrag or by newInstance.
        sub_cat = getArguments().getString(SUB_CAT_NAME);

        rv = root.findViewById(R.id.rvinfsc);
        manager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        manager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS );
        rv.setLayoutManager(manager);

        mData = new ArrayList<>();

        // Index 0 makes the first sub-category the selected one when the screen opens.
        showsidetab(sub_cat, 0);


        return root;
    }

    /**
     * Rebuilds the strip from sub_cat and selects tab i. For example, with three sub-categories
     * and i = 1, the second tab gets a yellow indicator and black text and fills the grid. An i
     * with no matching tab leaves the grid empty. A missing "inner_category" or name throws out of
     * the loop, so that entry and every later one get no tab.
     */
    public void showsidetab(final String sub_cat, int i) {
        try {
            JSONArray sidetabobj = new JSONArray(sub_cat);
            for (int j = 0; j < sidetabobj.length(); j++) {
                JSONObject json = sidetabobj.getJSONObject(j);

                LayoutInflater layoutInflater
                        = getLayoutInflater();
                View view = layoutInflater.inflate(R.layout.cat_tab_layout, null);

                LinearLayout ll = view.findViewById(R.id.indicatorll);
                TextView title = view.findViewById(R.id.cattabname);

                final JSONArray innercat = json.getJSONArray("inner_category");

                if (j == i) {
                    ll.setBackgroundColor(getResources().getColor(R.color.yellow));
                    title.setTextColor(getResources().getColor(R.color.black));
                    JSON_PARSE_DATA_AFTER_WEBCALLinnercategory(innercat);

                }


                title.setText(json.getString("sub_category_name"));
                // Copied into a final local so the click listener keeps this tab's own index.
                final int tabIndex = j;
                ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both the tab views and the grid data are cleared before the rebuild,
                        // otherwise every tab and item would be added a second time. The grid is
                        // told at once, as a tab without inner categories sets no new adapter.
                        tabll.removeAllViews();
                        mData.clear();
                        if (innerCategoryAdapter != null) {
                            innerCategoryAdapter.notifyDataSetChanged();
                        }

                        showsidetab(sub_cat, tabIndex);

                    }
                });

                tabll.addView(view);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Appends each inner category to mData and, after each one, sets a fresh adapter over the same
     * list, so when the loop ends the grid holds every parsed item. An entry missing any of the
     * four keys is skipped. mData is not cleared here; the tab click clears it before the rebuild.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALLinnercategory(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject json = null;
                json = array.getJSONObject(i);

                InerCatData inerCatData = new InerCatData(
                        json.getString("inner_category_id"),
                        json.getString("inner_category_name"),
                        json.getString("inner_category_image"),
                        json.getString("block_inner_category_name"));
                mData.add(inerCatData);


                innerCategoryAdapter = new InnerCategoryAdapter(getActivity(), mData);
                innerCategoryAdapter.notifyDataSetChanged();
                rv.setAdapter(innerCategoryAdapter);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}
