/*
 * Runs in two server round trips for a signed-in user. sendOtp checks the typed current number
 * against the locally stored one before it asks for an OTP, and remembers the new number in
 * new_number only when the server answers code 1. confirmOtp sends that remembered number with the
 * typed OTP, and on success stores it locally and closes. Both answers go through
 * check_login_other first, so a session replaced elsewhere signs the user out instead of showing a
 * message.
 */
package com.rensavo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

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
 * Moves the account to a new mobile number: change_number with the new number sends an OTP SMS to
 * it, and change_number with the OTP makes the change. The number is also the referral code, so
 * the stored copy is updated for the Invite screen.
 */
public class ChangeMobile extends AppCompatActivity {

    Util util;
    EditText ed_current_number, ed_new_number, ed_otp;
    // The new number the OTP was sent to; Confirm uses it.
    String new_number = "";

    // Fills the OTP field from the OTP SMS while this screen is shown.
    OtpReceiver otp_receiver = new OtpReceiver();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_mobile);
        Answers.getInstance().logCustom(new CustomEvent("Change Mobile"));
        setTitle("Change Mobile Number");
        util = new Util(this);
        util.setupUI(findViewById(R.id.ll_mainrl), this);
        ed_current_number = (EditText) findViewById(R.id.ed_current_number);
        ed_new_number = (EditText) findViewById(R.id.ed_new_number);
        ed_otp = (EditText) findViewById(R.id.ed_otp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause; registering here rather than in onCreate means a
        // return from the background registers again.
        otp_receiver.register(this, ed_otp);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(otp_receiver);
        super.onPause();
    }

    /**
     * The current number must be the stored one and the new number must have 10 digits.
     */
    public void sendOtp(View view) {
        if (!util.checkinternet()) {
            util.nointernet(findViewById(R.id.CoordinatorLayout));
        } else if (!util.getedittext(ed_current_number).matches("[0-9]{10}")) {
            util.show_snak(findViewById(R.id.CoordinatorLayout), Constant.Current_number_valid);
        } else if (util.getedittext(ed_current_number).compareTo(util.dataBase.get_mobileno()) != 0) {
            util.show_snak(findViewById(R.id.CoordinatorLayout), Constant.Current_number_wrong);
        } else if (!util.getedittext(ed_new_number).matches("[0-9]{10}")) {
            util.show_snak(findViewById(R.id.CoordinatorLayout), Constant.New_number_valid);
        } else {
            util.lDialog.show();
            final String number = util.getedittext(ed_new_number);
            HashMap<String, String> data = new HashMap<>();
            // The session token names the account in the body; Util's request interceptor also
            // sends it as the X-Authorization header.
            data.put("data", util.dataBase.getusertdata());
            data.put("phnumber", number);
            util.http.change_number(data, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    util.lDialog.hide();
                    int code = util.getjosnResponseCode(response);
                    // Code LOGIN_OTHER (3) makes check_login_other sign out and open
                    // FirstActivity, and it returns false so nothing else runs; every other code
                    // falls through.
                    if (util.check_login_other(code)) {
                        if (code == 1) {
                            // Saved only on code 1, so confirmOtp sends the number the OTP went
                            // to; until a send succeeds it stays empty.
                            new_number = number;
                            findViewById(R.id.ll_otp).setVisibility(View.VISIBLE);
                            ed_otp.requestFocus();
                            util.show_snak(findViewById(R.id.CoordinatorLayout), "OTP sent to " + number + ".");
                        } else {
                            util.show_snak(findViewById(R.id.CoordinatorLayout), util.getjosnResponseMessage(response));
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    util.lDialog.hide();
                    // Any Retrofit failure, whether a network error or a server error reported as
                    // failure, is shown as the no-internet message.
                    util.nointernet(findViewById(R.id.CoordinatorLayout));
                }
            });
        }
    }

    public void confirmOtp(View view) {
        if (!util.checkinternet()) {
            util.nointernet(findViewById(R.id.CoordinatorLayout));
        } else if (!util.isValidedittext(ed_otp)) {
            util.show_snak(findViewById(R.id.CoordinatorLayout), Constant.Otp_not_valid);
        } else {
            util.lDialog.show();
            HashMap<String, String> data = new HashMap<>();
            data.put("data", util.dataBase.getusertdata());
            // new_number rather than the field, so editing the new-number box after the OTP was
            // sent does not change which number is confirmed.
            data.put("phnumber", new_number);
            data.put("otp", util.getedittext(ed_otp));
            util.http.change_number(data, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    util.lDialog.hide();
                    int code = util.getjosnResponseCode(response);
                    if (util.check_login_other(code)) {
                        if (code == 1) {
                            // The local copy changes only after the server accepts the OTP, and
                            // later sendOtp checks compare against this value.
                            util.dataBase.set_user_phnumber(new_number);
                            Toast.makeText(ChangeMobile.this, "Mobile number changed successfully.", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            util.show_snak(findViewById(R.id.CoordinatorLayout), util.getjosnResponseMessage(response));
                        }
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

    @Override
    protected void onDestroy() {
        // dismiss, not the hide used in the callbacks, releases the dialog's window so it is not
        // leaked when the activity is destroyed.
        util.lDialog.dismiss();
        super.onDestroy();
    }
}
