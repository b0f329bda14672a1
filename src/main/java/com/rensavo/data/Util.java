package com.rensavo.data;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.iid.FirebaseInstanceId;
import com.rensavo.activity.FirstActivity;
import com.rensavo.activity.MainActivity;
import com.rensavo.lib.CallWebServices;

import java.util.HashMap;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Shared helpers that every screen makes with new Util(context): the server calls, the local
 * databases, the loading dialog, input and message helpers and the lists shown in the spinners.
 */
public class Util {

    /**
     * Server setting. Api_url is the Retrofit endpoint and the base of update_profile.php, so it
     * ends in "/". Api_url1 is the base that image paths are appended to. Both are read when a
     * Util is made, so they are set before the first screen starts. App_list_url is the
     * publisher's app list that MainActivity's exit dialog shows, read when MainActivity is made.
     */
    public static String Api_url = "http://server.example/";
    public static String Api_url1 = "http://server.example/images/";
    public static String App_list_url = "http://publisher.example/playstore/json_file_my_app.php?id=45";

    /**
     * Response codes that stop a screen: the session token was replaced by a login elsewhere, or
     * the user was blocked.
     */
    public static final int LOGIN_OTHER = 3, USER_BLOCK = 4;

    // Spinner lists. Each list and its code list keep the same order and length, because the
    // callers send the code at the selected position.
    public static final String[] States = {"Andaman and Nicobar Islands", "Andhra Pradesh", "Arunachal Pradesh",
            "Assam", "Bihar", "Chandigarh", "Chhattisgarh", "Dadra and Nagar Haveli and Daman and Diu", "Delhi",
            "Goa", "Gujarat", "Haryana", "Himachal Pradesh", "Jammu and Kashmir", "Jharkhand", "Karnataka",
            "Kerala", "Ladakh", "Lakshadweep", "Madhya Pradesh", "Maharashtra", "Manipur", "Meghalaya",
            "Mizoram", "Nagaland", "Odisha", "Puducherry", "Punjab", "Rajasthan", "Sikkim", "Tamil Nadu",
            "Telangana", "Tripura", "Uttar Pradesh", "Uttarakhand", "West Bengal"};
    public static final String[] States_code = {"AN", "AP", "AR",
            "AS", "BR", "CH", "CG", "DD", "DL",
            "GA", "GJ", "HR", "HP", "JK", "JH", "KA",
            "KL", "LA", "LD", "MP", "MH", "MN", "ML",
            "MZ", "NL", "OD", "PY", "PB", "RJ", "SK", "TN",
            "TS", "TR", "UP", "UK", "WB"};
    public static final String[] Oprator = {"Airtel", "Vodafone", "Idea", "BSNL", "Jio", "Tata Docomo"};
    public static final String[] Oprator_code = {"AT", "VF", "ID", "BS", "JO", "TD"};
    public static final String[] Oprator_POST = {"Airtel Postpaid", "Vodafone Postpaid", "Idea Postpaid", "BSNL Postpaid", "Jio Postpaid"};
    public static final String[] Oprator_POST_code = {"APOS", "VPOS", "IPOS", "BPOS", "JPOS"};

    Context context;
    public DataBase dataBase;
    public AdDataBase addataBase;
    public CallWebServices http;
    public ProgressDialog lDialog;

