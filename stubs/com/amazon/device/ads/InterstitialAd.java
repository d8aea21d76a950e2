// Stand-in for the Amazon Mobile Ads SDK (not served here): an ad network that never fills.
package com.amazon.device.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    /**
     * Requests nothing, whereas the Amazon SDK fetches an ad here.
     */
    public void loadAd() {
    }

    public boolean isReady() {
        return false;
    }

    public void showAd() {
    }
}
