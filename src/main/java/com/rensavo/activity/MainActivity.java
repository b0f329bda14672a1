/*
 * Runs the app's main screen: a navigation drawer, a toolbar showing money and coins, and one
 * content frame that open_screen fills with one fragment at a time. Static fields hold the
 * activity, a Util helper and several views, so static helpers can refresh balances, counters and
 * the profile from server callbacks. onCreate starts check_update(true), which on success runs
 * refresh_user(true), which runs refresh_live_count and then check_update(false). Some drawer
 * items show an ad first and keep their target in goto_id, so onResume can open it through GOTO
 * afterwards. The exit dialog also lists apps fetched as JSON, downloading each icon in turn to
 * external storage and caching rows in bmpDataBase, or shows the cached rows when Wi-Fi and mobile
 * are both down.
 */
package com.rensavo.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.rensavo.R;
import com.rensavo.adapter.backcustomlist;
import com.rensavo.bmpDataBase;
import com.rensavo.data.Sdata;
import com.rensavo.data.Util;
import com.rensavo.fragment.AddSmsFragment;
import com.rensavo.fragment.Help_Fragment;
import com.rensavo.fragment.HomeFragment;
import com.rensavo.fragment.InviteFragment;
import com.rensavo.fragment.NotificationsFragment;
import com.rensavo.fragment.ProfileFragment;
import com.rensavo.fragment.QuoteFragment;
import com.rensavo.fragment.RechargeFragment;
import com.rensavo.fragment.SearchFragment;
import com.rensavo.fragment.SettingsFragment;
import com.rensavo.lib.bmpServiceHandler;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements drawer item selection and the rewarded-video callbacks itself, so onCreate registers
 * both listeners with this.
 */
