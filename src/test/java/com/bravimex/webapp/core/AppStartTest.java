/*
 * Launches the app from its manifest and checks the start-up state: the application class, the
 * first page loaded from the bundled assets, a hidden splash screen, and the six built-in drawer
 * entries in their order. It then asks the installed WebViewClient about two links and checks that
 * the outside link starts an ACTION_VIEW activity for that exact address.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bravimex.apps.library.NavbarItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppStartTest extends AppTestSupport {
    @Test
    public void startsFromTheManifestLoadsThePageAndListsTheDrawer() {
        launch();
        assertTrue(RuntimeEnvironment.getApplication() instanceof WebAppApplication);
        assertEquals("file:///android_asset/html5/index.html", pageUrl);
        assertEquals(View.GONE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
        ListAdapter items = ((ListView) activity.findViewById(R.id.lv_items)).getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            texts.add(((NavbarItem) items.getItem(i)).getText());
        assertEquals(Arrays.asList("Share App", "Sponsor", "Send Feedback", "About Web App Core", "Latest Updates",
                "Remove Advertising"), texts);

        // the page's own links stay in the app; a link to another site opens in the browser
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        // Returning false leaves the load to the WebView itself.
        assertFalse(client.shouldOverrideUrlLoading(webView(), "file:///android_asset/html5/help.html"));
        assertTrue(client.shouldOverrideUrlLoading(webView(), "https://www.other.example/news"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.other.example/news"), browser.getData());
    }
}
