package com.rensavo.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.EditText;

/**
 * Listens for the "SmsMessage.intent.MAIN" broadcast that SmsReceiver sends to this app only, and
 * fills the OTP field of the screen that registered it.
 */
public class OtpReceiver extends BroadcastReceiver {

    EditText ed_otp;

    /** Registers for the OTP broadcast; the screen unregisters in onPause. */
    public void register(Context context, EditText ed_otp) {
        this.ed_otp = ed_otp;
        IntentFilter filter = new IntentFilter("SmsMessage.intent.MAIN");
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String otp = intent.getStringExtra("otp");
        if (otp != null && ed_otp != null) {
            ed_otp.setText(otp);
        }
    }
}
