/*
 * Builds and shows the About list dialog. It holds an entry for the app with its version, then,
 * unless isTv, an optional developer entry and a fixed set of link entries. Each entry is tagged
 * with the string that the given listener receives when it is selected.
 */
package com.bravimex.apps.library;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

/**
 * The About list: the app itself ("about"), then, except on TV, the developer and the maker's links.
 * The tags are the ones ApeAppsAccountHelper's listener opens.
 */
public class AboutHelper {

    public static void showAboutMenu(FragmentActivity activity, String appName, String noWarrantyStatement, String apeMarketWebId, NativeListDialog.onDialogOptionSelectedListener listener, boolean dark, String themeColor, String bossImageUrl, boolean isTv, String deviceID) {
        // Stays null if the package lookup fails, and then the app entry gets no version text
        // instead of "vnull".
        String version = null;
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<NativeListItem> items = new ArrayList<>();
        items.add(new NativeListItem(activity.getApplicationInfo().icon, appName, null, noWarrantyStatement, version == null ? null : "v" + version, "#2196F3", null, "about"));

        if (!isTv) {
            // The developer entry appears only when an image URL is given; an empty string counts
            // as none.
            if (bossImageUrl != null && bossImageUrl.length() > 0) {
                items.add(new NativeListItem(bossImageUrl, "Meet the Developer", null, "The profile of the developer of " + appName + ".", null, null, null, "developer"));
            }
            // Each row is tag, title and subtitle. The tag is what the listener gets back, so it
            // must match what that listener expects.
            String[][] links = {
                    {"support", "Support", "Get help with " + appName + "."},
                    {"apetwit", "Sample Org on Twitter", "News about updates and new apps."},
                    {"devtwit", "Developer on Twitter", "Follow the developer."},
                    {"youtube", "Sample Org on YouTube", "Videos and tutorials."},
                    {"donate", "Make a Donation", "Support future development."},
                    {"patreon", "Patreon", "Become a patron of Sample Org."},
                    {"hangar", "The Hangar", "The developer's video channel."}};
            // These icons pair with the links by index. Both arrays must keep the same length and
            // order, or an icon lands on the wrong row or the loop runs past the end of this
            // array.
            int[] icons = {R.drawable.nav_help, R.drawable.social_twitter, R.drawable.social_twitter, R.drawable.social_youtube, R.drawable.nav_shop, R.drawable.nav_like, R.drawable.social_hangar};
            for (int i = 0; i < links.length; i++) {
                items.add(new NativeListItem(icons[i], links[i][1], null, links[i][2], null, null, null, links[i][0]));
            }
        }

        NativeListDialog dialog = NativeListDialog.newInstance("About " + appName, "Dismiss", dark, themeColor, false);
        dialog.setList(items);
        dialog.setOnDialogOptionSelectedListener(listener);
        try {
            // Showing can throw, for instance after the activity has saved its state; the error is
            // printed and the list is simply not shown.
            dialog.show(activity.getSupportFragmentManager(), "aboutdialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
