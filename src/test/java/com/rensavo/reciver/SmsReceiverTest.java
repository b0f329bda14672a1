/*
 * Checks which texts make SmsReceiver broadcast a code: the server's own OTP SMS and a six-digit
 * code in an "Sms Earn Money OTP" text do, while other texts send nothing.
 */
package com.rensavo.reciver;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.rensavo.AppHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** SmsReceiver's OTP parsing, fed SMS_RECEIVED broadcasts as a phone would; what it broadcasts is collected. */
@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest extends AppHarness {

    /**
     * Filled by the listener from listen on the main looper; received clears it first, so each
     * check sees only one text's broadcasts.
     */
    private final List<String> sent = new ArrayList<>();

    @Before
    public void listen() {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getStringExtra("otp"));
            }
        }, new IntentFilter("SmsMessage.intent.MAIN"), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Returns the same list each time, so compare a result before the next call clears it.
     */
    private List<String> received(String text) {
        sent.clear();
        deliverSms("9000000001", text);
        // Settling, not waitFor, because an empty result has nothing to wait for.
        settle();
        return sent;
    }

    @Test
    public void otpSms_givesItsSixDigitCode() {
        String phone = newPhone();
        // Makes the server send its real OTP SMS to phone, which the next line delivers.
        call("new_user", "phnumber", phone);
        assertEquals(List.of(lastOtp(phone)), received(lastSms(phone)));
        assertEquals(List.of("654321"), received("Use 654321 to verify your Sms Earn Money OTP."));
    }

    @Test
    public void otherSms_sendsNothing() {
        assertEquals(List.of(), received("Your One Time Password(OTP) is 123456. Do not share it."));
        assertEquals(List.of(), received("Sms Earn Money: 3 new likes on your SMS today."));
    }
}
