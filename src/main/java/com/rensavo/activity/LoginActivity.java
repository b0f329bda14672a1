/*
 * Signs a user in: the login screen checks connectivity and both input fields, then posts the
 * credentials with the device token and id through the shared Util helper's HTTP client. A loading
 * dialog shows while the request runs. On a success code the returned user data and a login flag
 * are saved and the app moves to the main screen; otherwise the server's message appears in a
 * snackbar.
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

import java.util.HashMap;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends AppCompatActivity {

    EditText ed_username ,password;
    Util util;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
setContentView(R.layout.activity_login);

        // Records a custom "Login" event with Answers each time this screen is created.
        Answers.getInstance().logCustom(new CustomEvent("Login"));
        util =new Util(this);
        util.setupUI(findViewById(R.id.ll_mainrl),this);
        init();
    }

    private void init() {
         ed_username =(EditText) findViewById(R.id.ed_username);
         password=(EditText) findViewById(R.id.password);

    }



    /**
     * The checks run in order and only the first one that fails shows its message; the request is
     * sent only when every check passes.
     */
    public void doLogin(View view) {

        if(!util.checkinternet())
        {
            util.nointernet(findViewById(R.id.CoordinatorLayout));
        }
        else if(!util.isValidedittext(ed_username)){
            util.show_snak(findViewById(R.id.CoordinatorLayout),Constant.Username_not_valid);
        }else if(!util.isValidedittext(password)){
            util.show_snak(findViewById(R.id.CoordinatorLayout), Constant.Password_enter);
        }else if(!util.isNetworkConnected()){
            util.show_snak(findViewById(R.id.CoordinatorLayout), Constant.No_internet);
        }else{
            util.lDialog.show();

            // device_type is always "0", and device_id is built by string concatenation so the uid
            // is sent as text.
            HashMap<String, String> data = new HashMap<>();
            data.put("user_name",util.getedittext(ed_username));
            data.put("user_password",util.getedittext(password));
            data.put("user_token",util.gettoken());
            data.put("device_type","0");
            data.put("device_id",""+util.getuid());
util.http.login(data, new retrofit.Callback<Response>() {
    @Override
    public void success(Response response, Response response2) {

        util.lDialog.hide();

        // A response code of 1 means success. The user data and login state are stored before
        // MainActivity starts, and finish() keeps the back key from returning here.
        if (util.getjosnResponseCode(response) == 1) {
            util.dataBase.savedata(util.getjosnResponseResult(response,"user_data"));
            util.dataBase.setloginstate("true");
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
        } else {
            util.show_snak(findViewById(R.id.CoordinatorLayout), util.getjosnResponseMessage(response));
        }


    }

    @Override
    public void failure(RetrofitError error) {
        // On failure the dialog is hidden and the no-connection message is shown.
        util.lDialog.hide();
        util.nointernet(findViewById(R.id.CoordinatorLayout));
    }
});

        }


    }

    @Override
    protected void onDestroy() {
// Dismissing the dialog here stops it from staying attached to the window of a destroyed activity.
util.lDialog.dismiss();
        super.onDestroy();
    }

    public void forgotPassword(View view) {
        startActivity(new Intent(this, ForgotPasswordActivity.class));
        finish();

    }

    @Override
    public void onBackPressed() {
       // Back always opens FirstActivity and closes this screen rather than returning to the
       // previous entry on the back stack.
       goback();
    }

    private void goback() {
        startActivity(new Intent(this,FirstActivity.class));
        finish();
    }
}
