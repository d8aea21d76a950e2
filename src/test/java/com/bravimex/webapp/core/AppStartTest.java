package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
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
    }
}
