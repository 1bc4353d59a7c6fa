package com.caldemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caldemex.activity.HomeActivity;
import com.caldemex.activity.ProductActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the browsing tests share: opening the home shell and following the taps that open screens. */
public abstract class BrowseTestBase extends AppTest {

    /** Opens the home shell as the app does (extras as given) and waits until the home feed is drawn. */
    protected static HomeActivity openHome(Intent intent) {
        HomeActivity home = launch(HomeActivity.class, intent == null ? new Intent() : intent);
        RecyclerView bestSellers = home.findViewById(R.id.bsrv);
        waitUntil(() -> bestSellers.getAdapter() != null);
        idle(50);
        return home;
    }

    /** Does what the user does (a tap that is taken) and returns the screen the app opens for it. */
    protected static Intent opened(BooleanSupplier action) {
        forgetStarted();
        assertTrue("taken", action.getAsBoolean());
        return nextStarted();
    }

    /** The product list as the app opens it. */
    protected static Intent listOf(String type, String id, String name) {
        return new Intent().putExtra("TYPE", type).putExtra("ID", id).putExtra("NAME", name).putExtra("TTT", "");
    }

    /** Opens the product list of intent and waits until the shop's answer is shown. */
    protected static ProductActivity openList(Intent intent) {
        ProductActivity list = launch(ProductActivity.class, intent);
        View shimmer = list.findViewById(R.id.shimmer);
        waitUntil(() -> shimmer.getVisibility() == View.GONE);
        return list;
    }

    /** The names of the products a list shows, in order. */
    protected static List<String> names(ProductActivity list) {
        List<String> names = new ArrayList<>();
        for (View item : items(list.findViewById(R.id.rvinproduct))) {
            names.add(((TextView) item.findViewById(R.id.pname)).getText().toString());
        }
        return names;
    }

    /** The item views of a list, in order, after a layout pass. */
    protected static List<View> items(RecyclerView list) {
        idle(20);
        List<View> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder == null) {
                list.scrollToPosition(i);
                idle(50);
                holder = list.findViewHolderForAdapterPosition(i);
            }
            items.add(holder.itemView);
        }
        return items;
    }

    /** Checks that intent opens the product list of this kind. */
    protected static void assertList(Intent intent, String type, String id, String name) {
        assertEquals("com.caldemex.activity.ProductActivity", intent.getComponent().getClassName());
        assertEquals(type, intent.getStringExtra("TYPE"));
        assertEquals(id, intent.getStringExtra("ID"));
        assertEquals(name, intent.getStringExtra("NAME"));
    }

    /** Checks that intent opens the product page of pid. */
    protected static void assertProductPage(Intent intent, String pid) {
        assertEquals("com.caldemex.activity.SelectedProductActivity", intent.getComponent().getClassName());
        assertEquals(pid, intent.getStringExtra("PID"));
    }

}
