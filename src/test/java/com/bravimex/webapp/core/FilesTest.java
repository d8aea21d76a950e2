/*
 * Checks the page's file calls end to end: saving, opening, listing and deleting in the app
 * folder, importing a picked document, exporting to a created document, and sending a saved file.
 * Saves and opens answer through javascript: URLs and imports through evaluateJavascript, so the
 * test reads lastUrl or lastJs to match. Picker and create-document requests are answered with
 * answer(), which delivers a successful result carrying the chosen Uri.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The page's files: saved, opened, listed and deleted in the app folder, imported, exported and sent. */
public class FilesTest extends AppTestSupport {

    @Test
    public void savesOpensListsAndDeletes() throws Exception {
        launch();
        wai().saveFile("a.txt", "line one\nline two\n", true);
        // A save without a callback id answers -1, and the ids 7 and 8 come back unchanged.
        assertEquals("javascript:onSaveDone(-1);", lastUrl());
        wai().saveFileWithCallbackid("b.txt", "two", true, 7, null);
        assertEquals("javascript:onSaveDone(7);", lastUrl());
        wai().saveFileBytesWithCallbackid("c.bin", new byte[]{1, 2}, 8, null);
        assertEquals("javascript:onSaveDone(8);", lastUrl());
        // An empty file name still answers onSaveDone(-1).
        wai().saveFile("", "lost", true);
        assertEquals("javascript:onSaveDone(-1);", lastUrl());
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(new File(appFolder(), "c.bin").toPath()));

        wai().openFile("a.txt", null);
        assertEquals("javascript:onOpenFileReady();", lastUrl());
        // The bridge holds the opened text, which is read back with getOpenedFile after
        // onOpenFileReady.
        assertEquals("line one\nline two\n", wai().getOpenedFile());

        // The listing is a single string with the names separated by "|".
        List<String> names = Arrays.asList(wai().getFileListing(null).split("\\|"));
        assertTrue(names.toString(), names.containsAll(Arrays.asList("a.txt", "b.txt", "c.bin")));
        wai().deleteFile("b.txt", null);
        assertFalse(new File(appFolder(), "b.txt").exists());
        names = Arrays.asList(wai().getFileListing(null).split("\\|"));
        assertTrue(names.contains("a.txt") && !names.contains("b.txt"));
    }

    @Test
    public void importsThroughTheDocumentPickerAndSavesBack() throws Exception {
        launch();
        File picked = new File(activity.getFilesDir(), "notes.txt");
        Files.write(picked.toPath(), "hi\n".getBytes(StandardCharsets.UTF_8));
        wai().importFile(".txt,.md", false);
        // 42 is the request code the import picker is started with; the picked file is offered as
        // a content Uri from the app's FileProvider.
        answer(42, FileProvider.getUriForFile(activity, activity.getString(R.string.wac_file_provider), picked));
        assertEquals("javascript:notifyImportReady(1);", lastJs());
        assertEquals("hi\n", wai().getImportContent(1));
        // The binary form lists the byte values separated by commas, so "hi\n" gives 104,105,10.
        assertEquals("104,105,10", wai().getImportContentBinary(1));
        assertEquals("notes.txt", wai().getImportName(1));
        // Saving import 1 writes back to the picked document, replacing "hi\n" with "new".
        wai().saveImportFileData("new", 1);
        assertEquals("javascript:notifySaveImportDataDone(1);", lastJs());
        assertEquals("new", new String(Files.readAllBytes(picked.toPath()), StandardCharsets.UTF_8));

        // a picked file without an extension gets the first type, with its dot
        File plain = new File(activity.getFilesDir(), "plain");
        Files.write(plain.toPath(), "x\n".getBytes(StandardCharsets.UTF_8));
        wai().importFile(".md,.txt", false);
        // A plain file: Uri is accepted as well as a FileProvider content Uri.
        answer(42, Uri.fromFile(plain));
        assertEquals("javascript:notifyImportReady(0);", lastJs());
        // The second import is read back under index 0, the number its notification gave.
        assertEquals("plain.md", wai().getImportName(0));
        assertEquals("x\n", wai().getImportContent(0));
    }

    @Test
    public void exportsThroughCreateDocument() throws Exception {
        launch();
        assertFalse(wai().fileDialogsSupported(false));
        File target = new File(activity.getFilesDir(), "out.txt");
        wai().exportFile("out.txt", "data");
        // 43 is the create-document request code. The returned request carries the suggested name,
        // and the data is written to the chosen Uri.
        Intent request = answer(43, FileProvider.getUriForFile(activity, activity.getString(R.string.wac_file_provider), target));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("out.txt", request.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("data", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void sendsASavedFileOrSaysItCannot() {
        launch();
        wai().saveFile("s.txt", "x", true);
        wai().sendFile("s.txt");
        idle();
        // The started activity wraps the ACTION_SEND intent in EXTRA_INTENT, as a chooser does;
        // that intent's stream is the FileProvider Uri of the file in the app folder.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri expected = FileProvider.getUriForFile(activity, activity.getString(R.string.wac_file_provider), new File(appFolder(), "s.txt"));
        assertEquals(expected, send.getParcelableExtra(Intent.EXTRA_STREAM));

        wai().sendFile("missing.txt");
        assertEquals("javascript:showAlert(\"Unable to share this file!  You might need to save your changes first.\");", lastUrl());
    }

    private File appFolder() {
        // The app stores its folder path under init_folder_path in the "prefs" preferences; if the
        // key is absent, new File(null) throws.
        return new File(activity.getSharedPreferences("prefs", 0).getString("init_folder_path", null));
    }

    /** Answers the activity the app started for requestCode with the picked Uri; returns the request. */
    private Intent answer(int requestCode, Uri picked) {
        // Idles so that the request started by the bridge call is recorded, checks its request
        // code, then delivers RESULT_OK with the Uri as data and idles again so the activity
        // handles the result.
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        return started.intent;
    }
}
