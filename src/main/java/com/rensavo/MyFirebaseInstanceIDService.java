/*
 * Reacts to a refresh of this install's messaging token by asking the instance-ID service for the
 * current token; the returned value is not stored or sent anywhere.
 */
package com.rensavo;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        FirebaseInstanceId.getInstance().getToken();
    }
    private void sendRegistrationToServer(String token) {
    }
}
