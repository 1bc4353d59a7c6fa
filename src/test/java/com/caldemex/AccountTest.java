/*
 * Drives the My Account screens of a logged-in user against the test shop server called shop. Each
 * test logs in and opens a card on the home screen's account tab. It then follows the screen that
 * card opens and checks what the shop's answer puts on screen and in the stored preferences.
 * Failure paths stop shop first and expect the try-again toast, with the loading dialog closed
 * afterwards.
 */
package com.caldemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caldemex.activity.HomeActivity;
import com.caldemex.activity.MyAddressActivity;
import com.caldemex.activity.MyOrderActivity;
import com.caldemex.activity.MyProfileActivity;
import com.caldemex.activity.SelectAddressActivity;
import com.caldemex.activity.WalletActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My Account of a logged-in user: profile, wallet, addresses, orders, log out. */
public class AccountTest extends AccountTestBase {

    /**
     * Every test that uses this starts from the same user: it logs in, opens the account tab and
     * checks that the logged-in layout greets Asha.
     */
    private static HomeActivity ashasAccount() {
        logIn();
        HomeActivity home = myAccount();
        assertTrue(shown(home.findViewById(R.id.loginuser)));
        assertEquals("Asha", ((TextView) home.findViewById(R.id.displayname)).getText().toString());
        return home;
    }

