/*
 * Tests RechargeFragment's checks and its request flow for a user who has Rs.50. The user's number
 * comes either by typing or from a fake contacts provider through the picker. A successful request
 * must leave the recharge pending, move the rupees on screen, in the toolbar and on the server,
 * and block further requests. Invalid input must produce the matching snackbar and no confirm
 * dialog.
 */
package com.rensavo.fragment;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.rensavo.AppHarness;
import com.rensavo.R;
import com.rensavo.activity.MainActivity;
import com.rensavo.data.Constant;
import com.rensavo.data.DataBase;
import com.rensavo.lib.CallWebServices;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Recharge, opened from MainActivity's drawer by a user with Rs.50 earned through an ad reward. */
@RunWith(RobolectricTestRunner.class)
public class RechargeFragmentTest extends AppHarness {

    /**
     * Both main and screen are filled by openWithRs50, which every test calls first.
     */
    private MainActivity main;
    private View screen;
    private JSONObject me;

    /**
     * A 5000-coin ad reward gives Rs.50, at 100 coins to the rupee. The test waits until the local
     * DataBase shows "50", then opens recharge and captures the fragment's view in screen from
     * inside the wait.
     */
    private void openWithRs50() {
        me = signedInUser("rch");
        call("ad_refresh", "data", token(me), "reward", "5000 coins");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final DataBase db = new DataBase(app);
        waitFor("refresh_user", () -> db.get_userrs().equals("50"));
        main.open_screen(R.id.recharge);
        waitFor("recharge screen", () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag("recharge");
            return f != null && (screen = f.getView()) != null;
        });
    }

    private void type(String number, String amount) {
        ((EditText) screen.findViewById(R.id.recharge_mobilenumber)).setText(number);
        ((EditText) screen.findViewById(R.id.recharge_amount)).setText(amount);
    }

    /**
     * Each poll runs 100 ms of main-looper work before reading the snackbar, so a posted or
     * animated snackbar can appear.
     */
    private void expectSnack(final String msg) {
        waitFor("snackbar " + msg, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return msg.equals(snack(main.getWindow().getDecorView()));
        });
    }

    /** The phone's contacts as the picker and RechargeFragment read them: one contact with one number. */
    public static class Contacts extends ContentProvider {
        /**
         * Static, because Robolectric creates the provider itself. number is set before picking,
         * and phones keeps the last phone cursor so the test can check that it was closed.
         */
        static String number;
        static Cursor phones;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Phone lookups return columns contact_id and data1. There is a row only when the
            // selection is exactly "contact_id = 7", so a lookup for any other contact finds no
            // number.
            if (uri.getPath().startsWith("/data/phones")) {
                MatrixCursor phones = new MatrixCursor(new String[]{"contact_id", "data1"});
                if (selection.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = 7")) {
                    phones.addRow(new Object[]{7, number});
                }
                Contacts.phones = phones;
                return phones;
            }
            // Any other query returns one contact whose id is the last path segment, with
            // HAS_PHONE_NUMBER "1".
            MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            contact.addRow(new Object[]{uri.getLastPathSegment(), "1"});
            return contact;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Taps the contact icon, allows contacts in Dexter's permission step and picks the contact. */
    private void pickContact(String number) {
        Contacts.number = number;
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        screen.findViewById(R.id.iv_pick_number).performClick();
        allowInDexter(main, Manifest.permission.READ_CONTACTS);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // The picked contact Uri ends in 7, so the fragment's phone lookup matches the row above.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
    }

    @Test
    public void rechargeOfAPickedContactWithinTheLimitsLeavesItPendingAndTakesTheRupees() throws Exception {
        openWithRs50();
        // A number starting with 6 is used. It is offered as "+91 xxxxx xxxxx", and the field must
        // end up holding just the 10 digits.
        final String number = "6" + newPhone().substring(1);
        pickContact("+91 " + number.substring(0, 5) + " " + number.substring(5));
        assertEquals(number, ((EditText) screen.findViewById(R.id.recharge_mobilenumber)).getText().toString());
        ((EditText) screen.findViewById(R.id.recharge_amount)).setText("20");
        final Spinner operator = screen.findViewById(R.id.recharge_mobileoperator);
        // The operator spinner must move to position 4 for this number, and the server note later
        // shows the code JO.
        waitFor("operator of the number", () -> operator.getSelectedItemPosition() == 4);
        assertTrue("the contact's numbers are closed", Contacts.phones.isClosed());
        RechargeFragment f = (RechargeFragment) main.getSupportFragmentManager().findFragmentByTag("recharge");
        CallWebServices up = f.util.http;
        // The first confirmed request goes through a failing HTTP client and must show
        // No_internet. The real client is put back before the retry.
        f.util.http = downHttp();
        screen.findViewById(R.id.recharge_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        expectSnack(Constant.No_internet);
        f.util.http = up;
        screen.findViewById(R.id.recharge_btn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        final TextView label = screen.findViewById(R.id.txt_recharge_button);
        // Rs.50 minus the Rs.20 recharge leaves Rs.30 on screen, in the toolbar and on the server,
        // where the recharge status is "false".
        waitFor("pending label", () -> label.getText().toString().equals("Your Recharge request is pending.."));
        assertEquals("₹. 30", ((TextView) screen.findViewById(R.id.txt_rs)).getText().toString());
        waitFor("toolbar rupees", () -> "₹. 30".equals(MainActivity.menu.findItem(R.id.actionbar_money).getTitle().toString()));
        JSONObject held = call("refresh_user", "data", token(me)).getJSONObject("user_data");
        assertEquals("false", held.getString("recharge_status"));
        assertEquals("30", held.getString("user_rs"));
        // The newest type 2 entry from get_data must name the amount, the number and the operator
        // code.
        String note = call("get_data", "data", token(me), "cnt", "0", "type", "2").getJSONArray("data")
                .getJSONObject(0).getString("message");
        assertThat(note, containsString("Rs.20 for " + number + " (JO)"));

        // a pending request blocks the next, though Rs.30 are left: no confirm dialog
        android.app.Dialog success = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.recharge_btn).performClick();
        assertSame(success, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rechargeChecksNumberAmountLimitsAndBalanceInOrder() {
        // The cases show the order of checks: number before amount, the number's length even when
        // the amount is also bad, then the lower bound of 20, the upper bound of 100, and finally
        // the balance, since 60 exceeds the Rs.50 held.
        openWithRs50();
        String ok = newPhone();
        String[][] cases = { // each message differs from the one before, so a stale Snackbar can't pass
                {"", "", "Please enter valid number."},
                {ok, "", "Recharge amount is not valid."},
                {"98765", "5", "Please enter valid number."},
                {ok, "19", "Recharge start from 20"},
                {ok, "101", "Recharge amount to high."},
                {ok, "60", "Not enough balance for recharge."}};
        // No case may open a dialog, so the latest dialog must stay the one seen before the loop.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        for (String[] c : cases) {
            type(c[0], c[1]);
            screen.findViewById(R.id.recharge_btn).performClick();
            expectSnack(c[2]);
            assertSame("no confirm dialog", before, ShadowDialog.getLatestDialog());
        }
    }
}
