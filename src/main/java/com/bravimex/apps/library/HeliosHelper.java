/*
 * Wraps the intents that ask the app in HELIOS_PACKAGE to pick a folder or a file, or to save a
 * file, and checks whether that app is present. Every request goes through heliosIntent, which
 * pins the package and passes the theme. Each is started for a result, so the caller's
 * onActivityResult sees the request code. When the app is missing, nagForHelios can log an
 * analytics event and then hands a store offer to ApeAppsPromotion.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

/**
 * Uses the Helios file manager app for folder/file picking and "save as". Helios answers with the
 * picked Uri in the result intent's data (requests 9411 save as, 9412 folder, 9413 file).
 */
public class HeliosHelper {
    public static final String HELIOS_PACKAGE = "com.bravimex.helios";

    public static boolean isIntentAvailable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, which
        // implicit startActivity calls need.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static boolean isHeliosInstalled(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and that
            // becomes false.
            context.getPackageManager().getPackageInfo(HELIOS_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static Intent heliosIntent(String action, String theme) {
        // The action is the package name plus the given suffix, e.g.
        // "com.bravimex.helios.PICK_FOLDER". setPackage sends the intent to that app alone, so
        // starting it throws ActivityNotFoundException when the app is not installed.
        return new Intent(HELIOS_PACKAGE + "." + action).setPackage(HELIOS_PACKAGE).putExtra("theme", theme);
    }

    public static void launchFolderPicker(Activity activity, String theme) {
        activity.startActivityForResult(heliosIntent("PICK_FOLDER", theme), 9412);
    }

    public static void launchFilePicker(Activity activity, String theme, ArrayList<String> exts) {
        activity.startActivityForResult(heliosIntent("PICK_FILE", theme).putStringArrayListExtra("extensions", exts), 9413);
    }

    /** Offers Helios the file src to save under name; a null mimeType is taken from the name. */
    public static void launchSaveAsDialog(Activity activity, String name, String theme, String mimeType, File src, String fileProviderAuthority) {
        // getUriForFile throws IllegalArgumentException when src lies outside the paths configured
        // for that authority.
        Uri uri = FileProvider.getUriForFile(activity, fileProviderAuthority, src);
        // The read grant lets the receiving app open this content Uri, and the title extra carries
        // the suggested file name.
        Intent intent = heliosIntent("SAVE_AS", theme).setDataAndType(uri, mimeType == null ? MimeHelper.getMime(name) : mimeType)
                .putExtra(Intent.EXTRA_TITLE, name).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, 9411);
    }

    public static void nagForHelios(Activity activity, String platform, String appName, String feature, AnalyticsHelper analytics) {
        if (analytics != null)
            analytics.trackEvent("Helios Nag", feature, appName, false);
        ApeAppsPromotion.offerStore(activity, activity.getString(R.string.startup_helios_title),
                activity.getString(R.string.startup_helios_message, appName, feature), R.string.startup_helios_install,
                platform, HELIOS_PACKAGE, HELIOS_PACKAGE);
    }
}
