/*
 * Tests the Notifications, Invite and Help screens opened from MainActivity's drawer. Server data
 * is set up first, through the API or by registering extra users, and then the lists, paging and
 * side effects are checked. start() must run before open(), because open() uses the MainActivity
 * it creates and waits on.
 */
package com.rensavo.fragment;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.rensavo.AppHarness;
import com.rensavo.R;
import com.rensavo.activity.MainActivity;
import com.rensavo.data.DataBase;
import com.rensavo.lib.CallWebServices;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Notifications, Invite and earn, Help, each opened from MainActivity's drawer. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest extends AppHarness {

    private MainActivity main;

    /** MainActivity of the signed-in user, once its start refresh has stored the user's data. */
    private void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final DataBase db = new DataBase(app);
        waitFor("refresh_user", () -> db.get_ref_text().length() > 0);
    }

    /**
     * Opens the drawer screen id, waits until the fragment with this tag exists and has a view,
     * and returns that view.
     */
    private View open(int id, final String tag) {
        main.open_screen(id);
        waitFor(tag, () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        });
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    @Test
    public void notificationsShowWhatOthersDidClearTheDotAndPage() throws Exception {
        JSONObject me = signedInUser("noti");
        String fan = uniqueName("fan");
        String fanToken = token(newUser(fan, newPhone(), ""));
        // 21 likes plus one follow give 22 notifications. With pages of 20, the first page holds
        // 20 and loading the next page appends 2, for 22.
        for (int i = 0; i < 21; i++) {
            call("like_quotes", "data", fanToken, "qdata", postSms(me, "Love", "Line " + i));
        }
        call("follow_unfollow", "data", fanToken, "view_user_name", me.getString("user_name"));
        start();
        assertEquals("dot for unseen notifications", View.VISIBLE, MainActivity.notification_count.getVisibility());

        final RecyclerView list = open(R.id.notifications, "notifications").findViewById(R.id.recyclerView);
        waitFor("first page", () -> list.getAdapter().getItemCount() == 20);
        assertThat(textsOf(list), containsString(fan + " started following you."));
        assertThat(textsOf(list), containsString(fan + " liked your SMS in Love."));
        // Opening the screen hides the unseen dot and sets the server's "noti" count to "0".
        assertEquals(View.GONE, MainActivity.notification_count.getVisibility());
        assertEquals("0", call("refresh_user", "data", token(me)).getJSONObject("user_data").getString("noti"));

        NotificationsFragment f = (NotificationsFragment) main.getSupportFragmentManager().findFragmentByTag("notifications");
        View bottom = f.getView().findViewById(R.id.rl_bottom_loading);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, a load-more request must not leave the bottom loader visible.
        // The previous network info is restored afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        f.scrollListener.onLoadMore(0, 0, null);
        shadowOf(cm).setActiveNetworkInfo(online);
        assertEquals("no loader left running offline", View.GONE, bottom.getVisibility());
        // Swaps in an HTTP client that always fails, so the page request fails and must hide the
        // loader. The real client is put back afterwards.
        CallWebServices up = f.util.http;
        f.util.http = downHttp();
        f.scrollListener.onLoadMore(0, 0, null);
        waitFor("failed page", () -> bottom.getVisibility() == View.GONE);
        f.util.http = up;
        // Scrolling to the last row of the first page triggers the real second page.
        list.scrollToPosition(19);
        waitFor("second page appended", () -> list.getAdapter().getItemCount() == 22);
    }

    @Test
    public void inviteListsTheFriendWhoUsedMyNumberAndSharesIt() throws Exception {
        JSONObject me = signedInUser("inv");
        String phone = me.getString("user_phnumber"), friend = uniqueName("pal");
        // 21 users register with my phone number as referral code, so after one more page the list
        // holds all 21. The friend is registered last.
        for (int i = 0; i < 20; i++) {
            newUser(uniqueName("early"), newPhone(), phone);
        }
        newUser(friend, newPhone(), phone);
        start();
        final View v = open(R.id.invite, "invite");
        waitFor("referral row", () -> textsOf(v).contains("Your " + phone + " referral code used by " + friend));
        InviteFragment f = (InviteFragment) main.getSupportFragmentManager().findFragmentByTag("invite");
        f.scrollListener.onLoadMore(0, 0, null);
        waitFor("second page", () -> f.recyclerView.getAdapter().getItemCount() == 21);
        assertEquals(phone, ((TextView) v.findViewById(R.id.ref_text1)).getText().toString());

        // Sharing starts a chooser. Its inner text is the server's ref_text with the phone number
        // appended directly after it.
        v.findViewById(R.id.share).performClick();
        Intent sent = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String refText = call("refresh_user", "data", token(me)).getJSONObject("user_data").getString("ref_text");
        assertEquals(refText + phone, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void helpShowsTheServersHtmlAsTextUnderItsTitle() {
        signedInUser("help");
        start();
        // Help is reached after opening settings. Its HTML from the server must show as plain
        // text, with no tags, under the title "Help".
        open(R.id.settings, "settings");
        final TextView text = open(R.id.help, "help").findViewById(R.id.txt_text);
        waitFor("help text", () -> text.getText().toString().contains("How it works"));
        assertFalse(text.getText().toString().contains("<"));
        assertEquals("Help", main.getTitle().toString());
    }
}
