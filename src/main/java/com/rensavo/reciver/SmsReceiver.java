/*
 * Listens for incoming SMS, rebuilds each message from its PDUs, and when the text holds both the
 * app phrase and "OTP" (ignoring case), takes out a six-character code and rebroadcasts it inside
 * this app.
 */
package com.rensavo.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {

	// Log
	private static final String TAG = SmsReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		final Bundle bundle = intent.getExtras();
		try {

			if (bundle != null) {

				// Each PDU holds one part of the message, so a long SMS arrives as several
				// entries.
				final Object[] pdusObj = (Object[]) bundle.get("pdus");
				for (int i = 0; i < pdusObj.length; i++) {

					SmsMessage currentMessage = SmsMessage
							.createFromPdu((byte[]) pdusObj[i]);

					String message = currentMessage.getDisplayMessageBody();

					// Only OTP messages from this app are forwarded; anything else stops processing
					if (message.toLowerCase().contains("Sms Earn Money".toLowerCase()) && message.toLowerCase().contains("OTP".toLowerCase())) {
						String otp = getVerificationCode(message);
						Intent in=new Intent("SmsMessage.intent.MAIN").
								putExtra("otp",otp);
						// setPackage keeps the broadcast, with its "otp" extra, inside this app's
						// own package.
						in.setPackage(context.getPackageName());
						context.sendBroadcast(in);
					}
					else
						return;
				}
			}
		} catch (Exception e) {
			// malformed messages are ignored
		}

	}

	private String getVerificationCode(String message) {
		String code = "";
		String mess="Use ";
		if (message.toLowerCase().contains("Your One Time Password(OTP) is".toLowerCase()))
			mess="Your One Time Password(OTP) is ";
		try {
			// Example: "Use 482913 for OTP" becomes "482913 for OTP", whose first six characters
			// give 482913; with fewer than six left, substring throws and the empty default is
			// returned.
			code=message.replace(mess, "").substring(0, 6);
		} catch (Exception e) {
			// message shorter than a code: return empty
		}

		return code;
	}
}