    public Util(Context context) {
        this.context = context;
        dataBase = new DataBase(context);
        addataBase = new AdDataBase(context);

        // The header is added when a call is made, so it always carries the current session
        // token. Before login there is no token and no header is sent.
        http = new RestAdapter.Builder()
                .setEndpoint(Api_url)
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        String token = gettokens();
                        if (token != null) {
                            request.addHeader("X-Authorization", token);
                        }
                    }
                })
                .build()
                .create(CallWebServices.class);

        lDialog = new ProgressDialog(context);
        lDialog.setMessage("Please wait...");
        lDialog.setCancelable(false);
    }

    /**
     * A touch on any view that is not a text field hides the keyboard. Walks the whole tree under
     * view.
     */
    public void setupUI(View view, final Activity activity) {
        if (view == null) return;
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    View focus = activity.getCurrentFocus();
                    if (focus != null) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                    }
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setupUI(((ViewGroup) view).getChildAt(i), activity);
            }
        }
    }

    public boolean checkinternet() {
        return isNetworkConnected();
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void nointernet(View view) {
        show_snak(view, Constant.No_internet);
    }

    /**
     * Shows msg in a Snackbar on view (the screen's CoordinatorLayout). Without a view the message
     * is shown as a toast.
     */
    public void show_snak(View view, String msg) {
        if (view == null) {
            toast(msg);
            return;
        }
        Snackbar.make(view, "" + msg, Snackbar.LENGTH_LONG).show();
    }

    public void toast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public boolean isValidedittext(EditText editText) {
        return getcount_edittext(editText) > 0;
    }

    public String getedittext(EditText editText) {
        return editText.getText().toString().trim();
    }

    public int getcount_edittext(EditText editText) {
        return getedittext(editText).length();
    }

    /**
     * "broken heart" gives "Broken heart". Null or empty text is returned as "".
     */
    public String first_capital(String text) {
        if (text == null || text.length() <= 0) return "";
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    public String getstring(int id) {
        return context.getString(id);
    }

    /**
     * The body of a Retrofit answer as JSON. Retrofit keeps a Response body as a byte array, so
     * it can be read more than once. A body that is not JSON gives an empty object.
     */
    public JSONObject getjson(Response response) {
        try {
            return new JSONObject(new String(((TypedByteArray) response.getBody()).getBytes(), "UTF-8"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * ResponseCode of the answer, 0 when it is missing.
     */
    public int getjosnResponseCode(Response response) {
        return getjson(response).optInt("ResponseCode", 0);
    }

    public String getjosnResponseMessage(Response response) {
        return getjson(response).optString("ResponseMsg", "");
    }

    /**
     * The object under key, or an empty object when there is none.
     */
    public JSONObject getjosnResponseResult(Response response, String key) {
        JSONObject result = getjson(response).optJSONObject(key);
        return result == null ? new JSONObject() : result;
    }

    /**
     * The push token, sent at login and sign up.
     */
    public String gettoken() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    /**
     * The session token the server gave at login or sign up, null when signed out.
     */
    public String gettokens() {
        try {
            return dataBase.getusertdata();
        } catch (Exception e) {
            return null;
        }
    }

    public String getuid() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public boolean getloginstate() {
        return dataBase.getloginstate();
    }

    public void event(String name) {
        Answers.getInstance().logCustom(new CustomEvent(name));
    }

    /**
     * Credits a rewarded video: ad_refresh.php gets the session token and the reward text (for
     * example "10 coins"), then the user data is refreshed.
     */
    public void refresh(String reward) {
        HashMap<String, String> data = new HashMap<>();
        data.put("data", dataBase.getusertdata());
        data.put("reward", reward);
        http.refresh(data, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                int code = getjosnResponseCode(response);
                if (check_login_other(code) && code == 1) {
                    MainActivity.refresh_user(false);
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * False when the account was signed in on another device: the user is told, signed out here
     * and sent back to the first screen. True for every other code.
     */
    public boolean check_login_other(int code) {
        if (code != LOGIN_OTHER) return true;
        Toast.makeText(context, "You are logged in on another device. Please login again.", Toast.LENGTH_LONG).show();
        dataBase.logout();
        Intent intent = new Intent(context, FirstActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        return false;
    }

    /**
     * False when the user is blocked, after telling the user. True for every other code.
     */
    public boolean check_user_block(int code) {
        if (code != USER_BLOCK) return true;
        Toast.makeText(context, "Your account has been blocked.", Toast.LENGTH_LONG).show();
        return false;
    }
}
