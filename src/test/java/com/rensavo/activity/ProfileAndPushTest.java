/*
 * Robolectric tests that drive the app's screens against the test server from AppHarness and check
 * both the UI and the server's stored state. They cover following another user from their profile,
 * opening one's own profile from the drawer header on to edit and recharge, saving a profile with
 * a gallery picture that is cropped, crediting a rewarded video, and turning push messages into
 * notifications whose tap intents open screens. Several tests repoint the static Util.Api_url at a
 * dead URL or a non-JSON page to force failure snackbars, then set it back. Helpers such as call,
 * newUser, signedInUser, waitFor and snack come from AppHarness.
 */
package com.rensavo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.reward.RewardItem;
import com.rensavo.AppHarness;
import com.rensavo.R;
import com.rensavo.data.Constant;
import com.rensavo.data.DataBase;
import com.rensavo.data.Sdata;
import com.rensavo.data.Util;
import com.rensavo.fragment.ProfileFragment;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ProfileAndPushTest extends AppHarness {

    /**
     * Controller of the MainActivity built by main(). Tests that need MainActivity to act on state
     * set by another screen, such as Sdata.open_recharge or an ad reward, cycle it through pause
     * and resume with this.
     */
    private ActivityController<MainActivity> mc;

    /**
     * Builds MainActivity through setup (create, start, resume) and calls settle() so its start-up
     * work has run before the test reads any view. The controller is kept in mc for later pause
     * and resume.
     */
    private MainActivity main() {
        mc = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return mc.get();
    }

    /**
     * Builds any activity with the given intent and runs it through setup. The controller is
     * dropped, so screens opened this way cannot be paused or resumed later.
     */
    private <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * Asks the server directly for the profile of name as seen by viewer. The "data" object holds
     * the viewer's follow flag ("1" when following) and the follower count, so UI results can be
     * checked against what the server stored.
     */
    private static JSONObject profileOn(JSONObject viewer, String name) throws Exception {
        return call("get_user_profile", "data", token(viewer), "view_user_name", name).getJSONObject("data");
    }

    @Test
    public void followFromAnotherUsersProfile() throws Exception {
        // a referral gives the author 100 coins, Rs.1
        String refCode = newUser(uniqueName("ref"), newPhone(), "").getString("user_phnumber");
        JSONObject author = newUser(uniqueName("Asha"), newPhone(), refCode);
        JSONObject me = signedInUser("ravi");
        String name = author.getString("user_name");
        // as a quote row opens it: lower-cased author name and picture path
        ProfileFragment p = open(ProfileFragment.class, new Intent(app, ProfileFragment.class)
                .putExtra("user_name", name.toLowerCase()).putExtra("user_profile", ""));
        TextView follow = p.findViewById(R.id.btn_follow), count = p.findViewById(R.id.txt_follower);
        // The check uses the author's registered spelling of the name, while the intent carries it
        // lower-cased.
        waitFor("profile", () -> screen(p).contains(name) && count.getText().toString().equals("0"));
        assertTrue(screen(p).contains("Gujarat"));
        assertEquals("100", ((TextView) p.findViewById(R.id.txt_usercoin)).getText().toString());
        assertEquals("1", ((TextView) p.findViewById(R.id.txt_userrs)).getText().toString());
        assertEquals("Follow", follow.getText().toString());
        // There is no edit item in the toolbar menu when the profile belongs to someone else.
        assertNull(((Toolbar) p.findViewById(R.id.toolbar)).getMenu().findItem(R.id.profile_edit));

        // Each click flips the state. The first click must show "Following" and a count of 1, both
        // on screen and on the server.
        follow.performClick();
        waitFor("following", () -> follow.getText().toString().equals("Following"));
        assertEquals("1", count.getText().toString());
        assertEquals("1", profileOn(me, name).getString("follow"));
        assertEquals("1", profileOn(me, name).getString("user_followers"));

        // The second click reverses it: label "Follow", count 0, and the server's follow flag back
        // to "0".
        follow.performClick();
        waitFor("unfollowed", () -> follow.getText().toString().equals("Follow"));
        assertEquals("0", count.getText().toString());
        assertEquals("0", profileOn(me, name).getString("follow"));

        // A fresh profile screen with the same intent but an unreachable API must report
        // Constant.No_internet in a snackbar.
        Util.Api_url = deadUrl();
        ProfileFragment down = open(ProfileFragment.class, p.getIntent());
        waitFor("profile not had", () -> Constant.No_internet.equals(snack(down.getWindow().getDecorView())));
    }

    @Test
    public void ownProfileFromDrawerHeaderEditsAndOpensRecharge() throws Exception {
        String name = signedInUser("Mira").getString("user_name");
        MainActivity main = main();
        // profileImage is a static view of MainActivity. Tapping it starts the profile for a
        // result, with non-null activity options for the picture transition.
        MainActivity.profileImage.performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("the picture moves into the profile", started.options);
        ProfileFragment p = open(ProfileFragment.class, started.intent);
        waitFor("own profile", () -> screen(p).contains(name));
        // On one's own profile the follow block is not shown.
        assertFalse(p.findViewById(R.id.ll_follow).isShown());

        // Runs the main looper's work due within 100 ms before the edit action is triggered. The
        // action is only expected to succeed after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(((Toolbar) p.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.profile_edit, 0));
        assertEquals(UpdateProfile.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());

        // Tapping the rupee card sets Sdata.open_recharge and finishes the profile within 400 ms.
        // Resuming MainActivity afterwards must open the "recharge" fragment and clear the flag.
        p.findViewById(R.id.cv_rs).performClick();
        assertTrue(Sdata.open_recharge);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(p.isFinishing());
        mc.pause().resume();
        waitFor("recharge screen", () -> main.getSupportFragmentManager().findFragmentByTag("recharge") != null);
        assertFalse(Sdata.open_recharge);
    }

    @Test
    public void updateProfileUploadsCroppedPictureAndDrawerFollows() throws Exception {
        JSONObject me = signedInUser("neha");
        main();
        UpdateProfile up = open(UpdateProfile.class, new Intent(app, UpdateProfile.class));
        Gallery.picture = new File(app.getCacheDir(), "picked.png"); // not there yet: the first crop fails
        Robolectric.setupContentProvider(Gallery.class, "media");

        // Adding a picture first asks for storage permission through Dexter, then shows a list
        // dialog whose item 1 is the gallery choice, spelled as the app spells it.
        up.findViewById(R.id.add_new_pic_layout).performClick();
        allowInDexter(up, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("From Gallary", choices.getAdapter().getItem(1));
        choices.performItemClick(null, 1, 1);
        // Answers the gallery pick with the fake content Uri. UpdateProfile then starts the crop
        // activity for a result.
        shadowOf(up).receiveResult(shadowOf(up).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Intent cropping = shadowOf(up).getNextStartedActivityForResult().intent;
        // The test runs CropImageActivity itself on the crop intent and hands its result back.
        // This first run fails because the file does not exist yet, and the failure must surface
        // as a snackbar.
        Activity bad = open(CropImageActivity.class, cropping);
        shadowOf(up).receiveResult(cropping, shadowOf(bad).getResultCode(), shadowOf(bad).getResultIntent());
        waitFor("crop error", () -> snack(up.getWindow().getDecorView()) != null);
        // Once a real 300x200 PNG is written, the same crop intent succeeds.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", Gallery.picture);
        Activity crop = open(CropImageActivity.class, cropping);
        assertEquals("the picked picture is cropped", Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(up).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        // Sets a new name and picks the MH entry by its index in Util.States_code, so the spinner
        // position matches the state code list.
        String name = uniqueName("Neha");
        ((EditText) up.findViewById(R.id.ed_username)).setText(name);
        ((Spinner) up.findViewById(R.id.android_material_design_spinner))
                .setSelection(Arrays.asList(Util.States_code).indexOf("MH"));
        // Three saves in a row: the dead URL gives No_internet, the non-JSON page gives
        // Constant.oooops, and the real server updates the static drawer-header name.
        Util.Api_url = deadUrl();
        shadowOf(up).clickMenuItem(R.id.profile_save);
        waitFor("not saved", () -> Constant.No_internet.equals(snack(up.getWindow().getDecorView())));
        Util.Api_url = Util.Api_url1; // a page that is no JSON answer
        shadowOf(up).clickMenuItem(R.id.profile_save);
        waitFor("bad answer", () -> Constant.oooops.equals(snack(up.getWindow().getDecorView())));
        Util.Api_url = server.apiUrl();
        shadowOf(up).clickMenuItem(R.id.profile_save);
        waitFor("drawer header name", () -> MainActivity.user_name.getText().toString().equals(name));

        // The server must hold the state's full name and the new picture path, and the local
        // DataBase must store the same path.
        JSONObject held = profileOn(me, name);
        assertEquals("Maharashtra", held.getString("user_state_full"));
        assertEquals(held.getString("user_profile"), new DataBase(app).get_userprofile());
        // The uploaded picture is read back from the server. The 300x200 source comes back as
        // 200x200, so the crop made it square on the shorter side.
        BufferedImage served = ImageIO.read(new URL(Util.Api_url1 + held.getString("user_profile")));
        assertEquals(200, served.getWidth());
        assertEquals(200, served.getHeight());
    }

    /** A gallery that hands its picture out as a content:// Uri. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the test can choose the file before the provider is queried.
         * ParcelFileDescriptor.open throws FileNotFoundException while the file is absent, and
         * that is what makes the first crop fail.
         */
        static File picture;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Only openFile and getType (PNG) serve the picture. The remaining overrides do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void rewardedVideoCreditsOnceThenOpensChosenScreen() throws Exception {
        JSONObject me = signedInUser("kiran");
        MainActivity main = main();
        // Choosing live SMS from the drawer must first start the AdMob AdActivity.
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.live_sms));
        Intent ad = shadowOf(main).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), ad.getComponent().getClassName());
        // After the ad closes and MainActivity resumes, the toolbar must show 10 coins and the
        // live_sms fragment must be open.
        open(AdActivity.class, ad).finish();
        mc.pause().resume();
        waitFor("coins credited", () -> MainActivity.toolbar_coins.getText().toString().equals("10")
                && main.getSupportFragmentManager().findFragmentByTag("live_sms") != null);

        // A second reward callback of 10 coins must leave the server balance at 10, so the reward
        // is credited only once.
        main.onRewarded(new RewardItem(10, "coins"));
        settle();
        assertEquals("10", call("refresh_user", "data", token(me)).getJSONObject("user_data").getString("user_coin"));
    }

    /**
     * Builds the FCM receive broadcast with a fixed title, body and sent time, then adds kv as
     * key/value pairs. kv must have even length, or kv[k + 1] throws. Idling the main looper lets
     * the receiver run and post its notification.
     */
    private void push(String type, String... kv) {
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type)
                .putExtra("gcm.notification.title", "asha").putExtra("gcm.notification.body", "Good morning friends")
                .putExtra("google.sent_time", "1");
        for (int k = 0; k < kv.length; k += 2) {
            i.putExtra(kv[k], kv[k + 1]);
        }
        app.sendOrderedBroadcast(i, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the intent inside the content PendingIntent of the notification posted with id 0. Each
     * push that posts one replaces the previous one under that id.
     */
    private Intent opened() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        return shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
    }

    @Test
    public void pushTypeOneOpensSmsDialog() {
        signedInUser("lata");
        push("1", "sid", "7", "category", "Love", "profile", "", "likes", "3");
        // Opening MainActivity with the notification's intent must show a dialog whose texts
        // appear in this order: sender, category, body, likes.
        open(MainActivity.class, opened());
        StringBuilder shown = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            shown.append(textsOf(d.getWindow().getDecorView()));
        }
        assertTrue(shown.toString(), shown.toString().contains("asha\nLove\nGood morning friends\n3"));
    }

    @Test
    public void pushWhenLoggedOutAndOtherTypes() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // With no signed-in user, a type 1 push posts no notification.
        push("1", "sid", "7");
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // Type 5 pushes still post while logged out. The remaining notification must open
        // ProfileFragment for the latest push's user.
        push("5", "user_name", "asha", "user_profile", "");
        push("5", "user_name", "ravi", "user_profile", "");
        assertEquals(ProfileFragment.class.getName(), opened().getComponent().getClassName());
        assertEquals("the second push's profile", "ravi", opened().getStringExtra("user_name"));
        // A type 2 push opens MainActivity. After all three pushes only one notification exists,
        // because each post reuses id 0.
        push("2");
        assertEquals(MainActivity.class.getName(), opened().getComponent().getClassName());
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }
}
