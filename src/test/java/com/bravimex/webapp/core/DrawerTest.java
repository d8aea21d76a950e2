/*
 * Checks the navigation drawer: entries the page adds through WebAppInterface sit before the six
 * built-in ones, and each built-in entry leads to its own result, from share and browser intents
 * to the feedback, about and category dialogs. Helpers read entry texts from the ListView's
 * NavbarItems, tap an entry by its text, find a dialog fragment by tag once it shows, and read or
 * pick NativeListItems by tag in a dialog's list. Posts to the market server are read back from
 * SampleOrgServer's recorded posts.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bravimex.apps.library.NativeListItem;
import com.bravimex.apps.library.NavbarItem;
import com.bravimex.stubs.SampleOrgServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The navigation drawer's entries and what each one does. */
public class DrawerTest extends AppTestSupport {
    /**
     * The six entries, in order, that the drawer holds when there are no page entries and the
     * category and premium texts are at their defaults.
     */
    private static final List<String> BUILT_IN = Arrays.asList("Share App", "Sponsor", "Send Feedback",
            "About Web App Core", "Latest Updates", "Remove Advertising");

    @Test
    public void pageEntriesComeFirstAndTappingThemTellsThePage() {
        launch();
        wai().addNavbarItem("Levels", "star", null, "levels");
        wai().addNavbarItem("Help", "help", "#FF0000", null);
        List<String> expected = new ArrayList<>(Arrays.asList("Levels", "Help"));
        expected.addAll(BUILT_IN);
        assertEquals(expected, entries());
        tap("Levels");
        // Tapping a page entry answers with its text and tag; a null tag is written as a bare
        // null.
        assertEquals("javascript:navItemSelection('Levels','levels')", lastUrl());
        tap("Help");
        assertEquals("javascript:navItemSelection('Help',null)", lastUrl());
    }

    @Test
    public void clearNavbarRemovesOnlyThePageEntries() {
        launch();
        wai().addNavbarItem("Levels", "star", null, "levels");
        wai().clearNavbar();
        assertEquals(BUILT_IN, entries());
    }

    @Test
    public void categoryAndPremiumTextsReplaceTheirEntries() {
        launch();
        wai().setCategoryText("Games", null);
        wai().setPremiumText("Go Premium");
        // "Games" takes the place of "Latest Updates", and "Go Premium" takes the place of "Remove
        // Advertising".
        assertEquals(Arrays.asList("Share App", "Sponsor", "Send Feedback", "About Web App Core", "Games", "Go Premium"),
                entries());
        // four letters or fewer, or an empty premium text, bring back the defaults
        wai().setCategoryText("News", null);
        wai().setPremiumText("");
        assertEquals(BUILT_IN, entries());
    }

