/*
 * Posts form-encoded requests to the market: launch stats, sales and errors through instance
 * methods, plus the static post and postAsync that the other helpers share. Each instance method
 * starts from pairs, which puts the function name, the app id, platform, subplatform and TV flag
 * first. The method then adds its own fields and posts without waiting.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Logs launches, sales and errors to the market, and holds the one form POST routine of the library.
 */
public class ApeMarketStatLogger {
    public static final String MARKET_API = "https://market.sampleorg.example/api.php";

    private String apeMarketId;
    private String platform;
    private boolean isTv;
    private String subplatform;

    public ApeMarketStatLogger(Activity activity, String apeMarketId, String platform, boolean isTv, String subplatform) {
        this.apeMarketId = apeMarketId;
        this.platform = platform;
        this.isTv = isTv;
        this.subplatform = subplatform;
    }

    public void logStat(String appVersion) {
        List<Pair> pairs = pairs("stat");
        pairs.add(new Pair("version", appVersion));
        postAsync(pairs);
    }

    public void logSale(String price) {
        List<Pair> pairs = pairs("sale");
        pairs.add(new Pair("price", price));
        postAsync(pairs);
    }

    public void logError(String appVersion, String errorType, String apiName, String errorText) {
        List<Pair> pairs = pairs("error");
        pairs.add(new Pair("version", appVersion));
        pairs.add(new Pair("type", errorType));
        pairs.add(new Pair("api", apiName));
        pairs.add(new Pair("text", errorText));
        postAsync(pairs);
    }

    private List<Pair> pairs(String function) {
        List<Pair> pairs = new ArrayList<>();
        pairs.add(new Pair("f", function));
        pairs.add(new Pair("id", apeMarketId));
        pairs.add(new Pair("platform", platform));
        pairs.add(new Pair("subplatform", subplatform));
        pairs.add(new Pair("tv", isTv ? "1" : "0"));
        return pairs;
    }

    /** The form body "k=v&k=v" (URL-encoded, UTF-8) in list order; a null value is sent empty. */
    public static String getQuery(List<Pair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        for (Pair pair : params) {
            if (result.length() > 0)
                result.append('&');
            // Keys go through String.valueOf, so a null key is sent as "null". URLEncoder follows
            // form rules: "a b&c" becomes "a+b%26c", and [(f, stat), (id, null)] gives
            // "f=stat&id=".
            result.append(URLEncoder.encode(String.valueOf(pair.first), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.second == null ? "" : pair.second.toString(), "UTF-8"));
        }
        return result.toString();
    }

    /** POSTs the pairs as a form to the url; returns the first reply line, or null on any failure. Blocks. */
    static String post(String url, List<Pair> pairs) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Connect and read are each limited to eight seconds, so a dead or stalled server
            // makes a call wait up to that long per stage before it returns null.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            try (Writer writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8")) {
                // Closing the writer finishes the body before the reply is requested.
                writer.write(getQuery(pairs));
            }
            // An HTTP error status makes getInputStream throw, so such replies also come back as
            // null; only the first line of a good reply is kept.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                return in.readLine();
            }
        } catch (Exception e) {
            // Callers cannot tell a network failure from a server error, because both give null.
            return null;
        }
    }

    /** POSTs the pairs to the market on a background thread; the reply is ignored. */
    static void postAsync(final List<Pair> pairs) {
        // Each call starts its own thread, and nothing limits how many run at once.
        new Thread(() -> post(MARKET_API, pairs)).start();
    }
}
