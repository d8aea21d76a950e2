/*
 * These tests check high scores and a licence-key launch file. The scores test submits scores and
 * reads the board's dialog items. The licence test builds the activity from a VIEW intent on a key
 * file and then checks the launch-file, premium and upgrade state.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

public class StandInsTest extends AppTestSupport {

    @Test
    public void highScoresListTheBoardHighestFirst() {
        launch();
        wai().submitHighScore("Level 1", "150");
        wai().submitHighScore("Level 1", "900");
        // A score on another board must not appear in the Level 1 list.
        wai().submitHighScore("Level 2", "5000");
        wai().viewHighScores("Level 1");
        idle();
        // The entries are numbered from 1, sorted by score descending and shown under the name
        // Player.
        assertEquals(Arrays.asList("1. 900 - Player", "2. 150 - Player"),
                Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
    }

    @Test
    public void licenceKeyLaunchFileLeavesTheAppUnpaid() throws Exception {
        // The key file is written to the app's cache directory with the .amk extension.
        File key = new File(RuntimeEnvironment.getApplication().getCacheDir(), "licence.amk");
        try (FileOutputStream out = new FileOutputStream(key)) {
            out.write("KEY-1234".getBytes("UTF-8"));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(key));
        // The activity is built here instead of through launch() so that it starts with the VIEW
        // intent, and controller and activity are set for wai() to use.
        controller = Robolectric.buildActivity(WebAppActivity.class, intent).setup();
        activity = controller.get();
        // Idling runs the posted work that shows the licence dialog.
        idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("licence key"));
        assertFalse(wai().doesLaunchFileExist());
        assertFalse(wai().getIsPremium());
        assertTrue(wai().checkIfUpgradeAvailable());
    }
}
