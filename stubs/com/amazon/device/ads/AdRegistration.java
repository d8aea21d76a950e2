// Stand-in for the Amazon Mobile Ads SDK (not served here): an ad network that never fills.
package com.amazon.device.ads;

public final class AdRegistration {
    /**
     * Drops the key, whereas the Amazon SDK stores it for its ad requests.
     */
    public static void setAppKey(String appKey) {
    }
}
