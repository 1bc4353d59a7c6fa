package com.caldemex.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldemex.R;
import com.caldemex.adapter.ExpandListAdapter;
import com.caldemex.fragment.FragmentCategory;
import com.caldemex.fragment.FragmentMainHome;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home shell. It holds FragmentMainHome (the five tabs), whose fragments read "N", "CID",
 * "from", "cartResponse", "pno" and "pin" from this activity's intent, and the navigation drawer
 * that FragmentMainHome's drawer button opens.
 */
public class HomeActivity extends AppCompatActivity {

    DrawerLayout drawerLayout;
    ExpandableListView expListView;
    List<String> listDataHeader = new ArrayList<>();
    // Each category header's JSON, by group position. Groups past its end are the actions.
    List<JSONObject> listCat = new ArrayList<>();
    HashMap<String, List<String>> listDataChild = new HashMap<>();

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Home");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        drawerLayout = findViewById(R.id.drawer_layout);
        expListView = findViewById(R.id.lvExp);

        // The drawer button is part of FragmentMainHome's view, so it gets its listener once that
        // view exists (also after the fragment is restored on recreation).
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                if (f instanceof FragmentMainHome) {
                    ((FragmentMainHome) f).drawer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            fillDrawer();
                            // No slide: it is moved on in draw passes, which a headless host
                            // may never run.
                            drawerLayout.openDrawer(GravityCompat.START, false);
                        }
                    });
                }
            }
        }, false);

        // The reminders (NotifyService) need the notification permission from Android 13 on: it is
        // asked for once, on the first home screen.
        SharedPreferences notification = getSharedPreferences("NOTIFICATION", MODE_PRIVATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notification.getBoolean("permissionAsked", false)
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notification.edit().putBoolean("permissionAsked", true).apply();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.homecontainer, new FragmentMainHome())
                    .commit();
        }

        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (groupPosition >= listCat.size()) {
                    doAction(listDataHeader.get(groupPosition));
                    return true;
                }
                // A category with sub-categories expands to show them; one without opens at once.
                if (listDataChild.get(listDataHeader.get(groupPosition)).size() > 0) {
                    return false;
                }
                openCategory(groupPosition, -1);
                return true;
            }
        });
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                openCategory(groupPosition, childPosition);
                return true;
            }
        });
    }

    /**
     * Lists the categories of APPDATA/DC with their sub-category names as children, then the four
     * action headers. Read on each opening, as DC may be stored after this screen starts.
     */
    private void fillDrawer() {
        listDataHeader = new ArrayList<>();
        listCat = new ArrayList<>();
        listDataChild = new HashMap<>();
        SharedPreferences sharedPreferences = getSharedPreferences("APPDATA", MODE_PRIVATE);
        try {
            JSONArray catarray = new JSONObject(sharedPreferences.getString("DC", "")).getJSONArray("category");
            for (int i = 0; i < catarray.length(); i++) {
                try {
                    JSONObject catobject = catarray.getJSONObject(i);
                    List<String> subs = new ArrayList<>();
                    JSONArray subarray = catobject.optJSONArray("sub_category");
                    for (int j = 0; subarray != null && j < subarray.length(); j++) {
                        subs.add(subarray.getJSONObject(j).getString("sub_category_name"));
                    }
                    listDataHeader.add(catobject.getString("category_name"));
                    listCat.add(catobject);
                    listDataChild.put(catobject.getString("category_name"), subs);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listDataHeader.add("Rate Us");
        listDataHeader.add("Share");
        listDataHeader.add("More Apps");
        listDataHeader.add("Contact Us");
        expListView.setAdapter(new ExpandListAdapter(this, listDataHeader, listDataChild));
    }

    /**
     * Restarts the shell on the Category tab ("N" = "1") showing the group's category ("CID"). A
     * category that has no page there (FragmentCategory's rule) opens the product list of the
     * tapped entry instead: the category, or its sub-category at childPosition.
     */
    private void openCategory(int groupPosition, int childPosition) {
        drawerLayout.closeDrawer(GravityCompat.START, false);
        JSONObject catobject = listCat.get(groupPosition);
        JSONArray subarray = catobject.optJSONArray("sub_category");
        if (subarray == null || !new FragmentCategory().JSON_PARSE_DATA_AFTER_WEBCALLsub(subarray)) {
            String level = childPosition < 0 ? "category" : "sub_category";
            JSONObject entry = childPosition < 0 ? catobject : subarray.optJSONObject(childPosition);
            Intent intent = new Intent(HomeActivity.this, ProductActivity.class);
            intent.putExtra("TYPE", childPosition < 0 ? "CAT" : "SUB");
            intent.putExtra("NAME", entry.optString(level + "_name"));
            intent.putExtra("TTT", entry.optString("block_" + level + "_name"));
            intent.putExtra("ID", entry.optString(level + "_id"));
            startActivity(intent);
            return;
        }
        Intent intent = new Intent(HomeActivity.this, HomeActivity.class);
        intent.putExtra("N", "1");
        intent.putExtra("CID", catobject.optString("category_id"));
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    private void doAction(String name) {
        drawerLayout.closeDrawer(GravityCompat.START, false);
        String store = "https://play.google.com/store/apps/details?id=" + getPackageName();
        if (TextUtils.equals(name, "Rate Us")) {
            startOr(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())),
                    new Intent(Intent.ACTION_VIEW, Uri.parse(store)));
        } else if (TextUtils.equals(name, "Share")) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            share.putExtra(Intent.EXTRA_TEXT, "Order cakes and gifts with " + getString(R.string.app_name) + ": " + store);
            startOr(Intent.createChooser(share, "Share via"), null);
        } else if (TextUtils.equals(name, "More Apps")) {
            String publisher = Uri.encode(getString(R.string.app_name));
            startOr(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + publisher)),
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:" + publisher)));
        } else if (TextUtils.equals(name, "Contact Us")) {
            String number = "";
            try {
                number = new JSONObject(getSharedPreferences("APPDATA", MODE_PRIVATE).getString("NUMBER", ""))
                        .getJSONObject("number").getString("whatsapp_number");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!TextUtils.equals(number, "")) {
                startOr(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)), null);
            } else {
                Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@shop.example"));
                mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " support");
                startOr(mail, null);
            }
        }
    }

    /** Starts intent, else fallback, else says that no app can do it. */
    private void startOr(Intent intent, Intent fallback) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (fallback != null) {
                startOr(fallback, null);
            } else {
                Toast.makeText(HomeActivity.this, "No app found to open this", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A fragment's own startActivityForResult (FragmentMyAcc's Google sign-in, code 23) comes back
     * to it through super. Results of requests made with the activity's plain codes are handed to
     * every fragment too; each fragment acts only on its own request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** FragmentMyAcc asks for the SMS permissions through the activity (code 1): pass the answer on. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
