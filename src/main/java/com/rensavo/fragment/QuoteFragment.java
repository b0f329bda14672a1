/*
 * Shows a paged, pull-to-refresh list of quotes fetched from a server, with native express ad
 * views mixed into the list. onCreateView reads the fragment arguments, builds the list and its
 * listeners through init_data, then asks for page 0 through load_data. Scrolling near the end
 * raises cnt and requests the next page, and a swipe resets cnt to 0. Each good response appends
 * Quotes to mRecyclerViewItems, a list the adapter shares. addNativeExpressAds then inserts ad
 * views into that list, and setUpAndLoadNativeExpressAds sizes them after layout and loads them
 * one after another. The flags more_data and is_data_loading keep paging and refreshing from
 * overlapping a pending request.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.rensavo.R;
import com.rensavo.activity.MainActivity;
import com.rensavo.adapter.RecyclerViewAdapter_quotes;
import com.rensavo.data.Util;
import com.rensavo.data.rdata.Quotes;
import com.rensavo.lib.EndlessRecyclerViewScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class QuoteFragment extends Fragment {

    /**
     * Set to null in onDestroyView; the success callback checks it so a response arriving after
     * the view is gone touches no views.
     */
    Context context;
    RecyclerView.Adapter adapter;
    private RecyclerView mRecyclerView;
    String name,cname;
    SwipeRefreshLayout swipeContainer;
    Util util;
    View view;
    TextView textView;
    /**
     * Page number sent as "cnt"; 0 means the first page, which rebuilds the list instead of
     * appending.
     */
    int cnt=0;
    EndlessRecyclerViewScrollListener scrollListener;
    /**
     * True only after a non-empty page arrived; onLoadMore clears it before asking, so at most one
     * next-page request is made until a response or rollback sets it again.
     */
    boolean more_data=false;
    /**
     * True from the start of a request until its success or failure callback; a swipe refresh is
     * refused while it is set.
     */
    boolean is_data_loading=false;
    String type;

    /**
     * Index of the last ad view inserted into mRecyclerViewItems; the next batch of ads starts
     * ITEMS_PER_AD after it.
     */
    int lastadposition =0;
    /**
     * lastadposition as it was before the current batch, so ad setup and loading start at the
     * first newly inserted ad.
     */
    int lastadposition_old =0;


    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private static final int NATIVE_EXPRESS_AD_HEIGHT = 250;
    /**
     * Static, so a value read from the stored ad index in init_data applies to every instance of
     * this fragment.
     */
    public static int ITEMS_PER_AD =8;
    /**
     * Holds Quotes and NativeExpressAdView objects mixed; the same list object is handed to the
     * adapter, so changes show after a notify call.
     */
    private List<Object> mRecyclerViewItems;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context=getContext();
        view = inflater.inflate(R.layout.fragment_quote, container, false);
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        // The arguments must carry "cname" and "type"; both are dereferenced later, so null values
        // would throw.
        Bundle args = getArguments();
        name = args.getString("name");
        cname= args.getString("cname");
        type= args.getString("type");



        getActivity().setTitle(name);
        MainActivity mainActivity=(MainActivity)getActivity();
        mainActivity.toolbar_coins.setVisibility(View.VISIBLE);

        view.findViewById(R.id.txt_add_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).open_screen(R.id.add_sms);
            }
        });

        setHasOptionsMenu(true);
        util=new Util(getContext());

        cnt=0;
        // init_data has to run first because load_data and center_loader read mRecyclerViewItems,
        // which init_data creates.
        init_data();
        load_data(true,false);


        // Opening type "3" (logged below as "Daily New SMS") resets the stored live count to "0"
        // and redraws the drawer counter.
        if(type.compareTo("3")==0){
            util.dataBase.set_live_count("0");
            ((MainActivity)getActivity()).initializeCountDrawer();
        }

        if(type.compareTo("3")==0 || type.compareTo("4")==0 ){
            Answers.getInstance().logCustom(new CustomEvent(type.compareTo("3")==0?"Daily New SMS":"My SMS"));
        }

        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    private void init_data(){
        // A stored ad index replaces the default of 8; a non-numeric value makes parseInt throw
        // NumberFormatException.
        if(util.addataBase.get_adindex().length()>=1 && util.addataBase.get_adindex()!=null){
            ITEMS_PER_AD =Integer.parseInt(util.addataBase.get_adindex());
        }

        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // A new list and adapter are made on each call; load_data calls init_data again for every
        // first page or refresh, so older items are dropped.
        mRecyclerViewItems =  new ArrayList<>();
        adapter=new RecyclerViewAdapter_quotes(getActivity(),mRecyclerViewItems,util,view,type);
        mRecyclerView.setAdapter(adapter);


        swipeContainer.setColorSchemeResources(R.color.colorPrimary, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // The listener of an earlier call goes, so only one asks for pages.
        mRecyclerView.removeOnScrollListener(scrollListener);
        scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Paging only continues after a page with items; an empty page leaves more_data
                // false and scrolling stops requesting.
                if(more_data){
                    // The page number rises before the request; load_data lowers it again if the
                    // request cannot be sent or fails.
                    cnt++;
                    more_data=false;
                    bottom_loader(true);
                    load_data(false,false);
                }
            }
        };

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh during a running request is ignored and only its spinner is stopped.
                if(!is_data_loading){
                    if(type.compareTo("3")==0){
                        util.dataBase.set_live_count("0");
                        ((MainActivity)getActivity()).initializeCountDrawer();
                    }
                    MainActivity.refresh_user(false);
                    // Back to page 0, and paging stays blocked until the refreshed page arrives.
                    cnt=0;more_data=false;
                    // b is false because the swipe spinner already shows progress; clear true
                    // makes the response rebuild the list.
                    load_data(false,true);
                }else{
                    swipeContainer.setRefreshing(false);
                }
            }
        });

        // Adds the scroll listener to RecyclerView
        mRecyclerView.addOnScrollListener(scrollListener);

    }

    /**
     * b shows the central progress bar (first load); clear marks a refresh. With both false the
     * call is a next-page request, the only case that rolls cnt back on error.
     */
    private void load_data(final boolean b, final boolean clear){
        // The connectivity check only guards types "3" and "4"; other types go straight to the
        // request.
        if("3".equals(type) || "4".equals(type)){
            if(!util.checkinternet()){
                util.nointernet(view.findViewById(R.id.CoordinatorLayout));
                center_loader(false);
                swipeContainer.setRefreshing(false);
                bottom_loader(false);
                // A next page that was not sent is asked for again on the next scroll.
                if(!b && !clear){cnt--;more_data=true;}
                return;
            }
        }
        is_data_loading=true;
        center_loader(b);
        HashMap<String, String> values=new HashMap<>();
        // Request fields: user data from the local database, page number, list type and the
        // lowercased category name.
        values.put("data",util.dataBase.getusertdata());
        values.put("cnt",cnt+"");
        values.put("type",type);
        values.put("ctype",cname.toLowerCase());
        util.http.get_quotes(values, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                if(context==null){
                    return;
                }
                is_data_loading=false;
                center_loader(false);
                // A response code of 1 means success; any other code shows the server's message in
                // a snackbar.
                if(util.getjosnResponseCode(response)==1){
                    try {
                        JSONArray jsonArray=util.getjson(response).getJSONArray("quotes_data");
                        // An empty page ends paging and keeps the current items, even on a
                        // refresh, since the clear step is only in the other branch.
                        if(jsonArray.length()<=0){
                            more_data=false;
                        }else{
                            // First page or refresh: rebuild adapter and list and reset both ad
                            // positions, so ad placement restarts from the top.
                            if(clear || cnt==0){
                                init_data();
                                mRecyclerViewItems.clear();
                                lastadposition =0;
                                lastadposition_old =0;
                            }

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject=jsonArray.getJSONObject(i);

                                // For type "3", the id of the first quote on page 0 is stored
                                // through set_lid.
                                if(type.compareTo("3")==0 && cnt==0 && i==0){
                                    util.dataBase.set_lid(jsonObject.getString("quote_id"));
                                    MainActivity.refresh_user(false);
                                }

                                // is_like "1" and sms_status "true" map to true. A missing key
                                // throws JSONException, so the rest of the page is skipped and
                                // more_data stays false.
                                Quotes quotes=new Quotes(jsonObject.getString("quote_id"),jsonObject.getString("quote_date")
                                        ,jsonObject.getString("quote_content"),jsonObject.getString("quote_author")
                                        ,jsonObject.getString("quote_category") ,jsonObject.getString("quote_like")
                                        ,jsonObject.getString("quote_state") ,jsonObject.getString("is_like").compareTo("1")==0
                                        ,jsonObject.getString("type"),jsonObject.getString("user_profile"),
                                        jsonObject.getString("sms_status").compareTo("true")==0
                                        );
                                mRecyclerViewItems.add(quotes);
                            }

                            // Ads are placed only after the whole page is in the list, so their
                            // positions count every quote of the page.
                            addNativeExpressAds();
                            more_data=true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    util.show_snak(view.findViewById(R.id.CoordinatorLayout),util.getjosnResponseMessage(response));
                }
                // Every success path ends with all three loaders hidden, including the empty-page
                // and error-code paths.
                center_loader(false);
                swipeContainer.setRefreshing(false);
                bottom_loader(false);


            }

            @Override
            public void failure(RetrofitError error) {
                is_data_loading=false;
                center_loader(false);
                swipeContainer.setRefreshing(false);
                bottom_loader(false);
                // A next page that did not arrive is asked for again on the next scroll.
                if(!b && !clear){cnt--;more_data=true;}
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as back; true is returned for every item, so all menu selections are consumed
        // here.
        if(item.getItemId()==android.R.id.home){
            super.getActivity().onBackPressed();
        }
        return true;
    }

    public void center_loader(Boolean b){
        if(b){
            center_text(false);
            view.findViewById(R.id.pb_loading).setVisibility(View.VISIBLE);
        }else{
            view.findViewById(R.id.pb_loading).setVisibility(View.GONE);
            // After loading, the empty-state view appears only when the list holds nothing, ads
            // included.
            center_text(mRecyclerViewItems.size()<=0);
        }
    }

    public void center_text(boolean b){
        if(b){
            view.findViewById(R.id.ll_no_data).setVisibility(View.VISIBLE);
            showNativeAd();
            // Type "4" offers the add-SMS link and its own empty text; type "3" only changes the
            // text.
            if(type.compareTo("4")==0){

                view.findViewById(R.id.txt_add_sms).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.txt_ctext)).setText("You haven't add any sms yet.");

            }
            if(type.compareTo("3")==0){

                ((TextView) view.findViewById(R.id.txt_ctext)).setText("Daily new sns not found.");

            }

        }else{
            view.findViewById(R.id.txt_add_sms).setVisibility(View.GONE);
            view.findViewById(R.id.ll_no_data).setVisibility(View.GONE);
        }
    }

    public void bottom_loader(Boolean b){
        if(b){
            view.findViewById(R.id.rl_bottom_loading).setVisibility(View.VISIBLE);
        }else{
            view.findViewById(R.id.rl_bottom_loading).setVisibility(View.GONE);
        }
    }


    /** Adds Native Express ads to the items list. */
    private void addNativeExpressAds() {

        // Ad index type "1" puts an ad every ITEMS_PER_AD slots across the list; any other type
        // puts a single ad at ITEMS_PER_AD once.
        if(util.addataBase.get_adindex_type().compareTo("1")==0){

            lastadposition_old = lastadposition;
            // Example with ITEMS_PER_AD 8, lastadposition 0 and 20 quotes: ads go in at 8 (size
            // 21) and 16 (size 22), and 24 exceeds the size, so it stops with lastadposition 16.
            // The bound re-reads the size, so inserted ads count as slots.
            for (int i = lastadposition + ITEMS_PER_AD; i <= mRecyclerViewItems.size(); i +=  ITEMS_PER_AD ) {
                try{
                    final NativeExpressAdView adView = new NativeExpressAdView(getActivity());

                    mRecyclerViewItems.add(i, adView);
                    lastadposition = i;
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            adapter.notifyDataSetChanged();
            setUpAndLoadNativeExpressAds();

        }else if(lastadposition < ITEMS_PER_AD && ITEMS_PER_AD < mRecyclerViewItems.size()){
            try{

                final NativeExpressAdView adView = new NativeExpressAdView(getActivity());

                mRecyclerViewItems.add(ITEMS_PER_AD, adView);
                lastadposition = ITEMS_PER_AD;
            }catch (Exception e){
                e.printStackTrace();
            }

            adapter.notifyDataSetChanged();
            setUpAndLoadNativeExpressAds();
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
                // The runnable runs after layout, when the fragment may already be detached;
                // getResources would then throw.
                if (!isAdded()) {
                    return;
                }

                // Ad width is the list's pixel width in dp minus 10: a 1080 px list at density 3.0
                // gives 360 - 10 = 350 dp.
                final float scale = getResources().getDisplayMetrics().density;
                if(util.addataBase.get_adindex_type().compareTo("1")==0){
                    // Walks the same positions the insertion loop used for the new batch, starting
                    // at the first new ad.
                    for (int i = lastadposition_old + ITEMS_PER_AD; i <= mRecyclerViewItems.size(); i +=  ITEMS_PER_AD) {
                        final NativeExpressAdView adView = (NativeExpressAdView) mRecyclerViewItems.get(i);
                        // An ad view that is still loading keeps its size and unit id.
                        if(!adView.isLoading()){
                            // Set the Native Express ad width.
                            adView.setAdSize(new AdSize((int) (mRecyclerView.getWidth() / scale - 10), NATIVE_EXPRESS_AD_HEIGHT));
                            // Set the unit ID for the Native Express ad.
                            adView.setAdUnitId(AD_UNIT_ID);
                        }
                    }
                    // Load the first Native Express ad in the items list.
                    loadNativeExpressAd(lastadposition_old + ITEMS_PER_AD);
                }else{
                    final NativeExpressAdView adView = (NativeExpressAdView) mRecyclerViewItems.get(ITEMS_PER_AD);

                    if(!adView.isLoading()){
                        // Set the Native Express ad width.
                        adView.setAdSize(new AdSize((int) (mRecyclerView.getWidth() / scale - 10), NATIVE_EXPRESS_AD_HEIGHT));

                        // Set the unit ID for the Native Express ad.
                        adView.setAdUnitId(AD_UNIT_ID);
                        // Load the first Native Express ad in the items list.
                        loadNativeExpressAd(ITEMS_PER_AD);
                    }

                }

            }
        });
    }

    /**
     * Loads the Native Express ads in the items list.
     */
    private void loadNativeExpressAd(final int index) {

        // Ends the chain once the next index falls past the list.
        if (index >= mRecyclerViewItems.size()) {
            return;
        }

        Object item = mRecyclerViewItems.get(index);
        // Every index reached must hold an ad view; anything else throws ClassCastException.
        if (!(item instanceof NativeExpressAdView)) {
            throw new ClassCastException("Expected item at index " + index + " to be a Native Express ad.");
        }

        final NativeExpressAdView adView = (NativeExpressAdView) item;

        // Set an AdListener on the NativeExpressAdView to wait for the previous Native Express ad
        // to finish loading before loading the next ad in the items list.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Chaining to the next ad happens only in type "1"; in single-ad mode one ad is
                // loaded and the chain stops.
                if(util.addataBase.get_adindex_type().compareTo("1")==0){
                    // The previous Native Express ad loaded successfully, call this method again to
                    // load the next ad in the items list.
                    loadNativeExpressAd(index + ITEMS_PER_AD);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The previous Native Express ad failed to load. Call this method again to load
                // the next ad in the items list.
                Log.e("smsem", "The previous Native Express ad failed to load. Attempting to "
                        + "load the next Native Express ad in the items list.");
                // A failed ad still moves the chain on in type "1", so one failure does not stop
                // later ads.
                if(util.addataBase.get_adindex_type().compareTo("1")==0){
                    loadNativeExpressAd(index + ITEMS_PER_AD);
                }
            }
        });

        // Load the Native Express ad.
        try{
            // Load errors are caught and printed so they do not escape to the caller.
            adView.loadAd(new AdRequest.Builder().addTestDevice("474A86D084F480AD4C8D6AEB94A43ADB")
                    .addTestDevice("CE386A66393D654C4BB8D800D4490424")
                    .addTestDevice("38959A6EEB1857687AFB38CB07B22EB2")
                    .addTestDevice("9261121815430F69D2E598332464F75E")
                    .build());
        }catch (Exception e){
            e.printStackTrace();
        }
        

    }

    private void showNativeAd() {
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so callbacks still pending see null and return early.
        context=null;
        super.onDestroyView();
    }
}
