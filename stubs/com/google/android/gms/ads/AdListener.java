// Stand-in for the Google Mobile Ads SDK: the callbacks an ad reports to the app; each does nothing
// unless the app overrides it.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
