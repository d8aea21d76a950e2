/*
 * Starts the app through the inherited launch(), which must run first because it sets activity and
 * pageUrl, then prints both URLs and each drawer entry's text; an adapter item that is not a
 * NavbarItem would throw.
 */
package com.bravimex.webapp.core;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.bravimex.apps.library.NavbarItem;

import org.junit.Test;

/**
 * The start: launches the app under Robolectric as its host, with the stand-in servers, plays the page's load calls and
 * prints the page the WebView loaded and the drawer's entries. Run: mvn -B -q test -Dtest=StartApp
 */
public class StartApp extends AppTestSupport {
    @Test
    public void start() {
        launch();
        System.out.println("Page loaded: " + pageUrl);
        System.out.println("Last sent to the page: " + lastUrl());
        ListAdapter items = ((ListView) activity.findViewById(R.id.lv_items)).getAdapter();
        System.out.println("Drawer entries:");
        for (int i = 0; i < items.getCount(); i++)
            System.out.println("  " + ((NavbarItem) items.getItem(i)).getText());
    }
}
