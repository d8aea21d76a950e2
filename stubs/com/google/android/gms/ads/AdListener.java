// Stand-in for Google Mobile Ads (not served here): an ad network that never fills.
package com.google.android.gms.ads;

/**
 * Only two callbacks; the Google Mobile Ads AdListener also has onAdLoaded.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
