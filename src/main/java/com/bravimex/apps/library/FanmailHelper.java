/*
 * Shows the feedback dialog relabelled as fan mail for one app. It builds a FeedbackDialog with
 * the market id, platform and dark flag taken from resources and no username. It then overwrites
 * the kind, app, title and info arguments in that dialog's Bundle before showing it.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Fan mail is a FeedbackDialog of kind "fanmail" for the given app, sent to the market like feedback.
 */
public class FanmailHelper {

    /** Safe to call from any thread (the page's bridge calls it off the UI thread). */
    public static void PresentFanmail(final Activity activity, final String appName) {
        // Only a FragmentActivity has the support fragment manager the dialog needs; any other
        // activity gets nothing.
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        activity.runOnUiThread(() -> {
            FeedbackDialog dialog = FeedbackDialog.newInstance(activity.getString(R.string.ape_market_id), activity.getString(R.string.current_platform), null, activity.getResources().getBoolean(R.bool.dark_theme));
            Bundle args = dialog.getArguments();
            args.putString("kind", "fanmail");
            args.putString("app", appName);
            args.putString("title", "Fan Mail");
            args.putString("info", "Enjoying " + appName + "?  Write a message to its developer!");
            try {
                // show throws if the activity has already saved its state; here the error is only
                // printed.
                dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "fanmaildialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
