/*
 * Shows a one-button alert made by NativeDialogFragment.builder; clicking the button can open a
 * link.
 */
package com.bravimex.apps.library;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A one-button message dialog.
 */
public class MessageWindow {

    /**
     * Shows title, message and button in a dark or light dialog, the title on a bar of themeColor
     * when that is a colour ("0" = none). The button opens actionUrl unless it is "0" or null.
     */
    public static void showMessageAction(final AppCompatActivity activity, final boolean dark, final String themeColor, final String title, final String message, final String button, final String actionUrl) {
        // Posted to the UI thread, so callers on other threads can use it.
        activity.runOnUiThread(() -> NativeDialogFragment.builder(activity, dark, title, themeColor)
                .setMessage(message)
                .setPositiveButton(button, (dialog, which) -> {
                    if (actionUrl != null && !actionUrl.contentEquals("0")) {
                        try {
                            // ACTION_VIEW lets the system choose a handler; when none exists, the
                            // exception is only logged and the dialog closes as usual.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl)));
                        } catch (Exception ex) {
                            Log.d("MessageWindow", ex.toString());
                        }
                    }
                })
                .show());
    }
}
