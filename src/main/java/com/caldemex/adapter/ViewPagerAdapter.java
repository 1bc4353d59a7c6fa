/*
 * Two parallel lists, filled together by addFrag, hold each page's fragment and title at the same
 * index. The pager reads both by position. FragmentStatePagerAdapter may destroy off-screen
 * fragments and restore them later from saved state, and their arguments come back with them.
 */
package com.caldemex.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The Category tab's pages: one fragment per category, its sub-categories' JSON in the
 * fragment's "sub_cat_name" argument.
 */
public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    private final List<Fragment> mFragmentList = new ArrayList<>();
    private final List<String> mFragmentTitleList = new ArrayList<>();

    public ViewPagerAdapter(FragmentManager manager) {
        super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /**
     * Call before the pager uses this adapter, or notify it afterwards. For example, three calls
     * give pages 0 to 2 with matching titles.
     */
    public void addFrag(Fragment fragment, String title, String json) {
        Bundle args = new Bundle();
        args.putString("sub_cat_name", json);
        fragment.setArguments(args);
        mFragmentList.add(fragment);
        mFragmentTitleList.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Reads the title list at the same index as getItem, so both lists must keep equal length.
        return mFragmentTitleList.get(position);
    }
}
