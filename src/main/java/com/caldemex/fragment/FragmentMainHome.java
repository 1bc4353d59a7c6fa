/*
 * Hosts the main screen: a five-tab bar over a non-swipeable pager whose pages come from
 * SectionsPagerAdapter, plus a cart button and a cart-count badge. onCreateView connects the pager
 * to the tabs, replaces each tab with a custom icon-and-label view, and then jumps to the page
 * named by the launching intent's "N" extra. The selected tab's label and icon are tinted yellow
 * and the others white, and the selected position is saved to the "TAB" preferences. onResume
 * refreshes the badge from the "CARTCOUNT" preferences each time the screen comes back.
 */
package com.caldemex.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.caldemex.R;
import com.caldemex.activity.YourCartActivity;
import com.caldemex.adapter.SectionsPagerAdapter;
import com.caldemex.model.CurrentUser;
import com.caldemex.utils.NonSwipeableViewPager;
import com.caldemex.utils.UserLocalStore;

public class FragmentMainHome extends Fragment {


    /**
     * Drawer button view; it is looked up in onCreateView but given no listener in this class.
     */
    public ImageView drawer;
    /**
     * Custom tab views and their parts, filled in by setupTabIcons, one set per tab in order from
     * Home to My Account.
     */
    View view1, view2, view3, view4, view5;
    ImageView tabImageView1, tabImageView2, tabImageView3, tabImageView4, tabImageView5;
    TextView tabtextview1, tabtextview2, tabtextview3, tabtextview4, tabtextview5;
    public TabLayout tabs;
    ImageView cart;
    UserLocalStore userLocalStore;
    CurrentUser user;
    TextView cartcounter;
    SharedPreferences sharedPreferences;
    /**
     * Page shown first; it stays 0 unless the intent's "N" extra parses as an integer.
     */
    int startPage = 0;
    /**
     * Icon for each tab in tab order: index k belongs to tab k.
     */
    private int[] tabIcons = {
            R.drawable.homeicon,
            R.drawable.categoryicon,
            R.drawable.offericon,
            R.drawable.helpicon,
            R.drawable.myaccicon
    };

    public FragmentMainHome() {
    }

    @Override
    public void onResume() {
        super.onResume();

        // cartcounter is found in onCreateView, which runs before onResume, so the badge view
        // exists here. The count is read on every resume, not just once, so a value stored while
        // another screen was in front shows up when this one returns.
        sharedPreferences = getActivity().getSharedPreferences("CARTCOUNT", Context.MODE_PRIVATE);
        int count = sharedPreferences.getInt("cartcount", 0);
        // A count of zero hides the badge.
        if(count!=0) {
            cartcounter.setVisibility(View.VISIBLE);
        } else {
            cartcounter.setVisibility(View.GONE);
        }
        // The number is set even when the badge is hidden, so it is already right if the badge is
        // shown later.
        cartcounter.setText(String.valueOf( sharedPreferences.getInt("cartcount", 0)));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_main_home, container, false);

        userLocalStore = new UserLocalStore(getContext());
        user = userLocalStore.getLoggedInUser();

