/*
 * Drives the settings screen of a Robolectric-built MainActivity through its views and dialogs,
 * then checks the results in the local DataBase and, through raw server calls, on the server side.
 * The open helper builds the activity once per test and waits for the first refresh_user to fill
 * local data. It then switches screens and waits until the tagged fragment is visible. dialog and
 * login wrap the latest shown dialog and a raw login request. The tests cover saving the show-name
 * flag, categories and mobile number, the same actions against a failing HTTP client, and the
 * ordered checks of the change-password dialog.
 */
package com.rensavo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdActivity;
import com.rensavo.AppHarness;
import com.rensavo.R;
import com.rensavo.activity.ChangeMobile;
import com.rensavo.activity.MainActivity;
import com.rensavo.activity.UpdateProfile;
import com.rensavo.data.Constant;
import com.rensavo.data.DataBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Settings, opened from MainActivity's drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest extends AppHarness {

    /**
     * Built lazily by open and kept for the rest of the test, so a second open only switches
     * screens.
     */
    private MainActivity main;
    private DataBase db;

    /**
     * Returns the root view of the fragment registered under tag after open_screen(id), waiting
     * until that fragment is both found and visible so its view is in place.
     */
    private View open(int id, final String tag) {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            db = new DataBase(app);
            // A non-empty referral text shows the startup refresh_user answer has been stored, so
            // later assertions against db do not race that write.
            waitFor("refresh_user", () -> db.get_ref_text().length() > 0);
        }
        main.open_screen(id);
        waitFor(tag, () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.isVisible();
        });
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /**
     * Callers rely on the latest shown dialog being an AlertDialog, such as the categories list or
     * the password form.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Sends a login with the user's stored name and the given password and returns the raw answer;
     * the tests read ResponseCode and user_data from it.
     */
    private static JSONObject login(JSONObject user, String password) throws Exception {
        return call("login", "user_name", user.getString("user_name"), "user_password", password,
                "user_token", "", "device_type", "android", "device_id", "x");
    }

    /**
     * One signed-in user changes each setting, and the test checks that the app, the local
     * database and a fresh server login agree.
     */
    @Test
    public void settingsSaveShowNameAndCategoriesMoveTheNumberAndOpenProfile() throws Exception {
        JSONObject me = signedInUser("set");
        View v = open(R.id.settings, "settings");
        v.findViewById(R.id.cb_show_user_name).performClick();
        waitFor("show-name saved", () -> "Save Successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Sign-up leaves the name shown, so one click turns the flag off.
        assertFalse(db.get_sharename());

        v.findViewById(R.id.live_sms_layout).performClick();
        ListView items = dialog().getListView(); // all on after sign-up: turn Funny and Passion off
        // performItemClick on the adapter's own row views toggles the multi-choice items as a tap
        // would; the positive button then sends the whole set.
        for (int i : new int[]{2, 16}) {
            items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
        }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("categories saved", () -> "Notification setting updated.".equals(ShadowToast.getTextOfLatestToast()));
        Cursor local = db.get_snotification();
        local.moveToFirst();
        // The columns are joined so that one assertion shows all three flags; only Funny and
        // Passion were toggled, so Love stays on.
        assertEquals("false,false,true", local.getString(local.getColumnIndex("user_funny")) + ","
                + local.getString(local.getColumnIndex("user_passion")) + "," + local.getString(local.getColumnIndex("user_love")));

        v.findViewById(R.id.profile_update_layout).performClick();
        assertEquals(UpdateProfile.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // change mobile: the interstitial first, then ChangeMobile with the OTP sent to the new number
        v.findViewById(R.id.change_mobile_layout).performClick();
        // The first started intent is the interstitial; it is built and finished before the next
        // started intent is read as ChangeMobile.
        Robolectric.buildActivity(AdActivity.class, shadowOf(main).getNextStartedActivity()).setup().get().finish();
        Intent change = shadowOf(main).getNextStartedActivity();
        assertEquals(ChangeMobile.class.getName(), change.getComponent().getClassName());
        final Activity cm = Robolectric.buildActivity(ChangeMobile.class, change).setup().get();
        String number = newPhone();
        ((EditText) cm.findViewById(R.id.ed_current_number)).setText(me.getString("user_phnumber"));
        ((EditText) cm.findViewById(R.id.ed_new_number)).setText(number);
        cm.findViewById(R.id.btn_send_otp).performClick();
        // The OTP field appears only after the send request succeeds; lastOtp then reads the code
        // issued for the new number.
        waitFor("OTP field", () -> cm.findViewById(R.id.ll_otp).getVisibility() == View.VISIBLE);
        ((EditText) cm.findViewById(R.id.ed_otp)).setText(lastOtp(number));
        cm.findViewById(R.id.btn_confirm).performClick();
        waitFor("number changed", cm::isFinishing);
        // Both the stored mobile number and the invite screen's referral text must show the new
        // number.
        assertEquals(number, db.get_mobileno());
        View invite = open(R.id.invite, "invite");
        assertEquals(number, ((TextView) invite.findViewById(R.id.ref_text1)).getText().toString());

        // Logging in with the unchanged password shows that the server kept the new number, the
        // off show-name flag and the category flags.
        JSONObject held = login(me, "secret1").getJSONObject("user_data");
        assertEquals(number, held.getString("user_phnumber"));
        assertEquals("false", held.getString("user_sharename"));
        assertEquals("false,false,true", held.getString("user_funny") + "," + held.getString("user_passion") + ","
                + held.getString("user_love"));
    }

    /**
     * Each action here must leave local state as it was when its request fails.
     */
    @Test
    public void withTheServerDownShowNameAndCategoriesStayAsStoredAndAPasswordChangeSaysSo() {
        signedInUser("down");
        View v = open(R.id.settings, "settings");
        SettingsFragment f = (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag("settings");
        // Replacing the fragment's client makes the following requests from this fragment fail.
        f.util.http = downHttp();
        v.findViewById(R.id.change_password_layout).performClick();
        for (int id : new int[]{R.id.old_password, R.id.new_password, R.id.new_password_repeat}) {
            ((EditText) dialog().findViewById(id)).setText("secret9");
        }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A failed password request is reported through the No_internet snackbar.
        waitFor("password not changed", () -> Constant.No_internet.equals(snack(main.getWindow().getDecorView())));

        CheckBox box = v.findViewById(R.id.cb_show_user_name);
        box.performClick();
        // The fragment must undo the click once the request fails, so the box is checked again
        // after the progress dialog closes.
        waitFor("show-name not sent", () -> !f.util.lDialog.isShowing() && box.isChecked());
        assertTrue(db.get_sharename());

        v.findViewById(R.id.live_sms_layout).performClick();
        ListView items = dialog().getListView();
        items.performItemClick(items.getAdapter().getView(2, null, items), 2, 2);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("categories not sent", () -> !f.util.lDialog.isShowing());
        Cursor local = db.get_snotification();
        local.moveToFirst();
        // Funny was turned off in the dialog but not saved, so the local row still holds true.
        assertEquals("true", local.getString(local.getColumnIndex("user_funny")));
        local.close();
    }

    /**
     * The dialog validates its fields in a fixed order and stays open after each failure until a
     * valid change is sent.
     */
    @Test
    public void changePasswordChecksInOrderThenTheNewOneLogsIn() throws Exception {
        JSONObject me = signedInUser("pwd");
        open(R.id.settings, "settings").findViewById(R.id.change_password_layout).performClick();
        // Each row gives the old, new and repeated password, then the expected snackbar, or null
        // for the valid entry that ends the loop.
        String[][] cases = {
                {"", "", "", "Password must be at least 5 character long"},
                {"secret1", "", "x", "Please enter valid New Password "},
                {"secret1", "abcd", "", "Password must be at least 5 character long"},
                {"secret1", "abcde", "", "Please enter valid Confirm Password."},
                {"secret1", "abcde", "abcdf", "Confirm Password does not match with Password."},
                {"wrong1", "abcde", "abcde", "Old password is wrong."},
                {"secret1", "newpass1", "newpass1", null}};
        for (final String[] c : cases) {
            AlertDialog d = dialog();
            int[] ids = {R.id.old_password, R.id.new_password, R.id.new_password_repeat};
            for (int i = 0; i < 3; i++) {
                ((EditText) d.findViewById(ids[i])).setText(c[i]);
            }
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            if (c[3] != null) {
                waitFor("snackbar " + c[3], () -> {
                    // Advancing the main looper by 100 ms on each poll runs posted UI work, so the
                    // snackbar can appear.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    return c[3].equals(snack(main.getWindow().getDecorView())) && dialog().isShowing();
                });
            }
        }
        waitFor("password changed", () -> "New Password set successfully.".equals(ShadowToast.getTextOfLatestToast()));
        // ResponseCode 0 for the old password and 1 for the new one show that the server took the
        // change.
        assertEquals(0, login(me, "secret1").getInt("ResponseCode"));
        assertEquals(1, login(me, "newpass1").getInt("ResponseCode"));
    }
}
