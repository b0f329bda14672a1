/*
 * Shows a searchable, paged list of quotes from the server, with native ads placed between them.
 * onCreateView reads the "name" and "type" arguments, and init_data wires the list, the
 * pull-to-refresh and the endless-scroll listener. A submitted query stores the term in sdata,
 * resets paging and calls load_data, which posts the term with the page index and appends the
 * returned Quotes to the list the adapter shares. addNativeExpressAds then inserts ad views into
 * that same list, and setUpAndLoadNativeExpressAds sizes and loads them once the list has been
 * laid out. cnt and more_data hold the paging state shared by search, refresh and scroll, while
 * check_result and the loader methods switch the empty, center and bottom progress views.
 */
package com.rensavo.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.rensavo.R;
import com.rensavo.activity.MainActivity;
import com.rensavo.adapter.RecyclerViewAdapter_quotes;
import com.rensavo.data.Util;
import com.rensavo.data.rdata.Quotes;
import com.rensavo.lib.EndlessRecyclerViewScrollListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Must be created with an arguments Bundle holding "name" and "type", because onCreateView reads
 * both from getArguments before anything else uses them.
 */
public class SearchFragment extends Fragment {

    Util util;
    private Context context;
    View view;
    private RecyclerView mRecyclerView;
    /**
     * Holds both Quotes and NativeExpressAdView objects in one list; the adapter gets this same
     * list, so every change here is followed by notifyDataSetChanged.
     */
    private List<Object> mRecyclerViewItems;
    RecyclerView.Adapter adapter;
    EndlessRecyclerViewScrollListener scrollListener;
    Toolbar toolbar;
    SwipeRefreshLayout swipeContainer;
    /**
     * name becomes the screen title; type is sent with each request and handed to the adapter.
     */
    String name;
    String type;
    /* for load more*/
    int cnt = 0;
    /**
     * Set true only after a non-empty page arrives; onLoadMore clears it before requesting, so
     * repeated scroll events cannot start a second request for the same page.
     */
    boolean more_data = false;
    /* search */
    String sdata = "";
    /* ad view */
    private static final int NATIVE_EXPRESS_AD_HEIGHT = 250;
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Static, so a value read from the ad database in init_data also holds for later instances; it
     * is the spacing between inserted ads.
     */
    public static int ITEMS_PER_AD = 8;
    /**
     * lastadposition is the list index of the last inserted ad; lastadposition_old keeps its value
     * from before the latest insertion pass, so setUpAndLoadNativeExpressAds starts from the ads
     * that were just added.
     */
    int lastadposition = 0, lastadposition_old = 0;

