/*
 * Dialog fragment that names the store for the platform and, when confirmed, opens the running
 * app's page there. The platform and market id travel in the arguments bundle. openStore builds
 * the URL from them and the package name, and open falls back once to a second URL when no
 * activity handles the first.
 */
package com.bravimex.apps.library;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * The TV "sponsor" screen: offers to open the store page of the maker's apps for this platform.
 */
public class ApeAppsTvAdDialogFragment extends DialogFragment {

    public static ApeAppsTvAdDialogFragment newInstance(String apeMarketId, String platform) {
        ApeAppsTvAdDialogFragment f = new ApeAppsTvAdDialogFragment();
        Bundle args = new Bundle();
        args.putString("id", apeMarketId);
        args.putString("platform", platform);
        f.setArguments(args);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context ctx = requireActivity();
        // String.valueOf turns a missing platform into "null", so it falls through to the Ape
        // Market case instead of throwing on contentEquals.
        final String platform = String.valueOf(requireArguments().getString("platform"));
        final String id = requireArguments().getString("id");
        int market = platform.contentEquals("2") ? R.string.tv_ad_market_gplay
                : platform.contentEquals("3") ? R.string.tv_ad_market_amazon : R.string.tv_ad_market_ape;
        return new AlertDialog.Builder(ctx)
                .setTitle(R.string.tv_ad_title)
                .setMessage(getString(R.string.tv_ad_message, getString(market)))
                .setPositiveButton(R.string.tv_ad_open, (d, w) -> openStore(ctx, platform, id))
                .setNegativeButton(R.string.tv_ad_close, null)
                .create();
    }

    private static void openStore(Context ctx, String platform, String id) {
        // The page opened is always for this app's own package name.
        String pkg = ctx.getPackageName();
        if (platform.contentEquals("2"))
            open(ctx, "https://play.google.com/store/apps/details?id=" + pkg, null);
        else if (platform.contentEquals("3"))
            open(ctx, "amzn://apps/android?p=" + pkg, "https://www.amazon.com/gp/mas/dl/android?p=" + pkg);
        else
            open(ctx, "https://market.sampleorg.example/app/" + id, null);
    }

    /** Opens url, or fallback when nothing handles url. */
    private static void open(Context ctx, String url, String fallback) {
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ex) {
            // The retry passes no fallback, so it stops after one attempt. A failure there, or on
            // a platform with no fallback, is swallowed.
            if (fallback != null)
                open(ctx, fallback, null);
        }
    }
}