    /** The list's row at position, once the shop's answer has filled the list. */
    private static View row(RecyclerView list, int position) {
        // Waits for both the item count and the view holder. The adapter can already count a
        // position before the RecyclerView has laid out that row, and
        // findViewHolderForAdapterPosition returns null until it has.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position
                && list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void profileIsEditedAndSavedAndThePasswordChanged() {
        HomeActivity home = ashasAccount();
        click(home, R.id.myprofilecv);
        MyProfileActivity profile = follow(MyProfileActivity.class);
        assertEquals("asha@example.com", ((TextView) profile.findViewById(R.id.profile_email)).getText().toString());

        // Five digits are too few for a mobile number, so save leaves an error on the field
        // instead of showing a toast.
        type(profile, R.id.profile_mobilenumber, "98765");
        click(profile, R.id.profile_save);
        assertEquals("Enter valid mobile no.", String.valueOf(error(profile, R.id.profile_mobilenumber)));
        type(profile, R.id.profile_mobilenumber, "9876543210");
        type(profile, R.id.profile_firstname, "Ashu");
        type(profile, R.id.profile_email, "ashu@example.com");
        click(profile, R.id.profile_save);
        waitForToast("Profile updated successfully");
        // stored() reads USERDATA afresh each time, so these checks show that the saved profile
        // reached UserLocalStore.
        assertEquals("Ashu", stored().getFirstName());
        assertEquals("ashu@example.com", stored().getEmail());

        // New passwords that differ are caught on the form itself. Once they match, a wrong old
        // password reaches the shop, and its refusal arrives as a toast.
        type(profile, R.id.old_password, "wrong");
        type(profile, R.id.new_password, "newpass1");
        type(profile, R.id.retype_new_password, "newpass2");
        click(profile, R.id.profile_reset);
        assertEquals("Password not matched...", String.valueOf(error(profile, R.id.retype_new_password)));
        type(profile, R.id.retype_new_password, "newpass1");
        click(profile, R.id.profile_reset);
        waitForToast("Your old password is incorrect");
        type(profile, R.id.old_password, "cake1234");
        click(profile, R.id.profile_reset);
        waitForToast("Password changed successfully");
        assertEquals("newpass1", stored().getPass());
        // After a successful change the old password field is emptied.
        assertEquals("", ((TextView) profile.findViewById(R.id.old_password)).getText().toString());

        shop.stop();    // the shop cannot be reached: each request says so
        click(profile, R.id.profile_save);
        waitForToast(app().getString(R.string.try_again));
        // Resetting the toast means the next wait has to see a new try-again toast, not the one
        // left by the failed save.
        ShadowToast.reset();
        type(profile, R.id.old_password, "newpass1");
        type(profile, R.id.new_password, "newpass3");
        type(profile, R.id.retype_new_password, "newpass3");
        click(profile, R.id.profile_reset);
        waitForToast(app().getString(R.string.try_again));
        // The loading dialog must also be closed after a request that failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void walletShowsThePointsAndTheTransactionsNewestFirst() {
        HomeActivity home = ashasAccount();
        click(home, R.id.mywalletcv);
        WalletActivity wallet = follow(WalletActivity.class);
        LinearLayout rows = wallet.findViewById(R.id.transactionll);
        // Waits for all three transaction rows and for the points text, since both are filled from
        // the shop's answer.
        waitUntil(() -> rows.getChildCount() == 3 && ((TextView) wallet.findViewById(R.id.availablepointinmw)).length() > 0);
        assertEquals("Available Points : 500", ((TextView) wallet.findViewById(R.id.availablepointinmw)).getText().toString());
        assertEquals("( 1 ₹ = 10 Points)", ((TextView) wallet.findViewById(R.id.pointvallue)).getText().toString());
        // Row 0 is a debit and row 2 a credit, and together they check that the newest transaction
        // comes first.
        assertEquals("Debit - 50", text(rows.getChildAt(0), R.id.amounttransaction));
        assertEquals("(Redeemed on order CDX1001)", text(rows.getChildAt(0), R.id.notetransaction));
        assertEquals("Credit - 300", text(rows.getChildAt(2), R.id.amounttransaction));
    }

    @Test
    public void theWalletGivesUpOnAShopThatFailsOrNeverAnswersAndSaysSo() throws Exception {
        logIn();
        String tryAgain = app().getString(R.string.try_again);
        shop.stop();
        // With shop stopped, the first launch fails to connect and shows the try-again toast.
        launch(WalletActivity.class, new Intent(app(), WalletActivity.class));
        waitForAnswer();
        assertEquals(tryAgain, ShadowToast.getTextOfLatestToast());

        // the only wait for timeouts in the suite: 2.5 s + 5 s to the first, 10 s for the one re-send
        silenceShop();
        ShadowToast.reset();
        launch(WalletActivity.class, new Intent(app(), WalletActivity.class));
        Dialog loading = ShadowDialog.getLatestDialog();
        // After 12 s of idle time, which is less than the waits the comment above adds up, the
        // loading dialog must still be showing.
        idle(12000);
        assertTrue("waits for the re-sent requests", loading.isShowing());
        // Then it runs on until the dialog closes and the same try-again toast appears.
        waitForAnswer();
        assertEquals(tryAgain, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addressesAreListedEditedAndDeleted() {
        HomeActivity home = ashasAccount();
        click(home, R.id.addresscv);
        MyAddressActivity addresses = follow(MyAddressActivity.class);
        View first = row(addresses.findViewById(R.id.rvinmyaddress), 0);
        assertEquals("Recipent : Asha", text(first, R.id.addfname));
        assertEquals("Address : Flat 302, Lotus Residency, FC Road", text(first, R.id.fulladd));

        // Edit starts the form with FOR set to edit. opens() only returns that intent, so the test
        // launches the form from it.
        first.findViewById(R.id.editbtn).performClick();
        Intent edit = opens(SelectAddressActivity.class);
        assertEquals("edit", edit.getStringExtra("FOR"));
        SelectAddressActivity form = launch(SelectAddressActivity.class, edit);
        assertEquals("411001", ((TextView) form.findViewById(R.id.sapin)).getText().toString());
        type(form, R.id.saadd, "Flat 5, Rose Villa, JM Road");
        click(form, R.id.sasave);
        waitForToast("Edited Successfully");
        // Saving returns to the address list, and the list opened again must show the edited
        // street.
        addresses = follow(MyAddressActivity.class);
        first = row(addresses.findViewById(R.id.rvinmyaddress), 0);
        assertEquals("Address : Flat 5, Rose Villa, JM Road", text(first, R.id.fulladd));

        first.findViewById(R.id.deletebtn).performClick();
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        // Confirms the delete with the dialog's positive button.
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Delete Successfully");
        addresses = follow(MyAddressActivity.class);
        RecyclerView list = addresses.findViewById(R.id.rvinmyaddress);
        waitUntil(() -> list.getAdapter() != null);
        // The only address is gone, so the list's adapter holds no items.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void myOrdersOpensAndLogOutForgetsTheUser() {
        HomeActivity home = ashasAccount();
        click(home, R.id.myordercv);
        MyOrderActivity orders = follow(MyOrderActivity.class);
        // Only waits for the first order row, which shows that My Orders loaded.
        row(orders.findViewById(R.id.rvinmyorder), 0);

        // Seeds the address and cart-count preferences so the test can show that logging out
        // removes them.
        prefs("ADDRES").edit().putString("addres", "{\"address\":[]}").commit();
        prefs("CARTCOUNT").edit().putInt("cartcount", 2).commit();
        click(home, R.id.logoutcv);
        assertEquals("Log out Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("", stored().getUserId());
        assertFalse(prefs("ADDRES").contains("addres"));
        assertFalse(prefs("CARTCOUNT").contains("cartcount"));
        assertTrue(shown(home.findViewById(R.id.logoutuser)));
        // After logging out, the app opens HomeActivity again on the account tab, with N set to 4.
        assertEquals("4", opens(HomeActivity.class).getStringExtra("N"));
    }
}
