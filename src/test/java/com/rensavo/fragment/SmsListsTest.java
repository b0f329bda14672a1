/*
 * Exercises the SMS list screens of a Robolectric-built MainActivity against SMS posted through
 * raw server calls: Daily New, My SMS, Add SMS, search and the push dialog, with likes, shares,
 * deletes, paging and ad placement. Helpers read the list fragment's private item list by
 * reflection and check that each ad item has the ad row type. They also find on-screen rows by SMS
 * text, call a list's load-more and refresh handlers directly, and catch the text handed to the
 * share chooser. Failure paths swap a fragment's or MainActivity's HTTP client for a failing one,
 * or clear the active network, then check that nothing local changed or that the change was rolled
 * back.
 */
package com.rensavo.fragment;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.NativeExpressAdView;
import com.rensavo.AppHarness;
import com.rensavo.R;
import com.rensavo.activity.MainActivity;
import com.rensavo.data.AdDataBase;
import com.rensavo.data.Constant;
import com.rensavo.data.DataBase;
import com.rensavo.data.rdata.Quotes;
import com.rensavo.lib.CallWebServices;
import com.rensavo.lib.EndlessRecyclerViewScrollListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Daily New, My SMS, Add SMS, like and share, search, and the paging and ad rules of the lists. */
@RunWith(RobolectricTestRunner.class)
public class SmsListsTest extends AppHarness {

    /**
     * The share link used in these tests; share waits until refresh_user has stored it, and every
     * expected share text ends with it.
     */
    private static final String LINK = "https://sms-earn.example/get";
    private MainActivity main;

    /**
     * Builds a fresh MainActivity with the given intent, which may be null, and settles pending
     * work before the test uses it.
     */
    private MainActivity start(Intent intent) {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return main;
    }

    private Fragment open(int id, String tag) {
        start(null).open_screen(id);
        settle();
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Stores the ad position and ad type before a list is built; in the assertions below, type 0
     * gives one ad at that position and type 1 repeats an ad every that many items.
     */
    private void adIndex(String index, String type) {
        AdDataBase ads = new AdDataBase(app);
        ads.set_adindex(index);
        ads.set_adindex_type(type);
    }

    /**
     * Posts n Love SMS with texts prefix1 to prefixn and returns them in posting order, so the
     * last entry is the newest.
     */
    private static List<String> post(JSONObject author, String prefix, int n) {
        List<String> texts = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            postSms(author, "Love", prefix + i);
            texts.add(prefix + i);
        }
        return texts;
    }

