// Stand-in for Firebase Instance ID: the service the app extends to hear of a new token. The
// stand-in never changes the token, so onTokenRefresh runs only if something calls it.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
