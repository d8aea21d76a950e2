/*
 * Builds analytics hits as form fields and posts them to the market through
 * ApeMarketStatLogger.postAsync. Each track method names a hit type and passes its extra fields to
 * send as alternating keys and values. send puts the fields common to every hit ahead of those
 * extra fields.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends analytics hits to the market (f=hit). An analytics id of "0" sends nothing.
 */
public class AnalyticsHelper {
    private String analyticsId;
    private String appName;
    private String appVersion;
    private String platform;

    public AnalyticsHelper(Context context, String analyticsId, String appName, String appVersion, String platform) {
        this.analyticsId = analyticsId;
        this.appName = appName;
        this.appVersion = appVersion;
        this.platform = platform;
    }

    public void trackEvent(String category, String action, String label, boolean nonInteraction) {
        send(analyticsId, "event", "category", category, "action", action, "label", label, "ni", nonInteraction ? "1" : "0");
    }

    public void trackProductTransaction(String sku, String source, double price) {
        // The price is sent as Java's double text, so 1.5 becomes "1.5" and 2 becomes "2.0".
        send(analyticsId, "transaction", "sku", sku, "source", source, "price", String.valueOf(price));
    }

    public void trackProductImpression(String sku, String store) {
        send(analyticsId, "impression", "sku", sku, "store", store);
    }

    public void trackInstall(String marketName) {
        send(analyticsId, "install", "market", marketName);
    }

    public void trackScreen(String screenName, boolean nonInteraction) {
        send(analyticsId, "screen", "screen", screenName, "ni", nonInteraction ? "1" : "0");
    }

    /** A screen view sent to another analytics id (e.g. the supplemental one). */
    public void trackCustomScreen(String id, String screenName) {
        send(id, "screen", "screen", screenName);
    }

    /** One hit of type t with the given key/value fields, on a background thread; failures ignored. */
    private void send(String tid, String t, String... fields) {
        // When the helper's own id is "0", every hit is dropped, including trackCustomScreen hits
        // meant for another id; a tid of "0" drops just that hit.
        if ("0".equals(analyticsId) || "0".equals(tid))
            return;
        List<Pair> pairs = new ArrayList<>();
        pairs.add(new Pair("f", "hit"));
        pairs.add(new Pair("tid", tid));
        pairs.add(new Pair("t", t));
        pairs.add(new Pair("app", appName));
        pairs.add(new Pair("version", appVersion));
        pairs.add(new Pair("platform", platform));
        // Fields are read in key, value order. A trailing key with no value is dropped, so five
        // strings give two pairs.
        for (int i = 0; i + 1 < fields.length; i += 2)
            pairs.add(new Pair(fields[i], fields[i + 1]));
        // Returns at once; the post runs on its own thread, and its reply and any failure are
        // never seen here.
        ApeMarketStatLogger.postAsync(pairs);
    }
}