    /**
     * Reads the fragment's private mRecyclerViewItems list, which holds Quotes and ad views side
     * by side; a reflection failure becomes an IllegalStateException.
     */
    @SuppressWarnings("unchecked")
    private static List<Object> items(Fragment f) {
        try {
            Field field = f.getClass().getDeclaredField("mRecyclerViewItems");
            field.setAccessible(true);
            return (List<Object>) field.get(f);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Item positions holding an ad; each must also be an ad row for the adapter. */
    private static List<Integer> ads(Fragment f) {
        List<Integer> at = new ArrayList<>();
        RecyclerView.Adapter<?> adapter = ((RecyclerView) f.getView().findViewById(R.id.recyclerView)).getAdapter();
        for (int i = 0; i < items(f).size(); i++) {
            boolean ad = items(f).get(i) instanceof NativeExpressAdView;
            // Ad items must map to view type 1 and every other item to 0, so a mismatch fails with
            // its position.
            assertEquals("row type at " + i, ad ? 1 : 0, adapter.getItemViewType(i));
            if (ad) {
                at.add(i);
            }
        }
        return at;
    }

    /**
     * Returns the position of the first Quotes item with exactly this text, or -1; ad items are
     * skipped.
     */
    private static int indexOf(Fragment f, String text) {
        for (int i = 0; i < items(f).size(); i++) {
            if (items(f).get(i) instanceof Quotes && ((Quotes) items(f).get(i)).getQuote_content().equals(text)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches only the rows currently laid out in the RecyclerView, so a row scrolled off screen
     * fails the test.
     */
    private static View row(Fragment f, String text) {
        ViewGroup rv = f.getView().findViewById(R.id.recyclerView);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.txt_quote_content);
            if (t != null && t.getText().toString().equals(text)) {
                return rv.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The SMS texts of the rows on screen, top to bottom. */
    private static List<String> shown(Fragment f) {
        List<String> texts = new ArrayList<>();
        ViewGroup rv = f.getView().findViewById(R.id.recyclerView);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.txt_quote_content);
            // Ad rows have no quote text view and are left out.
            if (t != null) {
                texts.add(t.getText().toString());
            }
        }
        return texts;
    }

    private static String likes(View row) {
        return ((TextView) row.findViewById(R.id.txt_likes)).getText().toString();
    }

    /**
     * Reads the coin balance from a fresh refresh_user call, independent of the app's state.
     */
    private static String coins(JSONObject user) {
        return call("refresh_user", "data", token(user)).optJSONObject("user_data").optString("user_coin");
    }

    /** Taps share once refresh_user has saved the share link; returns the text handed to the chooser. */
    private String share(View button) {
        waitFor("share link", () -> LINK.equals(new DataBase(app).get_sharelink()));
        button.performClick();
        // Drains started activities until one is a chooser, passing over any others; the wrapped
        // ACTION_SEND intent carries the shared text.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CHOOSER.equals(i.getAction())) {
                Intent send = i.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SEND, send.getAction());
                return send.getStringExtra(Intent.EXTRA_TEXT);
            }
        }
        throw new AssertionError("nothing shared");
    }

    /** Asks a list for its next page as the scroll listener does and waits for the answer. */
    private static void more(Fragment f, EndlessRecyclerViewScrollListener l) {
        // Calling onLoadMore directly avoids depending on scroll layout; the bottom loading bar
        // going GONE marks the request as finished, whether it succeeded or failed.
        l.onLoadMore(0, 0, null);
        waitFor("page", () -> f.getView().findViewById(R.id.rl_bottom_loading).getVisibility() == View.GONE);
    }

    /**
     * SwipeRefreshLayout keeps its listener in the private mListener field; calling onRefresh on
     * it runs the fragment's refresh without a swipe gesture.
     */
    private static void refresh(Fragment f) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(f.getView().findViewById(R.id.swipeContainer))).onRefresh();
    }

    /**
     * Another author's 25 SMS fill more than one page, and opening Daily New clears both the live
     * count badge and the stored count.
     */
    @Test
    public void dailyNewSmsShowsNewestPagesOnScrollAndResetsLiveCount() {
        adIndex("8", "0");
        List<String> mine = post(newUser(uniqueName("daily"), newPhone(), ""), uniqueName("d") + "-", 25);
        signedInUser("reader");
        start(null);
        waitFor("live count", () -> MainActivity.livesms_count.getText().length() > 0);
        main.open_screen(R.id.live_sms);
        settle();
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("live_sms");
        waitFor("newest first", () -> textsOf(f.getView()).contains(mine.get(24)));
        assertEquals("", MainActivity.livesms_count.getText().toString());
        assertEquals("0", new DataBase(app).get_live_count());
        // With index 8 and type 0, there is one ad, at position 8.
        assertEquals(asList(8), ads(f));

        RecyclerView rv = f.getView().findViewById(R.id.recyclerView);
        // Scrolling to the last item triggers the scroll listener, which loads the page holding
        // the oldest SMS.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        waitFor("second page", () -> indexOf(f, mine.get(0)) > 0);
        rv.scrollToPosition(indexOf(f, mine.get(0)));
        settle();
        assertTrue(textsOf(rv).contains(mine.get(0)));
        // The second page adds no further ad under type 0.
        assertEquals(asList(8), ads(f));
    }

    /**
     * Three own SMS listed newest first give gone, stay, the ad at 2, then keep.
     */
    @Test
    public void mySmsDeletesOwnSmsAboveTheAdAndBlockedLabelOpensNotifications() {
        adIndex("2", "0");
        JSONObject me = signedInUser("mine");
        String keep = uniqueName("keep "), stay = uniqueName("stay "), gone = uniqueName("gone ");
        server.blockSms(postSms(me, "Funny", keep), "spam");
        postSms(me, "Love", stay);
        postSms(me, "Love", gone);
        Fragment f = open(R.id.my_sms, "my_sms");
        waitFor("my sms", () -> textsOf(f.getView()).contains(keep) && textsOf(f.getView()).contains(gone));
        assertEquals(asList(2), ads(f));
        // The blocked label stays hidden for an SMS the server has not blocked.
        assertEquals(View.GONE, row(f, gone).findViewById(R.id.txt_sms_block).getVisibility());

        row(f, gone).findViewById(R.id.delete_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> "SMS deleted successfully.".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        // After gone is removed, the ad shifts up to position 1 and still sits between stay and
        // keep; shown skips the ad row.
        assertEquals(asList(stay, keep), shown(f));
        assertEquals(asList(1), ads(f));
        // The server's answer to the same list request must no longer contain the deleted text.
        assertFalse(call("get_quotes", "data", token(me), "cnt", "0", "type", "4").toString().contains(gone));

        View label = row(f, keep).findViewById(R.id.txt_sms_block);
        assertEquals(View.VISIBLE, label.getVisibility());
        label.performClick();
        settle();
        // Tapping the block label moves to notifications, which show the admin's reason.
        waitFor("notifications", () -> screen(main).contains("blocked by the admin: spam"));
    }

    @Test
    public void addedSmsOpensMySmsShowingIt() {
        signedInUser("adder");
        View v = open(R.id.add_sms, "add_sms").getView();
        String text = uniqueName("added ");
        ((EditText) v.findViewById(R.id.ed_sms_content)).setText(text);
        ((Spinner) v.findViewById(R.id.sms_category)).setSelection(2);
        AddSmsFragment f = (AddSmsFragment) main.getSupportFragmentManager().findFragmentByTag("add_sms");
        CallWebServices up = f.util.http;
        f.util.http = downHttp();
        v.findViewById(R.id.post_layout).performClick();
        waitFor("not posted", () -> Constant.No_internet.equals(snack(main.getWindow().getDecorView())));
        f.util.http = up;
        v.findViewById(R.id.post_layout).performClick();
        // Success shows an AlertDialog whose positive button switches the screen to My SMS.
        waitFor("ok dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog ok = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your sms added successfully.", ((TextView) ok.findViewById(android.R.id.message)).getText().toString());
        ok.getButton(BUTTON_POSITIVE).performClick();
        settle();
        Fragment my = main.getSupportFragmentManager().findFragmentByTag("my_sms");
        // Rows show the text followed by a line break and the category in parentheses; spinner
        // position 2 is Funny here.
        waitFor("my sms", () -> textsOf(my.getView()).contains(text + "\n"));
        assertTrue(textsOf(my.getView()).contains("(Funny)"));
    }

    /**
     * A like updates the row at once and is rolled back when the server refuses it or cannot be
     * reached.
     */
    @Test
    public void likeFromRowRaisesCountAndAuthorCoinsOnceAndShareFollowsNameSetting() throws Exception {
        JSONObject me = signedInUser("liker");
        JSONObject author = newUser(uniqueName("author"), newPhone(), "");
        String own = uniqueName("own "), other = uniqueName("other "), pulled = uniqueName("pulled "), lost = uniqueName("lost ");
        String pulledId = postSms(author, "Love", pulled);
        postSms(author, "Love", lost);
        postSms(me, "Love", own);
        postSms(author, "Love", other);
        Fragment f = open(R.id.live_sms, "live_sms");
        waitFor("rows", () -> textsOf(f.getView()).contains(own));

        row(f, own).findViewById(R.id.like_layout).performClick();
        // Liking one's own SMS is refused with a message, and the count stays at 0.
        waitFor("own refused", () -> screen(main).contains(Constant.like_own_sms));
        assertEquals("0", likes(row(f, own)));
        row(f, other).findViewById(R.id.like_layout).performClick();
        // The count rises before the server answers; the author's coin balance then rises by one.
        assertEquals("1", likes(row(f, other)));
        waitFor("author paid", () -> "1".equals(coins(author)));
        row(f, other).findViewById(R.id.like_layout).performClick();
        waitFor("no unlike", () -> screen(main).contains("You can not unlike sms."));
        assertEquals("1", likes(row(f, other)));
        // A second tap is refused, and neither the count nor the coins change.
        assertEquals("1", coins(author));

        new DataBase(app).set_sharename("true");
        // With the show-name flag on, the shared text is the SMS, a dash joined to the author's
        // name, and the link; with the flag off, only " - " separates the SMS and the link.
        assertEquals(other + " -" + author.getString("user_name") + " " + LINK,
                share(row(f, other).findViewById(R.id.share_layout)));
        new DataBase(app).set_sharename("false");
        assertEquals(other + " - " + LINK, share(row(f, other).findViewById(R.id.share_layout)));

        server.blockSms(pulledId, "spam"); // the server refuses this like; for the last one it is down
        RecyclerView rv = f.getView().findViewById(R.id.recyclerView);
        // pulled and lost were posted first, so they sit lower in the list and must be scrolled
        // into view.
        rv.scrollToPosition(indexOf(f, pulled));
        waitFor("their rows", () -> textsOf(rv).contains(pulled) && textsOf(rv).contains(lost));
        for (String undone : asList(pulled, lost)) {
            if (undone.equals(lost)) {
                ((QuoteFragment) f).util.http = downHttp();
            }
            row(f, undone).findViewById(R.id.like_layout).performClick();
            // The count shows 1 at once, then falls back to 0, and the heart's filter is set back
            // to black.
            assertEquals("1", likes(row(f, undone)));
            waitFor("like undone", () -> "0".equals(likes(row(f, undone))));
            assertEquals(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP),
                    ((ImageView) row(f, undone).findViewById(R.id.heart_img)).getColorFilter());
        }
    }

    /**
     * Two deletes are confirmed before the main looper handles either answer; each answer must
     * remove the row it was sent for.
     */
    @Test
    public void twoDeletesConfirmedBeforeTheFirstAnswerRemoveTheirOwnRowsAndAnUnsentOneStays() {
        adIndex("8", "0");
        JSONObject me = signedInUser("twice");
        List<String> texts = post(me, uniqueName("t") + "-", 4);
        Fragment f = open(R.id.my_sms, "my_sms");
        // Four SMS and no ad, since the list never reaches ad index 8.
        waitFor("my sms", () -> items(f).size() == 4);
        // Rows are newest first, so texts 3 and 2 are the top two rows.
        for (String text : asList(texts.get(3), texts.get(2))) {
            row(f, text).findViewById(R.id.delete_layout).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
            long end = System.currentTimeMillis() + 5000;
            // Polls the server for up to 5 s until the deletion shows there, so the answer exists
            // before the next delete starts.
            while (call("get_quotes", "data", token(me), "cnt", "0", "type", "4").toString().contains(text)
                    && System.currentTimeMillis() < end) {
                Thread.yield();
            }
            try {
                Thread.sleep(300); // the answer reaches the main looper's queue; the looper is not run
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Only texts 1 and 0 may remain once the looper processes both queued answers.
        waitFor("both deleted", () -> shown(f).equals(asList(texts.get(1), texts.get(0))));

        ((QuoteFragment) f).util.http = downHttp();
        row(f, texts.get(1)).findViewById(R.id.delete_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        waitFor("not deleted", () -> Constant.No_internet.equals(snack(main.getWindow().getDecorView())));
        // A failed delete leaves the list unchanged.
        assertEquals(asList(texts.get(1), texts.get(0)), shown(f));
    }

    @Test
    public void pushDialogLikesAndShares() throws Exception {
        signedInUser("pushed");
        JSONObject author = newUser(uniqueName("pauthor"), newPhone(), "");
        String name = author.getString("user_name"), text = uniqueName("push ");
        // A push intent carrying the SMS fields makes MainActivity show that SMS in a dialog on
        // start.
        start(new Intent(app, MainActivity.class).putExtra("type", "push").putExtra("id", postSms(author, "Funny", text))
                .putExtra("category", "Funny").putExtra("profile", "").putExtra("likes", "0")
                .putExtra("user_name", name).putExtra("sms", text));
        Dialog d = null;
        // The dialog that holds a quote text view is the push dialog; any other dialog shown at
        // start is passed over.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.findViewById(R.id.txt_quote_content) != null) {
                d = shown;
            }
        }
        assertTrue(textsOf(d.getWindow().getDecorView()).contains(text));
        d.findViewById(R.id.like_layout).performClick();
        assertEquals("1", ((TextView) d.findViewById(R.id.txt_likes)).getText().toString());
        waitFor("author paid", () -> "1".equals(coins(author)));
        assertEquals(text + " -" + name + " " + LINK, share(d.findViewById(R.id.share_layout)));

        // This dialog sends through MainActivity's static util, so that client is replaced rather
        // than a fragment's.
        MainActivity.util.http = downHttp();
        TextView count = d.findViewById(R.id.txt_likes);
        d.findViewById(R.id.like_layout).performClick();
        assertEquals("2", count.getText().toString());
        // An unsent like raises the count to 2, and it is then rolled back to 1.
        waitFor("unsent like undone", () -> "1".equals(count.getText().toString()));
    }

    @Test
    public void searchByUserShowsTheirSmsOrNotFound() throws Exception {
        signedInUser("seeker");
        String name = uniqueName("findme");
        List<String> theirs = post(newUser(name, newPhone(), ""), uniqueName("s") + "-", 2);
        // Search opened from the navigation item shows a prompt until a query is submitted.
        start(null).onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.search));
        settle();
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("search");
        assertTrue(textsOf(f.getView()).contains("Search for user"));
        SearchView search = (SearchView) main.toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery(name, true);
        waitFor("found", () -> textsOf(f.getView()).contains(theirs.get(0)) && textsOf(f.getView()).contains(theirs.get(1)));
        // A name with no matching user replaces the earlier results with the not-found message.
        search.setQuery(uniqueName("nobody"), true);
        waitFor("not found", () -> textsOf(f.getView()).contains("Search result not found."));
        assertFalse(textsOf(f.getView()).contains(theirs.get(0)));
    }

    /**
     * 45 own SMS with index 8 and type 1 give pages of 20 with an ad every 8 items, and paging
     * stops after an empty page.
     */
    @Test
    public void quoteListPagesUntilAnEmptyPageRefreshRestartsAndAdsComeEveryItemsPerAd() throws Exception {
        adIndex("8", "1");
        post(signedInUser("pager"), uniqueName("p") + "-", 45);
        QuoteFragment f = (QuoteFragment) open(R.id.my_sms, "my_sms");
        // The first page holds 20 SMS plus ads at 8 and 16, which makes 22 items.
        waitFor("first page", () -> items(f).size() == 22);
        assertEquals(asList(8, 16), ads(f));
        List<?> listeners = ReflectionHelpers.getField(f.getView().findViewById(R.id.recyclerView), "mScrollListeners");
        // Exactly one scroll listener is attached, and it is the fragment's own.
        assertEquals(asList(f.scrollListener), listeners);

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, and then with a failing client, each page request fails and cnt
        // stays 0, so the same page is asked for again.
        shadowOf(cm).setActiveNetworkInfo(null);
        more(f, f.scrollListener);
        shadowOf(cm).setActiveNetworkInfo(online);
        CallWebServices up = f.util.http;
        f.util.http = downHttp();
        more(f, f.scrollListener);
        f.util.http = up;
        assertEquals("a page not had is asked for again", 0, f.cnt);
        more(f, f.scrollListener);
        // Page two brings the list to 40 SMS with ads at 8 through 40, which makes 45 items.
        assertEquals(asList(8, 16, 24, 32, 40), ads(f));
        more(f, f.scrollListener);
        // The third page adds the last 5 SMS: 45 SMS plus 6 ads makes 51 items.
        assertEquals(51, items(f).size());
        assertEquals(asList(8, 16, 24, 32, 40, 48), ads(f));
        more(f, f.scrollListener);
        assertEquals(3, f.cnt);
        more(f, f.scrollListener);
        assertEquals("an empty page stops paging", 3, f.cnt);
        assertEquals(51, items(f).size());

        // Refresh resets cnt to 0 and rebuilds the first page with its two ads instead of
        // appending.
        refresh(f);
        waitFor("refreshed", () -> !f.is_data_loading);
        assertEquals(0, f.cnt);
        assertEquals(22, items(f).size());
        assertEquals(asList(8, 16), ads(f));
    }

    /**
     * The searched user has 25 SMS, so the results come as pages of 20 and then 5, with one ad at
     * 8 under type 0.
     */
    @Test
    public void searchPagesUntilAnEmptyPageRefreshReplacesAndOneAdAtItemsPerAd() throws Exception {
        adIndex("8", "0");
        String name = uniqueName("many"), other = uniqueName("few");
        post(newUser(name, newPhone(), ""), uniqueName("q") + "-", 25);
        List<String> few = post(newUser(other, newPhone(), ""), uniqueName("o") + "-", 3);
        signedInUser("searcher");
        start(null).open_screen(R.id.search);
        settle();
        SearchFragment f = (SearchFragment) main.getSupportFragmentManager().findFragmentByTag("search");
        SearchView search = (SearchView) main.toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery(name, true);
        // 20 results plus the single ad at 8 give 21 items.
        waitFor("first page", () -> items(f).size() == 21);
        assertEquals(asList(8), ads(f));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        more(f, f.scrollListener);
        shadowOf(cm).setActiveNetworkInfo(online);
        more(f, f.scrollListener);
        // The second page adds the remaining 5 SMS, making 25 SMS plus one ad.
        assertEquals(26, items(f).size());
        more(f, f.scrollListener);
        // A third page comes back empty, and paging stops with cnt at 2.
        more(f, f.scrollListener);
        assertEquals("an empty page stops paging", 2, f.cnt);
        assertEquals(asList(8), ads(f));

        // Refresh replaces the results with the first page again rather than appending to them.
        refresh(f);
        waitFor("refreshed", () -> items(f).size() == 21);
        assertEquals(0, f.cnt);
        assertEquals(asList(8), ads(f));

        // A page request starts just before the new query; the new search must begin from its own
        // first page, showing only the other user's 3 SMS and no ad.
        more(f, f.scrollListener);
        search.setQuery(other, true);
        waitFor("second search from its first page", () -> textsOf(f.getView()).contains(few.get(0)));
        assertEquals(3, items(f).size());
    }
}