    @Test
    public void shareAppSendsTheShareUrl() {
        launch();
        tap("Share App");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("https://market.sampleorg.example/app/1234", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sponsorDoesNothingForAPremiumUser() {
        // Stores the aaap preference before launch; the next assertion confirms that the app then
        // reports the user as premium.
        RuntimeEnvironment.getApplication().getSharedPreferences("aaah_prefs", 0).edit().putString("aaap", "1").commit();
        launch();
        assertTrue(wai().getIsPremium());
        String before = lastUrl();
        tap("Sponsor");
        // For a premium user, tapping Sponsor loads nothing new into the WebView.
        assertEquals(before, lastUrl());
    }

    @Test
    public void feedbackIsPostedToTheMarketAndAnEmptyOneIsRefused() {
        launch();
        tap("Send Feedback");
        Dialog d = dialog("feedbackdialog");
        assertTrue(((TextView) d.findViewById(R.id.fb_info)).getText().toString().contains("improve Web App Core"));
        d.findViewById(R.id.fb_send).performClick();
        // Sending an empty message sets an error on the field and keeps the dialog open.
        assertNotNull(((EditText) d.findViewById(R.id.fb_message)).getError());
        assertTrue(d.isShowing());
        send("feedbackdialog", "More levels please");
        Map<String, String> post = waitForPost("feedback");
        // Besides the message, its kind and the app name, the post carries the app id "1234",
        // platform "1" and an empty "un" field.
        assertEquals(Arrays.asList("1234", "1", "", "More levels please", "feedback", "Web App Core"),
                Arrays.asList(post.get("id"), post.get("platform"), post.get("un"), post.get("message"), post.get("kind"), post.get("app")));
        // The thank-you toast arrives later from background work, so the test waits for it instead
        // of reading it once.
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Thank you!")));
    }

    @Test
    public void fanMailIsPostedToTheMarket() {
        launch();
        wai().showFanmail();
        send("fanmaildialog", "Great app");
        Map<String, String> post = waitForPost("feedback");
        assertEquals(Arrays.asList("Great app", "fanmail", "Web App Core"),
                Arrays.asList(post.get("message"), post.get("kind"), post.get("app")));
    }

    @Test
    public void aboutListsItsEntriesAndOpensTheAppsPage() {
        launch();
        tap("About Web App Core");
        assertEquals(Arrays.asList("about", "developer", "support", "apetwit", "devtwit", "youtube", "donate", "patreon", "hangar"),
                tags("aboutdialog"));
        pick("aboutdialog", "about");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://apps.sampleorg.example/web-app-core/", opened.getDataString());
    }

    @Test
    public void categoryEntryListsTheMarketsAppsAndOpensTheChosenOne() {
        launch();
        tap("Latest Updates");
        assertEquals(Arrays.asList("com.sampleorg.paint", "com.sampleorg.chess", "com.sampleorg.notes", "com.sampleorg.blocks"),
                tags("categorydialog"));
        // Picking an app opens its market page and removes the category dialog.
        pick("categorydialog", "com.sampleorg.chess");
        assertEquals("https://market.sampleorg.example/app/2002", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("categorydialog"));
        wai().setCategoryText("Games", null);
        tap("Games");
        // Under the category text "Games", the same entry lists only two of the four apps.
        assertEquals(Arrays.asList("com.sampleorg.chess", "com.sampleorg.blocks"), tags("categorydialog"));
    }

    private List<String> entries() {
        idle();
        ListAdapter items = ((ListView) activity.findViewById(R.id.lv_items)).getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            texts.add(((NavbarItem) items.getItem(i)).getText());
        return texts;
    }

    private void tap(String text) {
        ListView lv = activity.findViewById(R.id.lv_items);
        // The text must be one of the entries. The row view is built from the adapter, so the
        // click carries a real view rather than null.
        int i = entries().indexOf(text);
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        idle();
    }

    private Dialog dialog(String tag) {
        // Waits up to ten seconds; if the fragment never shows, the lookup after the wait throws.
        waitFor(() -> {
            DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void send(String tag, String message) {
        Dialog d = dialog(tag);
        ((EditText) d.findViewById(R.id.fb_message)).setText(message);
        d.findViewById(R.id.fb_send).performClick();
    }

    private Map<String, String> waitForPost(String f) {
        // Waits for a post whose "f" field matches, then returns the first such post, or null if
        // none arrived within ten seconds.
        waitFor(() -> SampleOrgServer.marketPosts().stream().anyMatch(p -> f.equals(p.get("f"))));
        return SampleOrgServer.marketPosts().stream().filter(p -> f.equals(p.get("f"))).findFirst().orElse(null);
    }

    private List<String> tags(String dialogTag) {
        ListView lv = ((AlertDialog) dialog(dialogTag)).getListView();
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            tags.add(((NativeListItem) lv.getAdapter().getItem(i)).getTag());
        return tags;
    }

    private void pick(String dialogTag, String itemTag) {
        ListView lv = ((AlertDialog) dialog(dialogTag)).getListView();
        // tags() waits for the dialog again, and the row view is then built from the adapter, as
        // tap() does.
        int i = tags(dialogTag).indexOf(itemTag);
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        idle();
    }
}
