/*
 * Checks the login state before anything else, then verifies a typed number through three server
 * calls. sendOtp validates ten digits and calls new_user; only a code 1 answer stores the number
 * in phnumber and shows the OTP row, and verifyOtp and resendOtp both use that stored number.
 * verifyOtp finishes this screen once sign-up starts, and openLogin leaves for the login screen
 * instead. No call here carries a session token or goes through check_login_other, since the user
 * is not signed in yet.
 */
package com.rensavo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.rensavo.R;
import com.rensavo.data.Constant;
import com.rensavo.data.Util;
import com.rensavo.reciver.OtpReceiver;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Launcher. A logged-in user goes straight to MainActivity. Otherwise the mobile number is
 * verified by OTP (new_user, otp_confirm, resend_otp) and the ticket from otp_confirm is handed to
 * Signup_Activity as its "data" extra.
 */
public class FirstActivity extends AppCompatActivity {

    Util util;
    EditText ed_number, ed_otp;
    // The number the OTP was sent to; Verify and Resend use it even if the field is edited later.
    String phnumber = "";

    // Fills the OTP field from the OTP SMS while this screen is shown.
    OtpReceiver otp_receiver = new OtpReceiver();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the login check so onDestroy, which the system still calls after finish()
        // in onCreate, has a dialog to dismiss.
        util = new Util(this);
        if (util.getloginstate()) {
            startActivity(new Intent(this, MainActivity.class));
            // finish() in onCreate makes the system skip onStart, onResume and onPause, so the
            // receiver calls that use ed_otp never run on this path.
            finish();
            // Returning keeps the layout and fields from being set up for an activity that is
            // already closing.
            return;
        }
        setContentView(R.layout.activity_first);
        Answers.getInstance().logCustom(new CustomEvent("Verify Number"));
        setTitle("Verify Number");
        util.setupUI(findViewById(R.id.ll_mainrl), this);
        ed_number = (EditText) findViewById(R.id.ed_number);
        ed_otp = (EditText) findViewById(R.id.ed_otp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered each time the screen comes to the front and removed in onPause, so the SMS
        // can fill ed_otp only while the screen is visible.
        otp_receiver.register(this, ed_otp);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(otp_receiver);
        super.onPause();
    }

    public void sendOtp(View view) {
        if (!util.checkinternet()) {
            util.nointernet(findViewById(R.id.CoordinatorLayout));
        } else if (!util.getedittext(ed_number).matches("[0-9]{10}")) {
            util.show_snak(findViewById(R.id.CoordinatorLayout), Constant.Number_not_valid);
        } else {
            util.lDialog.show();
            final String number = util.getedittext(ed_number);
            HashMap<String, String> data = new HashMap<>();
            data.put("phnumber", number);
            util.http.new_user(data, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    util.lDialog.hide();
                    if (util.getjosnResponseCode(response) == 1) {
                        // Stored only on code 1; before that phnumber is empty, and verifyOtp and
                        // resendOtp send it as it is.
                        phnumber = number;
                        findViewById(R.id.ll_otp).setVisibility(View.VISIBLE);
                        ed_otp.requestFocus();
                        util.show_snak(findViewById(R.id.CoordinatorLayout), "OTP sent to " + number + ".");
                    } else {
                        util.show_snak(findViewById(R.id.CoordinatorLayout), util.getjosnResponseMessage(response));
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

    public void verifyOtp(View view) {
        if (!util.checkinternet()) {
            util.nointernet(findViewById(R.id.CoordinatorLayout));
        } else if (!util.isValidedittext(ed_otp)) {
            util.show_snak(findViewById(R.id.CoordinatorLayout), Constant.Otp_not_valid);
        } else {
            util.lDialog.show();
            HashMap<String, String> data = new HashMap<>();
            data.put("phnumber", phnumber);
            data.put("otp", util.getedittext(ed_otp));
            util.http.otp_confirm(data, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    util.lDialog.hide();
                    // Code 1 carries the sign-up ticket, which Signup_Activity sends as user_sdata.
                    if (util.getjosnResponseCode(response) == 1) {
                        // optString gives an empty string when the answer has no data key, so
                        // Signup_Activity then receives "".
                        startActivity(new Intent(FirstActivity.this, Signup_Activity.class)
                                .putExtra("data", util.getjson(response).optString("data")));
                        // Finishing means Back from sign-up does not return to the verification
                        // screen.
                        finish();
                    } else {
                        util.show_snak(findViewById(R.id.CoordinatorLayout), util.getjosnResponseMessage(response));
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

    public void resendOtp(View view) {
        if (!util.checkinternet()) {
            util.nointernet(findViewById(R.id.CoordinatorLayout));
        } else {
            util.lDialog.show();
            HashMap<String, String> data = new HashMap<>();
            // Resends to the number that got the first OTP, so the number check from sendOtp is
            // not repeated here.
            data.put("phnumber", phnumber);
            util.http.resend_otp(data, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    util.lDialog.hide();
                    if (util.getjosnResponseCode(response) == 1) {
                        util.show_snak(findViewById(R.id.CoordinatorLayout), "OTP sent again to " + phnumber + ".");
                    } else {
                        util.show_snak(findViewById(R.id.CoordinatorLayout), util.getjosnResponseMessage(response));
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

    public void openLogin(View view) {
        startActivity(new Intent(this, LoginActivity.class));
        // This screen is closed, so the login screen is not stacked over it.
        finish();
    }

    @Override
    protected void onDestroy() {
        // dismiss releases the dialog window, which hide in the callbacks only conceals, so it is
        // not leaked on destroy.
        util.lDialog.dismiss();
        super.onDestroy();
    }
}
