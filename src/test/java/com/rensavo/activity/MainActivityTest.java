/*
 * Drives MainActivity against the server replacement, with users, posts and likes made through the
 * server's own calls. The first test seeds a referral, posts in two categories and a like, then
 * checks the tabs, the toolbar figures and which posts each tab's list holds. The second checks
 * the two answers that end or refuse a session at start: blocked and signed in elsewhere. Both
 * build the screen through start, which settles the looper so server answers have landed.
 */
package com.rensavo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.rensavo.AppHarness;
import com.rensavo.R;
import com.rensavo.data.DataBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The main screen, and the signed-in-elsewhere / blocked answers it rests on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {

    private MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return a;
    }

    @Test
    public void mainScreenShowsCategoryListsCoinsRupeesAndCounts() throws Exception {
        JSONObject inviter = newUser(uniqueName("inv"), newPhone(), "");
        // the referral gives 100 coins (Rs.1); a like then makes 101 on the server only
        JSONObject me = newUser(uniqueName("main"), newPhone(), inviter.getString("user_phnumber"));
        // Saving the user and the login state by hand gives the signed-in state that signedInUser
        // gives, but for a user who came with a referral.
        DataBase db = new DataBase(app);
        db.savedata(me);
        db.setloginstate("true");
        String mine = postSms(me, "Love", "mine " + uniqueName("m"));
        String love = uniqueName("love "), friend = uniqueName("friend ");
        db.set_lid(postSms(inviter, "Love", love));
        postSms(inviter, "Friendship", friend);
        // The saved user_data still says 100, so the wait for 101 below shows the toolbar takes
        // its coins from the server.
        call("like_quotes", "data", token(inviter), "qdata", mine);

        MainActivity a = start();
        TabLayout tabs = a.findViewById(R.id.tabs);
        // 17 tabs, with Broken Heart at index 3 and Passion last at index 16.
        assertEquals(17, tabs.getTabCount());
        assertEquals("Broken Heart", tabs.getTabAt(3).getText());
        assertEquals("Passion", tabs.getTabAt(16).getText());
        // toolbar_coins and livesms_count are static views read inside the wait, since they change
        // only when the server answers.
        waitFor("coins and live count", () -> "101".equals(MainActivity.toolbar_coins.getText().toString())
                && "1".equals(MainActivity.livesms_count.getText().toString()));
        // 101 coins shows as ₹. 1, so 100 coins make a rupee and the remaining coin is not shown.
        assertEquals("₹. 1", MainActivity.menu.findItem(R.id.actionbar_money).getTitle().toString());
        assertEquals(View.VISIBLE, MainActivity.notification_count.getVisibility());
        assertFalse("no update asked", ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // the pager holds the first tab (Love) and its neighbour (Friendship)
        List<Fragment> pages = a.getSupportFragmentManager().findFragmentByTag("home").getChildFragmentManager().getFragments();
        // Page 0 is Love and page 1 Friendship; each list loads on its own, so both are waited for
        // together.
        waitFor("tab lists", () -> textsOf(pages.get(0).getView()).contains(love)
                && textsOf(pages.get(1).getView()).contains(friend));
        // Each list holds only its own category; "(Love)" must not appear as a label on the
        // Friendship page.
        assertFalse(textsOf(pages.get(0).getView()).contains(friend));
        assertFalse(textsOf(pages.get(1).getView()).contains("(Love)"));
    }

    @Test
    public void blockedAnswerTellsUserAndSignedInElsewhereLogsOut() throws Exception {
        JSONObject blocked = signedInUser("blk");
        server.blockUser(blocked.getString("user_name"));
        start();
        // A blocked user only gets a toast: the login state stays true and no other screen starts.
        waitFor("blocked told", () -> "Your account has been blocked.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new DataBase(app).getloginstate());
        assertNull(shadowOf(app).getNextStartedActivity());

        JSONObject user = signedInUser("else");
        // Logging the same user in with another device_id and token, after this device saved its
        // session, leaves this device's session as the older one.
        call("login", "user_name", user.getString("user_name"), "user_password", "secret1", "user_token", "t2",
                "device_type", "android", "device_id", "other");
        MainActivity a = start();
        // The logout is waited for because it follows a server answer.
        waitFor("logged out", () -> !new DataBase(app).getloginstate());
        Intent first = shadowOf(a).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), first.getComponent().getClassName());
        // Only these two flags are masked and compared, so FirstActivity must replace the whole
        // task whatever other flags are set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                first.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertEquals("You are logged in on another device. Please login again.", ShadowToast.getTextOfLatestToast());
        // Logging out leaves the saved username empty.
        assertEquals("", new DataBase(app).get_username());
    }
}
