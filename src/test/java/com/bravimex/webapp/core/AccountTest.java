/*
 * Robolectric tests of the account flow, driven through wai(). They cover sign-in from the page's
 * login dialog, sign-out from the drawer's account options, saving, listing, opening and deleting
 * cloud files, premium handling, session restore at restart, and the sign-in sync of listed files.
 * SampleOrgServer holds the server-side accounts and files, so a test can check what reached it or
 * reset it to end sessions there. Most steps end by waiting for the javascript: url the app loads
 * into the page, because replies arrive asynchronously.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bravimex.apps.library.NativeListItem;
import com.bravimex.stubs.SampleOrgServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Signing in to the maker's account and keeping files in its cloud (stand-in server). */
public class AccountTest extends AppTestSupport {
    /**
     * The url the app loads into the page when the signed-in state turns true. Tests wait for it
     * as proof that sign-in finished.
     */
    private static final String SIGNED_IN = "javascript:wacApeAppsLoginStatusChange(true);";

    @Test
    public void signingInFromThePageTellsThePageAndGivesTheAccount() throws Exception {
        launch();
        // the drawer's sign-in row shows the signed-out state from the start
        assertEquals("Sign in", ((TextView) activity.findViewById(R.id.tvApeAppsLoginText)).getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.ivApeAppsLoginIcon)).getDrawable());
        assertNull(wai().getApeAppsProfile());
        // logged as "null": on a device a null log message throws
        assertEquals("null", ShadowLog.getLogsForTag("Examplesoft Profile Return").get(0).msg);
        // the page calls from its own (bridge) thread
        Thread page = new Thread(() -> wai().showApeLogin());
        page.start();
        page.join();
        Dialog d = dialog();
        // With nothing typed yet, pressing sign in must put an error on the username field.
        d.findViewById(R.id.login_signin).performClick();
        assertNotNull(((EditText) d.findViewById(R.id.login_username)).getError());
        signIn("ann", "secret");
        assertEquals(SIGNED_IN, waitForUrl(SIGNED_IN));
        assertTrue(wai().isApeAppsLoggedIn());
        JSONObject creds = new JSONObject(wai().getApeAppsCreds());
        // Field c must equal the app's api key, while a and b only need to be non-empty. Their
        // values are not checked.
        assertEquals("sampleapikey", creds.getString("c"));
        assertTrue(creds.getString("a").length() > 0 && creds.getString("b").length() > 0);
        JSONObject profile = new JSONObject(wai().getApeAppsProfile());
        assertEquals("ann", profile.getString("un"));
        // pre is "0" for an account that the server has not marked premium.
        assertEquals("0", profile.getString("pre"));
    }

    @Test
    public void signingOutFromTheAccountOptionsAndAWrongPasswordLeaveTheUserSignedOut() {
        launch();
        wai().showApeLogin();
        signIn("ann", "secret");
        waitForUrl(SIGNED_IN);
        // Once signed in, the drawer's sign-in row opens an options list rather than the login
        // dialog.
        activity.findViewById(R.id.llApeAppsLoginButtonHolder).performClick();
        idle();
        ListView options = ((AlertDialog) dialog()).getListView();
        // The option is found by its tag rather than a fixed position, so reordering the options
        // does not break the test.
        options.performItemClick(null, indexOf(options, "signout"), 0);
        assertEquals("javascript:wacApeAppsLoginStatusChange(false);", lastUrl());
        assertFalse(wai().isApeAppsLoggedIn());

        wai().showApeLogin();
        signIn("ann", "wrong");
        // A failed sign-in shows up only as a toast, so the test polls for its text. Afterwards no
        // credentials may remain.
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Sign in failed")));
        assertFalse(wai().isApeAppsLoggedIn());
        assertNull(wai().getApeAppsCreds());
    }

    @Test
    public void signedInFilesAreSavedListedOpenedAndDeletedInTheCloud() {
        launch();
        wai().showApeLogin();
        signIn("ann", "secret");
        waitForUrl(SIGNED_IN);
        wai().saveFile("notes.txt", "hello cloud", false);
        assertEquals("javascript:onSaveDone(-1);", waitForUrl("javascript:onSaveDone"));
        // Without a callback id the save reports -1, and the file lands in a folder named after
        // the app.
        assertEquals("hello cloud", SampleOrgServer.cloudFile("ann", "Web App Core", "notes.txt"));

        wai().saveFileWithCallbackid("a.txt", "first", false, 1, "docs");
        waitForUrl("javascript:onSaveDone(1)");
        wai().saveFileWithCallbackid("b.txt", "second", false, 2, "docs");
        waitForUrl("javascript:onSaveDone(2)");
        wai().getFileListing("docs");
        // The listing joins the names with "|" inside one quoted argument, here a.txt before
        // b.txt.
        assertEquals("javascript:handleCompleteFileListingBack('a.txt|b.txt');", waitForUrl("javascript:handleCompleteFileListingBack"));
        wai().openFile("b.txt", "docs");
        waitForUrl("javascript:onOpenFileReady");
        assertEquals("second", wai().getOpenedFile());
        wai().deleteFile("b.txt", "docs");
        assertTrue(waitFor(() -> SampleOrgServer.cloudFile("ann", "docs", "b.txt") == null));
        // a listing that the server refuses (its session ended there) comes back empty
        SampleOrgServer.reset();
        wai().getFileListing("docs");
        assertEquals("javascript:handleCompleteFileListingBack('');", waitForUrl("javascript:handleCompleteFileListingBack('')"));
    }

    @Test
    public void aPremiumAccountCountsAsPremiumAndClearsTheAds() {
        SampleOrgServer.setPremium("pat", true);
        launch();
        // Before sign-in the app does not report premium, even though the server already marks pat
        // as premium.
        assertFalse(wai().getIsPremium());
        wai().showApeLogin();
        signIn("pat", "secret");
        assertEquals("javascript:finalizePremiumAndRemoveBannerAds()", waitForUrl("javascript:finalizePremium"));
        assertTrue(wai().getIsPremium());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.ad_container).getVisibility());
        // started as premium, the app makes no ad helper: the page's interstitial shows nothing
        controller.pause().stop().destroy();
        launch();
        // No assertion follows. The test passes as long as an interstitial request on a premium
        // start completes without throwing.
        wai().popInterstitial(true);
        idle();
    }

    @Test
    public void aSavedSessionIsVerifiedAtTheNextStartAndAStaleOneAsksAgain() {
        launch();
        wai().showApeLogin();
        signIn("ann", "secret");
        waitForUrl(SIGNED_IN);
        // the session is kept, the password is not
        assertFalse(activity.getSharedPreferences("aaah_prefs", 0).getAll().containsValue("secret"));
        controller.pause().stop().destroy();
        launch();
        // After a restart the saved session alone signs the page in again.
        assertEquals(SIGNED_IN, waitForUrl(SIGNED_IN));
        assertTrue(wai().isApeAppsLoggedIn());

        controller.pause().stop().destroy();
        // Resetting the server ends the stored session there. The next launch therefore shows the
        // login dialog with the remembered username filled in, and stays signed out.
        SampleOrgServer.reset();
        launch();
        assertEquals("ann", ((EditText) dialog().findViewById(R.id.login_username)).getText().toString());
        assertFalse(wai().isApeAppsLoggedIn());
    }

    @Test
    public void theSignInSyncKeepsTheLocalCopyOfAListedFile() throws Exception {
        launch();
        wai().showApeLogin();
        signIn("ann", "secret");
        waitForUrl(SIGNED_IN);
        wai().saveFile("notes.txt", "kept here", false);
        wai().saveFile("z.txt", "only in the cloud", false);
        assertTrue(waitFor(() -> SampleOrgServer.cloudFile("ann", "Web App Core", "notes.txt") != null
                && SampleOrgServer.cloudFile("ann", "Web App Core", "z.txt") != null));
        // The local copies live in the folder whose path the app keeps in its prefs under
        // init_folder_path.
        File folder = new File(activity.getSharedPreferences("prefs", 0).getString("init_folder_path", null));
        // Deleting the local z.txt gives the next sign-in sync a file to recreate, while notes.txt
        // still exists locally and must keep its own text.
        assertTrue(new File(folder, "z.txt").delete());
        controller.pause().stop().destroy();
        launch();
        // the listing comes in name order: once z.txt's placeholder is made, notes.txt was passed
        assertTrue(waitFor(() -> new File(folder, "z.txt").exists()));
        assertEquals("kept here", new String(Files.readAllBytes(new File(folder, "notes.txt").toPath()), "UTF-8"));
    }

    /**
     * Finds the row whose tag matches, which requires the options adapter to hold NativeListItem
     * rows. Returns -1 when no row matches.
     */
    private static int indexOf(ListView list, String tag) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (tag.equals(((NativeListItem) list.getAdapter().getItem(i)).getTag()))
                return i;
        return -1;
    }
}
