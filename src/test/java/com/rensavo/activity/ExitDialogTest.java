/*
 * Tests the exit dialog that back on the home screen opens. It covers the publisher's app list
 * fetched from the server replacement, the same rows when offline, an app whose picture fails, a
 * reply that is not an app list, and how backcustomlist packs apps two to a row. Every dialog case
 * starts from home, which signs a user in and fakes permission, storage and networks before the
 * activity is built. rows turns the dialog's list into comparable text.
 */
package com.rensavo.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rensavo.AppHarness;
import com.rensavo.R;
import com.rensavo.adapter.backcustomlist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ExitDialogTest extends AppHarness {

    /** What the rows show: a name appears only once its picture is stored. */
    private static String rows(MainActivity main) {
        // Each row is inflated afresh through getView with no view to reuse, so what it shows
        // reflects the adapter's current data.
        ListView list = main.dialog.findViewById(R.id.list);
        ListAdapter a = list.getAdapter();
        // The count leads the text, so three apps packed two to a row read as "2 rows".
        StringBuilder out = new StringBuilder(a.getCount() + " rows\n");
        for (int i = 0; i < a.getCount(); i++) {
            out.append(textsOf(a.getView(i, null, list)));
        }
        return out.toString();
    }

    /** Sets both networks as a phone reports them: type names (Robolectric leaves them null) and states. */
    private void networks(NetworkInfo.State wifi, NetworkInfo.State mobile) {
        // Type 0 is TYPE_MOBILE and 1 is TYPE_WIFI, so the arrays list mobile first even though
        // the parameters put wifi first.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        String[] names = {"MOBILE", "WIFI"};
        NetworkInfo.State[] states = {mobile, wifi};
        for (int type = 0; type < 2; type++) {
            NetworkInfo ni = ShadowNetworkInfo.newInstance(null, type, 0, true, states[type]);
            // The field is set by reflection because the shadow's factory has no argument for the
            // type name.
            ReflectionHelpers.setField(ni, "mTypeName", names[type]);
            shadowOf(cm).setNetworkInfo(type, ni);
        }
    }

    /** A signed-in user's home screen on a phone with storage to spare and the given networks. */
    private MainActivity home(NetworkInfo.State wifi, NetworkInfo.State mobile) {
        signedInUser("exit");
        // Permission, mounted state and 100000 free blocks are set before the activity is built,
        // so they hold from onCreate on.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        networks(wifi, mobile);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    @Test
    public void backOnHomeShowsPublisherAppsThenCachedWhenOffline() {
        // Wifi down and mobile up: one connected network is enough for the fetch.
        MainActivity main = home(NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED);
        // Three apps in two rows, the third alone in the second.
        String apps = "2 rows\nDaily Quotes\nStatus Maker\nShayari Book\n";

        main.onBackPressed();
        // themeAdapter stays null until the list is set, so it is tested before rows reads the
        // dialog.
        waitFor("app list with pictures", () -> main.themeAdapter != null && rows(main).equals(apps));

        main.dialog.dismiss();
        // With both networks down the rows are compared at once, with no wait, so they must come
        // from what the first fetch stored.
        networks(NetworkInfo.State.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        main.onBackPressed();
        assertEquals(apps, rows(main));
    }

    @Test
    public void withBothNetworksUpTheListIsFetchedPastAMissingPictureAndABadReplySaysSo() {
        MainActivity main = home(NetworkInfo.State.CONNECTED, NetworkInfo.State.CONNECTED);
        // Removing apps/2.png from the server's file map makes that one picture fail while the
        // list itself still loads.
        Map<String, byte[]> files = ReflectionHelpers.getField(server, "files");
        byte[] second = files.remove("apps/2.png");
        try {
            main.onBackPressed();
            // Two rows still hold all three apps, but the one without a picture shows no name.
            waitFor("the apps whose pictures came", () -> main.themeAdapter != null
                    && rows(main).equals("2 rows\nDaily Quotes\nShayari Book\n"));
        } finally {
            // The picture goes back in finally because the server is static and shared by later
            // tests.
            files.put("apps/2.png", second);
        }

        main.dialog.dismiss();
        // get_help.php answers with something other than an app list, which the dialog must report
        // as no connection.
        main.url = server.apiUrl() + "get_help.php";
        main.onBackPressed();
        waitFor("bad reply", () -> textsOf(main.dialog.getWindow().getDecorView()).contains("No Internet Connection"));
    }

    @Test
    public void rowsHoldTwoAppsAndTheOddLastOneAlone() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Rows are the app count halved and rounded up: 0 gives 0, 4 gives 2, 5 gives 3.
        assertEquals(0, new backcustomlist(a, new String[0], new String[0]).getCount());
        assertEquals(2, new backcustomlist(a, new String[]{"a", "b", "c", "d"}, new String[4]).getCount());
        backcustomlist five = new backcustomlist(a, new String[]{"a", "b", "c", "d", "e"}, new String[5]);
        assertEquals(3, five.getCount());
        TextView second = five.getView(2, null, null).findViewById(R.id.tvName2);
        // The fifth app, index 4, lands in tvName1 of row 2, and tvName2 of that row stays empty.
        assertEquals("e", ((TextView) five.getView(2, null, null).findViewById(R.id.tvName1)).getText().toString());
        assertEquals("", second.getText().toString());
    }
}