        cart = root.findViewById(R.id.cartbtn);
        cartcounter = root.findViewById(R.id.cartcounter);
        cart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), YourCartActivity.class));
            }
        });

        drawer = root.findViewById(R.id.drawerbtn);


        // Create the adapter that will return a fragment for each of the tabs.
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getActivity(), getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        NonSwipeableViewPager mViewPager = root.findViewById(R.id.view_pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        tabs = root.findViewById(R.id.tabs);
        // setupWithViewPager builds one tab per adapter page. setupTabIcons below needs those tabs
        // to exist, so this call must come first.
        tabs.setupWithViewPager(mViewPager);

        // A zero height hides the underline, so colour is the only sign of which tab is selected.
        tabs.setSelectedTabIndicatorHeight(0);

        // With five pages, a limit of five keeps every page alive once it is created, so switching
        // tabs does not rebuild them.
        mViewPager.setOffscreenPageLimit(5);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // This runs before setCurrentItem so that the selection listener is already in place when
        // the start page is chosen.
        setupTabIcons();
        try {
            // A missing extra gives null, which parseInt also rejects with NumberFormatException.
            // A launch without "N", or with text such as "abc", therefore keeps page 0, while "2"
            // opens the third tab, Offers.
            startPage = Integer.parseInt(getActivity().getIntent().getStringExtra("N"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        mViewPager.setCurrentItem(startPage);

        // When the start page is 0, the first tab is selected from the start and no selection
        // event fires, so its yellow tint has to be applied by hand here.
        if (tabs.getTabAt(0).isSelected())
        {
            TextView tabText = tabs.getTabAt(0).getCustomView().findViewById(R.id.tabtextview);
            tabText.setTextColor(getResources().getColor(R.color.yellow));

            ImageView tabImage = tabs.getTabAt(0).getCustomView().findViewById(R.id.tabimageview);
            tabImage.getDrawable().setColorFilter(getResources().getColor(R.color.yellow), PorterDuff.Mode.SRC_IN);
        }


        return root;
    }

    /**
     * Gives each of the five tabs an inflated custom_tab_layout view with its label and icon, then
     * installs the listener that tints and records the selection. The adapter must supply at least
     * five pages, because getTabAt returns null for an index with no tab.
     */
    private void setupTabIcons() {

        // Inflated with no parent because TabLayout attaches the view itself through
        // setCustomView.
        view1 = getLayoutInflater().inflate(R.layout.custom_tab_layout, null);
        tabImageView1 = view1.findViewById(R.id.tabimageview);
        tabtextview1 = view1.findViewById(R.id.tabtextview);
        tabtextview1.setText("Home");
        tabImageView1.setImageDrawable(getActivity().getDrawable(tabIcons[0]));
        tabImageView1.setTag(getActivity().getDrawable(tabIcons[0]));

        view2 = getLayoutInflater().inflate(R.layout.custom_tab_layout, null);
        tabImageView2 = view2.findViewById(R.id.tabimageview);
        tabtextview2 = view2.findViewById(R.id.tabtextview);
        tabtextview2.setText("Category");
        tabImageView2.setImageDrawable(getActivity().getDrawable(tabIcons[1]));
        tabImageView2.setTag(getActivity().getDrawable(tabIcons[1]));


        view3 = getLayoutInflater().inflate(R.layout.custom_tab_layout, null);
        tabImageView3 = view3.findViewById(R.id.tabimageview);
        tabtextview3 = view3.findViewById(R.id.tabtextview);
        tabtextview3.setText("Offers");
        tabImageView3.setImageDrawable(getActivity().getDrawable(tabIcons[2]));
        tabImageView3.setTag(getActivity().getDrawable(tabIcons[2]));

        view4 = getLayoutInflater().inflate(R.layout.custom_tab_layout, null);
        tabImageView4 = view4.findViewById(R.id.tabimageview);
        tabtextview4 = view4.findViewById(R.id.tabtextview);
        tabtextview4.setText("Help");
        tabImageView4.setImageDrawable(getActivity().getDrawable(tabIcons[3]));
        tabImageView4.setTag(getActivity().getDrawable(tabIcons[3]));

        view5 = getLayoutInflater().inflate(R.layout.custom_tab_layout, null);
        tabImageView5 = view5.findViewById(R.id.tabimageview);
        tabtextview5 = view5.findViewById(R.id.tabtextview);
        tabtextview5.setText("My Account");
        tabImageView5.setImageDrawable(getActivity().getDrawable(tabIcons[4]));
        tabImageView5.setTag(getActivity().getDrawable(tabIcons[4]));


        tabs.getTabAt(0).setCustomView(view1);
        tabs.getTabAt(1).setCustomView(view2);
        tabs.getTabAt(2).setCustomView(view3);
        tabs.getTabAt(3).setCustomView(view4);
        tabs.getTabAt(4).setCustomView(view5);


        // Selected and reselected tabs are handled the same way: the position is saved under "tab"
        // in the "TAB" preferences and the label and icon are tinted yellow. The tab losing the
        // selection goes back to white.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                SharedPreferences.Editor editor = getActivity().getSharedPreferences("TAB",Context.MODE_PRIVATE).edit();
                editor.putInt("tab",tab.getPosition());
                // apply writes in the background, so tab changes do not wait on disk.
                editor.apply();


                TextView tabText = tab.getCustomView().findViewById(R.id.tabtextview);
                tabText.setTextColor(getResources().getColor(R.color.yellow));

                ImageView tabImage = tab.getCustomView().findViewById(R.id.tabimageview);
                // SRC_IN tints the icon's opaque pixels and keeps its shape.
                tabImage.getDrawable().setColorFilter(getResources().getColor(R.color.yellow), PorterDuff.Mode.SRC_IN);

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TextView tabText = tab.getCustomView().findViewById(R.id.tabtextview);
                tabText.setTextColor(Color.WHITE);

                ImageView tabImage = tab.getCustomView().findViewById(R.id.tabimageview);
                tabImage.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("TAB",Context.MODE_PRIVATE).edit();
                editor.putInt("tab",tab.getPosition());
                editor.apply();

                TextView tabText = tab.getCustomView().findViewById(R.id.tabtextview);
                tabText.setTextColor(getResources().getColor(R.color.yellow));

                ImageView tabImage = tab.getCustomView().findViewById(R.id.tabimageview);
                tabImage.getDrawable().setColorFilter(getResources().getColor(R.color.yellow), PorterDuff.Mode.SRC_IN);
            }
        });
    }

    /**
     * HomeActivity hands permission answers (FragmentMyAcc's SMS request, code 1) to this fragment:
     * pass them on to the pages.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
