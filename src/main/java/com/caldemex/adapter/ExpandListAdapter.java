/*
 * Feeds an ExpandableListView from a list of header titles and a map from each title to its child
 * titles. A group position indexes the header list, and the title found there is the key for the
 * child list, so child views and counts both go through that lookup. The adapter keeps the
 * caller's list and map, not copies, so changes to them show once the list is refreshed. Group
 * rows are bold, coloured by title, and carry an expander icon only when the group has children.
 */
package com.caldemex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.caldemex.R;

import java.util.HashMap;
import java.util.List;

public class ExpandListAdapter extends BaseExpandableListAdapter {

    private Context _context;
    private List<String> _listDataHeader; // header titles
    // child data in format of header title, child title
    private HashMap<String, List<String>> _listDataChild;

    public ExpandListAdapter(Context context, List<String> listDataHeader,
                             HashMap<String, List<String>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Turns the group position into its title, then the title into its child list, and indexes
        // that list.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, so they change when items move; hasStableIds reports false to
        // match.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final String childText = (String) getChild(groupPosition, childPosition);

        // A recycled row is reused as it is; only a missing one is inflated, with no parent, and
        // afterwards only its text is rebound.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_item, null);
        }

        TextView txtListChild = convertView
                .findViewById(R.id.lblListItem);

        txtListChild.setText(childText);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // This count also decides whether getGroupView shows an expander icon.
        int count = 0;
        try {
            count = this._listDataChild.get(this._listDataHeader.get(groupPosition))
                    .size();
        }catch (NullPointerException e){
            // groups without a child list count as empty
        }
        return count;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_group, null);
        }

        TextView lblListHeader = convertView
                .findViewById(R.id.lblListHeader);
        // Bold is set on every bind, and a null typeface keeps the default font family.
        lblListHeader.setTypeface(null, Typeface.BOLD);
        // These four action headers take the color of the list_group layout, and every other
        // header is set to black.
        if (!TextUtils.equals(headerTitle,"Rate Us") && !TextUtils.equals(headerTitle,"Share")
                && !TextUtils.equals(headerTitle,"More Apps") && !TextUtils.equals(headerTitle,"Contact Us")){
            lblListHeader.setTextColor(Color.BLACK);
        } else {
            // The four action titles use the colorPrimary resource. Matches are exact and
            // case-sensitive, so "Contact us" would be painted black, and a null title matches
            // none of them.
            lblListHeader.setTextColor(_context.getResources().getColor(R.color.colorPrimary));
        }
        lblListHeader.setText(headerTitle);
        // Only the right-hand slot gets a drawable. With children, an expanded group shows
        // expander_ic_minimized and a collapsed one expander_ic_maximized. With none, 0 clears the
        // slot, so a recycled row drops a stale icon.
        lblListHeader.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                (getChildrenCount(groupPosition) > 0) ? (isExpanded ? R.drawable.expander_ic_minimized : R.drawable.expander_ic_maximized) : 0
                , 0);

        return convertView;
    }
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
