/*
 * Supplies a FragmentStatePagerAdapter with one TestFragment page per string in mData, each built
 * on demand from that string and the stored Context. Because getItemPosition always reports
 * POSITION_NONE, a data-set change makes the pager drop every page and rebuild it through getItem.
 */
package com.caldemex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.caldemex.fragment.TestFragment;

import java.util.List;

public class TestFragmentAdapter extends FragmentStatePagerAdapter {
    private Context context;
    List<String> mData;

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object object = super.instantiateItem(container, position);

        return object;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Matches a page to a view by the fragment's root view. A fragment whose view is not yet
        // created returns null and matches nothing.
        return object != null && ((Fragment) object).getView() == view;
    }

    public TestFragmentAdapter(FragmentManager fragmentManager,Context context,List<String> mData) {
        super(fragmentManager);
        this.context=context;
        this.mData=mData;
    }
    @Override
    public Fragment getItem(int position) {
        return TestFragment.newInstance(mData.get(position),context);
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size(); //Total number of items in pager
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
