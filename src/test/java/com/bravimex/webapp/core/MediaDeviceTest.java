package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bravimex.apps.library.NativeListItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Sound, speech, images, sensors, torch, location, printing and sharing. Every media file plays for one second here. */
public class MediaDeviceTest extends AppTestSupport {
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void media() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // calls in a wrong state fail as on a device
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
    }

    private static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static State state(MediaPlayer p) {
        return ((ShadowMediaPlayer) Shadow.extract(p)).getState();
    }

    /** Makes lastUrl() show only what the app sends from now on. */
    private void mark() {
        webView().loadUrl("about:blank");
    }

    private static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==";

    @Test
    public void soundClipsAndInstanceSoundsPlayAndReportTheirEnd() {
        launch();
        wai().playSoundClip("click", 1f);
        idle();
        assertEquals(1, players.size());
        assertEquals(State.STARTED, state(players.get(0)));
        play(1000);
        wai().playSoundClip("click", 1f);
        idle();
        assertEquals(1, players.size());

        mark();
        wai().playAudio("click", 0.5f);
        idle();
        MediaPlayer one = players.get(1);
        assertEquals(State.STARTED, state(one));
        wai().stopAudio("click");
        assertEquals("javascript:wacSoundInstanceDone('click');", lastUrl());
        assertEquals(State.END, state(one)); // released

        mark();
        wai().playAudio("click", 0.5f);
        play(999);
        assertEquals("about:blank", lastUrl());
        play(1);
        assertEquals("javascript:wacSoundInstanceDone('click');", lastUrl());
    }

    @Test
    public void loopAndMidiPauseAndResumeWithTheApp() {
        launch();
        wai().loopAudio("click", 1f);
        play(2500);
        MediaPlayer loop = players.get(0);
        assertEquals(State.STARTED, state(loop));
        wai().playMidi("tune");
        play(500);
        MediaPlayer midi = players.get(1);
        controller.pause();
        assertEquals(State.PAUSED, state(loop));
        assertEquals(State.PAUSED, state(midi));
        controller.resume();
        assertEquals(State.STARTED, state(loop));
        assertEquals(State.STARTED, state(midi));
        mark();
        play(1000);
        assertEquals("javascript:wacMidiPlaybackComplete();", lastUrl());
        assertTrue(loop.isLooping());
        wai().stopLoop();
        assertEquals(State.END, state(loop));
    }

    @Test
    public void pickedSongLoopsAndItsTitleGoesBack() {
        launch();
        wai().pickSong();
        assertEquals("javascript:wacCustomSongPicked(null);", lastUrl());
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "org.example.music";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI), picker);
        wai().pickSong();
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, asked.getAction());
        Uri song = Uri.parse("content://media/external/audio/media/7");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, song), MediaMetadataRetriever.METADATA_KEY_TITLE, "Sea Song");
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(song));
        assertEquals("javascript:wacCustomSongPicked('Sea Song');", lastUrl());
        MediaPlayer p = players.get(players.size() - 1);
        assertEquals(State.STARTED, state(p));
        assertTrue(p.isLooping());
        // a title with a quote reaches the page as the same text
        Uri other = Uri.parse("content://media/external/audio/media/8");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, other), MediaMetadataRetriever.METADATA_KEY_TITLE, "Don't Stop");
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(other));
        assertEquals("javascript:wacCustomSongPicked('Don\\u0027t Stop');", lastUrl());
    }

    @Test
    public void speechReportsItsEnd() {
        launch();
        ShadowTextToSpeech tts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        wai().doTTS("Hello there");
        assertEquals("Hello there", tts.getLastSpokenText());
        assertEquals("javascript:wacOnTtsDone('Hello there');", lastUrl());
        wai().doTTS("It's done");
        assertEquals("javascript:wacOnTtsDone('It\\u0027s done');", lastUrl());
    }

    @Test
    public void pickImageListsSourcesAndAGalleryImageComesBack() {
        launch();
        wai().pickImage();
        assertEquals(142, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(142, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("Camera", ((NativeListItem) lv.getAdapter().getItem(0)).getTitle());
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", asked.getAction() + " " + asked.getType());
        Uri picked = Uri.parse("content://media/external/images/media/3");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(Base64.decode(PNG.substring(22), 0)));
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picked));
        String js = lastJs();
        assertTrue(js, js.startsWith("wacImageBack('data:image/png;base64,") && js.endsWith("');"));
        byte[] png = Base64.decode(URLDecoder.decode(js.substring(36, js.length() - 3)), 0);
        assertEquals("PNG", new String(png, 1, 3));
    }

    @Test
    public void savedScreenIsAPngAndIsShared() {
        launch();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        wai().saveScreenFromData(PNG, true);
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " image/png", share.getAction() + " " + share.getType());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures/Web App Core").listFiles();
        assertTrue(saved.length == 1 && saved[0].getName().matches("capture_\\d+\\.png") && saved[0].length() > 0);
    }

    @Test
    public void editImageWithNoEditorSaysSo() {
        launch();
        assertFalse(wai().supportsPhotoEditor());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        wai().editImageFromData(PNG);
        assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
        TextView said = ShadowToast.getLatestToast().getView().findViewById(R.id.wac_custom_toast_text);
        assertEquals("No Image Editor Found!", said.getText().toString());
    }

    @Test
    public void shakesAboveTheSensitivityAreReported() {
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(accel);
        launch();
        mark();
        float[][] moves = {{0, 0, 9.8f}, {30, 0, 9.8f}, {15, 0, 9.8f}, {-15, 0, 9.8f}};
        for (int i = 0; i < moves.length; i++) {
            if (i == 2)
                wai().setSensorActivation(true, 2);
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(moves[i]).build());
            // off, then a change of 15 (strength 2) is not above the sensitivity; a change of 30 is
            assertEquals(i < 3 ? "about:blank" : "javascript:sakeEventCallback();", lastUrl());
        }
    }

    @Test
    public void vibrationAndTorch() {
        launch();
        ShadowVibrator vib = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        wai().vibratePhone(300);
        assertTrue(vib.isVibrating() && vib.getMilliseconds() == 300);
        wai().stopVibration();
        assertTrue(vib.isCancelled());
        wai().vibratePhone(0);
        assertEquals(0, vib.getRepeat());

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cm = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cm).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        assertTrue(wai().isFlashSupported());
        wai().setFlash(true);
        assertTrue(shadowOf(cm).getTorchMode("0") && wai().isFlashOn());
        wai().setFlash(false);
        assertFalse(shadowOf(cm).getTorchMode("0") || wai().isFlashOn());
    }

    @Test
    public void locationAsksForThePermission() {
        launch();
        wai().getCurrentLocation();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(153, asked.requestCode);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(153, asked.requestedPermissions, new int[]{0, 0});
        idle();
    }

    /** Loads data into a WebView as a page that finishes loading. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    /** Records the print job handed to PrintManager. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        static String job;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            job = name;
            return null;
        }
    }

    @Test
    @Config(shadows = {LoadingWebView.class, RecordingPrintManager.class})
    public void printClipboardShareLinkAndShortcut() {
        launch();
        RecordingPrintManager.job = null;
        wai().printDocument("<p>Bill</p>");
        idle();
        assertEquals("Web App Core Document", RecordingPrintManager.job);

        wai().copyText("copied");
        assertEquals("copied", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

        wai().nativeShare("look");
        idle();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " look", share.getAction() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
        wai().navigateExternal("https://example.org/x");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.org/x", view.getAction() + " " + view.getDataString());

        wai().createShortcut("Level 2", "level=2", "missing.png");
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent install = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Level 2", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertTrue(install.hasExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));
        Intent launch = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("level=2", launch.getStringExtra("wac_shortcut_intent"));
        assertEquals(WebAppActivity.class.getName(), launch.getComponent().getClassName());
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getOpPackageName(), mode);
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenSavesTheSound() {
        launch();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ERRORED);
        wai().setRingtone("click");
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:" + activity.getPackageName(), asked.intent.getAction() + " " + asked.intent.getDataString());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        // no media provider: the resolver keeps what the app inserts (Robolectric's refuses the _data column)
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Ringtone
        idle();
        ContentValues saved = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("click Web App Core", saved.getAsString(MediaStore.MediaColumns.TITLE) + " " + saved.getAsString(MediaStore.Audio.Media.ARTIST));
        // the app folder did not exist yet: it is made, and the sound is written there
        assertTrue(saved.getAsLong(MediaStore.MediaColumns.SIZE) > 0);
    }
}
