/*
 * Binds a RecyclerView over a list that mixes quote objects with native express ad views, choosing
 * a layout for each row from the object held there. A quote row either shows a text quote with
 * author, category, like count and like, share and profile actions, or only an image loaded from
 * the server path in its content. Likes are shown at once and then sent through util.http; the
 * reply either refreshes the user or undoes the like. In mode "4" rows also offer deletion, which
 * removes the quote from the shared list once the server answers with code 1. An interstitial ad
 * is loaded at construction and again after each close, and a tap on a user area shows it, when
 * loaded, before the profile screen opens.
 */
package com.rensavo.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.rensavo.R;
import com.rensavo.activity.MainActivity;
import com.rensavo.data.Constant;
import com.rensavo.data.Util;
import com.rensavo.data.rdata.Quotes;
import com.rensavo.fragment.ProfileFragment;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Holds a mixed list: Quotes at row positions and NativeExpressAdView objects at ad positions. The
 * view type of a position follows the object it holds and decides which cast is used.
 */
public class RecyclerViewAdapter_quotes extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list itself is kept, not a copy, so removals made by delete_quote change it for
     * the caller too.
     */
    private final List<Object> mRecyclerViewItems;
    private final Activity activity;
    Util util;
    /**
     * Root view searched for R.id.CoordinatorLayout each time a snackbar is shown.
     */
    View view;
    private static final int MENU_ITEM_VIEW_TYPE = 0;
    private static final int NATIVE_EXPRESS_AD_VIEW_TYPE = 1;
    /**
     * Loaded in the constructor and again after each close; user_area taps show it only while
     * isLoaded() is true.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Screen mode string; "4" turns on the delete button, the block label and a fixed black filled
     * heart.
     */
    String type;

    public RecyclerViewAdapter_quotes(Activity activity, List<Object> recyclerViewItems, Util util, View view, String type) {
        this.activity = activity;
        mRecyclerViewItems = recyclerViewItems;
        this.util=util;
        this.view=view;
        this.type=type;
        // Starting the load here gives it time to finish before the first user area tap; until it
        // does, taps open the profile without an ad.
        mInterstitialAd = new InterstitialAd(activity);
        mInterstitialAd.setAdUnitId(activity.getString(R.string.interstial_ad));
        requestNewInterstitial();
    }

    // Determines the view type for the given position from what the row holds, so a removal
    // that shifts the ads keeps each row's type.
    @Override
    public int getItemViewType(int position) {
        return mRecyclerViewItems.get(position) instanceof NativeExpressAdView ? NATIVE_EXPRESS_AD_VIEW_TYPE
                : MENU_ITEM_VIEW_TYPE;
    }

    /**
     * The view lookups run as field initializers, which Java executes after super(view) has set
     * itemView, so each holder finds its views once.
     */
    public class MenuItemViewHolder extends RecyclerView.ViewHolder {

        LinearLayout like_layout=(LinearLayout)itemView.findViewById(R.id.like_layout),ll_main=(LinearLayout)itemView.findViewById(R.id.ll_main);
        LinearLayout share_layout=(LinearLayout)itemView.findViewById(R.id.share_layout),delete_layout=(LinearLayout)itemView.findViewById(R.id.delete_layout);
        LinearLayout user_area=(LinearLayout)itemView.findViewById(R.id.user_area);
        RelativeLayout rl_image=(RelativeLayout)itemView.findViewById(R.id.rl_image);
        ImageView heart_img=(ImageView) itemView.findViewById(R.id.heart_img),iv_image=(ImageView) itemView.findViewById(R.id.iv_image);
        CircleImageView profileImage = (CircleImageView) itemView.findViewById(R.id.user_icon);
        TextView user_name=(TextView)itemView.findViewById(R.id.user_name),category_name=(TextView)itemView.findViewById(R.id.sms_category);
        TextView txt_quote_content=(TextView)itemView.findViewById(R.id.txt_quote_content);
        TextView txt_likes=(TextView)itemView.findViewById(R.id.txt_likes),txt_sms_block=(TextView)itemView.findViewById(R.id.txt_sms_block);
        MenuItemViewHolder(View view) {
            super(view);
        }
    }

    public class NativeExpressAdViewHolder extends RecyclerView.ViewHolder {
        NativeExpressAdViewHolder(View view) {
            super(view);
        }
    }

    // Create new views for item view (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // Any type other than MENU_ITEM_VIEW_TYPE falls through to the ad container, matching the
        // default branch in onBindViewHolder.
        switch (viewType) {
            case MENU_ITEM_VIEW_TYPE:
                // Show regular menu item.
                View menuItemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(
                        R.layout.recycler_row, viewGroup, false);
                // Return a new holder instance
                return new MenuItemViewHolder(menuItemLayoutView);
            case NATIVE_EXPRESS_AD_VIEW_TYPE:
            default:
                // Show native express ad.
                View nativeExpressLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(
                        R.layout.native_express_ad_container, viewGroup, false);
                return new NativeExpressAdViewHolder(nativeExpressLayoutView);
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // The type is recomputed from the object at the position, as when the holder was created.
        int viewType = getItemViewType(position);
        switch (viewType) {
            case MENU_ITEM_VIEW_TYPE:
                MenuItemViewHolder menuItemHolder = (MenuItemViewHolder) holder;
                try{
                    final Quotes data= (Quotes) mRecyclerViewItems.get(position);
                    // A quote type of "0" renders a text quote; any other type is treated as an
                    // image quote.
                    if(data.getType().compareTo("0")==0) {
                        menuItemHolder.ll_main.setVisibility(View.VISIBLE);
                        menuItemHolder.rl_image.setVisibility(View.GONE);
                        menuItemHolder.txt_quote_content.setText(data.getQuote_content());
                        menuItemHolder.category_name.setText("(" + util.first_capital(data.getQuote_category()) + ")");
                        menuItemHolder.user_name.setText(util.first_capital(data.getQuote_author()));
                        menuItemHolder.txt_likes.setText(data.getQuote_like());
                        // A quote can be liked only once: an already liked quote yields the
                        // cannot-unlike snackbar, and the signed-in user's own quote, matched by
                        // username ignoring case, yields Constant.like_own_sms instead.
                        menuItemHolder.like_layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!data.getIs_like()) {
                                    if (!data.getIs_like()) {
                                        if(data.getQuote_author().compareToIgnoreCase(util.dataBase.get_username())==0)
                                            util.show_snak(view.findViewById(R.id.CoordinatorLayout), Constant.like_own_sms);
                                        else {
                                            // The like is shown before the server answers: flag
                                            // set, heart red, count raised, e.g. "5" becomes "6".
                                            // like_sms undoes these if the request is refused or
                                            // fails.
                                            data.setIs_like(true);
                                            menuItemHolder.heart_img.setImageResource(R.drawable.ic_favorite_black_24dp);
                                            menuItemHolder.heart_img.setColorFilter(Color.parseColor("#F44336"));
                                            data.setQuote_like("" + (Integer.parseInt(data.getQuote_like()) + 1));
                                            like_sms(data.getQuote_id(), menuItemHolder, data);
                                            menuItemHolder.txt_likes.setText(data.getQuote_like());
                                        }

                                    } else
                                        util.show_snak(view.findViewById(R.id.CoordinatorLayout), "You can not unlike sms.");
                                } else
                                    util.show_snak(view.findViewById(R.id.CoordinatorLayout), "You can not unlike sms.");
                            }
                        });
                        // Mode "4" shows the block label only for quotes whose getSms_status is
                        // false, and always shows the delete button.
                        if (type.compareTo("4")==0) {
                            if(data.getSms_status())
                                menuItemHolder.txt_sms_block.setVisibility(View.GONE);
                            else {
                                menuItemHolder.txt_sms_block.setVisibility(View.VISIBLE);
                                menuItemHolder.txt_sms_block.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The cast requires the adapter to be hosted by
                                        // MainActivity in this mode.
                                        MainActivity mainActivity = (MainActivity) activity;
                                        mainActivity.open_screen(R.id.notifications);
                                    }
                                });
                            }
                            // In this mode the heart is the black filled icon whatever getIs_like
                            // returns.
                            menuItemHolder.heart_img.setImageResource(R.drawable.ic_favorite_fill_black);
                            menuItemHolder.heart_img.setColorFilter(Color.BLACK);
                            menuItemHolder.delete_layout.setVisibility(View.VISIBLE);
                            menuItemHolder.delete_layout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Deletion waits for confirmation; "No" only dismisses the
                                    // dialog.
                                    new AlertDialog.Builder(activity).setTitle("Delete!!").setMessage("Are you sure want to delete?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Deletes this row's SMS wherever it stands when the
                                            // server answers.
                                            delete_quote( data,data.getQuote_id());
                                        }
                                    }).setNegativeButton("No", null).show();
                                }
                            });
                        }
                        else {
                            // Both branches set the icon and colour so a recycled holder does not
                            // keep the previous row's heart: red filled when liked, black outline
                            // otherwise.
                            if (data.getIs_like()) {
                                menuItemHolder.heart_img.setImageResource(R.drawable.ic_favorite_black_24dp);
                                menuItemHolder.heart_img.setColorFilter(Color.parseColor("#F44336"));
                            }
                            else {
                                menuItemHolder.heart_img.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                                menuItemHolder.heart_img.setColorFilter(Color.BLACK);
                            }

                        }
                        menuItemHolder.user_area.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // When an ad is ready, opening the profile is deferred to
                                // onAdClosed, which also starts loading the next ad; otherwise the
                                // profile opens at once.
                                if (mInterstitialAd.isLoaded()) {
                                    mInterstitialAd.show();
                                    mInterstitialAd.setAdListener(new AdListener() {
                                        @Override
                                        public void onAdClosed() {
                                            requestNewInterstitial();
                                            // The avatar is passed as the shared element under the
                                            // transition name string, and the author name is sent
                                            // lowercased.
                                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, menuItemHolder.profileImage, util.getstring(R.string.transition_name));
                                            activity.startActivity(new Intent(activity,ProfileFragment.class)
                                                    .putExtra("user_name", data.getQuote_author().toLowerCase())
                                                    .putExtra("user_profile",data.getUser_profile()), options.toBundle());
                                        }
                                    });
                                }
                                else{
                                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, menuItemHolder.profileImage, util.getstring(R.string.transition_name));
                                    activity.startActivity(new Intent(activity,ProfileFragment.class)
                                            .putExtra("user_name", data.getQuote_author().toLowerCase())
                                            .putExtra("user_profile",data.getUser_profile()), options.toBundle());
                                }
                            }
                        });
                        // The avatar URL is util.Api_url1 followed by the profile path; temp_user
                        // is shown while loading and on error.
                        Picasso.with(activity).load(util.Api_url1+data.getUser_profile()).placeholder(R.drawable.temp_user).error(R.drawable.temp_user).into(menuItemHolder.profileImage);
                        menuItemHolder.share_layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Shares the text of this row's quote, captured when the row was
                                // bound.
                                share(data.getQuote_content(),data.getQuote_author());
                            }
                        });
                    }
                    else {
                        // Image quotes hide the text block and load the quote content, taken as a
                        // path under util.Api_url1, into iv_image.
                        menuItemHolder.ll_main.setVisibility(View.GONE);
                        menuItemHolder.rl_image.setVisibility(View.VISIBLE);
                        Picasso.with(activity).load(util.Api_url1+data.getQuote_content()).into(menuItemHolder.iv_image);
                    }

                }catch (Exception r){
                    r.printStackTrace();
                }
                break;
            case NATIVE_EXPRESS_AD_VIEW_TYPE:
            default:
                // getItemViewType returns only the two types, so this branch is reached only for
                // positions holding a NativeExpressAdView.
                NativeExpressAdViewHolder nativeExpressHolder = (NativeExpressAdViewHolder) holder;
                NativeExpressAdView adView =
                        (NativeExpressAdView) mRecyclerViewItems.get(position);
                ViewGroup adCardView = (ViewGroup) nativeExpressHolder.itemView;
                // The NativeExpressAdViewHolder recycled by the RecyclerView may be a different
                // instance than the one used previously for this position. Clear the
                // NativeExpressAdViewHolder of any subviews in case it has a different
                // AdView associated with it.
                if (adCardView.getChildCount() > 0) {
                    adCardView.removeAllViews();
                }
                // Add the Native Express ad to the native express ad view.
                adCardView.addView(adView);
        }
    }

    // Return the size of dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Ads and quotes are counted alike, so each adapter position indexes mRecyclerViewItems
        // directly.
        return mRecyclerViewItems.size();
    }

    /**
     * The author is appended only when the stored share-name setting is on. With content "Hi",
     * author "amy" and link L the body is "Hi -amy L"; with the setting off it is "Hi - L".
     */
    public void share(String content,String author){
        String share_name="";
        if(util.dataBase.get_sharename()){
            share_name=author;
        }
        Intent sharingIntent =new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = content+" -"+share_name+" "+util.dataBase.get_sharelink();
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        activity.startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    /**
     * Sends the stored user data and the quote id. Code 1 refreshes the user. Any other code
     * reverts the optimistic like: the flag goes back to false, the heart to its black outline,
     * and the count drops by one. A network failure reverts it the same way.
     */
    public void like_sms(String qdata,final MenuItemViewHolder holder,final Quotes quotes){
        // Payload sends the stored user data under "data" and the quote id under "qdata".
        HashMap<String, String> data = new HashMap<>();
        data.put("data",util.dataBase.getusertdata());
        data.put("qdata",qdata);
        util.http.like_quotes(data, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                // The loading dialog is hidden on every server answer, whatever its code.
                util.lDialog.hide();
                int code = util.getjosnResponseCode(response);
                if(code==1) {
                    MainActivity.refresh_user(false);
                }
                else {
                    quotes.setIs_like(false);
                    holder.heart_img.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                    holder.heart_img.setColorFilter(Color.BLACK);
                    // Reverses the raise made on click, e.g. "6" goes back to "5", and redraws the
                    // count.
                    quotes.setQuote_like("" + (Integer.parseInt(quotes.getQuote_like()) - 1));
                    holder.txt_likes.setText(quotes.getQuote_like());
                    util.show_snak(view.findViewById(R.id.CoordinatorLayout), util.getjosnResponseMessage(response));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed request is undone the same way as a refused one, but no message is
                // shown.
                quotes.setIs_like(false);
                holder.heart_img.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                holder.heart_img.setColorFilter(Color.BLACK);
                quotes.setQuote_like("" + (Integer.parseInt(quotes.getQuote_like()) - 1));
                holder.txt_likes.setText(quotes.getQuote_like());
            }
        });
    }
    /**
     * Sends the stored user data and the quote id; the quote object is kept so the row can be
     * removed once the server confirms.
     */
    private void delete_quote(final Quotes quote, String qdata){
        HashMap<String, String> data = new HashMap<>();
        data.put("data",util.dataBase.getusertdata());
        data.put("qdata",qdata);
        util.http.delete_quote(data, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                util.lDialog.hide();
                // Code 1 removes the row, code 2 shows nothing, and any other code shows the
                // server message.
                int code = util.getjosnResponseCode(response);
                if(code==1) {
                    try {
                        // Removed by identity, so earlier removals that shifted the rows do not
                        // matter; an SMS no longer in the list is skipped.
                        mRecyclerViewItems.remove(quote);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The whole list is rebound because every row after the removed one has moved
                    // up a position.
                    notifyDataSetChanged();
                    Toast.makeText(activity, "SMS deleted successfully.", Toast.LENGTH_SHORT).show();
                }
                else if(code!=2)
                    util.show_snak(view.findViewById(R.id.CoordinatorLayout), util.getjosnResponseMessage(response));
            }

            @Override
            public void failure(RetrofitError error) {
                // A network failure leaves the list unchanged and shows the no-internet snackbar.
                util.nointernet(view.findViewById(R.id.CoordinatorLayout));
            }
        });
    }

    /**
     * Builds a request with its registered test devices and starts an asynchronous load;
     * isLoaded() turns true only once that load completes.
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
