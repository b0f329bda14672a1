/*
 * Resets a forgotten password through an OTP. sendOtp checks that the number has ten digits and
 * calls forogotpassword; a code 1 answer records the number in phnumber and shows the OTP section.
 * changePassword then validates the OTP and both password fields and posts phnumber, the OTP and
 * the password in one call. No answer passes through check_login_other, because no session exists
 * on this screen.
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
 * Sets a new password for a registered number: forogotpassword sends an OTP SMS, then
 * password_change with type "1" takes the number, the OTP and the new password. Success and back
 * both return to LoginActivity.
 */
public class ForgotPasswordActivity extends AppCompatActivity {

    Util util;
    EditText ed_number, ed_otp, ed_password, ed_re_password;
    // The number the OTP was sent to; it is the one whose password is changed.
    String phnumber = "";

    // Fills the OTP field from the OTP SMS while this screen is shown.
    OtpReceiver otp_receiver = new OtpReceiver();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        Answers.getInstance().logCustom(new CustomEvent("Forgot Password"));
        setTitle("Forgot Password");
        util = new Util(this);
        util.setupUI(findViewById(R.id.ll_mainrl), this);
        ed_number = (EditText) findViewById(R.id.ed_number);
        ed_otp = (EditText) findViewById(R.id.ed_otp);
        ed_password = (EditText) findViewById(R.id.ed_password);
        ed_re_password = (EditText) findViewById(R.id.ed_re_password);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removed again in onPause, so the SMS fills ed_otp only while this screen is in front.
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
            util.http.forogotpassword(data, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    util.lDialog.hide();
                    if (util.getjosnResponseCode(response) == 1) {
                        // changePassword uses this stored number, not ed_number, so editing the
                        // field after the send does not change the account; before a successful
                        // send it is empty.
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

    /**
     * Checks run in order and the first failing one shows its message.
     */
    public void changePassword(View view) {
        if (!util.checkinternet()) {
            util.nointernet(findViewById(R.id.CoordinatorLayout));
        } else if (!util.isValidedittext(ed_otp)) {
            util.show_snak(findViewById(R.id.CoordinatorLayout), Constant.Otp_not_valid);
        } else if (!util.isValidedittext(ed_password)) {
            util.show_snak(findViewById(R.id.CoordinatorLayout), Constant.Password_new_enter);
        } else if (util.getcount_edittext(ed_password) < 5) {
            util.show_snak(findViewById(R.id.CoordinatorLayout), Constant.Password_atlist_five);
        } else if (!util.isValidedittext(ed_re_password)) {
            util.show_snak(findViewById(R.id.CoordinatorLayout), Constant.Enter_re_password);
        } else if (util.getedittext(ed_password).compareTo(util.getedittext(ed_re_password)) != 0) {
            util.show_snak(findViewById(R.id.CoordinatorLayout), Constant.Password_not_same);
        } else {
            util.lDialog.show();
            HashMap<String, String> data = new HashMap<>();
            // Here the number goes under user_tdata, not under phnumber as in sendOtp.
            data.put("user_tdata", phnumber);
            data.put("otp", util.getedittext(ed_otp));
            // The trimmed text is sent, so leading or trailing spaces the user typed are not part
            // of the password.
            data.put("user_password", util.getedittext(ed_password));
            data.put("type", "1");
            util.http.password_change(data, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    util.lDialog.hide();
                    if (util.getjosnResponseCode(response) == 1) {
                        Toast.makeText(ForgotPasswordActivity.this, "New Password set successfully.", Toast.LENGTH_SHORT).show();
                        // goback opens LoginActivity and finishes, so this screen is not left in
                        // the back stack.
                        goback();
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

    @Override
    public void onBackPressed() {
        // Replaces the default finish, so Back opens LoginActivity rather than showing whatever
        // lies below in the task.
        goback();
    }

    private void goback() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        // dismiss frees the dialog window that hide only conceals, so it is not leaked when the
        // activity is destroyed.
        util.lDialog.dismiss();
        super.onDestroy();
    }
}
