/*
 * Supplies the five home-shell fragments to a ViewPager. getItem builds a fresh fragment for a
 * position only when FragmentPagerAdapter has none stored for it.
 */
package com.caldemex.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.caldemex.fragment.FragmentCategory;
import com.caldemex.fragment.FragmentHelp;
import com.caldemex.fragment.FragmentHome;
import com.caldemex.fragment.FragmentMyAcc;
import com.caldemex.fragment.FragmentOffers;

/**
 * The five pages of the home shell, in tab order: Home, Category, Offers, Help, My Account.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        // Only the visible page reaches RESUMED; the other pages stop at STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 1:
                return new FragmentCategory();
            case 2:
                return new FragmentOffers();
            case 3:
                return new FragmentHelp();
            case 4:
                return new FragmentMyAcc();
            // Covers position 0 and any index outside 1 to 4.
            default:
                return new FragmentHome();
        }
    }

    @Override
    public int getCount() {
        // Must equal the number of positions handled above, 0 to 4.
        return 5;
    }
}
