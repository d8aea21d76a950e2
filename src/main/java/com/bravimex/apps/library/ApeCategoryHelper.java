/*
 * Fetches the market's list of apps for a category, shows it in a NativeListDialog and opens the
 * chosen app's store page. The constructor posts the request on a worker thread and hands the
 * reply to showApps on the UI thread. While building the list, showApps fills marketIds from
 * package name to market id. openStorePage later reads that map for Ape Market links, so the map
 * has entries only after a list has been built.
 */
package com.bravimex.apps.library;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the maker's apps in a category (no category: the latest updates) from the market and
 * opens the picked app's store page for the platform.
 */
public class ApeCategoryHelper {

    private FragmentActivity activity;
    private String platform;
    /**
     * Filled by showApps and read by openStorePage to build the Ape Market URL.
     */
    private HashMap<String, String> marketIds = new HashMap<>();

    /** hideThisApp leaves the app with this apeMarketId out of the list. */
    public ApeCategoryHelper(FragmentActivity activity, String categoryText, String platform, final String apeMarketId, final boolean hideThisApp, final boolean dark) {
        this.activity = activity;
        this.platform = platform;
        // A null or blank category is sent as "" and shown under the title Latest Updates.
        final String category = categoryText == null ? "" : categoryText.trim();

        final List<Pair> pairs = new ArrayList<>();
        pairs.add(new Pair("f", "category"));
        pairs.add(new Pair("cat", category));
        pairs.add(new Pair("platform", platform));

        new Thread(() -> {
            final String reply = ApeMarketStatLogger.post(ApeMarketStatLogger.MARKET_API, pairs);
            // hiddenId stays null when hideThisApp is false, and no id equals null, so nothing is
            // skipped.
            activity.runOnUiThread(() -> showApps(reply, category.length() > 0 ? category : "Latest Updates", hideThisApp ? apeMarketId : null, dark));
        }).start();
    }

    private void showApps(String reply, String title, String hiddenId, boolean dark) {
        ArrayList<NativeListItem> items = new ArrayList<>();
        try {
            // A null or non-array reply throws here, as does an entry without package or name. One
            // bad entry discards the whole list in favour of the toast.
            JSONArray apps = new JSONArray(reply);
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                // optString gives "" for a missing id, so such an app is still listed, but its Ape
                // Market link ends with an empty id.
                String id = app.optString("id");
                String packageName = app.getString("package");
                if (id.equals(hiddenId)) {
                    continue;
                }
                marketIds.put(packageName, id);
                // The tag is the package name, which the listener passes to openStorePage.
                items.add(new NativeListItem(R.drawable.am, app.getString("name"), null, app.optString("description"), null, null, null, packageName));
            }
        } catch (Exception e) {
            Toast.makeText(activity, "Unable to reach the market right now.  Please try again later.", Toast.LENGTH_LONG).show();
            return;
        }
        if (items.isEmpty()) {
            Toast.makeText(activity, "No apps found.", Toast.LENGTH_LONG).show();
            return;
        }

        NativeListDialog dialog = NativeListDialog.newInstance(title, "Dismiss", dark, null, false);
        dialog.setList(items);
        dialog.setOnDialogOptionSelectedListener(item -> {
            if (item != null) {
                openStorePage(item.getTag());
            }
        });
        try {
            dialog.show(activity.getSupportFragmentManager(), "categorydialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openStorePage(String packageName) {
        // The Ape Market URL is the default; Google Play and Amazon replace it with a link built
        // from the package name.
        String url = "https://market.sampleorg.example/app/" + marketIds.get(packageName);
        if (platform.contentEquals("2")) {
            url = "https://play.google.com/store/apps/details?id=" + packageName;
        } else if (platform.contentEquals("3")) {
            url = "amzn://apps/android?p=" + packageName;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // no Amazon Appstore on this device: its web page instead
            if (platform.contentEquals("3")) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=" + packageName)));
            }
        }
    }
}
