/*
 * Runs WebAppActivity through real start-ups under Robolectric and checks what carries over: theme
 * colours, a text file opened from another app, launch parameters, fixed share answers, market
 * query encoding and a moved workspace. Each test first starts the activity, then calls methods on
 * wai() as the page would, and asserts on views, the window, files or the last URL sent to the
 * page. Tests that start twice destroy the first activity before the second launch, so whatever
 * they check afterwards must have been stored, not held in memory.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Pair;

import com.bravimex.apps.library.ApeMarketStatLogger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Start-up: theme, launch file, launch parameter, promotion answers, market query, moved workspace. */
public class StartupTest extends AppTestSupport {

    /** Starts the app with the given intent, as launch() does. */
    private void launch(Intent intent) {
        // setup() moves the new activity through create, start and resume, so it is ready for
        // calls as soon as it is returned.
        controller = Robolectric.buildActivity(WebAppActivity.class, intent).setup();
        activity = controller.get();
        // Read right after creation, before the calls below send anything, so pageUrl keeps the
        // page the WebView first loaded.
        pageUrl = lastUrl();
        wai().aleartAppIsRunning();
        wai().clearSplash();
        idle();
    }

    private void restart() {
        // The old activity is fully destroyed before a fresh one starts, so the new start can only
        // see what was saved.
        controller.pause().stop().destroy();
        launch();
    }

    private int bannerColour() {
        // The cast throws ClassCastException if the banner background is anything other than a
        // plain colour drawable.
        return ((ColorDrawable) activity.findViewById(R.id.ad_container).getBackground()).getColor();
    }

    @Test
    public void savedThemeColourIsUsedAtTheNextStart() {
        launch();
        // With no theme saved yet, the banner starts black.
        assertEquals(Color.BLACK, bannerColour());
        wai().setTheme("#3366CC");
        idle();
        // Matches each channel of #3366CC times 0.8, rounded down: 0x33=51 gives 40 (0x28),
        // 0x66=102 gives 81 (0x51), 0xCC=204 gives 163 (0xA3).
        assertEquals(Color.parseColor("#2851A3"), bannerColour());
        restart();
        // the banner is blended with the darkened saved colour from the start, and the bars take the colour too
        assertEquals(Color.parseColor("#2851A3"), bannerColour());
        assertEquals(Color.parseColor("#2851A3"), activity.getWindow().getStatusBarColor());
        // The navigation bar gets the saved colour undarkened, unlike the status bar.
        assertEquals(Color.parseColor("#3366CC"), activity.getWindow().getNavigationBarColor());
    }

    @Test
    public void aTextFileLaunchIsOfferedToThePage() throws Exception {
        File doc = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        // Written with no trailing newline; the read below returns a newline after every line, so
        // the expected text ends in one.
        Files.write(doc.toPath(), "first line\nsecond".getBytes("UTF-8"));
        // other apps can open a document with the app
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(doc), "text/plain"), 0));
        // The file arrives as the data URI of a VIEW intent, as another app would send it.
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(doc)));
        assertTrue(wai().doesLaunchFileExist());
        assertEquals("notes.txt", wai().getLaunchFileName());
        assertEquals("first line\nsecond\n", wai().openLaunchFile());
        // a shorter text replaces the whole file
        wai().saveLaunchFile("Rewritten");
        assertEquals("Rewritten", new String(Files.readAllBytes(doc.toPath()), "UTF-8"));
        wai().clearOutLaunchFile();
        assertFalse(wai().doesLaunchFileExist());
    }

    @Test
    public void protocolAndShortcutLaunchesReachTheExternalParameter() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("webappcore://open/level3")));
        // The custom-scheme URI comes through whole as the parameter and is not taken as a launch
        // file.
        assertEquals("webappcore://open/level3", wai().getExternalParameter());
        assertFalse(wai().doesLaunchFileExist());
        controller.pause().stop().destroy();
        // A MAIN intent carrying the shortcut extra passes on just the extra's value.
        launch(new Intent(Intent.ACTION_MAIN).putExtra("wac_shortcut_intent", "level7"));
        assertEquals("level7", wai().getExternalParameter());
    }

    @Test
    public void shareUrlAndFeaturePrefixAnswerForTheShippedPlatform() {
        launch();
        assertEquals("https://market.sampleorg.example/app/1234", wai().getShareUrl());
        assertEquals("ape", wai().getFeaturePrefix());
    }

    @Test
    public void getQueryEncodesReservedCharacters() throws Exception {
        // Worked example: the space becomes +, & becomes %26, = becomes %3D, / becomes %2F, é
        // becomes its two UTF-8 bytes %C3%A9 and ? becomes %3F. A null value gives an empty value
        // after =, and pairs are joined with & in list order.
        assertEquals("text=a+b%26c%3Dd%2F%C3%A9%3F&f=error&none=",
                ApeMarketStatLogger.getQuery(Arrays.asList(new Pair("text", "a b&c=d/é?"), new Pair("f", "error"),
                        new Pair("none", null))));
    }

    @Test
    public void aMovedWorkspaceSurvivesARestart() throws Exception {
        // Granted before launch, so the app runs with permission to write external storage when
        // the workspace is moved.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        File moved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "moved");
        // A RESULT_OK result whose data is the moved folder's URI; the app tells the page by
        // sending workspaceChangeCallback(true).
        wai().onActivityResult(9412, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(moved)));
        assertEquals("javascript:workspaceChangeCallback(true);", lastUrl());
        restart();
        // Saving after the restart lands in the moved folder, which shows the choice was stored
        // and not held by the destroyed activity.
        wai().saveFile("kept.txt", "x", true);
        assertTrue(new File(moved, "kept.txt").exists());
    }
}
