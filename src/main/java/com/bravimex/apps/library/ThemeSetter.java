/*
 * Static helpers that pick a dark or light AppCompat theme without an action bar, optionally
 * fullscreen, and colour the system bars and the support action bar from one hex colour. Every
 * colour goes through parse, so a missing "#" is added and unreadable input falls back to black.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Picks the activity theme (before super.onCreate) and colours the bars from a "#RRGGBB" theme colour.
 * The setTheme methods choose light or dark by the method and colour the status and navigation bars (setNavAndStatusBar).
 */
public class ThemeSetter {

    public static void setThemeFullscreenTV(Activity activity, String hex) {
        setTheme(activity, hex, true, true);
    }

    public static void setThemeFullscreen(Activity activity, String hex) {
        setTheme(activity, hex, false, true);
    }

    public static void setThemeNoTitlebarDark(Activity activity, String hex) {
        setTheme(activity, hex, true, false);
    }

    public static void setThemeNoTitlebar(Activity activity, String hex) {
        setTheme(activity, hex, false, false);
    }

    private static void setTheme(Activity activity, String hex, boolean dark, boolean fullscreen) {
        activity.setTheme(dark ? androidx.appcompat.R.style.Theme_AppCompat_NoActionBar
                : androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        if (fullscreen)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setNavAndStatusBar(activity, hex);
    }

    /** True for light colours, on which dark text reads best. */
    public static boolean getForegroundDark(String hex) {
        int c = parse(hex);
        // Weights each channel by perceived brightness and compares the result to one half.
        // Example: #FFFF00 gives (0.299*255 + 0.587*255)/255 = 0.886, so dark text is used.
        // #0000FF gives 0.114, so light text is used.
        return (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255 > 0.5;
    }

    public static String getForeground(String hex) {
        return getForegroundDark(hex) ? "#000000" : "#FFFFFF";
    }

    public static String darkenColor(String hex) {
        int c = parse(hex);
        // Scales each channel to 80% and truncates. Example: #FF8000 becomes #CC6600, since
        // 255*0.8 = 204 and 128*0.8 = 102.4, which truncates to 102. Unreadable input is treated
        // as black and yields #000000.
        return String.format("#%02X%02X%02X", (int) (Color.red(c) * 0.8), (int) (Color.green(c) * 0.8), (int) (Color.blue(c) * 0.8));
    }

    public static void setActionBar(AppCompatActivity activity, String hex) {
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null)
            bar.setBackgroundDrawable(new ColorDrawable(parse(hex)));
    }

    public static void setNavAndStatusBar(Activity activity, String hex) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The status bar gets the darker shade, parsed back from darkenColor's text, while the
        // navigation bar keeps the colour itself.
        window.setStatusBarColor(parse(darkenColor(hex)));
        window.setNavigationBarColor(parse(hex));
    }

    /** Parses "#RRGGBB" (the "#" may be missing); black when unreadable. */
    private static int parse(String hex) {
        try {
            // Catching every exception also covers a null hex, whose startsWith throws before
            // parsing starts.
            return Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
        } catch (Exception e) {
            return Color.BLACK;
        }
    }
}
