package com.rensavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.karumi.dexter.DexterActivity;
import com.rensavo.data.DataBase;
import com.rensavo.data.Util;
import com.rensavo.lib.CallWebServices;
import com.rensavo.server.SmsServer;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests and the start share: the server replacement the app's server setting points at,
 * waiting on the main looper for the app's callbacks, the OTP SMS delivered as on a phone, and
 * users made through the server's own calls.
 */
public abstract class AppHarness {

    protected static SmsServer server;
    private static int phones;

    protected Application app;

    @Before
    public void pointAppAtServer() {
        if (server == null) {
            server = SmsServer.start();
        }
        Util.Api_url = server.apiUrl();
        Util.Api_url1 = server.imagesUrl();
        Util.App_list_url = server.appListUrl();
        app = RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until cond holds; the server answers on other threads. */
    public static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets pending answers arrive when nothing visible is waited for. */
    public static void settle() {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String newPhone() {
        return "98" + String.format("%08d", (System.nanoTime() / 1000 + ++phones) % 100000000L);
    }

    /** The text of the last SMS the server sent to phone. */
    public static String lastSms(String phone) {
        List<String[]> out = server.outbox();
        for (int i = out.size() - 1; i >= 0; i--) {
            if (out.get(i)[0].equals(phone)) {
                return out.get(i)[1];
            }
        }
        throw new AssertionError("no SMS sent to " + phone);
    }

    public static String lastOtp(String phone) {
        return lastSms(phone).replaceAll("\\D+", " ").trim().split(" ")[0];
    }

    /** Delivers text to the device as the SMS_RECEIVED broadcast of a GSM SMS-DELIVER PDU. */
    public void deliverSms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);
        pdu.write(0x04);
        pdu.write(from.length());
        pdu.write(0x81);
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        pdu.write(0);
        pdu.write(0);
        pdu.writeBytes(new byte[]{0x62, 0x21, 0x71, 0x12, 0x00, 0x00, 0x00});
        try {
            pdu.writeBytes(GsmAlphabet.stringToGsm7BitPacked(text));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the permission step that Dexter opened from an activity: the one permission asked is allowed. */
    public void allowInDexter(Activity from, String permission) {
        shadowOf(Looper.getMainLooper()).idle();
        DexterActivity step = Robolectric.buildActivity(DexterActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(step).getLastRequestedPermission();
        assertEquals(Collections.singletonList(permission), Arrays.asList(asked.requestedPermissions));
        shadowOf(app).grantPermissions(permission);
        step.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One call to the server, as the app's Retrofit interface makes it; key/value pairs. */
    public static JSONObject call(String name, String... kv) {
        try {
            JSONObject body = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) {
                body.put(kv[i], kv[i + 1]);
            }
            HttpURLConnection c = (HttpURLConnection) new URL(server.apiUrl() + name + ".php").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    /** Signs a user up through new_user, the OTP SMS, otp_confirm and signup; returns user_data. */
    public static JSONObject newUser(String name, String phone, String refCode) {
        try {
            call("new_user", "phnumber", phone);
            String ticket = call("otp_confirm", "phnumber", phone, "otp", lastOtp(phone)).getString("data");
            JSONObject answer = call("signup", "user_name", name, "user_password", "secret1", "user_state", "GJ",
                    "user_ptoken", "push-" + name, "user_sdata", ticket, "user_ref_code", refCode);
            return answer.getJSONObject("user_data");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String uniqueName(String base) {
        return base + Long.toString(System.nanoTime() % 1000000000L, 36);
    }

    /** Makes a user and keeps it signed in on this device, as a sign-up leaves it. */
    public JSONObject signedInUser(String base) {
        JSONObject user = newUser(uniqueName(base), newPhone(), "");
        DataBase db = new DataBase(app);
        db.savedata(user);
        db.setloginstate("true");
        return user;
    }

    public static String token(JSONObject user) {
        return user.optString("user_token");
    }

    /** Posts an SMS as the given user; returns its id. */
    public static String postSms(JSONObject user, String category, String text) {
        return call("add_quote", "data", token(user), "cdata", text, "tdata", category).optString("quote_id");
    }

    /** Texts of the shown views, in tree order. */
    public static String textsOf(View v) {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Text of the newest Snackbar under v, null when none shows. */
    public static String snack(View v) {
        String last = null;
        if (v.getId() == android.support.design.R.id.snackbar_text) {
            last = ((TextView) v).getText().toString();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String s = snack(((ViewGroup) v).getChildAt(i));
            last = s == null ? last : s;
        }
        return last;
    }

    /** The server setting of a server that is down: calls made through it fail as on a lost connection. */
    public static String deadUrl() {
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + closed.getLocalPort() + "/api/";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's calls as they go to a server that is down; the server setting stays on the live one. */
    public CallWebServices downHttp() {
        Util.Api_url = deadUrl();
        CallWebServices down = new Util(app).http;
        Util.Api_url = server.apiUrl();
        return down;
    }

    public static String screen(Activity a) {
        return textsOf(a.getWindow().getDecorView());
    }
}
