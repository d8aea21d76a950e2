// Stand-in for the maker's billing library (PayPal, Google Play, Amazon purchases and licence keys; not served here): takes no payment, accepts no key, never upgrades by itself.
package com.bravimex_apps.apeappsbillinglibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;

public class PremiumHelper {
    public interface onPremiumUpgradedListener {
        void onPremiumUpgraded(String source);
    }

    private final Activity activity;
    private onPremiumUpgradedListener listener;
    /** Store of the finished purchase ("PayPal", "Amazon Appstore", "Google Play"), null while unpaid. */
    private String purchaseSource;

    public PremiumHelper(Activity activity, String platform, String payPalId, String gPlaySubId, String gPlayPremiumSku, String amazonPremiumSku) {
        this.activity = activity;
    }

    public void setOnPremiumUpgradedListener(onPremiumUpgradedListener listener) {
        this.listener = listener;
    }

    public void onCreate() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** No key can be checked here, so every key is refused. */
    public void handleLicenseKeyFile(File keyFile, String apeMarketId, String appName) {
        message(appName, "This licence key cannot be checked here. The app stays unlicensed.");
    }

    public void removeAds(String price, String apeMarketId, String sidA, String sidB, String sidC) {
        message("Premium Upgrade", "The store cannot take payment here.");
    }

    public boolean getIsPremium() {
        return purchaseSource != null;
    }

    public boolean getIsAmazonPremium() {
        return "Amazon Appstore".equals(purchaseSource);
    }

    public boolean getIsGplayPremium() {
        return "Google Play".equals(purchaseSource);
    }

    /** For tests only (no app code calls it): acts as a purchase from source that has just finished. */
    public void simulatePurchaseForTest(String source) {
        purchaseSource = source;
        if (listener != null)
            listener.onPremiumUpgraded(source);
    }

    private void message(final String title, final String text) {
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show());
    }
}
