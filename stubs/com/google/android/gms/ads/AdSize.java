// Stand-in for Google Mobile Ads (not served here): an ad network that never fills.
package com.google.android.gms.ads;

/**
 * BANNER carries no width or height in this stub, unlike the library's 320x50 banner size.
 */
public final class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
