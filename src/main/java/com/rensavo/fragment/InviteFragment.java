/*
 * Shows a paged list of referral events for the signed-in user, above a header with the referral
 * reward and the user's mobile number, plus a share button that sends the referral text through a
 * chooser. onCreateView sets the title from the "name" argument, starts loading an interstitial ad
 * and calls init_data, which connects the adapter, pull-to-refresh and endless scrolling to
 * load_data. load_data posts the stored user data, page index cnt and type "1" to
 * util.http.get_list, then appends the parsed rows to inviteAndEarnList, which the adapter reads
 * directly. cnt and more_data are shared by the scroll listener, the refresh listener and the load
 * callbacks, and they decide which page comes next and whether another may be requested. Tapping a
 * row's avatar opens the profile screen, after the interstitial when one is loaded.
 */
package com.rensavo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.rensavo.R;
import com.rensavo.activity.MainActivity;
import com.rensavo.data.Util;
import com.rensavo.data.rdata.Invite_and_Earn;
import com.rensavo.lib.EndlessRecyclerViewScrollListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InviteFragment extends Fragment {


    Util util;
    String name;
    SwipeRefreshLayout swipeContainer;
    RecyclerView recyclerView;

    RecyclerAdapter mAdapter;
    View view;
    /**
     * Backing list, passed to mAdapter by reference; load_data changes it in place and then calls
     * notifyDataSetChanged.
     */
    List<Invite_and_Earn> inviteAndEarnList = new ArrayList<>();
    /**
     * Zero-based page index sent as "cnt"; it is raised before a next-page request and lowered
     * again when that request is not sent or fails.
     */
    int cnt = 0;
    /**
     * Set true only after a page with at least one row has been added; onLoadMore checks it and
     * clears it before requesting the next page.
     */
    boolean more_data = false;
    EndlessRecyclerViewScrollListener scrollListener;

    private Context context;

    private InterstitialAd mInterstitialAd;

    public InviteFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = (inflater.inflate(R.layout.fragment_invite, container, false));
        // Logs a custom analytics event named "Invite" each time the view is created.
        Answers.getInstance().logCustom(new CustomEvent("Invite"));
        util = new Util(getContext());
        // Requires fragment arguments that hold a "name" string; that string becomes the activity
        // title.
        name = getArguments().getString("name");
        getActivity().setTitle(name);

        context = getContext();
        // The host must be MainActivity; the cast exposes its toolbar_coins view, which this
        // screen makes visible.
        MainActivity activity = (MainActivity) getActivity();
        activity.toolbar_coins.setVisibility(View.VISIBLE);


        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mInterstitialAd = new InterstitialAd(getActivity());
        // The ad unit id must be set before requestNewInterstitial calls loadAd on the same
        // object.
        mInterstitialAd.setAdUnitId(getString(R.string.interstial_ad));
        requestNewInterstitial();

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);


        ((TextView) view.findViewById(R.id.ref_text)).setText("Invite your friend and get " + util.dataBase.get_ref_user_coin() + " likes");
        ((TextView) view.findViewById(R.id.ref_text1)).setText("" + util.dataBase.get_mobileno());


        view.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(v);
            }
        });

        // Runs after the lookups above, because init_data uses swipeContainer and recyclerView.
        init_data();

        return view;
    }

    private void init_data() {


        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter holds the same list object, so rows added later by load_data appear after
        // notifyDataSetChanged.
        mAdapter = new RecyclerAdapter(getActivity(), inviteAndEarnList);

        recyclerView.setAdapter(mAdapter);


        swipeContainer.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Scroll callbacks can fire many times near the end of the list. Resetting more_data lets
        // only the first one after a page advance cnt and load the next page.
        scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (more_data) {
                    // Example: after page 0 loads, more_data is true; the first callback moves cnt
                    // from 0 to 1 and clears the flag, and later callbacks do nothing until page
                    // 1's response sets it again.
                    cnt = cnt + 1;
                    more_data = false;
                    bottom_loader(true);
                    load_data(false, false);
                }
            }
        };


        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Refresh starts again at page 0. With clear set, the old rows are replaced only
                // when page 0 returns at least one row, and b is false because the swipe indicator
                // already shows progress.
                cnt = 0;
                more_data = false;
                load_data(false, true);
            }
        });


        recyclerView.addOnScrollListener(scrollListener);

        // First load: page 0 with the center spinner, appended to the empty list.
        load_data(true, false);


    }


    /**
     * Requests page cnt. b shows the center spinner for the first load, and clear replaces the
     * list instead of appending to it. Without a connection no request is sent: the loaders stop
     * and a next page is asked for again on the next scroll.
     */
    private void load_data(final boolean b, final boolean clear) {


        if (!util.checkinternet()) {
            util.nointernet(view.findViewById(R.id.CoordinatorLayout));
            center_loader(false);
            swipeContainer.setRefreshing(false);
            bottom_loader(false);
            // A next page that was not sent is asked for again on the next scroll.
            if (!b && !clear) {
                // Example: onLoadMore raised cnt from 2 to 3; this puts it back to 2, so the next
                // onLoadMore asks for page 3 again.
                cnt = cnt - 1;
                more_data = true;
            }
        } else {

            // The center spinner shows only for the first load; center_loader(false) also shows
            // the empty panel while the list has no rows.
            center_loader(b);

            HashMap<String, String> data = new HashMap<>();
            data.put("data", util.dataBase.getusertdata());
            data.put("cnt", cnt + "");
            // This screen sends type "1"; the notifications screen sends "2" to the same get_list
            // call.
            data.put("type", "1");


            util.http.get_list(data, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    center_loader(false);
                    // The code comes from the JSON body. check_login_other decides whether to
                    // handle it; code 1 carries rows, and any other code shows the server message
                    // in a snackbar.
                    int code = util.getjosnResponseCode(response);

                    if (util.check_login_other(code)) {
                        if (code == 1) {
                            try {
                                JSONArray jsonArray = util.getjson(response).getJSONArray("data");

                                // An empty page stops paging: more_data stays false, so scrolling
                                // requests nothing until a refresh, and the current rows stay,
                                // even after a refresh.
                                if (jsonArray.length() <= 0) {
                                    more_data = false;
                                } else {

                                    if (clear) inviteAndEarnList.clear();

                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                                        // Every field is read with getString, so a missing key
                                        // throws JSONException. Rows added earlier in the loop
                                        // stay in the list, but notifyDataSetChanged and more_data
                                        // = true are skipped.
                                        Invite_and_Earn invite_and_earn = new Invite_and_Earn(
                                                jsonObject.getString("ref_id"),
                                                jsonObject.getString("user_id"),
                                                jsonObject.getString("ref_user_id"),
                                                jsonObject.getString("user_coin"),
                                                jsonObject.getString("user_ref_coin"),
                                                jsonObject.getString("datetime"),
                                                jsonObject.getString("user_name"),
                                                jsonObject.getString("user_phnumber"),
                                                jsonObject.getString("user_profile"),
                                                jsonObject.getString("type")
                                        );


                                        inviteAndEarnList.add(invite_and_earn);

                                    }


                                    mAdapter.notifyDataSetChanged();
                                    more_data = true;

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            util.show_snak(view.findViewById(R.id.CoordinatorLayout), util.getjosnResponseMessage(response));
                        }
                    }
                    // Runs on every success path, including other codes and parse errors, so no
                    // loader is left visible.
                    center_loader(false);
                    swipeContainer.setRefreshing(false);
                    bottom_loader(false);
                }

                @Override
                public void failure(RetrofitError error) {
                    // The list is left as it was; only the loaders and, for a next page, the
                    // paging state change.
                    center_loader(false);
                    swipeContainer.setRefreshing(false);
                    bottom_loader(false);
                    // A next page that did not arrive is asked for again on the next scroll.
                    if (!b && !clear) {
                        cnt = cnt - 1;
                        more_data = true;
                    }

                }
            });
        }

    }

    /**
     * True hides the empty panel and shows the spinner; false hides the spinner and shows the
     * empty panel only while the list is empty.
     */
    public void center_loader(Boolean flag) {

        if (flag) {
            center_text(false);
            view.findViewById(R.id.pb_loading).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.pb_loading).setVisibility(View.GONE);
            center_text(inviteAndEarnList.size() <= 0);
        }
    }

    /**
     * Showing the no-data panel also calls showNativeAd; hiding it does nothing else.
     */
    public void center_text(boolean flag) {
        if (flag) {
            view.findViewById(R.id.ll_no_data).setVisibility(View.VISIBLE);
            showNativeAd();
        } else
            view.findViewById(R.id.ll_no_data).setVisibility(View.GONE);
    }

    /**
     * Toggles the spinner row at the bottom, shown while a next page is being loaded.
     */
    public void bottom_loader(Boolean flag) {
        if (flag) view.findViewById(R.id.rl_bottom_loading).setVisibility(View.VISIBLE);
        else view.findViewById(R.id.rl_bottom_loading).setVisibility(View.GONE);
    }


    /**
     * The shared text is the stored referral text followed directly by the mobile number, with no
     * separator added between them.
     */
    public void share(View view) {


        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = util.dataBase.get_ref_text() + util.dataBase.get_mobileno();

        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));

    }



    private void showNativeAd() {
    }


    /**
     * Clears the fragment's context field before the view is torn down.
     */
    @Override
    public void onDestroyView() {
        context = null;
        super.onDestroyView();
    }

    /**
     * Reads the list it was given without copying it. Its context is the host activity, used to
     * inflate rows and cast to Activity for the transition.
     */
    class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.MyViewHolder> {
        Context context;

        List<Invite_and_Earn> inviteAndEarns;

        LayoutInflater inflater;

        public RecyclerAdapter(Context context, List<Invite_and_Earn> inviteAndEarns) {
            this.context = context;
            this.inviteAndEarns = inviteAndEarns;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The inflater is fetched again from the context each time a holder is created.
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.invite_layout_row, parent, false);
            return new MyViewHolder(layout);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {

            final Invite_and_Earn data = inviteAndEarns.get(position);

            // Type "1" names the other user and shows user_coin. Any other value shows
            // user_ref_coin with no name. compareTo == 0 means an exact string match.
            if (data.getType().compareTo("1")==0){
                // Html.fromHtml renders the <b> tags as bold.
                holder.invite_text.setText(Html.fromHtml("Congratulations..!! Your <b>" + util.dataBase.get_mobileno() + "</b> referral code used by <b>" + data.getUser_name() + "</b> and you get <b>" + data.getUser_coin() + "</b> likes"));
            }else {
                holder.invite_text.setText(Html.fromHtml("Congratulations..!! You have  <b>" + util.dataBase.get_mobileno() + "</b> referral code used. you get <b>" + data.getUser_ref_coin() + "</b> likes"));
            }

            // A new listener is set on each bind, replacing the old one, so a recycled holder
            // opens the profile of the row it now shows.
            holder.profileImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {


                    // With a loaded interstitial, navigation waits until the ad is closed;
                    // otherwise the profile opens at once.
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();

                        // onAdClosed first starts loading the next interstitial, so a later tap
                        // can show an ad again, and then opens the profile.
                        mInterstitialAd.setAdListener(new AdListener(){
                            @Override
                            public void onAdClosed() {
                                requestNewInterstitial();


                                // The avatar is the shared element; the transition name from
                                // resources must match the shared view on the opened screen.
                                ActivityOptionsCompat options = ActivityOptionsCompat
                                        .makeSceneTransitionAnimation((Activity) context,holder.profileImage,getString(R.string.transition_name));
                                context.startActivity(
                                        new Intent(context, ProfileFragment.class)
                                        .putExtra("user_profile",data.getUser_profile())
                                        .putExtra("user_name",data.getUser_name()), options.toBundle());
                            }
                        });
                    }else{

                        ActivityOptionsCompat options = ActivityOptionsCompat
                                .makeSceneTransitionAnimation((Activity) context,holder.profileImage,getString(R.string.transition_name));
                        context.startActivity(
                                new Intent(context, ProfileFragment.class)
                                        .putExtra("user_profile",data.getUser_profile())
                                        .putExtra("user_name",data.getUser_name()), options.toBundle());
                    }
                }
            });
            // The datetime string is shown exactly as the server sent it.
            holder.invite_time.setText(data.getDatetime());



        }

        @Override
        public int getItemCount() {
            return inviteAndEarns.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            CircleImageView profileImage;
            TextView invite_time, invite_text;
            ImageView imageView;
            LinearLayout like_layout, share_layout, user_area;

            public MyViewHolder(View itemView) {
                super(itemView);

                // Only the avatar, time and text views are looked up when a row is inflated.
                profileImage = (CircleImageView) itemView.findViewById(R.id.user_icon);
                invite_time = (TextView) itemView.findViewById(R.id.invite_time);
                invite_text = (TextView) itemView.findViewById(R.id.invite_text);

            }
        }
    }


    /**
     * Builds a request that marks the listed devices as test devices and starts an asynchronous
     * load. isLoaded stays false until it completes; it is called on create and after each close.
     */
    private void requestNewInterstitial() {

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("474A86D084F480AD4C8D6AEB94A43ADB")
                .addTestDevice("CE386A66393D654C4BB8D800D4490424")
                .addTestDevice("38959A6EEB1857687AFB38CB07B22EB2")
                .addTestDevice("9261121815430F69D2E598332464F75E")
                .build();

        mInterstitialAd.loadAd(adRequest);

    }

}
