/*
 * Turns a launch intent into a FileInformationHolder for callers to inspect. File and content Uris
 * set hasFile, the Uri and a lowercase extension, plus a File for file: Uris. Any other scheme
 * sets hasProtocol with both the full link and the link without its scheme. An intent without a
 * usable Uri yields a holder with both flags false.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.util.Locale;

/**
 * Reads what the app was launched with: a document (file or content Uri) or a protocol link.
 */
public class LaunchFileHelper {

    public static class FileInformationHolder {
        public boolean hasFile = false;
        public String ext;
        public File file;
        public Uri incomingUri;
        public boolean hasProtocol = false;
        public String uri;
        public String fullUri;
    }

    public static FileInformationHolder getFileFromIntent(Activity activity, Intent intent) {
        FileInformationHolder holder = new FileInformationHolder();
        if (intent == null)
            return holder;
        Uri data = intent.getData();
        // A share intent carries its content in EXTRA_STREAM instead of in data.
        if (data == null && Intent.ACTION_SEND.equals(intent.getAction()))
            data = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (data == null || data.getScheme() == null)
            return holder;

        String scheme = data.getScheme().toLowerCase(Locale.US);
        if (scheme.equals("file") || scheme.equals("content")) {
            String name = data.getLastPathSegment();
            if (scheme.equals("file")) {
                holder.file = new File(data.getPath());
            } else {
                // For content Uris, the provider's display name replaces the path segment when it
                // has one; a failed query keeps the segment.
                try (Cursor c = activity.getContentResolver().query(data, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (c != null && c.moveToFirst() && c.getString(0) != null)
                        name = c.getString(0);
                } catch (Exception ignored) {
                }
            }
            holder.hasFile = true;
            holder.incomingUri = data;
            int dot = name == null ? -1 : name.lastIndexOf('.');
            // The extension is whatever follows the last dot, lowercased: "Report.Final.PDF" gives
            // "pdf", and a name without a dot gives "".
            holder.ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
        } else {
            holder.hasProtocol = true;
            holder.fullUri = data.toString();
            holder.uri = holder.fullUri.substring(scheme.length() + 1);
            if (holder.uri.startsWith("//"))
                holder.uri = holder.uri.substring(2);
        }
        return holder;
    }
}
