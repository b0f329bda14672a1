/*
 * Builds the settings screen, which links to the profile and mobile-number screens and drives
 * three server-backed dialogs: the share-name check box, a password-change dialog and a
 * notification-category picker. Each dialog sends a map of form fields through util.http and reads
 * back an integer code, where 1 means accepted. Local state in util.dataBase is written only after
 * code 1, so the stored share-name flag and category flags match what the server last accepted. An
 * interstitial ad is loaded when the view is created and may be shown before the mobile-number
 * screen opens.
 */
package com.rensavo.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.rensavo.R;
import com.rensavo.activity.ChangeMobile;
import com.rensavo.activity.MainActivity;
import com.rensavo.activity.UpdateProfile;
import com.rensavo.data.Constant;
import com.rensavo.data.Util;

import java.util.HashMap;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SettingsFragment extends Fragment {
    LinearLayout update_profile, change_password, change_mobile, live_sms;
    CheckBox cb_show_user_name;
    private Context context;
    View view;
    Util util;
    String name;
    private InterstitialAd mInterstitialAd;
    /**
     * Hold what was typed in the password dialog, so that a dialog rebuilt after a rejected
     * attempt opens pre-filled; they are cleared only after the server accepts a change.
     */
    String txtold_password = "",
            txtnew_password = "",
            txtnew_re_password = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host must be a MainActivity and the arguments must carry a "name" string, because
        // both are used below without checks.
        view = inflater.inflate(R.layout.fragment_settings, container, false);
        Answers.getInstance().logCustom(new CustomEvent("Settings"));
        context = getContext();
        util = new Util(context);
        name = getArguments().getString("name");
        getActivity().setTitle(name);
        // The first ad request is made here so an ad may be ready by the time the mobile-number
        // row is tapped.
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId(getString(R.string.interstial_ad));
        requestNewInterstitial();
        MainActivity activity = (MainActivity) getActivity();
        activity.toolbar_coins.setVisibility(View.VISIBLE);
        live_sms = (LinearLayout) view.findViewById(R.id.live_sms_layout);
        change_password = (LinearLayout) view.findViewById(R.id.change_password_layout);
        change_mobile = (LinearLayout) view.findViewById(R.id.change_mobile_layout);
        update_profile = (LinearLayout) view.findViewById(R.id.profile_update_layout);
        cb_show_user_name = (CheckBox) view.findViewById(R.id.cb_show_user_name);
        change_mobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Show the interstitial first if one is ready, then open the screen once it is closed
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                    // The listener is attached after show() and fires on close, when it loads the
                    // next ad and then opens the screen; when no ad is loaded the screen opens at
                    // once.
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            requestNewInterstitial();
                            startActivity(new Intent(getActivity(), ChangeMobile.class));
                        }
                    });

                } else {
                    startActivity(new Intent(getActivity(), ChangeMobile.class));
                }
            }
        });
        update_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), UpdateProfile.class));
            }
        });
        change_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangePassword();
            }
        });
        live_sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCategories();
            }
        });
        // The box starts from the stored flag, so the listener's first comparison has the saved
        // state to check against.
        cb_show_user_name.setChecked(util.dataBase.get_sharename());
        cb_show_user_name.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // A box put back to the stored state has nothing to send.
                if (isChecked == util.dataBase.get_sharename()) return;
                // Without a connection nothing is sent or stored, and the box goes back.
                if (!util.checkinternet()) {
                    util.nointernet(view.findViewById(R.id.CoordinatorLayout));
                    cb_show_user_name.setChecked(!isChecked);
                } else {
                    util.lDialog.show();
                    HashMap<String, String> data = new HashMap<>();
                    data.put("data", util.dataBase.getusertdata());
                    // The server receives the new state as "1" or "0", not as true or false.
                    data.put("status", (isChecked ? 1 : 0) + "");

                    util.http.set_user_sharename(data, new Callback<Response>() {
                        @Override
                        public void success(Response response, Response response2) {
                            util.lDialog.hide();
                            int code = util.getjosnResponseCode(response);
                            // The code is acted on only when check_login_other accepts it;
                            // otherwise neither the box nor the stored flag changes here.
                            if (util.check_login_other(code)) {

                                if (code == 1) {
                                    // The flag is stored as the text "true" or "false".
                                    util.dataBase.set_sharename(isChecked ? "true" : "false");
                                    util.toast("Save Successfully");
                                } else {
                                    cb_show_user_name.setChecked(!isChecked);
                                    util.show_snak(view.findViewById(R.id.CoordinatorLayout), util.getjosnResponseMessage(response));
                                }
                            }
                            util.lDialog.hide();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            util.lDialog.hide();
                            cb_show_user_name.setChecked(!isChecked);
                            util.nointernet(view.findViewById(R.id.CoordinatorLayout));
                        }
                    });
                }
            }
        });
        showNativeAd();
        return view;
    }

    private void showChangePassword() {
        // Allows only letters and digits
        final InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Pattern.compile("[ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890]*").matcher(String.valueOf(source.charAt(i))).matches()) {
                        return "";
                    }
                }
                return null;
            }
        };

        LayoutInflater li = LayoutInflater.from(getActivity());
        View dialogView = li.inflate(R.layout.dialog_change_passwod, null);
        final EditText old_password = (EditText) dialogView.findViewById(R.id.old_password);
        final EditText new_password = (EditText) dialogView.findViewById(R.id.new_password);
        final EditText new_password_repeat = (EditText) dialogView.findViewById(R.id.new_password_repeat);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Change Password");
        // Each field passes the character filter first and is then capped at 10 characters by
        // LengthFilter.
        old_password.setFilters(new InputFilter[] {filter, new InputFilter.LengthFilter(10)});
        new_password.setFilters(new InputFilter[] {filter, new InputFilter.LengthFilter(10)});
        new_password_repeat.setFilters(new InputFilter[] {filter, new InputFilter.LengthFilter(10)});
        // A rebuilt dialog shows the text typed before it was rebuilt, taken from the fields saved
        // on UPDATE.
        old_password.setText(txtold_password);
        new_password.setText(txtnew_password);
        new_password_repeat.setText(txtnew_re_password);
        builder.setView(dialogView);
        builder.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The typed values are saved before validation so that any showChangePassword()
                // call below re-opens with them filled in.
                txtold_password = util.getedittext(old_password);
                txtnew_password = util.getedittext(new_password);
                txtnew_re_password = util.getedittext(new_password_repeat);
                // Checks run in a fixed order and stop at the first failure: old password present,
                // new password present, new password at least 5 characters, repeat present, repeat
                // equal to new. Each failure opens a fresh dialog and shows its own message.
                if (!util.isValidedittext(old_password)) {
                    showChangePassword();
                    util.show_snak(view.findViewById(R.id.CoordinatorLayout), Constant.Password_atlist_five);
                } else if (!util.isValidedittext(new_password)) {
                    showChangePassword();
                    util.show_snak(view.findViewById(R.id.CoordinatorLayout), Constant.Password_new_enter);
                } else if (util.getcount_edittext(new_password) < 5) {
                    showChangePassword();
                    util.show_snak(view.findViewById(R.id.CoordinatorLayout), Constant.Password_atlist_five);
                } else if (!util.isValidedittext(new_password_repeat)) {
                    showChangePassword();
                    util.show_snak(view.findViewById(R.id.CoordinatorLayout), Constant.Enter_re_password);
                } else if (util.getedittext(new_password).compareTo(util.getedittext(new_password_repeat)) != 0) {
                    showChangePassword();
                    util.show_snak(view.findViewById(R.id.CoordinatorLayout), Constant.Password_not_same);
                } else {
                    HashMap<String, String> data = new HashMap<>();
                    data.put("user_oldpassword", util.getedittext(old_password));
                    data.put("user_password", util.getedittext(new_password));
                    data.put("user_tdata", util.dataBase.getusertdata());
                    // The request sends the old and new passwords, the value from getusertdata(),
                    // and a fixed type of "2".
                    data.put("type", "2");

                    util.http.password_change(data, new Callback<Response>() {
                        @Override
                        public void success(Response response, Response response2) {
                            util.lDialog.hide();
                            int code = util.getjosnResponseCode(response);
                            if (code == 1) {
                                // Clearing the saved text means the next dialog opens empty after
                                // a successful change.
                                txtold_password = "";
                                txtnew_password = "";
                                txtnew_re_password = "";
                                Toast.makeText(getContext(), "New Password set successfully.", Toast.LENGTH_SHORT).show();
                            } else {
                                // On a rejected change the dialog comes back with the typed values
                                // still in it, and the server's message is shown.
                                showChangePassword();
                                util.show_snak(view.findViewById(R.id.CoordinatorLayout), util.getjosnResponseMessage(response));
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            util.lDialog.hide();
                            util.nointernet(view.findViewById(R.id.CoordinatorLayout));
                        }
                    });
                }
            }
        });
        builder.show();
    }

    /**
     * Edits notification categories in a multi-choice dialog, then sends them to the server and
     * stores them locally once the server accepts them.
     */
    private void selectCategories() {
        // The order of these labels must match the flag indices in init_notification and the array
        // passed to save_noti, because the three are matched by position only; there are 17 labels
        // and 17 flags.
        final String items[] = {"Love", "Friendship", "Funny", "Broken Heart", "Celebration", "Festival", "Shayari", "Emotional", "Motivational", "Leadership", "Achievement", "Attitude", "Character", "Opportunity", "Ability", "Inspirational", "Passion"};
        // The starting check marks come from the local database each time, so choices made in a
        // dialog the server rejected are not shown when the dialog opens again.
        final boolean[] selected = init_notification();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select category to get notification");
        builder.setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                // The dialog updates this same array in place, and it is the array that is sent
                // and saved on OK.
                selected[which] = isChecked;
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                util.lDialog.show();
                HashMap<String, String> data = new HashMap<>();
                data.put("data", util.dataBase.getusertdata());
                // Comma separated list of 1/0 flags, one per category
                String n_data = "";
                for (int ik = 0; ik < selected.length; ik++) {
                    if (ik == 0)
                        n_data = selected[ik] ? "1" : "0";
                    else
                        n_data = n_data + "," + (selected[ik] ? "1" : "0");
                }
                // Only the comma-separated flags and the value from getusertdata() are sent; the
                // labels are not.
                data.put("ndata", n_data);
                util.http.update_user_notification(data, new Callback<Response>() {
                    @Override
                    public void success(Response response, Response response2) {

                        util.lDialog.hide();
                        if (util.getjosnResponseCode(response) == 1) {
                            // The local copy is saved only once the server has taken the
                            // change.
                            save_noti(selected);
                            util.toast("Notification setting updated.");
                        } else {
                            util.show_snak(view.findViewById(R.id.CoordinatorLayout),util.getjosnResponseMessage(response));
                        }
                        util.lDialog.hide();

                    }

                    @Override
                    public void failure(RetrofitError error) {

                        util.lDialog.hide();
                        util.nointernet(view.findViewById(R.id.CoordinatorLayout));
                    }
                });


            }
        });
        builder.show();
    }

    /**
     * Reads the stored category flags from the first row of the cursor from get_snotification, in
     * the same order as the labels in selectCategories. A column holds true only if its text is
     * "true" in any letter case, so "TRUE" counts and any other text counts as false.
     */
    public boolean[] init_notification() {
        final boolean[] flags = new boolean[17];
        Cursor cursor = util.dataBase.get_snotification();
        // The cursor starts before its first row, so this step moves it onto the row that holds
        // the flags.
        cursor.moveToNext();

        flags[0] = cursor.getString(cursor.getColumnIndex("user_love")).compareToIgnoreCase("true") == 0;
        flags[1] = cursor.getString(cursor.getColumnIndex("user_friendship")).compareToIgnoreCase("true") == 0;
        flags[2] = cursor.getString(cursor.getColumnIndex("user_funny")).compareToIgnoreCase("true") == 0;
        flags[3] = cursor.getString(cursor.getColumnIndex("user_broken_heart")).compareToIgnoreCase("true") == 0;
        flags[4] = cursor.getString(cursor.getColumnIndex("user_celebration")).compareToIgnoreCase("true") == 0;
        flags[5] = cursor.getString(cursor.getColumnIndex("user_festival")).compareToIgnoreCase("true") == 0;
        flags[6] = cursor.getString(cursor.getColumnIndex("user_shayari")).compareToIgnoreCase("true") == 0;
        flags[7] = cursor.getString(cursor.getColumnIndex("user_emotional")).compareToIgnoreCase("true") == 0;
        flags[8] = cursor.getString(cursor.getColumnIndex("user_motivational")).compareToIgnoreCase("true") == 0;
        flags[9] = cursor.getString(cursor.getColumnIndex("user_leadership")).compareToIgnoreCase("true") == 0;
        flags[10] = cursor.getString(cursor.getColumnIndex("user_achievement")).compareToIgnoreCase("true") == 0;
        flags[11] = cursor.getString(cursor.getColumnIndex("user_attitude")).compareToIgnoreCase("true") == 0;
        flags[12] = cursor.getString(cursor.getColumnIndex("user_character")).compareToIgnoreCase("true") == 0;
        flags[13] = cursor.getString(cursor.getColumnIndex("user_opportunity")).compareToIgnoreCase("true") == 0;
        flags[14] = cursor.getString(cursor.getColumnIndex("user_ability")).compareToIgnoreCase("true") == 0;
        flags[15] = cursor.getString(cursor.getColumnIndex("user_inspirational")).compareToIgnoreCase("true") == 0;
        flags[16] = cursor.getString(cursor.getColumnIndex("user_passion")).compareToIgnoreCase("true") == 0;
        // The cursor is closed once all 17 flags have been read.
        cursor.close();
        return flags;
    }

    private void showNativeAd() {
    }

    /**
     * Hands the flag array to the database in label order; it is called only after the server has
     * returned code 1.
     */
    public void save_noti(boolean []n) {
        util.dataBase.save_snotification(n);
    }

    /**
     * Builds a request that names several test devices and starts loading the ad; whether it has
     * loaded is checked later through isLoaded().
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

    @Override
    public void onDestroyView() {
        // The Context taken in onCreateView is dropped here when the view is torn down; the layout
        // and util fields are left as they are.
        context = null;
        super.onDestroyView();
    }
}
