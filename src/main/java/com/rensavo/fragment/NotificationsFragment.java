/*
 * Shows a paged list of notifications for the signed-in user. Opening the screen stores "0"
 * through set_noti and asks MainActivity to rebuild its notification drawer. init_data connects
 * the adapter, pull-to-refresh and endless scrolling to load_data, which posts the stored user
 * data, page index cnt and type "2" to util.http.get_list and appends the parsed rows to
 * notificationDataArrayList. cnt and more_data are shared by the listeners and the callbacks, and
 * they decide which page comes next and whether another may be requested. A row can show a banner
 * image and an install button that opens a link, and an empty list shows a no-data panel that
 * loads a native ad.
 */
package com.rensavo.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.rensavo.R;
import com.rensavo.activity.MainActivity;
import com.rensavo.data.Util;
import com.rensavo.data.rdata.Notification_data;
import com.rensavo.lib.EndlessRecyclerViewScrollListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NotificationsFragment extends Fragment {

    Util util;
    String name;
    SwipeRefreshLayout swipeContainer;
    RecyclerView recyclerView;

    RecyclerAdapter mAdapter;
    View view;
    /**
     * Backing list, passed to mAdapter by reference and changed in place by load_data.
     */
    List<Notification_data> notificationDataArrayList = new ArrayList<>();
    /**
     * Zero-based page index sent as "cnt"; it is raised before a next-page request and lowered
     * when that request is not sent or fails.
     */
    int cnt = 0;
    /**
     * Set true only after a page with rows has been added; onLoadMore checks it and clears it
     * before requesting a page.
     */
    boolean more_data = false;
    EndlessRecyclerViewScrollListener scrollListener;

    public NotificationsFragment() {
        // Required empty public constructor
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fregment_notifications, container, false);
        // Logs a custom analytics event named "Notifications" each time the view is created.
        Answers.getInstance().logCustom(new CustomEvent("Notifications"));

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        util = new Util(getContext());
        // Requires fragment arguments that hold a "name" string, used as the activity title.
        name = getArguments().getString("name");
        getActivity().setTitle(name);
        // set_noti runs first, so the drawer is rebuilt after the stored value has been set to
        // "0".
        util.dataBase.set_noti("0");
        MainActivity.initializeNotificationDrawer();

        // Runs after the view lookups, because init_data uses swipeContainer and recyclerView.
        init_data();
        return view;
    }

    private void init_data() {

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter holds the same list object that load_data fills.
        mAdapter = new RecyclerAdapter(getActivity(), notificationDataArrayList);

        recyclerView.setAdapter(mAdapter);


        swipeContainer.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (more_data){
                    // Example: with page 0 loaded, the first callback moves cnt to 1 and clears
                    // more_data; later callbacks do nothing until page 1's response sets it again.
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

                // Refresh restarts at page 0, replacing the old rows only when page 0 returns
                // rows; the swipe indicator stands in for the center spinner.
                cnt = 0;
                more_data = false;
                load_data(false, true);
            }
        });

        recyclerView.addOnScrollListener(scrollListener);

        // First load: page 0 with the center spinner.
        load_data(true, false);


    }

    private void load_data(final boolean b, final boolean clear) {


        if (!util.checkinternet()) {
            util.nointernet(view.findViewById(R.id.CoordinatorLayout));
            center_loader(false);
            swipeContainer.setRefreshing(false);
            bottom_loader(false);
            // A next page that was not sent is asked for again on the next scroll.
            if (!b && !clear) {
                // Example: onLoadMore raised cnt from 4 to 5; this puts it back to 4, so the next
                // scroll asks for page 5 again.
                cnt = cnt - 1;
                more_data = true;
            }
        } else {

            // The center spinner shows only when b is true.
            center_loader(b);

            HashMap<String, String> data = new HashMap<>();
            data.put("data", util.dataBase.getusertdata());
            data.put("cnt", cnt + "");
            // Type "2" is what this screen sends to get_list.
            data.put("type", "2");


            util.http.get_list(data, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    // Connectivity is checked again when the response arrives. If it has gone, the
                    // response is dropped without parsing and handled as a failed request.
                    if (!util.checkinternet()) {
                        util.nointernet(view.findViewById(R.id.CoordinatorLayout));
                        // failure never reads its argument, so passing null still resets the
                        // loaders and rolls back cnt for a next-page request.
                        failure(null);
                    } else {
                        center_loader(false);
                        // The code comes from the JSON body. Code 1 carries rows, and any other
                        // code that check_login_other accepts shows the server message in a
                        // snackbar.
                        int code = util.getjosnResponseCode(response);

                        if (util.check_login_other(code)) {
                            if (code == 1) {
                                try {
                                    JSONArray jsonArray = util.getjson(response).getJSONArray("data");

                                    // An empty page stops paging and keeps the current rows, even
                                    // after a refresh.
                                    if (jsonArray.length() <= 0) {
                                        more_data = false;
                                    } else {

                                        if (clear) notificationDataArrayList.clear();

                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                                            // Every field is read with getString, so a missing key
                                            // throws JSONException. Rows added earlier stay in the
                                            // list, but the notify and more_data = true are
                                            // skipped.
                                            Notification_data notification_data = new Notification_data(
                                                    jsonObject.getString("message"),
                                                    jsonObject.getString("ndate"),
                                                    jsonObject.getString("ntime"),
                                                    jsonObject.getString("marketing_android_link"),
                                                    jsonObject.getString("marketing_img"));

                                            notificationDataArrayList.add(notification_data);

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
                        // Runs on every success path, so no loader is left visible after a
                        // response.
                        center_loader(false);
                        swipeContainer.setRefreshing(false);
                        bottom_loader(false);
                    }

                }

                @Override
                public void failure(RetrofitError error) {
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
            center_text(notificationDataArrayList.size() <= 0);
        }
    }

    /**
     * Each time the panel is shown, for example after any load that leaves the list empty, a new
     * ad request is built and loaded into adView, with the listed devices marked as test devices.
     */
    public void center_text(boolean flag) {
        if (flag) {
            view.findViewById(R.id.ll_no_data).setVisibility(View.VISIBLE);

            NativeExpressAdView adView = (NativeExpressAdView) view.findViewById(R.id.adView);

            AdRequest request = new AdRequest.Builder().addTestDevice("474A86D084F480AD4C8D6AEB94A43ADB").addTestDevice("CE386A66393D654C4BB8D800D4490424").addTestDevice("38959A6EEB1857687AFB38CB07B22EB2").addTestDevice("9261121815430F69D2E598332464F75E").build();

            adView.loadAd(request);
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
     * Reads the list it was given without copying it; its context is the host activity and is used
     * for inflating rows and for Picasso.
     */
    class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.MyViewHolder> {
        Context context;

        List<Notification_data> notification_datas;

        LayoutInflater inflater;

        public RecyclerAdapter(Context context, List<Notification_data> notification_datas) {
            this.context = context;
            this.notification_datas = notification_datas;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The inflater is fetched again from the context each time a holder is created.
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.notification_layout, parent, false);
            return new MyViewHolder(layout);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {

            final Notification_data data = notification_datas.get(position);

            // The message is rendered as HTML, so markup sent by the server is formatted.
            holder.notificationTitle.setText(Html.fromHtml(data.getMessage()));
            // Date and time are joined with a single space.
            holder.notification_date.setText(data.getNdate() + " " + data.getNtime());

            // A banner loads only when marketing_img is non-empty; the name is appended to a fixed
            // base URL.
            if (data.getMarketing_img().length() >= 1) {
                Picasso.with(context).load("http://banners-host.example/marketing_banner/" + data.getMarketing_img()).into(holder.iv_image);
            } else {
                // A recycled holder keeps no banner of an earlier row.
                Picasso.with(context).cancelRequest(holder.iv_image);
                holder.iv_image.setImageDrawable(null);
            }
            // The install button shows only when a link is present. It is hidden otherwise, so a
            // recycled holder does not keep an earlier row's button.
            if (data.getMarketing_android_link().length() >= 1) {
                holder.btn_install.setVisibility(View.VISIBLE);
                holder.btn_install.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the link with ACTION_VIEW, using the row data captured for this
                        // bind.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.getMarketing_android_link())));
                    }
                });
            } else {
                holder.btn_install.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return notification_datas.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView notificationTitle;
            TextView notification_date;
            ImageView iv_image;
            Button btn_install;


            /**
             * Looks up the title, date, banner and install views once when the row is inflated.
             */
            public MyViewHolder(View itemView) {
                super(itemView);
                notificationTitle = (TextView) itemView.findViewById(R.id.notification_title);
                notification_date = (TextView) itemView.findViewById(R.id.notification_date);
                iv_image = (ImageView) itemView.findViewById(R.id.iv_image);
                btn_install = (Button) itemView.findViewById(R.id.btn_install);
            }
        }
    }
}
