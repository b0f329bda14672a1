/*
 * Collects a new account's username, password, state and optional referral code, checks them in a
 * fixed order when signup(View) runs, and posts them through util.http.signup. onCreate finds the
 * views and fills the state spinner; it also loads an ad, wires the referral toggle and builds the
 * tappable terms link. signup later reads those same views. The launching Intent's "data" extra is
 * kept in sdata and sent unchanged with the form. On a success code the returned user data is
 * saved, the login state is set, and MainActivity replaces this screen.
 */
package com.rensavo.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.rensavo.R;
import com.rensavo.data.Constant;
import com.rensavo.data.Util;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Signup_Activity extends AppCompatActivity {

    /**
     * Created in onCreate; supplies the state lists, field checks, snackbars, loading dialog, HTTP
     * client and local store that signup depends on.
     */
    Util util;
    TextInputLayout til_referal;
    Spinner states_spinner;
    EditText ed_username, ed_password, ed_re_password, ed_ref_code;
    /**
     * The empty default never survives onCreate: it is overwritten by getStringExtra("data"),
     * which yields null when the launching Intent carries no such extra.
     */
    String sdata = "";
    TextView txt_agree;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_form);
        Answers.getInstance().logCustom(new CustomEvent("Signup"));
        getSupportActionBar().setTitle("Sign up");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sdata = getIntent().getStringExtra("data");

        util = new Util(this);

        // The spinner shows util.States, but signup sends util.States_code at the selected
        // position, so both arrays must keep the same order and length.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, util.States);
        states_spinner = (Spinner) findViewById(R.id.android_material_design_spinner);
        states_spinner.setAdapter(arrayAdapter);

        til_referal = (TextInputLayout) findViewById(R.id.til_referal);
        ed_username = (EditText) findViewById(R.id.ed_username);
        ed_password = (EditText) findViewById(R.id.ed_password);
        ed_re_password = (EditText) findViewById(R.id.ed_re_password);
        ed_ref_code = (EditText) findViewById(R.id.ed_ref_code);
        txt_agree = (TextView) findViewById(R.id.txt_agree);

        NativeExpressAdView adView = (NativeExpressAdView) findViewById(R.id.adView);

        // Ad requests from the listed test devices get test ads; all other devices get live ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("474A86D084F480AD4C8D6AEB94A43ADB")
                .addTestDevice("CE386A66393D654C4BB8D800D4490424")
                .addTestDevice("38959A6EEB1857687AFB38CB07B22EB2")
                .addTestDevice("9261121815430F69D2E598332464F75E")
                .build();
        adView.loadAd(adRequest);


        // Tapping anywhere on the referral row flips the checkbox, which fires the checkbox
        // listener below, so the row and the checkbox act as one toggle.
        findViewById(R.id.ll_have_ref).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((CheckBox) findViewById(R.id.cb_referal_code)).setChecked(!((CheckBox) findViewById(R.id.cb_referal_code)).isChecked());
            }
        });
        ((CheckBox) findViewById(R.id.cb_referal_code)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Hiding the field clears it, so a code typed before unchecking is neither
                // validated nor sent.
                if (isChecked) {
                    til_referal.setVisibility(View.VISIBLE);
                } else {
                    til_referal.setVisibility(View.GONE);
                    ed_ref_code.setText("");
                }
            }
        });


        //set Agree Text with Link
        final String yourText = "By signing up I agree to the Terms and Conditions";

        SpannableString ss = new SpannableString(yourText);

        // A local span class: tapping its text opens the terms dialog, and updateDrawState sets
        // how that text is drawn.
        class MyClickableSpan extends ClickableSpan {


            String clicked;

            public MyClickableSpan(String string) {
                clicked = string;
            }

            public void onClick(View tv) {
                // The HTML string is rendered with Html.fromHtml into the dialog message; the OK
                // button has a null listener, so it simply closes the dialog.
                new AlertDialog.Builder(Signup_Activity.this)
                        .setMessage(Html.fromHtml(" <div style=\"  max-height: 99%;\n" +
                                "                overflow: scroll;padding: 13px;padding-top:0px;padding-bottom: 47px !important;\">\n" +
                                "                        <p>\n" +
                                "        <center style=\"    font-weight: 500;\n" +
                                "                font-size: 16px;\"><b>Terms And Condition</b></center>\n" +
                                "                        </p>\n" +
                                "      <p>&#9755;&nbsp;We don't allow in app that add sms contain or promote sexually explicit content, such as pornography. In general,\n" +
                                "                we don't allow in add sms content or services intended to be sexually gratifying.</p>\n" +
                                "                        <p>&#9755;&nbsp;We don't allow in app that ethnic origin religion, disability, gender, age, nationality, veteran status, sexual orientation,\n" +
                                "                or gender identity.</p>\n" +
                                "      <p>&#9755;&nbsp;We don't allow in app that lack reasonable sensitivity towards or capitalize on a natural disaster, atrocity, conflict,\n" +
                                "                death, or other tragic event.</p>\n" +
                                "      <p>&#9755;&nbsp;Define content that is objectionable and prohibit it via a terms of use or policy document.</p>\n" +
                                "      <p>&#9755;&nbsp;Require users to agree to your product’s terms of use before submitting content.</p>\n" +
                                "      <p>&#9755;&nbsp;Remove or block abusive users of your application.</p>\n" +
                                "\n" +
                                "    </div>"))
                        .setPositiveButton("OK", null)
                        .show();
            }

            /**
             * Sets the link's look directly, underlined and drawn in #03A9F4, instead of relying
             * on the theme's link colour.
             */
            public void updateDrawState(TextPaint ds) {

                ds.setUnderlineText(true);
                ds.setColor(Color.parseColor("#03A9F4"));
            }
        }

        ss.setSpan(new MyClickableSpan("By signing up I agree to the Terms and Conditions"), 29, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        txt_agree.setText(ss);
        // Without LinkMovementMethod the ClickableSpan never receives taps. A transparent
        // highlight means no coloured box flashes on press.
        txt_agree.setMovementMethod(LinkMovementMethod.getInstance());
        txt_agree.setHighlightColor(Color.TRANSPARENT);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Only the home (up) arrow acts, going back as the Back key would; returning true marks
        // every item as handled.
        if (item.getItemId() == android.R.id.home)
            super.onBackPressed();
        return true;
    }

    /**
     * Checks run top to bottom and stop at the first failure, which shows one snackbar message;
     * only when every check passes is the loading dialog shown and the request sent.
     */
    public void signup(View v) {

        if (!util.checkinternet()) {
            util.nointernet(findViewById(R.id.CoordinatorLayout));
        } else if (!util.isValidedittext(ed_username)) {
            util.show_snak(findViewById(R.id.CoordinatorLayout), Constant.Username_not_valid);
        } else if (util.getcount_edittext(ed_username) < 5) {
            util.show_snak(findViewById(R.id.CoordinatorLayout), Constant.Username_atlist_five_valid);
        } else if (!util.isValidedittext(ed_password)) {
            util.show_snak(findViewById(R.id.CoordinatorLayout), Constant.Password_enter);
        } else if (util.getcount_edittext(ed_password) < 5) {
            util.show_snak(findViewById(R.id.CoordinatorLayout), Constant.Password_atlist_five);
        } else if (!util.isValidedittext(ed_re_password)) {
            util.show_snak(findViewById(R.id.CoordinatorLayout), Constant.Password_re_enter);
        } else if (util.getedittext(ed_password).compareTo(util.getedittext(ed_re_password)) != 0) {
            util.show_snak(findViewById(R.id.CoordinatorLayout), Constant.Password_not_same);
        } else if (util.getcount_edittext(ed_ref_code) > 0 && util.getcount_edittext(ed_ref_code) < 10) {
            util.show_snak(findViewById(R.id.CoordinatorLayout), Constant.Referal_code);
        } else {
            util.lDialog.show();
            HashMap<String, String> data = new HashMap<>();
            data.put("user_name", util.getedittext(ed_username));
            data.put("user_password", util.getedittext(ed_password));
            // The selected position indexes States_code, so the state's code is sent rather than
            // the name shown in the spinner.
            data.put("user_state", util.States_code[states_spinner.getSelectedItemPosition()]);
            data.put("user_ptoken", util.gettoken());
            data.put("user_sdata", sdata);
            data.put("user_ref_code", util.getedittext(ed_ref_code));
            util.http.signup(data, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    // The loading dialog is hidden first in both callbacks, so it never stays up
                    // after a reply or an error.
                    util.lDialog.hide();
                    // A ResponseCode of 1 means the account was created; any other value shows the
                    // server's message and leaves the form as filled.
                    if (util.getjosnResponseCode(response) == 1) {
                        util.dataBase.savedata(util.getjosnResponseResult(response, "user_data"));
                        util.dataBase.setloginstate("true");
                        startActivity(new Intent(Signup_Activity.this, MainActivity.class));
                        // finish() takes the sign-up screen off the back stack, so Back from
                        // MainActivity does not return to the form.
                        finish();
                    } else {
                        util.show_snak(findViewById(R.id.CoordinatorLayout), util.getjosnResponseMessage(response));
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    util.lDialog.hide();
                    // Every RetrofitError, whatever its cause, is reported with the same
                    // no-internet message.
                    util.nointernet(findViewById(R.id.CoordinatorLayout));
                }
            });
        }

    }


}
