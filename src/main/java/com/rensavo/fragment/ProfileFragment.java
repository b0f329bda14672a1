/*
 * Shows one user's profile as a full-screen activity, chosen by the user_name and user_profile
 * extras of the starting intent. onCreate draws the passed picture at once. get_profile then posts
 * the stored login data and the viewed name to the server; on success the reply fields go into the
 * data_ strings and set_profile copies them into the views. The follow button posts a follow or
 * unfollow request, and set_button redraws its label and moves the follower count from the
 * returned flag. On the logged-in user's own profile the follow row is hidden, a native ad is
 * shown, the edit menu appears and the rupees card sets a recharge flag and closes the screen.
 */
package com.rensavo.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.rensavo.R;
import com.rensavo.activity.MainActivity;
import com.rensavo.activity.UpdateProfile;
import com.rensavo.data.Sdata;
import com.rensavo.data.Util;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileFragment extends AppCompatActivity implements RewardedVideoAdListener {

    TextView user_name, user_location, txt_userrs, txt_follower, txt_usercoin;
    ImageView iv_profile, iv_follow;
    Button btn_follow;
    CardView cv_likes, cv_rs, cv_follower;
    /**
     * Name asked for through the intent, used by onResume and the options menu to decide
     * own-profile behaviour; it is set in onCreate before either runs.
     */
    String view_user_name = "";
    /**
     * Name as returned by the server; it stays empty until get_profile succeeds, and the rupees
     * card and follow request read this one rather than view_user_name.
     */
    String data_user_name = "";
    String data_user_coin;
    String data_user_state;
    String data_user_profile;// path relative to Api_url1
    String data_user_followers;
    /**
     * Follow flag from the server: "1" means the logged-in user follows this profile, and any
     * other value means not following.
     */
    String data_follow;
    String data_user_state_full;
    String data_user_rs;
    Typeface typeface;
    LinearLayout ll_follow;
    Util util;
    RewardedVideoAd mAd;
    TextView action_follow_text;
    ImageView action_follow_icon;
    String data_user_id;

    @Override
    protected void onResume() {
        //      if own profile is shown, reload its picture in case it was updated
        if (view_user_name.compareTo(util.dataBase.get_username()) == 0) {
            // The path comes from the local database, not from the server reply, so a picture
            // changed in UpdateProfile shows on return without fetching the profile again.
            Picasso.with(ProfileFragment.this).
                    load(util.Api_url1 + util.dataBase.get_userprofile()).
                    error(R.drawable.temp_user).
                    into(iv_profile);
        }
        super.onResume();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Answers.getInstance().logCustom(new CustomEvent("Profile"));
        // The rewarded ad is created and given its listener before loadad, so the request starts
        // as the screen opens and may be ready by the first follow or likes tap.
        mAd = MobileAds.getRewardedVideoAdInstance(this);
        mAd.setRewardedVideoAdListener(this);

        loadad();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Util must exist before get_profile and the click handlers, which all use its dialog,
        // database and http client.
        util = new Util(this);
        util.event("ProfileFragment");
        iv_profile = (ImageView) findViewById(R.id.iv_profile);
        view_user_name = getIntent().getStringExtra("user_name");
        // The intent's picture is drawn at once while the profile request runs; an empty path
        // falls back to the bundled placeholder, and set_profile later redraws from the server's
        // path.
        if (getIntent().getStringExtra("user_profile").length() > 0) {
            Picasso.
                    with(ProfileFragment.this).
                    load(util.Api_url1 + getIntent().getStringExtra("user_profile")).
                    error(R.drawable.temp_user).
                    into(iv_profile);
        } else
            iv_profile.setImageResource(R.drawable.temp_user);


        //      get profile data
        get_profile(getIntent().getStringExtra("user_name"));
        typeface = Typeface.createFromAsset(getAssets(), "fonts/fonts.ttf");

        ll_follow = (LinearLayout) findViewById(R.id.ll_follow);

        btn_follow = (Button) findViewById(R.id.btn_follow);
        btn_follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ad is shown only if already loaded; the follow request is sent either way.
                if (mAd.isLoaded())
                    mAd.show();
                util.lDialog.show();
                HashMap<String, String> data = new HashMap<>();
                // Sends the stored login data plus the name from the last profile reply; the
                // server answers with the new follow flag under "data".
                data.put("data", util.dataBase.getusertdata());
                data.put("view_user_name", "" + data_user_name);
                util.http.follow_unfollow(data, new Callback<Response>() {
                    @Override
                    public void success(Response response, Response response2) {
                        util.lDialog.hide();
                        int code = util.getjosnResponseCode(response);
                        // Code 1 is success; set_button(true) then also moves the shown count by
                        // one, so with 12 shown a reply of "1" gives 13 and any other flag gives
                        // 11.
                        if (code == 1) {
                            try {
                                data_follow = util.getjson(response).get("data").toString();

                                set_button(true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else
                            util.show_snak(findViewById(R.id.CoordinatorLayout),
                                    util.getjosnResponseMessage(response));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        util.lDialog.hide();
                        // Every transport failure is reported as no connection, whatever its
                        // cause.
                        util.nointernet(findViewById(R.id.CoordinatorLayout));
                    }
                });
            }
        });

        // These lookups come after the get_profile call, yet set_profile can still use them
        // because Retrofit delivers the callback on the main thread, which cannot happen until
        // onCreate returns.
        user_name = (TextView) findViewById(R.id.user_name);
        user_location = (TextView) findViewById(R.id.user_location);
        txt_userrs = (TextView) findViewById(R.id.txt_userrs);
        txt_follower = (TextView) findViewById(R.id.txt_follower);
        txt_usercoin = (TextView) findViewById(R.id.txt_usercoin);
        iv_follow = (ImageView) findViewById(R.id.iv_follow);
        iv_follow.setColorFilter(Color.parseColor("#F44336"));

        user_name.setTypeface(typeface);
        user_location.setTypeface(typeface);

        cv_likes = (CardView) findViewById(R.id.cv_likes);
        cv_rs = (CardView) findViewById(R.id.cv_rs);
        cv_follower = (CardView) findViewById(R.id.cv_follower);

        cv_likes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAd.isLoaded())
                    mAd.show();

                Toast.makeText(ProfileFragment.this, "Likes", Toast.LENGTH_SHORT).show();
            }
        });

        cv_rs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only on the user's own profile: sets the shared recharge flag, closes
                // MainActivity's drawer, and finishes this screen 350 ms later through a
                // main-thread handler.
                if (data_user_name.compareTo(util.dataBase.get_username()) == 0) {
                    Sdata.open_recharge = true;
                    MainActivity.drawer.closeDrawer(GravityCompat.START);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 350);
                } else
                    Toast.makeText(ProfileFragment.this, "Rupees", Toast.LENGTH_SHORT).show();
            }
        });

        cv_follower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(ProfileFragment.this, "Followers", Toast.LENGTH_SHORT).show();
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Case-insensitive match here, while set_profile and the rupees card use an exact match.
        if (view_user_name.compareToIgnoreCase(util.dataBase.get_username()) == 0) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.edit_menu, menu);
        }
        // Returns true in both cases, so the menu is shown, empty for other users.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home) {
            // The toolbar up arrow acts as back.
            super.onBackPressed();
        } else if (item.getItemId() == R.id.profile_edit) {
            startActivity(new Intent(this, UpdateProfile.class));
        }
        // Every item is reported as handled, including ones not matched above.
        return true;
    }

    public void get_profile(String user_name) {

        // Without a connection the screen closes right after posting the snackbar, and no request
        // is sent.
        if (!util.checkinternet()) {
            util.nointernet(findViewById(R.id.CoordinatorLayout));
            finish();
        } else {
            util.lDialog.show();
            HashMap<String, String> data = new HashMap<>();
            data.put("data", util.dataBase.getusertdata());
            data.put("view_user_name", user_name);

            util.http.get_user_profile(data, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    util.lDialog.hide();
                    int code = util.getjosnResponseCode(response);
                    // check_login_other screens the code first; only if it passes is code 1
                    // parsed, and any other code is shown as the server's message.
                    if (util.check_login_other(code)) {
                        if (code == 1)
                            try {
                                // Every field is read with getString, so a missing key throws
                                // JSONException; fields read before it keep their new values and
                                // set_profile is not called.
                                JSONObject object = util.getjson(response).getJSONObject("data");
                                data_user_id = object.getString("user_id");
                                data_user_name = object.getString("user_name");
                                data_user_coin = object.getString("user_coin");
                                data_user_state = object.getString("user_state");
                                data_user_profile = object.getString("user_profile");
                                data_user_followers = object.getString("user_followers");
                                data_follow = object.getString("follow");
                                data_user_state_full = object.getString("user_state_full");
                                data_user_rs = object.getString("user_rs");
                                set_profile();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        else
                            util.show_snak(findViewById(R.id.CoordinatorLayout),
                                    util.getjosnResponseMessage(response));
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    util.lDialog.hide();
                    util.nointernet(findViewById(R.id.CoordinatorLayout));
                }
            });
        }

    }

    private void set_profile() {
        // Exact, case-sensitive match of the server's name against the stored user.
        if (data_user_name.compareTo(util.dataBase.get_username()) == 0) {
            ll_follow.setVisibility(View.GONE);
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
            //            load ads
            NativeExpressAdView mAdView = (NativeExpressAdView) findViewById(R.id.adView);
            // The listed devices receive test ads instead of live ones.
            AdRequest request = new AdRequest.Builder()
                    .addTestDevice("474A86D084F480AD4C8D6AEB94A43ADB")
                    .addTestDevice("CE386A66393D654C4BB8D800D4490424")
                    .addTestDevice("38959A6EEB1857687AFB38CB07B22EB2")
                    .addTestDevice("9261121815430F69D2E598332464F75E").build();
            mAdView.loadAd(request);
        }
        user_name.setText(util.first_capital(data_user_name));
        user_location.setText(data_user_state_full);
        txt_usercoin.setText(data_user_coin);
        txt_userrs.setText(data_user_rs);
        txt_follower.setText(data_user_followers);
        // Replaces the intent's picture with the server's path, showing the placeholder while
        // loading and on error.
        Picasso.with(ProfileFragment.this).
                load(util.Api_url1 + data_user_profile).
                placeholder(R.drawable.temp_user).
                error(R.drawable.temp_user).
                into(iv_profile);

        //        set follow button
        set_button(false);
    }

    public void set_button(boolean control) {

        // data_follow must already be set by a profile or follow reply before this runs.
        if (data_follow.compareTo("1") == 0) {
            btn_follow.setText("Following");
            ll_follow.setBackgroundResource(R.drawable.follwing_btn);
            if (control)
                txt_follower.setText((Integer.parseInt(txt_follower.getText().toString()) + 1) + "");
        } else {

            btn_follow.setText("Follow");
            ll_follow.setBackgroundResource(R.drawable.forgot_btn);
            if (control)
                txt_follower.setText((Integer.parseInt(txt_follower.getText().toString()) - 1) + "");
        }
    }

    /**
     * Requests a rewarded video only if none is loaded; it is called once, from onCreate, and none
     * of the listener callbacks below call it again.
     */
    private void loadad() {
        if (!mAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAd.loadAd("ca-app-pub-0000000000000000/0000000000", adRequest);
        }
    }

    /**
     * All the listener callbacks are empty, so a reward, a close or a failed load changes nothing
     * on this screen.
     */
    @Override
    public void onRewarded(RewardItem reward) {

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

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

    @Override
    protected void onDestroy() {
        // Dismisses the loading dialog so it does not outlive the activity if a request is still
        // pending.
        util.lDialog.dismiss();
        // The ad keeps no hold on this screen once it is gone.
        mAd.setRewardedVideoAdListener(null);
        super.onDestroy();
    }
}
