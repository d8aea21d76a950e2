// Stand-in for Google Mobile Ads (not served here): an ad network that never fills.
package com.google.android.gms.ads.reward;

/**
 * Has no members in this stub, unlike the library's getType and getAmount.
 */
public interface RewardItem {
}
