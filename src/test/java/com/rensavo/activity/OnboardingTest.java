/*
 * Walks the number, OTP, sign-up, login, forgot-password and change-number screens through their
 * real views against the server replacement. Fields are filled with type, and actions run by
 * clicking buttons or by calling the screens' handlers with a null view. Results are read either
 * from the newest snackbar through shows or from the next started screen through next. OTPs are
 * taken from the server's outbox and either typed or delivered to the device as an SMS broadcast.
 * Several tests check that the first failing field check is the one reported.
 */
package com.rensavo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.rensavo.AppHarness;
import com.rensavo.R;
import com.rensavo.data.Constant;
import com.rensavo.data.DataBase;
import com.rensavo.data.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The start, OTP sign-up, OTP from the SMS, login and forgot password, and their screens' checks. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest extends AppHarness {

    @Test
    public void start_asksForNumber_orOpensMainWhenLoggedIn() {
        // Not signed in: the number step shows and nothing else starts.
        FirstActivity first = open(FirstActivity.class, null);
        assertTrue(screen(first).contains("Verify your mobile number"));
        assertNull(shadowOf(first).getNextStartedActivity());
        // The same screen after a local sign-in goes straight to MainActivity and finishes itself.
        signedInUser("start");
        first = open(FirstActivity.class, null);
        next(first, MainActivity.class);
        assertTrue(first.isFinishing());
    }

    @Test
    public void signup_byOtpSms_withReferral_landsOnMainWithCoins() throws Exception {
        String refPhone = newPhone(), phone = newPhone(), name = uniqueName("newbie");
        // The referrer must exist first, since its phone number is the referral code.
        JSONObject referrer = newUser(uniqueName("owner"), refPhone, "");
        FirstActivity first = open(FirstActivity.class, null);
        type(first, R.id.ed_number, phone);
        first.findViewById(R.id.btn_send_otp).performClick();
        // Sending goes through the server, so the OTP step is waited for rather than checked at
        // once.
        waitFor("OTP step", () -> first.findViewById(R.id.ll_otp).getVisibility() == View.VISIBLE);
        // The SMS the server sent reaches the device as a real broadcast, and the OTP field must
        // fill with no typing.
        deliverSms("9000000001", lastSms(phone));
        assertEquals(lastOtp(phone), text(first, R.id.ed_otp));
        first.findViewById(R.id.btn_verify).performClick();
        // next takes the started intent, so Signup_Activity opens with whatever FirstActivity put
        // in it.
        Signup_Activity signup = open(Signup_Activity.class, next(first, Signup_Activity.class));
        type(signup, R.id.ed_username, name);
        type(signup, R.id.ed_password, "pass12");
        type(signup, R.id.ed_re_password, "pass12");
        // One tap on the referral row ticks the checkbox.
        signup.findViewById(R.id.ll_have_ref).performClick();
        assertTrue(((CheckBox) signup.findViewById(R.id.cb_referal_code)).isChecked());
        type(signup, R.id.ed_ref_code, refPhone);
        signup.signup(null);
        MainActivity main = open(MainActivity.class, next(signup, MainActivity.class));
        // Both sides get 100: the new user's toolbar and the referrer's refresh_user answer.
        assertEquals("100", ((TextView) main.findViewById(R.id.toolbar_coins)).getText().toString());
        assertEquals(phone, new DataBase(app).get_mobileno());
        assertTrue(new DataBase(app).getloginstate());
        assertEquals("100", call("refresh_user", "data", token(referrer)).getJSONObject("user_data").getString("user_coin"));
    }

    @Test
    public void otpSms_fillsTheOtpFieldOfEachOtpScreen() {
        // Each screen gets its own OTP, 482910, 482911 and 482912, so a value left from an earlier
        // screen cannot pass.
        Class<?>[] screens = {FirstActivity.class, ForgotPasswordActivity.class, ChangeMobile.class};
        for (int i = 0; i < screens.length; i++) {
            Activity a = open(screens[i].asSubclass(Activity.class), null);
            String otp = "48291" + i;
            deliverSms("9000000001", "Your One Time Password(OTP) is " + otp + " for Sms Earn Money. Do not share it.");
            assertEquals(screens[i].getSimpleName(), otp, text(a, R.id.ed_otp));
        }
    }

    @Test
    public void login_opensMain_backReturnsToFirst() {
        String name = uniqueName("login");
        newUser(name, newPhone(), "");
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.ed_username, name);
        type(login, R.id.password, "secret1");
        // downHttp aims the calls at a closed port, so login fails as on a lost connection; the
        // live calls come back two lines on.
        login.util.http = downHttp();
        login.doLogin(null);
        shows(login, Constant.No_internet);
        login.util.http = new Util(app).http;
        login.doLogin(null);
        open(MainActivity.class, next(login, MainActivity.class));
        // user_name is a static view of MainActivity showing the logged-in user.
        assertEquals(name, MainActivity.user_name.getText().toString());
        assertTrue(new DataBase(app).getloginstate());
        LoginActivity again = open(LoginActivity.class, null);
        // Back from login returns to FirstActivity.
        again.onBackPressed();
        next(again, FirstActivity.class);
    }

    @Test
    public void forgotPassword_setsNewPassword_thatLogsIn() throws Exception {
        String name = uniqueName("forgot"), phone = newPhone();
        newUser(name, phone, "");
        LoginActivity login = open(LoginActivity.class, null);
        login.forgotPassword(null);
        ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class, next(login, ForgotPasswordActivity.class));
        type(forgot, R.id.ed_number, phone);
        forgot.sendOtp(null);
        waitFor("OTP step", () -> forgot.findViewById(R.id.ll_otp).getVisibility() == View.VISIBLE);
        // This time the OTP is typed, read from the server's outbox.
        type(forgot, R.id.ed_otp, lastOtp(phone));
        type(forgot, R.id.ed_password, "fresh99");
        type(forgot, R.id.ed_re_password, "fresh99");
        forgot.changePassword(null);
        next(forgot, LoginActivity.class);
        assertEquals("New Password set successfully.", ShadowToast.getTextOfLatestToast());
        // The new password logs in with ResponseCode 1, and the old one is refused with 0.
        assertEquals(1, call("login", "user_name", name, "user_password", "fresh99").getInt("ResponseCode"));
        assertEquals(0, call("login", "user_name", name, "user_password", "secret1").getInt("ResponseCode"));
    }

    @Test
    public void login_checksInOrder_firstFailureWins() {
        LoginActivity login = open(LoginActivity.class, null);
        // Each run fixes one more field, so the reported message moves to the next check: empty
        // name, empty password, then the server's refusal.
        login.doLogin(null);
        shows(login, Constant.Username_not_valid);
        type(login, R.id.ed_username, "nobody" + newPhone());
        login.doLogin(null);
        shows(login, Constant.Password_enter);
        type(login, R.id.password, "wrong");
        login.doLogin(null);
        shows(login, "Invalid username or password.");
        type(login, R.id.ed_username, "");
        // With the name empty again and no active network, No_internet is shown instead of
        // Username_not_valid, so the network check comes first.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login.doLogin(null);
        shows(login, Constant.No_internet);
    }

    @Test
    public void signup_checksInOrder_firstFailureWins() {
        // The ticket in the intent is not one the server issued, so a form that passes every local
        // check ends with the server's request to verify again.
        Signup_Activity s = open(Signup_Activity.class, new Intent().putExtra("data", "no-ticket"));
        // Each step fills one more field; a name of four letters fails and five passes, and a
        // referral code of 1 or 9 digits fails while 10 digits passes locally.
        String[][] steps = {
                {"", "", "", "", Constant.Username_not_valid},
                {"abcd", "", "", "", Constant.Username_atlist_five_valid},
                {"abcde", "", "", "", Constant.Password_enter},
                {"abcde", "abcd", "", "", Constant.Password_atlist_five},
                {"abcde", "abcde", "", "", Constant.Password_re_enter},
                {"abcde", "abcde", "abcdf", "", Constant.Password_not_same},
                {"abcde", "abcde", "abcde", "1", Constant.Referal_code},
                {"abcde", "abcde", "abcde", "123456789", Constant.Referal_code},
                {"abcde", "abcde", "abcde", "1234567890", "Please verify your number again."}};
        for (String[] st : steps) {
            type(s, R.id.ed_username, st[0]);
            type(s, R.id.ed_password, st[1]);
            type(s, R.id.ed_re_password, st[2]);
            type(s, R.id.ed_ref_code, st[3]);
            s.signup(null);
            shows(s, st[4]);
        }
        // The last form of the loop is still in place, so with the server down only the network
        // failure can show.
        s.util.http = downHttp();
        s.signup(null);
        shows(s, Constant.No_internet);
        s.util.http = new Util(app).http;
        // After two taps on the referral row the short code no longer stops sign-up, and the
        // server's answer shows instead.
        type(s, R.id.ed_ref_code, "12");
        s.findViewById(R.id.ll_have_ref).performClick();
        s.findViewById(R.id.ll_have_ref).performClick();
        s.signup(null);
        shows(s, "Please verify your number again.");
    }

    @Test
    public void otpScreens_checkNumberAndOtp() {
        FirstActivity first = open(FirstActivity.class, null);
        // Five digits fail the local number check.
        type(first, R.id.ed_number, "98765");
        first.sendOtp(null);
        shows(first, Constant.Number_not_valid);
        String taken = newPhone();
        newUser(uniqueName("taken"), taken, "");
        // A number already signed up is refused by the server.
        type(first, R.id.ed_number, taken);
        first.sendOtp(null);
        shows(first, "This number is already registered.");
        type(first, R.id.ed_number, newPhone());
        first.sendOtp(null);
        waitFor("OTP step", () -> first.findViewById(R.id.ll_otp).getVisibility() == View.VISIBLE);
        // An empty OTP fails before any call.
        first.verifyOtp(null);
        shows(first, Constant.Otp_not_valid);
        // An OTP sure to differ from the one sent: 000000, or 111111 when 000000 was sent.
        type(first, R.id.ed_otp, "000000".equals(lastOtp(first.phnumber)) ? "111111" : "000000");
        first.verifyOtp(null);
        shows(first, "Invalid OTP.");
        assertNull(shadowOf(first).getNextStartedActivity());

        ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class, null);
        type(forgot, R.id.ed_number, newPhone());
        forgot.sendOtp(null);
        // The forgot-password screen refuses a number that has no account.
        shows(forgot, "This number is not registered.");
        // Each step fills one more field, so the message is from the first check still failing.
        String[][] steps = {{"", "", "", Constant.Otp_not_valid}, {"1", "", "", Constant.Password_new_enter},
                {"1", "abcd", "", Constant.Password_atlist_five}, {"1", "abcde", "", Constant.Enter_re_password},
                {"1", "abcde", "abcdf", Constant.Password_not_same}};
        for (String[] st : steps) {
            type(forgot, R.id.ed_otp, st[0]);
            type(forgot, R.id.ed_password, st[1]);
            type(forgot, R.id.ed_re_password, st[2]);
            forgot.changePassword(null);
            shows(forgot, st[3]);
        }

        JSONObject me = signedInUser("mover");
        ChangeMobile change = open(ChangeMobile.class, null);
        // 123 is not a valid number; a fresh number is valid but not the user's; the user's own
        // number then passes and 12 fails as the new number.
        String[][] numbers = {{"123", "", Constant.Current_number_valid}, {newPhone(), "", Constant.Current_number_wrong},
                {me.optString("user_phnumber"), "12", Constant.New_number_valid}};
        for (String[] st : numbers) {
            type(change, R.id.ed_current_number, st[0]);
            type(change, R.id.ed_new_number, st[1]);
            change.sendOtp(null);
            shows(change, st[2]);
        }
    }

    private static <T extends Activity> T open(Class<T> c, Intent i) {
        // Robolectric supplies a default intent when i is null.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Waits for a to start the next screen, checks it is c and returns its intent. */
    private static Intent next(Activity a, Class<?> c) {
        // peek leaves the intent queued, and get then takes it, so a later next sees the start
        // after it.
        waitFor(c.getSimpleName() + " started", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits until the newest snackbar of a says msg; then dismisses it so the next one is seen anew. */
    private static void shows(Activity a, String msg) {
        waitFor("snackbar \"" + msg + "\"", () -> msg.equals(snack(a)));
        // The bar is removed rather than left to time out, so the next shows waits for a new bar
        // even with the same text.
        View bar = snackView(a.getWindow().getDecorView());
        ((android.view.ViewGroup) bar.getParent()).removeView(bar);
    }

    private static String snack(Activity a) {
        View bar = snackView(a.getWindow().getDecorView());
        return bar == null ? null : ((TextView) bar.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    private static View snackView(View v) {
        // findViewById searches the whole subtree, so a branch with no snackbar text is dropped
        // without walking it.
        if (v.findViewById(android.support.design.R.id.snackbar_text) == null) {
            return null;
        }
        // The whole SnackbarLayout is returned, not its text view, so shows can remove the entire
        // bar.
        if (v instanceof android.support.design.widget.Snackbar.SnackbarLayout) {
            return v;
        }
        View found = null;
        // The last match in child order wins, which is the newest bar when several are stacked.
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View f = snackView(((android.view.ViewGroup) v).getChildAt(i));
            found = f != null ? f : found;
        }
        return found;
    }
}
