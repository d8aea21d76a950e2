/*
 * Holds the app's identity and store platform, and uses them for store links, a one-time rating
 * prompt and an update prompt. The constructor starts a background request for the market's latest
 * version, which lands in latestVersion; until it arrives, updateReady returns false. storeUrl and
 * offerStore are static helpers that turn the platform code into a store page and open it from a
 * dialog.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Pair;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Knows the store this build is for ("2" Google Play, "3" Amazon, otherwise the Ape Market), asks for
 * ratings and offers updates that the market reports.
 */
public class ApeAppsPromotion {
    private static final int RATE_AT_LAUNCH = 8;

    private Context context;
    private String appName;
    private String apeMarketId;
    private String appVersion;
    private String packageName;
    private String platform;
    private String apeAppsApiKey;
    /**
     * Written by the constructor's thread and read on the UI thread, hence volatile. It stays null
     * until the reply arrives, and for good if the request fails.
     */
    private volatile String latestVersion;

    public ApeAppsPromotion(Context context, String appName, String apeMarketId, String appVersion, String packageName,
                            String platform, String appTitle, String apeAppsApiKey, String fileProviderAuthority) {
        this.context = context;
        this.appName = appName;
        this.apeMarketId = apeMarketId;
        this.appVersion = appVersion;
        this.packageName = packageName;
        this.platform = platform;
        this.apeAppsApiKey = apeAppsApiKey;

        // ask the market for the latest version in the background.
        final List<Pair> pairs = new ArrayList<>();
        pairs.add(new Pair("f", "version"));
        pairs.add(new Pair("id", apeMarketId));
        // Nothing waits for this, so an early updateReady call sees null.
        new Thread(() -> latestVersion = ApeMarketStatLogger.post(ApeMarketStatLogger.MARKET_API, pairs)).start();
    }

    public String getPlatform() {
        return platform;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getApeMarketId() {
        return apeMarketId;
    }

    public String getAppName() {
        return appName;
    }

    public String getApeAppsApiKey() {
        return apeAppsApiKey;
    }

    public String getShareURL() {
        return storeUrl(platform, packageName, apeMarketId);
    }

    public String getMarketName() {
        // Any platform other than "2" or "3" counts as the Ape Market, here and in
        // getFeaturePrefix.
        return platform.contentEquals("2") ? "Google Play" : platform.contentEquals("3") ? "Amazon Appstore" : "Ape Market";
    }

    public String getFeaturePrefix() {
        return platform.contentEquals("2") ? "gplay" : platform.contentEquals("3") ? "amazon" : "ape";
    }

    /** Counts launches; at the RATE_AT_LAUNCH-th one asks (once) to rate the app. */
    public void presentRateIfTime(Activity activity) {
        SharedPreferences prefs = context.getSharedPreferences("promotion", Context.MODE_PRIVATE);
        // The count is saved on every call, so calling this more than once per launch brings the
        // prompt earlier.
        int launches = prefs.getInt("launches", 0) + 1;
        prefs.edit().putInt("launches", launches).apply();
        // Equality, not at-least, so the prompt shows once, on the eighth counted launch, and
        // never again as the count grows.
        if (launches == RATE_AT_LAUNCH)
            offerStore(activity, activity.getString(R.string.startup_rate_title, appName),
                    activity.getString(R.string.startup_rate_message, appName), R.string.startup_rate_now, platform, packageName, apeMarketId);
    }

    /** True once the market has reported a version newer than the running one. */
    public boolean updateReady() {
        String latest = latestVersion;
        if (latest == null || appVersion == null)
            return false;
        // Versions are compared part by part as numbers, with missing parts counted as 0. "1.10"
        // against "1.9" gives 10 > 9, so true; "1.2" against "1.2.0" is equal, so false.
        String[] a = latest.trim().split("\\."), b = appVersion.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = part(a, i), y = part(b, i);
            if (x != y)
                return x > y;
        }
        return false;
    }

    private static int part(String[] parts, int i) {
        try {
            // Non-digits are stripped first, so "3b" reads as 3. An empty part, or an index past
            // the end, throws and counts as 0.
            return Integer.parseInt(parts[i].replaceAll("\\D", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    public void presentUpdate(Activity activity) {
        offerStore(activity, activity.getString(R.string.startup_update_title),
                activity.getString(R.string.startup_update_message, appName), R.string.startup_update_now, platform, packageName, apeMarketId);
    }

    public void checkNagForGplaySwitch(Activity activity) {
        // nothing to suggest: Google Play builds are already on Play, others keep their own store.
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // no permission is asked for here.
    }

    /** The web store page of a package for the platform. */
    static String storeUrl(String platform, String pkg, String marketId) {
        if ("2".equals(platform))
            return "https://play.google.com/store/apps/details?id=" + pkg;
        if ("3".equals(platform))
            return "https://www.amazon.com/gp/mas/dl/android?p=" + pkg;
        return "https://market.sampleorg.example/app/" + marketId;
    }

    /** Asks with a dialog; the positive button opens the store page (Amazon's app first on platform "3"). */
    static void offerStore(final Activity activity, String title, String message, int yesText,
                           final String platform, final String pkg, final String marketId) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setNegativeButton(R.string.startup_not_now, null)
                .setPositiveButton(yesText, (dialog, which) -> {
                    String web = storeUrl(platform, pkg, marketId);
                    // On Amazon the Appstore app link is tried first and the web page second. The
                    // loop stops at the first URL an activity accepts; if none is accepted,
                    // nothing happens.
                    for (String url : "3".equals(platform) ? new String[]{"amzn://apps/android?p=" + pkg, web} : new String[]{web}) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            return;
                        } catch (Exception ignored) {
                        }
                    }
                }).show();
    }
}