public class MainActivity extends AppCompatActivity
        implements
        NavigationView.OnNavigationItemSelectedListener,
        RewardedVideoAdListener {
    /**
     * Options menu captured in onCreateOptionsMenu; it is null until then, which update_rs checks
     * before touching the money item.
     */
    public static Menu menu;
    /**
     * Created in onCreate before anything else reads it; it supplies the database, HTTP client,
     * loading dialog, snackbars and event logging that every static helper here uses.
     */
    public static Util util;
    /**
     * Set to this in onCreate so static helpers and server callbacks can find views, start
     * activities and show dialogs without holding an instance.
     */
    public static Activity activity;
    /**
     * Action view of the Notifications drawer item; initializeNotificationDrawer shows or hides
     * it.
     */
    public static ImageView notification_count;
    /**
     * Action view of the Daily New SMS drawer item; initializeCountDrawer writes the stored live
     * count into it.
     */
    public static TextView livesms_count;
    /**
     * Drawer layout assigned in onCreate; other methods here look the drawer up again by id
     * instead of reading this field.
     */
    public static DrawerLayout drawer;
    /**
     * Drawer header avatar; update_profile loads the image into it and sets its click handler.
     */
    public static CircleImageView profileImage;
    public static TextView user_name;
    /**
     * Coin balance text in the toolbar; update_rs rewrites it after each successful user refresh.
     */
    public static TextView toolbar_coins;
    /**
     * Local cache of app list rows; a new instance is created each time the exit dialog opens.
     */
    bmpDataBase dataBase;
    /**
     * Parallel arrays filled by ThemeFetchTask, one slot per JSON entry and read by index cnt
     * during icon downloads; appNames is set to null when parsing fails.
     */
    String[] id;
    String[] appNames, appImages, appLinks;
    /**
     * Directory on external storage where icons are written as the app name plus .png; set in
     * exit_dialog.
     */
    String themeDir;
    String url = Util.App_list_url;
    JSONArray imageObjects = null;
    /**
     * themeTotal is the entry count from the last fetch; cnt is the index of the next icon to
     * download.
     */
    int themeTotal, cnt = 0;
    /**
     * The exit dialog, its message text and its list; the icon tasks keep updating them after the
     * dialog has opened.
     */
    Dialog dialog;
    TextView txt;
    ListView themeListView;
    Button toStartButton;
    public NavigationView navigationView;
    /**
     * Adapter over app names and links; null until the list is first built, which themedownload
     * checks before notifying it.
     */
    backcustomlist themeAdapter = null;
    public LinearLayout ll_toolbar_coins;
    /**
     * Replaced after each close, so a fresh interstitial is loading for the next gated drawer tap.
     */
    InterstitialAd mInterstitialAd;
    RewardedVideoAd mAd;
    public Toolbar toolbar;
    /**
     * Lets only the first reward in this activity's lifetime go through util.refresh; the toast
     * still shows every time.
     */
    boolean ad_flag = true;
    /**
     * Drawer item to open once an ad closes and onResume runs; -1 means nothing is pending. Its
     * default 0 matches no branch in open_screen, so the first GOTO opens nothing and only sets
     * -1.
     */
    int goto_id;

    /**
     * A pending recharge request in Sdata.open_recharge wins and is cleared so it fires once;
     * otherwise any screen deferred by an ad is opened.
     */
    @Override
    protected void onResume() {
        if (Sdata.open_recharge) {
            Sdata.open_recharge = false;
            open_screen(R.id.recharge);
        } else {
            GOTO();
        }
        super.onResume();
    }

    /**
     * Shows one SMS in a dialog with profile, share and like actions; onCreate calls it with the
     * extras of a push intent. The dialog closes after a profile tap but stays open after share
     * and like.
     */
    private void show_sms_dialog(String id,
                                 String category,
                                 final String profile,
                                 String likes,
                                 final String user_name,
                                 final String sms) {

        View dialogView = LayoutInflater.from(MainActivity.this)
                .inflate(R.layout.dialog_sms, null);

        ImageView heart_img = (ImageView) dialogView.findViewById(R.id.heart_img);
        TextView txt_user_name = (TextView) dialogView.findViewById(R.id.user_name);
        TextView category_name = (TextView) dialogView.findViewById(R.id.sms_category);
        TextView txt_quote_content = (TextView) dialogView.findViewById(R.id.txt_quote_content);
        TextView txt_likes = (TextView) dialogView.findViewById(R.id.txt_likes);
        LinearLayout like_layout = (LinearLayout) dialogView.findViewById(R.id.like_layout);
        LinearLayout share_layout = (LinearLayout) dialogView.findViewById(R.id.share_layout);
        CircleImageView profileImage = (CircleImageView) dialogView.findViewById(R.id.user_icon);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setView(dialogView);
        // show() both creates and displays the dialog; the returned handle lets the profile
        // listener dismiss it.
        final AlertDialog show = builder.show();

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Gives the tapped avatar the shared transition name so it animates into the
                // profile screen.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this, profileImage, getString(R.string.transition_name));
                int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                // startActivity with an options Bundle exists from Jelly Bean on, so older devices
                // skip opening the profile but still close the dialog.
                if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                    MainActivity.this.startActivity(new Intent(MainActivity.this, ProfileFragment.class).putExtra("user_name", user_name.toLowerCase()).putExtra("user_profile", profile), options.toBundle());
                }

                show.dismiss();
            }
        });

        share_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String username = "";

                // The author's name is added only when the stored share-name setting is on.
                if (util.dataBase.get_sharename()) {
                    username = user_name;
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // Example: with the setting off the text reads the SMS, then " - ", then the share
                // link; with it on, the name follows the dash with no space before the link's
                // space.
                String shareBody = sms + " -" + username + " " + util.dataBase.get_sharelink();
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
            }
        });

        like_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A like first shows the rewarded video if one is ready; the like request goes
                // ahead either way.
                if (mAd.isLoaded()) {
                    mAd.show();
                }

                heart_img.setImageResource(R.drawable.ic_favorite_black_24dp);
                heart_img.setColorFilter(Color.parseColor("#F44336"));
                // Optimistic update: the count rises before the server replies, e.g. "12" becomes
                // "13", and both error paths below take it back to "12".
                txt_likes.setText("" + (Integer.parseInt(String.valueOf(txt_likes.getText())) + 1));
                HashMap<String, String> data = new HashMap<>();
                // Sends the stored user data and this SMS's id, which is the method parameter and
                // not the id array field.
                data.put("data", util.dataBase.getusertdata());
                data.put("qdata", id);
                util.http.like_quotes(data, new Callback<Response>() {
                    @Override
                    public void success(Response response, Response response2) {
                        util.lDialog.hide();
                        // Code 1 means the like was accepted; refresh_user(false) then reloads
                        // balances without a loading dialog.
                        if (util.getjosnResponseCode(response) == 1) {
                            refresh_user(false);
                        } else {
                            // Rejected like: undo the optimistic increment and show the server's
                            // message.
                            txt_likes.setText("" + (Integer.parseInt(String.valueOf(txt_likes.getText())) - 1));
                            util.show_snak(findViewById(R.id.CoordinatorLayout), util.getjosnResponseMessage(response));
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A network failure also undoes the increment, with no message.
                        txt_likes.setText("" + (Integer.parseInt(String.valueOf(txt_likes.getText())) - 1));
                    }
                });

            }
        });

        // The text fields are filled after the dialog is shown; the views are already inflated, so
        // the content appears on the open dialog.
        category_name.setText(category);
        txt_user_name.setText(user_name);
        txt_quote_content.setText(sms);
        txt_likes.setText(likes);

        // The profile path is appended to util.Api_url1; the placeholder shows while loading and
        // stays if the load fails.
        Picasso.with(MainActivity.this)
                .load(util.Api_url1 + profile)
                .placeholder(R.drawable.temp_user)
                .error(R.drawable.temp_user)
                .into(profileImage);
    }

    /**
     * Builds util first because every later step reads it, then sets up ads, the push dialog,
     * toolbar coins, the Home screen, the drawer and its header, and finally starts the update
     * check that leads into the user refresh.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Logs an analytics event for each start of this activity.
        Answers.getInstance().logCustom(new CustomEvent("App Start"));
        util = new Util(this);
        activity = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Starts loading both ad types now so one can be ready by the time a gated drawer item is
        // tapped.
        requestNewInterstitial_admob();
        mAd = MobileAds.getRewardedVideoAdInstance(this);
        mAd.setRewardedVideoAdListener(this);
        loadad();

        // Launched from a push notification of type "push": the extras carry the SMS fields and
        // the dialog opens over the main screen.
        if (getIntent().getStringExtra("type") != null) {

            if (getIntent().getStringExtra("type").compareTo("push") == 0) {
                show_sms_dialog(getIntent().getStringExtra("id"), getIntent().getStringExtra("category"), getIntent().getStringExtra("profile"), getIntent().getStringExtra("likes"), getIntent().getStringExtra("user_name"), getIntent().getStringExtra("sms"));
            }
        }

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        toolbar_coins = (TextView) findViewById(R.id.toolbar_coins);
        ImageView iv_vector = (ImageView) findViewById(R.id.iv_vector);
        iv_vector.setColorFilter(Color.parseColor("#F44336"));
        // Shows the last stored coin balance until refresh_user brings a newer one.
        toolbar_coins.setText(util.dataBase.get_user_coin());

        ll_toolbar_coins = (LinearLayout) findViewById(R.id.ll_toolbar_coins);
        ll_toolbar_coins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                open_screen(R.id.recharge);

            }
        });

        // The first screen is Home, tagged "home" so onBackPressed can tell whether it is showing.
        HomeFragment homeFragment = new HomeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("name", "Home");
        homeFragment.setArguments(bundle);
        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.frame_container, homeFragment, "home");
        mFragmentTransaction.commit();

        // This local looks up the same layout as the static drawer field set above.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's navigation icon; syncState sets the icon for
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Both counters are action views on their menu items, so they are read from the navigation
        // menu rather than found in the layout.
        livesms_count = (TextView) navigationView.getMenu().findItem(R.id.live_sms).getActionView();

        notification_count = (ImageView) navigationView.getMenu().findItem(R.id.notifications).getActionView();

        // Header views must be assigned before update_profile runs below, since it writes into
        // them.
        View header = navigationView.getHeaderView(0);
        profileImage = (CircleImageView) header.findViewById(R.id.profile_image);
        user_name = (TextView) header.findViewById(R.id.txt_username);

        // check_update(true) leads to refresh_user(true) when the server accepts this build.
        update_profile();
        check_update(true);
    }

    /**
     * Shows the stored live SMS count beside its drawer item, or blanks it when the count is "0"
     * or only whitespace; e.g. "7" shows 7 and "" shows nothing.
     */
    public static void initializeCountDrawer() {
        livesms_count.setGravity(Gravity.CENTER_VERTICAL);
        livesms_count.setTypeface(null, Typeface.BOLD);
        if (util.dataBase.get_live_count().compareTo("0") != 0 && util.dataBase.get_live_count().trim().length() > 0) {
            livesms_count.setText("" + util.dataBase.get_live_count());
        } else {
            livesms_count.setText("");
        }
    }

    /**
     * The dot is visible only for a stored count that is neither "0" nor blank; the number itself
     * is not shown.
     */
    public static void initializeNotificationDrawer() {
        if (util.dataBase.get_noti().compareTo("0") != 0 && util.dataBase.get_noti().trim().length() > 0) {
            notification_count.setVisibility(View.VISIBLE);
        } else {
            notification_count.setVisibility(View.GONE);
        }
    }

    /**
     * An open drawer is closed first. With Home visible, back asks whether to exit; from any other
     * screen it puts a new Home in the frame, since the transactions here are never added to the
     * back stack.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

            HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("home");

            if (homeFragment != null && homeFragment.isVisible()) {
                exit_dialog();
            } else {

                HomeFragment mFragment = new HomeFragment();
                Bundle bundle = new Bundle();
                bundle.putString("name", "Home");
                mFragment.setArguments(bundle);
                FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                mFragmentTransaction.replace(R.id.frame_container, mFragment, "home");
                mFragmentTransaction.commit();

            }
        }
    }


    /**
     * Keeps the inflated menu in the static field so update_rs can retitle the money item later,
     * and fills it at once from stored data.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main_menu, menu);
        this.menu = menu;
        update_rs();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the money item is handled; every item returns true, so no further handling runs.
        if (item.getItemId() == R.id.actionbar_money) {
            util.event("Toolbar Recharge");
            open_screen(R.id.recharge);
        }

        return true;

    }

    /**
     * Swaps the content frame to the screen for a drawer item id. Each branch logs an event; if
     * the fragment with that branch's tag is already visible it only re-checks the drawer item,
     * otherwise it posts the replacement to the main thread's queue and checks the item at once.
     * An id that no branch matches does nothing.
     */
    public void open_screen(int id) {

        if (id == R.id.live_sms) {
            util.event("Daily New SMS");
            QuoteFragment quoteFragment = (QuoteFragment) getSupportFragmentManager().findFragmentByTag("live_sms");
            if (quoteFragment != null && quoteFragment.isVisible()) {
                navigationView.setCheckedItem(id);
            } else {
                // Posted rather than run inline, so the transaction commits after the current
                // click or lifecycle callback has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {

                        QuoteFragment mFragment = new QuoteFragment();
                        Bundle bundle = new Bundle();
                        // QuoteFragment gets type "3" and an empty cname here; the My SMS branch
                        // below passes type "4".
                        bundle.putString("type", "3");
                        bundle.putString("name", "Daily New SMS");
                        bundle.putString("cname", "");
                        mFragment.setArguments(bundle);
                        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                        // Pairs the toolbar with its transition name for a shared-element
                        // transition into the new fragment.
                        mFragmentTransaction.addSharedElement(toolbar, getString(R.string.toolbar_transition_name));
                        // The tag given here is the one findFragmentByTag checks above to avoid
                        // replacing a visible screen with a copy.
                        mFragmentTransaction.replace(R.id.frame_container, mFragment, "live_sms");
                        mFragmentTransaction.commit();

                    }
                });
                navigationView.setCheckedItem(id);
            }
        } else if (id == R.id.my_sms) {
            util.event("My sms");
            QuoteFragment quoteFragment = (QuoteFragment) getSupportFragmentManager().findFragmentByTag("my_sms");
            if (quoteFragment != null && quoteFragment.isVisible()) {
                navigationView.setCheckedItem(id);
            } else {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {

                        QuoteFragment mFragment = new QuoteFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "4");
                        bundle.putString("name", "My SMS");
                        bundle.putString("cname", "");
                        mFragment.setArguments(bundle);
                        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                        mFragmentTransaction.addSharedElement(toolbar, getString(R.string.toolbar_transition_name));
                        mFragmentTransaction.replace(R.id.frame_container, mFragment, "my_sms");
                        mFragmentTransaction.commit();

                    }
                });
                navigationView.setCheckedItem(id);
            }
        } else if (id == R.id.add_sms) {
            util.event("Add sms");
            AddSmsFragment addSmsFragment = (AddSmsFragment) getSupportFragmentManager().findFragmentByTag("add_sms");
            if (addSmsFragment != null && addSmsFragment.isVisible()) {
                navigationView.setCheckedItem(id);
            } else {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        AddSmsFragment mFragment = new AddSmsFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("name", "Add SMS");
                        mFragment.setArguments(bundle);
                        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                        mFragmentTransaction.addSharedElement(toolbar, getString(R.string.toolbar_transition_name));
                        mFragmentTransaction.replace(R.id.frame_container, mFragment, "add_sms");
                        mFragmentTransaction.commit();
                    }
                });
                navigationView.setCheckedItem(id);
            }
        } else if (id == R.id.recharge) {
            util.event("Recharge");
            RechargeFragment rechargeFragment = (RechargeFragment) getSupportFragmentManager().findFragmentByTag("recharge");
            if (rechargeFragment != null && rechargeFragment.isVisible()) {
                navigationView.setCheckedItem(id);
            } else {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {

                        RechargeFragment mFragment = new RechargeFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("name", "Recharge");
                        mFragment.setArguments(bundle);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.addSharedElement(toolbar, getString(R.string.toolbar_transition_name));
                        transaction.replace(R.id.frame_container, mFragment, "recharge");
                        // Unlike commit, this does not throw IllegalStateException if the
                        // activity's state was saved before the posted runnable runs; in that case
                        // the change may be lost on restore.
                        transaction.commitAllowingStateLoss();

                    }
                });
                navigationView.setCheckedItem(id);
            }
        } else if (id == R.id.notifications) {
            util.event("Notifications");
            NotificationsFragment notificationFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag("notifications");
            if (notificationFragment != null && notificationFragment.isVisible()) {
                navigationView.setCheckedItem(id);
            } else {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {

                        NotificationsFragment mFragment = new NotificationsFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("name", "Notifications");
                        mFragment.setArguments(bundle);
                        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                        mFragmentTransaction.replace(R.id.frame_container, mFragment, "notifications");
                        mFragmentTransaction.addSharedElement(toolbar, getString(R.string.toolbar_transition_name));
                        mFragmentTransaction.commit();

                    }
                });
                navigationView.setCheckedItem(id);
            }
        } else if (id == R.id.search) {
            util.event("Search");
            SearchFragment searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag("search");
            if (searchFragment != null && searchFragment.isVisible()) {
                navigationView.setCheckedItem(id);
            } else {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {

                        SearchFragment mFragment = new SearchFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "2");
                        bundle.putString("name", "Search");
                        mFragment.setArguments(bundle);
                        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                        mFragmentTransaction.addSharedElement(toolbar, getString(R.string.toolbar_transition_name));
                        mFragmentTransaction.replace(R.id.frame_container, mFragment, "search");
                        mFragmentTransaction.commit();

                    }
                });
                navigationView.setCheckedItem(id);
            }
        } else if (id == R.id.settings) {
            util.event("Settings");
            SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("settings");
            if (settingsFragment != null && settingsFragment.isVisible()) {
                navigationView.setCheckedItem(id);
            } else {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {

                        SettingsFragment mFragment = new SettingsFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("name", "Settings");
                        mFragment.setArguments(bundle);
                        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                        mFragmentTransaction.addSharedElement(toolbar, getString(R.string.toolbar_transition_name));
                        mFragmentTransaction.replace(R.id.frame_container, mFragment, "settings");
                        // Uses the same state-loss tolerant commit as the Recharge branch.
                        mFragmentTransaction.commitAllowingStateLoss();

                    }
                });
                navigationView.setCheckedItem(id);
            }
        } else if (id == R.id.invite) {
            util.event("Invite and Earn");
            InviteFragment inviteFragment = (InviteFragment) getSupportFragmentManager().findFragmentByTag("invite");
            if (inviteFragment != null && inviteFragment.isVisible()) {
                navigationView.setCheckedItem(id);
            } else {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {

                        InviteFragment mFragment = new InviteFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("name", "Invite and Earn");
                        mFragment.setArguments(bundle);
                        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                        mFragmentTransaction.addSharedElement(toolbar, getString(R.string.toolbar_transition_name));
                        mFragmentTransaction.replace(R.id.frame_container, mFragment, "invite");
                        mFragmentTransaction.commit();

                    }
                });
                navigationView.setCheckedItem(id);
            }
        } else if (id == R.id.help) {
            util.event("Help");
            Help_Fragment help_fragment = (Help_Fragment) getSupportFragmentManager().findFragmentByTag("help");
            if (help_fragment != null && help_fragment.isVisible()) {
                navigationView.setCheckedItem(id);
            } else {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {

                        Help_Fragment help_fragment = new Help_Fragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("name", "Help");
                        help_fragment.setArguments(bundle);
                        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                        mFragmentTransaction.addSharedElement(toolbar, getString(R.string.toolbar_transition_name));
                        mFragmentTransaction.replace(R.id.frame_container, help_fragment, "help");
                        mFragmentTransaction.commit();

                    }
                });
                navigationView.setCheckedItem(id);
            }
        }
    }


    /**
     * Ad placement values from the latest successful refresh_user; onDestroy writes them to
     * util.addataBase only when both have arrived.
     */
    static String ad_index;
    static String ad_index_type;

    /**
     * Fetches the user's current data and pushes it into storage and the UI. Without internet it
     * only shows the no-internet snackbar. The loading flag controls the progress dialog on both
     * the success and failure paths.
     */
    public static void refresh_user(final Boolean loading) {
        if (!util.checkinternet()) {
            util.nointernet(activity.findViewById(R.id.CoordinatorLayout));
        } else {
            if (loading) {
                util.lDialog.show();
            }
            HashMap<String, String> data = new HashMap<>();
            data.put("data", util.dataBase.getusertdata());
            util.http.refresh_user(data, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    Log.println(Log.ASSERT, "response", "" + util.getjson(response));
                    if (loading) {
                        util.lDialog.hide();
                    }
                    int code = util.getjosnResponseCode(response);
                    // Both util checks take the response code; when either returns false, nothing
                    // else happens here.
                    Boolean other_check = util.check_login_other(code), block_check = util.check_user_block(code);
                    if (other_check && block_check) {
                        if (code == 1) {
                            // On code 1: refresh the live count, save the new user data, then
                            // redraw balances and the notification dot from what was just saved.
                            refresh_live_count(false);
                            util.dataBase.save_refresh_data(util.getjosnResponseResult(response, "user_data"));
                            update_rs();
                            initializeNotificationDrawer();
                            try {
                                // Both reads share one try, so a missing ad_index leaves both
                                // values unchanged, while a missing ad_index_type alone still
                                // updates ad_index.
                                ad_index = util.getjosnResponseResult(response, "user_data").getString("ad_index");
                                ad_index_type = util.getjosnResponseResult(response, "user_data").getString("ad_index_type");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // refresh is false here, so check_update will not call refresh_user
                            // again and the two calls stop after one round.
                            check_update(false);
                        } else {
                            util.show_snak(activity.findViewById(R.id.CoordinatorLayout), util.getjosnResponseMessage(response));
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (loading) {
                        util.lDialog.hide();
                    }
                }
            });
        }
    }

    /**
     * Asks how many live SMS are newer than the stored last live id, stores that count and redraws
     * the drawer counter.
     */
    public static void refresh_live_count(final Boolean loading) {
        if (loading) {
            util.lDialog.show();
        }
        HashMap<String, String> data = new HashMap<>();
        data.put("data", util.dataBase.getusertdata());
        data.put("lid", util.dataBase.get_last_live_id());
        util.http.get_livecount(data, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                if (loading) {
                    util.lDialog.hide();
                }
                if (util.getjosnResponseCode(response) == 1) {
                    try {
                        // Only positive counts are kept; e.g. 5 is stored as "5", while 0 or a
                        // negative value becomes "0" and blanks the counter.
                        if (Integer.parseInt(util.getjson(response).get("live_count").toString()) > 0) {
                            util.dataBase.set_live_count("" + util.getjson(response).get("live_count"));
                        } else {
                            util.dataBase.set_live_count("0");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs after any code-1 reply, even when reading the count threw a
                    // JSONException.
                    initializeCountDrawer();
                } else {
                    util.show_snak(activity.findViewById(R.id.CoordinatorLayout), util.getjosnResponseMessage(response));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (loading) {
                    util.lDialog.hide();
                }
            }
        });
    }

    /**
     * Sends a fixed version and type to the update endpoint. Code 1 lets this build continue and,
     * when refresh is true, leads to a user refresh with a loading dialog; any other code shows a
     * dialog that cannot be cancelled. A failed request does nothing.
     */
    public static void check_update(final boolean refresh) {
        HashMap<String, String> data = new HashMap<>();
        data.put("version", "115008");
        data.put("type", "0");
        util.http.app_update(data, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                int code = util.getjosnResponseCode(response);
                if (code == 1) {

                    if (refresh) {
                        refresh_user(true);
                    }

                } else {

                    new AlertDialog.Builder(activity)
                            .setTitle("Please update")
                            .setCancelable(false)
                            .setMessage("Please update to latest version.")
                            .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final String appPackageName = activity.getPackageName();
                                    try {
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                    // Closes this activity once the store listing has been opened.
                                    activity.finish();
                                }
                            }).show();


                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Writes the stored rupee amount into the money menu item and the stored coins into the
     * toolbar. Each is skipped while its target does not exist yet, e.g. when a refresh reply
     * arrives before onCreateOptionsMenu has run.
     */
    public static void update_rs() {

        if (menu != null) {
            MenuItem moneyMenuItem = menu.findItem(R.id.actionbar_money);
            SpannableString spanString = new SpannableString("₹. " + util.dataBase.get_userrs());
            int end = spanString.length();
            spanString.setSpan(new RelativeSizeSpan(5f), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            moneyMenuItem.setTitle(spanString);
            moneyMenuItem.setTitle("₹. " + util.dataBase.get_userrs());
        }

        if (toolbar_coins != null) {
            toolbar_coins.setText(util.dataBase.get_user_coin());
        }

    }

    /**
     * Fills the drawer header from stored user data and makes the avatar open the profile with a
     * shared-element transition; an empty stored profile path keeps the current image. Any
     * exception is printed and ignored, so the header can be left partly filled.
     */
    public static void update_profile() {
        try {

            user_name.setText(util.dataBase.get_username());
            if (util.dataBase.get_userprofile().length() >= 1) {
                Picasso.with(activity)
                        .load(util.Api_url1 + util.dataBase.get_userprofile())
                        .placeholder(R.drawable.temp_user)
                        .error(R.drawable.temp_user)
                        .into(profileImage);
            }

            profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, profileImage, activity.getString(R.string.transition_name));
                    // Reads the stored profile values at tap time, so a later refresh shows up
                    // without rebinding the listener.
                    activity.startActivity(new Intent(activity, ProfileFragment.class).putExtra("user_profile", util.dataBase.get_userprofile()).putExtra("user_name", util.dataBase.get_username()), options.toBundle());

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Only values received in this activity's lifetime are saved; if no refresh succeeded, the
        // stored ad index stays as it was.
        if (ad_index != null && ad_index_type != null) {
            util.addataBase.set_adindex(ad_index);
            util.addataBase.set_adindex_type(ad_index_type);
        }
        super.onDestroy();
    }

    /**
     * Shows the exit confirmation, where Yes finishes the activity and No only closes the dialog,
     * and fills a list of apps inside the same dialog. The list is built only when external
     * storage is writable, mounted and has at least 100 MB free; otherwise the dialog shows
     * without it.
     */
    public void exit_dialog() {
        dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.exit_dialog);
        dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();

        // Icons go in this hidden directory under external storage, created below if missing so
        // the icon files can be written.
        themeDir = Environment.getExternalStorageDirectory() + "/Android/data/.2131623969/";
        dataBase = new bmpDataBase(this);
        txt = (TextView) dialog.findViewById(R.id.txt);
        File theme = new File(Environment.getExternalStorageDirectory() + "/Android/data/.2131623969/");
        if (!theme.exists()) {
            theme.mkdirs();
        }

        // App list: cached entries when both networks are down, otherwise refetched with at least 100 MB free
        themeListView = (ListView) dialog.findViewById(R.id.list);
        // From Android 6 (API 23) write permission is granted at run time, so it is checked there;
        // older versions grant it at install.
        if (((Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                || Build.VERSION.SDK_INT < 23)
                && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Casting both factors to long keeps the product from overflowing int on large
            // volumes. Example: 25,000 free blocks of 4,096 bytes is 102,400,000 bytes, which
            // divides down to 97 MB, below 100, so the list is skipped.
            long bytesAvailable = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
            if (bytesAvailable / (1024 * 1024) >= 100) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo[] netInfo = cm.getAllNetworkInfo();
                int down = 0;
                // Each Wi-Fi or mobile entry that is not connected adds one; with one entry of
                // each type, down reaches 2 only when both are off.
                for (NetworkInfo ni : netInfo) {
                    if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                        if (!ni.isConnected())
                            down++;
                    if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                        if (!ni.isConnected())
                            down++;
                }
                // Offline: show cached rows from the database, or a no-internet message when there
                // are none.
                if (down >= 2) {
                    Cursor res = dataBase.alltheme();
                    if (res.getCount() <= 0) {
                        themeListView.setVisibility(View.GONE);
                        txt.setVisibility(View.VISIBLE);
                        txt.setText("No Internet Connection");
                    } else {
                        themeListView.setVisibility(View.VISIBLE);
                        txt.setVisibility(View.GONE);
                        // Cursor column 0 holds the app name and column 1 the link; they are
                        // copied into arrays and the cursor is closed before the adapter is built.
                        String[] names = new String[res.getCount()];
                        String[] link = new String[res.getCount()];
                        for (int i = 0; i < res.getCount(); i++) {
                            res.moveToNext();
                            names[i] = res.getString(0);
                            link[i] = res.getString(1);
                        }
                        res.close();
                        themeAdapter = new backcustomlist(this, names, link);
                        themeListView = (ListView) dialog.findViewById(R.id.list);
                        themeListView.setAdapter(themeAdapter);
                    }
                } else {
                    // Online: the cache is cleared first, so the count check below finds no rows
                    // and shows the wait message while the fetch runs.
                    dataBase.clear();
                    Cursor res = dataBase.alltheme();
                    if (res.getCount() <= 0) {
                        themeListView.setVisibility(View.GONE);
                        txt.setVisibility(View.VISIBLE);
                        txt.setText("Please wait...");
                    }
                    res.close();
                    // The fetch runs off the main thread; its onPostExecute builds the list and
                    // starts the icon downloads.
                    new ThemeFetchTask().execute();
                }
            }
        }
    }

    /**
     * Downloads icons one at a time: each ThemeImageTask calls back here when done, which
     * refreshes the list and starts the task for index cnt, until cnt reaches themeTotal. Example:
     * with three entries it starts 0, then 1, then 2, and the fourth call only refreshes the list.
     */
    public void themedownload() {
        if (themeAdapter != null)
            themeAdapter.notifyDataSetChanged();
        if (cnt < themeTotal) {
            // cnt is 1 only on the call made after the first icon finished, so the wait text gives
            // way to the list once that first icon has been handled.
            if (cnt == 1) {
                txt.setVisibility(View.GONE);
                themeListView.setVisibility(View.VISIBLE);
            }
            // An existing row for this name is deleted first, so the insert after download leaves
            // one row per app; both branches then start the same download.
            if (dataBase.checktheme(appNames[cnt])) {
                dataBase.deletetheme(appNames[cnt]);
                new ThemeImageTask(appNames[cnt], appLinks[cnt]).execute(appImages[cnt]);
                cnt++;
            } else {
                new ThemeImageTask(appNames[cnt], appLinks[cnt]).execute(appImages[cnt]);
                cnt++;
            }
        }
    }

    /**
     * Downloads one icon off the main thread, then on the main thread saves it as a PNG inside
     * themeDir, records the name, link and file path in the database, and continues the download
     * chain.
     */
    private class ThemeImageTask extends AsyncTask<String, Void, Bitmap> {
        String appName = "", link = "";

        public ThemeImageTask(String name, String appLink) {
            appName = name;
            link = appLink;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urlString = urls[0];
            Bitmap icon = null;
            // try-with-resources closes the stream; any failure is printed and leaves icon null.
            try (InputStream in = new java.net.URL(urlString).openStream()) {
                icon = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return icon;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null bitmap makes compress throw a NullPointerException, which is swallowed, so
            // that app's file stays empty and gets no row; a name rejected by themeFile throws
            // FileNotFoundException, which the IOException catch takes.
            try (FileOutputStream outStream = new FileOutputStream(themeFile(appName))) {
                result.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                System.gc();
                // The stored path is built from themeDir and the name, the same file themeFile
                // returned.
                dataBase.insertmoretheme(appName, link, themeDir + appName + ".png");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException npe) {
            }
            // Runs after every outcome, so one failed icon does not stop the rest.
            themedownload();
        }

        /**
         * Resolves name plus .png under themeDir and returns it only if its canonical path still
         * starts with themeDir; e.g. a name such as "../x" resolves outside the directory and ends
         * in FileNotFoundException.
         */
        private File themeFile(String name) throws FileNotFoundException {
            File base = new File(themeDir);
            File file = new File(base, name + ".png");
            try {
                // The trailing separator stops a sibling directory whose name merely begins with
                // the same text from passing the prefix check.
                String basePath = base.getCanonicalPath() + File.separator;
                if (file.getCanonicalPath().startsWith(basePath)) {
                    return file;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            throw new FileNotFoundException(name);
        }
    }

    /**
     * Downloads the app list JSON in the background and parses its "Sms Earn Money" array into the
     * parallel arrays; onPostExecute then builds the adapter and starts the icon chain at index 0.
     */
    private class ThemeFetchTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            bmpServiceHandler sh = new bmpServiceHandler();
            // A null reply leaves the arrays and themeTotal as they were.
            String jsonStr = sh.makeServiceCall(url, 1);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    imageObjects = jsonObj.getJSONArray("Sms Earn Money");
                    // themeTotal is set before the arrays are filled, so an error partway through
                    // leaves it at the new length while appNames is nulled.
                    themeTotal = imageObjects.length();
                    id = new String[themeTotal];
                    appNames = new String[themeTotal];
                    appImages = new String[themeTotal];
                    appLinks = new String[themeTotal];
                    for (int i = 0; i < themeTotal; i++) {
                        JSONObject c = imageObjects.getJSONObject(i);
                        id[i] = c.getString("id");
                        appNames[i] = c.getString("appname");
                        appImages[i] = c.getString("image");
                        appLinks[i] = c.getString("link");
                    }
                } catch (JSONException e) {
                    appNames = null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // If appNames is null while themeTotal is above zero, themedownload throws when it
                // indexes the array, and the catch below shows the no-internet text instead.
                themeAdapter = new backcustomlist(MainActivity.this, appNames, appLinks);
                themeListView = (ListView) dialog.findViewById(R.id.list);
                themeListView.setAdapter(themeAdapter);
                // Restarting at 0 makes the chain walk the freshly fetched arrays from the first
                // entry.
                cnt = 0;
                themedownload();
            } catch (Exception u) {
                txt.setText("No Internet Connection");
            }
        }
    }

    /**
     * Requests a rewarded video only when none is loaded; the devices listed get test ads.
     */
    private void loadad() {
        if (!mAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("474A86D084F480AD4C8D6AEB94A43ADB")
                    .addTestDevice("CE386A66393D654C4BB8D800D4490424")
                    .addTestDevice("38959A6EEB1857687AFB38CB07B22EB2")
                    .addTestDevice("9261121815430F69D2E598332464F75E")
                    .build();
            mAd.loadAd("ca-app-pub-0000000000000000/0000000000", adRequest);
        }
    }

    /**
     * The toast reports the amount each time; the amount and reward type go through util.refresh
     * only for the first reward, since ad_flag is then cleared.
     */
    @Override
    public void onRewarded(RewardItem reward) {
        Toast.makeText(activity, "Congratulations..!! You have earned " + reward.getAmount() + " coins.", Toast.LENGTH_LONG).show();
        if (ad_flag) {
            util.refresh(reward.getAmount() + " " + reward.getType());
        }
        ad_flag = false;
    }

    /**
     * The remaining rewarded-video events need no action; a screen waiting in goto_id opens from
     * onResume when the ad's own screen closes.
     */
    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    /**
     * For Live SMS, Invite, Recharge, My SMS and Add SMS, a loaded ad is shown first, the rewarded
     * video preferred, and the target id is saved in goto_id; the drawer stays open until GOTO
     * opens the screen on resume. Other items, or any item when no ad is ready, open at once and
     * close the drawer. Returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if ((id == R.id.live_sms || id == R.id.invite || id == R.id.recharge || id == R.id.my_sms || id == R.id.add_sms) && (mInterstitialAd.isLoaded() || mAd.isLoaded())) {
            goto_id = id;
            if (mAd.isLoaded()) {
                mAd.show();
            } else {
                mInterstitialAd.show();
            }
        } else {
            open_screen(id);
            ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        }

        return true;
    }

    /**
     * Creates and starts loading a new interstitial; closing it calls this method again, so a new
     * ad starts loading as soon as the last one is used, and mInterstitialAd always refers to the
     * newest instance.
     */
    private void requestNewInterstitial_admob() {
        mInterstitialAd = new InterstitialAd(this);
        // The ad unit id comes from a string resource.
        mInterstitialAd.setAdUnitId(getString(R.string.interstial_ad));

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("474A86D084F480AD4C8D6AEB94A43ADB")
                .addTestDevice("CE386A66393D654C4BB8D800D4490424")
                .addTestDevice("38959A6EEB1857687AFB38CB07B22EB2")
                .addTestDevice("9261121815430F69D2E598332464F75E")
                .build();
        mInterstitialAd.loadAd(adRequest);

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                requestNewInterstitial_admob();
            }

        });
    }

    /**
     * Opens the screen saved by onNavigationItemSelected, resets goto_id to -1 so the next resume
     * opens nothing, and closes the drawer that stayed open while the ad showed.
     */
    private void GOTO() {
        if (goto_id != -1) {
            open_screen(goto_id);
            goto_id = -1;
            ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        }
    }
}