    @Override
    public void onDestroyView() {
        ((MainActivity) getActivity()).ll_toolbar_coins.setVisibility(View.VISIBLE);
        context = null;
        super.onDestroyView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_search, container, false);
        // Logs a "Search" analytics event each time the view is created.
        Answers.getInstance().logCustom(new CustomEvent("Search"));
        setHasOptionsMenu(true);
        context = getContext();
        util = new Util(context);
        /* setup swipeRefreshLayout */
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        Bundle bundle = getArguments();
        name = bundle.getString("name");
        type = bundle.getString("type");
        getActivity().setTitle(name);
        ((MainActivity) getActivity()).ll_toolbar_coins.setVisibility(View.GONE);
        // init_data must run first, because check_result reads mRecyclerViewItems; with the list
        // still empty and no spinner showing, it shows the "Search for user" prompt.
        init_data();
        check_result(false);
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem moneyItem = menu.findItem(R.id.actionbar_money);
        moneyItem.setVisible(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_view, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // The maximum width lets the expanded search field fill the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        try {
            // Sets TextView's private cursor field by reflection; any exception is caught and
            // ignored, leaving the default cursor.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, R.drawable.cursor); // use the app's own cursor drawable for the search text
        } catch (Exception e) {
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard so the results are not covered.
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                // The term is sent with every page request, so it must be set before load_data.
                // A new search starts from page 0, as a refresh does.
                sdata = s;
                cnt = 0;
                more_data = false;
                // Shows the center spinner and replaces the list, because clear is true.
                load_data(true, true);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves the text change to SearchView; nothing is searched while
                // typing.
                return false;
            }
        });

        searchView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
    }

    private void init_data() {
        /* init ad view */

        if (util.addataBase.get_adindex() != null && util.addataBase.get_adindex().length() >= 1) {
            // parseInt throws NumberFormatException if the stored text is not a whole number; the
            // ad loops step by this value, so it is expected to be positive.
            ITEMS_PER_AD = Integer.parseInt(util.addataBase.get_adindex());
        }

        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerViewItems = new ArrayList<>();
        adapter = new RecyclerViewAdapter_quotes(getActivity(), mRecyclerViewItems, util, view, type);
        mRecyclerView.setAdapter(adapter);
        swipeContainer.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Example: page 0 arrived, so more_data is true; reaching the end sets cnt to 1, clears
        // more_data, shows the bottom loader and requests page 1 without clearing the list.
        scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Triggered only when new data needs to be appended to the list
                if (more_data) {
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
                // Reload from the first page only when there is a search term
                if (sdata.trim().length() > 0) {
                    cnt = 0;
                    more_data = false;
                    // No center spinner, since the pull gesture shows its own; clear is true, so
                    // page 0 replaces the list.
                    load_data(false, true);
                } else {
                    // With no term there is nothing to reload, so the pull spinner is stopped at
                    // once.
                    swipeContainer.setRefreshing(false);
                }
            }
        });
        // Adds the scroll listener to RecyclerView
        mRecyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * center_loading picks the center spinner and clear replaces the list; the pair false, false
     * marks a next-page request, the one case rolled back on failure.
     */
    private void load_data(final boolean center_loading, final boolean clear) {
        // Returns before any request is made; the pull and bottom loaders stop.
        if (!util.checkinternet()) {
            util.nointernet(view.findViewById(R.id.CoordinatorLayout));
            swipeContainer.setRefreshing(false);
            bottom_loader(false);
            // A next page that was not sent is asked for again on the next scroll.
            if (!center_loading && !clear) {
                // Example: onLoadMore raised cnt from 0 to 1 while offline; cnt goes back to 0 and
                // more_data to true, so the next scroll asks for page 1 again.
                cnt = cnt - 1;
                more_data = true;
            }
            return;
        }
        // center_loader(true) also hides the empty view through check_result(true).
        center_loader(center_loading);
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("data", util.dataBase.getusertdata());
        data.put("cnt", "" + cnt);
        data.put("type", type);
        data.put("sdata", sdata);
        util.http.get_quotes(data, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                center_loader(false);
                // The body is handled only when check_login_other accepts the code; code 1 carries
                // quotes, and any other code shows the server message in a snackbar.
                int code = util.getjosnResponseCode(response);
                if (util.check_login_other(code)) {
                    if (code == 1) {
                        try {
                            JSONObject json = util.getjson(response);
                            JSONArray jsonArray = json.getJSONArray("quotes_data");
                            // A load that replaces the list empties it first, so an empty
                            // result shows as not found. An empty page stops paging.
                            if (clear) {
                                mRecyclerViewItems.clear();
                                // The ads were removed along with the list, so ad positions
                                // restart from 0.
                                lastadposition = 0;
                                lastadposition_old = 0;
                                adapter.notifyDataSetChanged();
                            }
                            if (jsonArray.length() <= 0) {
                                // An empty page leaves more_data false, so further scrolling makes
                                // no request.
                                more_data = false;
                            } else {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject data = jsonArray.getJSONObject(i);
                                    // A missing key throws JSONException, which is caught below
                                    // and ends the processing of this page.
                                    Quotes obj = new Quotes(
                                            data.getString("quote_id"),
                                            data.getString("quote_date"),
                                            data.getString("quote_content"),
                                            data.getString("quote_author"),
                                            data.getString("quote_category"),
                                            data.getString("quote_like"),
                                            data.getString("quote_state"),
                                            data.getString("is_like").compareTo("1") == 0,
                                            data.getString("type"),
                                            data.getString("user_profile"),
                                            data.getString("sms_status").compareTo("true") == 0);
                                    mRecyclerViewItems.add(obj);
                                }
                                more_data = true;
                                adapter.notifyDataSetChanged();
                                // Ads are inserted only after the page's quotes are appended, so
                                // their positions count the quotes and any earlier ads.
                                addNativeExpressAds();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        util.show_snak(view.findViewById(R.id.CoordinatorLayout), util.getjosnResponseMessage(response));
                    }
                }
                // Runs for every code, so the loaders stop and the empty view is recomputed
                // whatever the server replied.
                center_loader(false);
                check_result(false);
                swipeContainer.setRefreshing(false);
                bottom_loader(false);
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed request also stops all three loaders; only a next-page request is
                // rolled back, as in the offline case.
                center_loader(false);
                swipeContainer.setRefreshing(false);
                bottom_loader(false);
                // A next page that did not arrive is asked for again on the next scroll.
                if (!center_loading && !clear) {
                    cnt = cnt - 1;
                    more_data = true;
                }
            }
        });
    }

    public void center_loader(Boolean process) {
        if (process) {
            // Hides the empty view before the spinner appears, so they never show together.
            check_result(true);
            view.findViewById(R.id.pb_loading).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.pb_loading).setVisibility(View.GONE);
        }
    }

    public void bottom_loader(Boolean process) {
        if (process) {
            view.findViewById(R.id.rl_bottom_loading).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.rl_bottom_loading).setVisibility(View.GONE);
        }
    }

    /**
     * true hides the empty view; false shows it only when the list is empty and the center spinner
     * is gone, choosing the text by whether a term was searched.
     */
    public void check_result(Boolean process) {
        if (process) {
            view.findViewById(R.id.ll_no_data).setVisibility(View.GONE);
        } else {
            if (mRecyclerViewItems.size() <= 0 && view.findViewById(R.id.pb_loading).getVisibility() == View.GONE) {
                view.findViewById(R.id.ll_no_data).setVisibility(View.VISIBLE);
                showNativeAd();
                if (sdata.trim().length() <= 0) {
                    ((TextView) view.findViewById(R.id.txt_nodata)).setText("Search for user");
                } else {
                    ((TextView) view.findViewById(R.id.txt_nodata)).setText("Search result not found.");
                }
            } else {
                view.findViewById(R.id.ll_no_data).setVisibility(View.GONE);
            }
        }
    }


    /**
     * Adds Native Express ads to the items list.
     */
    private void addNativeExpressAds() {

        // Loop through the items array and place a new Native Express ad in every ith position in
        // the items List.
        if (util.addataBase.get_adindex_type().compareTo("1") == 0) {
            lastadposition_old = lastadposition;
            // Example with 8: a first page of 10 puts an ad at index 8 (size 11), then 16 is past
            // 11 and the loop stops; a next page of 10 makes size 21, so an ad goes at 16 (size
            // 22) and 24 ends it. The bound reads the current size, which grows as ads are added.
            for (int i = lastadposition + ITEMS_PER_AD; i <= mRecyclerViewItems.size(); i += ITEMS_PER_AD) {
                try {
                    final NativeExpressAdView adView = new NativeExpressAdView(getActivity());
                    mRecyclerViewItems.add(i, adView);
                    lastadposition = i;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            adapter.notifyDataSetChanged();
            setUpAndLoadNativeExpressAds();
        } else {
            // In the other ad mode only one ad is placed, at index ITEMS_PER_AD, once the list is
            // longer than that; setting lastadposition keeps later pages from adding another.
            if (lastadposition < ITEMS_PER_AD) {
                if (ITEMS_PER_AD < mRecyclerViewItems.size()) {
                    try {
                        final NativeExpressAdView adView = new NativeExpressAdView(getActivity());
                        mRecyclerViewItems.add(ITEMS_PER_AD, adView);
                        lastadposition = ITEMS_PER_AD;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    adapter.notifyDataSetChanged();
                    setUpAndLoadNativeExpressAds();
                }
            }
        }
    }

    /**
     * Sets up and loads the Native Express ads.
     */
    private void setUpAndLoadNativeExpressAds() {
        // Use a Runnable to ensure that the RecyclerView has been laid out before setting the
        // ad size for the Native Express ad. This allows us to set the Native Express ad's
        // width to match the full width of the RecyclerView.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                // Width in pixels divided by density gives density-independent units; for example
                // 1080 px at density 3.0 gives a 360 by 250 ad.
                final float scale = getResources().getDisplayMetrics().density;
                if (util.addataBase.get_adindex_type().compareTo("1") == 0) {
                    // Walks the same positions the last insertion pass filled, starting after
                    // lastadposition_old, and casts each item there to an ad view, so it depends
                    // on the list being unchanged since that pass.
                    for (int i = lastadposition_old + ITEMS_PER_AD; i <= mRecyclerViewItems.size(); i += ITEMS_PER_AD) {
                        final NativeExpressAdView adView =
                                (NativeExpressAdView) mRecyclerViewItems.get(i);
                        // Set the Native Express ad's AdSize.
                        AdSize adSize = new AdSize(
                                (int) (mRecyclerView.getWidth() / scale), NATIVE_EXPRESS_AD_HEIGHT);
                        adView.setAdSize(adSize);

                        // Set the ad unit ID.
                        adView.setAdUnitId(AD_UNIT_ID);
                        // Load the Native Express ad.
                        adView.loadAd(new AdRequest.Builder()
                                .addTestDevice("474A86D084F480AD4C8D6AEB94A43ADB")
                                .addTestDevice("CE386A66393D654C4BB8D800D4490424")
                                .addTestDevice("38959A6EEB1857687AFB38CB07B22EB2")
                                .addTestDevice("9261121815430F69D2E598332464F75E")
                                .build());
                    }
                } else {
                    // Reads the single ad placed at index ITEMS_PER_AD by addNativeExpressAds.
                    final NativeExpressAdView adView = (NativeExpressAdView) mRecyclerViewItems.get(ITEMS_PER_AD);
                    // Set the Native Express ad's AdSize.
                    AdSize adSize = new AdSize(
                            (int) (mRecyclerView.getWidth() / scale), NATIVE_EXPRESS_AD_HEIGHT);
                    adView.setAdSize(adSize);

                    // Set the ad unit ID.
                    adView.setAdUnitId(AD_UNIT_ID);
                    // Load the Native Express ad.
                    adView.loadAd(new AdRequest.Builder()
                            .addTestDevice("474A86D084F480AD4C8D6AEB94A43ADB")
                            .addTestDevice("CE386A66393D654C4BB8D800D4490424")
                            .addTestDevice("38959A6EEB1857687AFB38CB07B22EB2")
                            .addTestDevice("9261121815430F69D2E598332464F75E")
                            .build());
                }
            }
        });
    }

    /**
     * Has an empty body, so the call from check_result in the empty state has no effect.
     */
    private void showNativeAd() {

    }
}
