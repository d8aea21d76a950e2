/*
 * Connects a WebView page to Android: every @JavascriptInterface method can be called from page
 * script, and results go back as "javascript:" calls through the activity's loadUrlToWebview or
 * callWebviewFunction, mostly posted with runOnUiThread. Multi-step flows, such as image save and
 * edit, import, export, ringtones, location and camera, keep their input in tmp or pending fields
 * while a permission request or activity runs. They then finish in onRequestPermissionsResult or
 * onActivityResult, which the activity must forward here. The activity must also forward onPause,
 * onResume and onDestroy, which pause and resume looping audio, MIDI and location updates and
 * release the pool, TTS, sensor and phone listeners that the constructor registered.
 */
package com.bravimex.webapp.core;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bravimex.apps.library.AALSharedResHelper;
import com.bravimex.apps.library.ApeAppsAccountHelper;
import com.bravimex.apps.library.ApeAppsPromotion;
import com.bravimex.apps.library.BannerAdHelper;
import com.bravimex.apps.library.ColorPickerDialogFragment;
import com.bravimex.apps.library.FanmailHelper;
import com.bravimex.apps.library.HeliosHelper;
import com.bravimex.apps.library.InterstitialHelper;
import com.bravimex.apps.library.LANPortScanner;
import com.bravimex.apps.library.MimeHelper;
import com.bravimex.apps.library.NativeDialogFragment;
import com.bravimex.apps.library.NativeListDialog;
import com.bravimex.apps.library.NativeListItem;
import com.bravimex.apps.library.NativeListItemOverflow;
import com.bravimex.apps.library.NavbarFragment;
import com.bravimex.apps.library.TCPClient;
import com.bravimex.apps.library.TCPServer;
import com.bravimex.apps.library.ThemeSetter;
import com.bravimex_apps.apeappsbillinglibrary.PremiumHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Defines the Main JavaScript interface between the Web App and Web App Core.
 */
public class WebAppInterface implements TextToSpeech.OnInitListener {

    /** Host version reported back to scripts. */
    private static final int WAC_HOST_RELEASE_ID = 4;

    /** Defines the request code sent to the native document picker. */
    public static final int NON_HELIOS_READ_REQUEST_CODE = 42;

    /** Defines the request code returned from the native document creator. */
    public static final int NON_HELIOS_WRITE_REQUEST_CODE_EXPORT = 43;

    /** Defines the request for image storage writing. */
    private static final int PERMISSION_REQUEST_STORAGE_FOR_IMAGE = 151;

    /** Defines the request for ringtone storage writing. */
    private static final int PERMISSION_REQUEST_STORAGE_FOR_RINGTONE = 152;

    /** Defines the request for location permissions. */
    private static final int PERMISSION_REQUEST_LOCATION = 153;

    /** Defines the request for location permissions. */
    private static final int PERMISSION_REQUEST_LOCATION_LISTENING = 154;

    /** Defines the request for webcam permissions. */
    private static final int PERMISSION_REQUEST_CAMERA_FOR_WEBCAM = 155;

    /** Defines the request for image editor storage writing. */
    private static final int PERMISSION_REQUEST_STORAGE_FOR_EDITOR = 156;

    /** Defines our picked music request ID. */
    private static final int PICK_MUSIC_REQUEST = 157;

    /** Defines the picked image request ID. */
    private static final int PICK_IMAGE_ID = 140;

    /** Defines our pending edit request. */
    private static final int EDIT_IMAGE_REQUEST = 206;

    /** The main Web App Activity. */
    private WebAppActivity activity;

    /** Our Vibrator instance. */
    private Vibrator vibrator;

    /** Holder for our sound effect MediaPlayers. */
    private Map<String, ArrayList<MediaPlayer>> soundEffectArray;

    /** Arrray of instance effect players. */
    private Map<String, MediaPlayer> instanceEffectArray;

    /** Holder for our looping audio MediaPlayer. */
    private MediaPlayer loopingMP;

    /** Holder for our MIDI MediaPlayer. */
    private MediaPlayer midiMediaPlayer;

    /** Our TTS instance. */
    private TextToSpeech mTts;

    /** Our Telephony Manager for phone call events. */
    private TelephonyManager mgr;

    /** Our Sound Effect Pool. */
    private SoundPool soundClipPool;

    /** Our Sound Effect reference Array. */
    private ArrayList<SoundClipReference> soundClipReferenceArray;

    /** Packaged folder for app related audio. */
    private File appAudioFolder;

    /** Our promotion helper. */
    private ApeAppsPromotion apeAppsPromotion;

    /** Our account helper. */
    private ApeAppsAccountHelper accountHelper;

    /** Helper for resources shared by a launcher. */
    private AALSharedResHelper aalsrh;

    /** Our Interstitial helper for showing ads. */
    private InterstitialHelper ih;

    /** Our Banner helper for creating custom ads. */
    private BannerAdHelper bah;

    /** Our premium feature helper. */
    private PremiumHelper ph;

    /** Holder for our custom imported song. */
    private Uri customSong;

    /** Holder for our custom imported song name. */
    private String songName;

    /** Our last used color, held in case of re-inits. */
    private String appTheme;

    /** Our Sensor Manager. */
    private SensorManager mSensorManager;

    /** Our last known X value. */
    private float lastShakeX = 0;

    /** Our last known Y value. */
    private float lastShakeY = 0;

    /** Our last known Z value. */
    private float lastShakeZ = 0;

    /** Our shake sensitivity. */
    private int shakeSensitivity = 3;

    /** The Folder the application stores any it's files to. */
    private File appFolder;

    /** The ImportFileHolder for the current launch file. */
    private ImportFileHolder launchFileHolder;

    /** Views that get tinted with the theme color. */
    private ArrayList<View> themableContainers;

    /** Holder for our pending Ringtone/Notification file. */
    private String pendingRingtoneFile;

    /** Our pending Ringtone/Notification display name. */
    private String pendingRingtoneRaw;

    /** Defines if we should report back accelerometer shake events. */
    private boolean reportingShake = false;

    /** Defines if the device has an image editor. */
    private boolean hasAnImageEditor = false;

    /** Defines our holder for our open file data. */
    private String openedFileContent;

    /** Holds our pending cloud file name. */
    private String pendingCloudName;

    /** Our last used unique TCP ID. */
    private int tcpIdCurrent = 0;

    /** HashMap of any of our connections client tcp sockets. */
    private Map<Integer, TCPClient> socketClientMap = new HashMap<Integer, TCPClient>();

    /** HashMap of any of our servers tcp sockets. */
    private Map<Integer, TCPServer> socketServerMap = new HashMap<Integer, TCPServer>();

    /** Holder for flash control. */
    private CameraManager mCameraManager;

    /** Holder for flash control. */
    private String mCameraId;

    /** True if the flash is turned on. */
    private boolean torchOn = false;

    /** Holder for our pending file import data. */
    private ArrayList<ImportFileHolder> importFiles;

    /** Holder for our pending text to print. */
    private String tmpPrintContent;

    /** Holder for our pending image data to save. */
    private String tmpImageSaveData;

    /** Holder for our pending image data to edit. */
    private String tmpImageEditData;

    /** Our native app navbar listener. */
    private NavbarFragment.onApeAppsLoginStatusChange apeAppsLoginStatusChange = new NavbarFragment.onApeAppsLoginStatusChange() {
        /**
         * Called when the login status changes in the background.
         * @param isLoggedIn - Is this account logged in?
         */
        @Override
        public void onApeAppsLoginStatusChanged(boolean isLoggedIn) {
            // retFinal is assigned exactly once in each branch so the UI-thread Runnable below can
            // capture it as a final. It is spliced into the script call without quotes, so it must
            // stay the literal text true or false.
            final String retFinal;

            // if logged in, sync up with the cloud!
            if (isLoggedIn) {
                Log.d("Cloud Sync", "SYNC CLOUD!!!");
                // The sync uses whatever appFolder holds at this moment, so a workspace moved
                // through request code 9412 in onActivityResult is the folder that gets synced on
                // the next login.
                accountHelper.syncCloudListing(appFolder);

                // if we have a current aahs object defined, set the id
                if (activity.getAahs() != null) {
                    // getAahs() can return null, so the logged account id is only pushed when that
                    // object exists. The logged-out branch below clears it by passing null instead
                    // of the username.
                    activity.getAahs().setApeAppsAccountIdLogged(accountHelper.getAccountUsername());
                }
                retFinal = "true";
            } else {
                Log.d("Cloud Sync", "NOT LOGGED IN!!!");

                // if we have a current aahs object defined, clear the id
                if (activity.getAahs() != null) {
                    activity.getAahs().setApeAppsAccountIdLogged(null);
                }
                // Whichever branch ran, the same Runnable reports the status, so the script always
                // receives one wacApeAppsLoginStatusChange call per status change.
                retFinal = "false";
            }

            // on ui thread!
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // send back the status
                    activity.loadUrlToWebview("javascript:wacApeAppsLoginStatusChange(" + retFinal + ");");

                    // if we have premium!  clear out our ad
                    if (accountHelper != null && accountHelper.getIsAccountPremium()) {
                        // This runs inside the same UI-thread task that queued the login callback,
                        // so the ad container is only cleared after the script has been told the
                        // new status. accountHelper is checked again because this task runs later
                        // than the callback.
                        activity.clearOutAdContainer();
                    }
                }
            });
        }
    };

    /** Counter used to assign ids to imported files. */
    private int fileIdCounter = 1;

    /** Content of our last loaded cloud file, used as a backup. */
    private String tmpBackupCloudContent;

    /** Holding string for our last backed up file path. */
    private String tmpBackupPathType;

    /** Holding bool for if we should share the image after we save it. */
    private boolean shareAfter;

    /** Our current dialog slider value. */
    private int currentSliderValue = 0;

    /** Holder for our native dialog object. */
    private NativeDialogFragment ndf;

    /** Holder for if we are currently listening for location updates or not. */
    private boolean mRequestingLocationUpdates;

    /** Our currently listening location call back listener. */
    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // One LocationResult can carry several locations. Each non-null one becomes its own
            // recieveIntervalLocationData call, so the script may get a burst of calls for a
            // single callback.
            for (Location location : locationResult.getLocations()) {
                if (location != null) {
                    // The values are copied into finals so the Runnable can capture them. They are
                    // joined with plain string concatenation, so a latitude of 51.5 appears in the
                    // script as 51.5. Bearing and speed are floats widened to double, and a fix
                    // without altitude reports 0.0.
                    final double lat = location.getLatitude();
                    final double lon = location.getLongitude();
                    final double alt = location.getAltitude();
                    final double deg = location.getBearing();
                    final double mps = location.getSpeed();

                    // on ui thread!
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // send back the location
                            activity.loadUrlToWebview("javascript:recieveIntervalLocationData(" + lat + "," + lon + "," + alt + "," + deg + "," + mps + ");");
                        }
                    });
                }
            }
        }
    };

    boolean isBytes;

    /** Our fused location client. */
    private FusedLocationProviderClient mFusedLocationClient;

    /** Our latest loaded open file bytes. */
    private byte[] tmpImportBackBytes;

    /** Our latest loaded open file name. */
    private String tmpImportBackName;

    /** Our latest loaded open file content. */
    private String tmpImportBackContent;

    /** Our latest loaded exported file content. */
    String tmpExportContent;

    /** Our latest loaded exported file bytes. */
    byte[] tmpExportBytes;

    /** Holder for our last native list item to allow custom assignment of elements. */
    private NativeListItem lastNativeListItem;

    /** Holder for our native list items. */
    private ArrayList<NativeListItem> nativeListItems;

    /** Holder for our UIL image view temp IV container. */
    private ImageView ivToastTmp;

    /** Holder for our UIL ImageView URL for loading. */
    private String ivToastImageURL;

    /** The multi-purpose input box EditText holder. */
    private EditText inputBoxEditTextHolder;

    /** Our input dialog holder. */
    private AlertDialog inputDialogHolder;

    /** Our current reward ad content. */
    private RewardedVideoAd mAd;

    /** Our last gotten current reward up watched status. */
    private boolean rewardWatched;

    /** Our RewardedVideoAd listener. */
    private RewardedVideoAdListener rewardedVideoListener = new RewardedVideoAdListener() {
        @Override
        public void onRewarded(RewardItem reward) {
            // Both onRewarded and onRewardedVideoCompleted set rewardWatched. sendRewardDone reads
            // the flag when the ad closes, so a viewer who closes without either callback firing
            // gets wacRewardDone(false).
            rewardWatched = true;
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {

        }

        @Override
        public void onRewardedVideoAdClosed() {
            // Closing the ad is the only event that reports back to the script and loads the next
            // rewarded video. The other listener events only change flags or do nothing.
            sendRewardDone();
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {

        }

        @Override
        public void onRewardedVideoAdLoaded() {
            // rewardReady is what isRewardedReady returns. sendRewardDone clears it after each
            // close, and the load requested there sets it again through this callback.
            rewardReady = true;
        }

        @Override
        public void onRewardedVideoAdOpened() {

        }

        @Override
        public void onRewardedVideoStarted() {

        }

        @Override
        public void onRewardedVideoCompleted() {
            rewardWatched = true;
        }
    };

    /** Our last reward status, from the ad on ready. */
    private boolean rewardReady;

    /** Set once the camera failed, so the flash is no longer used. */
    private boolean cameraHasFailed = false;

    /** Holder for all hosts found on a local port scan, expressed as a JSON array of strings. */
    private String allPorts = null;

    /**
     * Main constructor.
     * @param activity - The Main Activity.
     * @param themableContainers - Views to tint with the theme color.
     * @param appFolder - Our app folder in order to create and save our files.
     */
    WebAppInterface (WebAppActivity activity, ArrayList<View> themableContainers, File appFolder, Uri launchFileUri, InterstitialHelper ih, PremiumHelper ph, BannerAdHelper bah) {
        // Two separate audio caches exist. soundEffectArray maps a clip path to a growing list of
        // reusable players that stay alive. instanceEffectArray holds one player per name, which
        // is released and removed when it finishes or is stopped.
        this.soundEffectArray = new HashMap<String, ArrayList<MediaPlayer>>();  // hold the sound effect as cache'd array
        this.instanceEffectArray = new HashMap<String, MediaPlayer>();  // hold our once and done players
        this.activity = activity;
        this.themableContainers = themableContainers;
        // appFolder must not be null: the audio folder path below, local saves, listings and
        // exports all build paths from it.
        this.appFolder = appFolder;


        // The ad helpers can be swapped later through setAdHelpers, so popInterstitial and
        // setTheme read ih and bah each time they run instead of keeping their own copies.
        this.ih = ih;
        this.ph = ph;
        this.bah = bah;

        // set default theme
        appTheme = "#000000";

        // if we have passed in a launch file..
        if (launchFileUri != null) {
            // The fileIdCounter field initializer runs before this constructor body, so the launch
            // file's ImportFileHolder takes id 1 and later imports start at 2. Any failure, for
            // example a Uri whose getPath() is null, leaves launchFileHolder null, and the
            // launch-file methods then report that there is no file.
            try {
                this.launchFileHolder = new ImportFileHolder(launchFileUri);
            } catch (Exception ex) {
                ex.printStackTrace();
                this.launchFileHolder = null;
            }
        } else {
            this.launchFileHolder = null;
        }

        // Remote clips and loops are looked up here first: playRemoteSoundClip,
        // addAndPlaySoundEffect and loopRemoteAudio use a file at this folder plus the last URL
        // segment, and stream from the server only when that file is missing.
        this.appAudioFolder = new File(this.appFolder.getPath() + "/audio");
        if (!this.appAudioFolder.exists()) {
            this.appAudioFolder.mkdirs();
        }

        // set the has value for the image editor
        Intent checker = new Intent();
        checker.setAction(Intent.ACTION_EDIT);
        checker.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        checker.setType("image/*");
        if (HeliosHelper.isIntentAvailable(this.activity, checker)) {
            hasAnImageEditor = true;
        }

        // grab our promotion helper
        this.apeAppsPromotion = ((WebAppApplication) this.activity.getApplication()).getApeAppsPromotion();

        // start up the TTS instance, so it loads early
        mTts = new TextToSpeech(this.activity, this);
        // This object is passed as the OnInitListener, so onInit attaches the utterance listener
        // once the engine has started. doTTS uses mTts directly and swallows any failure if called
        // too early.
        mTts.setLanguage(Locale.US);
        // phoneStateListener stops looping audio and MIDI when a call starts ringing. onDestroy
        // unregisters it with LISTEN_NONE, so this registration and that one must stay paired.
        this.mgr = (TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE);
        this.mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // added attribute for audio cliips
        AudioAttributes.Builder audioAttrBuilder = new AudioAttributes.Builder();
        // SoundPool clips are tagged as game sonification, which keeps them separate from the
        // music-usage MediaPlayers used for loops and MIDI.
        audioAttrBuilder.setUsage(AudioAttributes.USAGE_GAME);
        audioAttrBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);

        // pool builder
        SoundPool.Builder sound_pool_builder = new SoundPool.Builder();
        // At most 12 pool streams play at once. Every play call passes priority 99, so when all
        // streams are busy SoundPool picks which stream to stop among equals.
        sound_pool_builder.setMaxStreams(12);
        sound_pool_builder.setAudioAttributes(audioAttrBuilder.build());

        // create the sound pool object
        this.soundClipPool = sound_pool_builder.build();

        // setup soundclip array
        this.soundClipReferenceArray = new ArrayList<SoundClipReference>();

        // get the volume
        AudioManager amanager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        amanager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // setup the sensors if we are on a supported system
        this.mSensorManager = (SensorManager) this.activity.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer listener is registered for the whole life of the interface. It keeps
        // updating the last x, y and z even while reportingShake is false, so the first reported
        // change is measured from a recent reading and not from zero. onDestroy unregisters it.
        this.mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        // grab and record our reward AD type
        String ad_reward = this.activity.getString(R.string.admob_rewarded);

        // if we are setup for showing rewards
        if (!ad_reward.contentEquals("0")) {
            // A rewarded ad is created only when admob_rewarded is not "0" and the device is not a
            // TV. Otherwise mAd stays null, which onPause, onResume, onDestroy and
            // showRewardedVideo all check before using it.
            if (!this.activity.getIsTvDevice()){
                mAd = MobileAds.getRewardedVideoAdInstance(this.activity);
                mAd.setRewardedVideoAdListener(rewardedVideoListener); // not supported on TV
                mAd.loadAd(ad_reward, new AdRequest.Builder().build());
            }
        }


        // grab our account helper
        this.accountHelper = this.activity.getAccountHelper();
        // The navbar listener is attached only after accountHelper is fetched, because its login
        // callback calls into accountHelper.
        this.setNavbarListener();  // set the listener

        // create our association mapping
        if (this.activity.getResources().getBoolean(R.bool.supports_launcher_resource_sharing)) {
            // aalsrh stays null unless supports_launcher_resource_sharing is true. The
            // raw-printing methods then report no printers, and launchImagePicker passes null to
            // ImagePicker.
            this.aalsrh = new AALSharedResHelper();
        }

    }

    /**
     * Attaches our login status listener to the navbar, if we have one.
     */
    private void setNavbarListener() {
        // getNavbar() can be null, so the listener is skipped. The account methods call this again
        // whenever they fetch accountHelper late, so the listener gets attached once a navbar
        // exists.
        if (activity.getNavbar() != null) {
            activity.getNavbar().setOnApeAppsLoginStatusListener(apeAppsLoginStatusChange);
        }
    }

    /**
     * Replaces our ad helpers.
     * @param bah - The banner ad helper.
     * @param ih - The interstitial helper.
     */
    public void setAdHelpers(BannerAdHelper bah, InterstitialHelper ih) {
        // Only the references are replaced. Any interstitial or banner the old helpers were
        // already showing is not touched here.
        this.ih = ih;
        this.bah = bah;
    }

    /**
     * Called when we terminate the web app's native activity.
     */
    public void onDestroy() {

        // if we have an ad set and paused
        if (mAd != null) {
            // The rewarded ad is torn down first. The object itself is kept, so onDestroy must be
            // the final lifecycle call into this interface.
            mAd.destroy(activity);
        }

        // if we have an active TTS instance
        if (mTts != null) {
            // stop() cuts off any speech in progress before shutdown() frees the engine. An
            // utterance interrupted here still reaches the progress listener set in onInit.
            mTts.stop();
            mTts.shutdown();
        }

        // kill our phone events
        if (mgr != null) {
            // Unregisters the same listener instance that the constructor registered. Without this
            // the telephony service would keep calling into a destroyed activity's audio fields.
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        // try vibration
        if (vibrator != null) {
            try {
                // vibrator is only set once vibratePhone has run. Cancelling here stops the
                // repeating pattern that vibratePhone(0) starts, which otherwise continues after
                // the activity is gone.
                vibrator.cancel();
            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    this.trackEvent("Android WAC Error", "onDestroy", ex.getMessage(), false);
                }
            }
        }

        // if we have valid sensor manager
        if (this.mSensorManager != null) {
            // Unregisters mSensorListener from every sensor it was registered with, which here is
            // only the accelerometer.
            this.mSensorManager.unregisterListener(mSensorListener);
        }

        // kill any sounds
        stopLoop();

        // clear our sound pool
        soundClipPool.release();
        // The pool is released last, after stopLoop has dropped audio focus and the looping
        // player. Nulling the field drops the released instance.
        soundClipPool = null;
    }

    /**
     * Called when the web app is closing or changing activities.
     */
    public void onPause() {

        // if we have an ad set and paused
        if (mAd != null) {
            // The rewarded ad pauses together with the activity and is resumed in onResume.
            mAd.pause(activity);
        }

        // if we have audio looping currently
        if (loopingMP != null) {

            // do in try for safety
            try {

                // if we are currently looping
                if (loopingMP.isLooping()) {

                    // pause it, so that onResume can start it again
                    loopingMP.pause();
                    // Only a player that reports isLooping is paused and flagged, so onResume
                    // restarts only a loop that was really running. A loop that had already been
                    // stopped stays stopped.
                    loopingPaused = true;
                }
            } catch (Exception ex) {
                // If the player is in a bad state, the reference is dropped without a release
                // call. onResume and stopLoop then treat it as no loop at all.
                if (ex.getMessage() != null) {
                    this.trackEvent("Android WAC Error", "onPause", ex.getMessage(), false);
                }

                // null our looping mp
                loopingMP = null;
            }
        }

        // if we are playing midi
        if ((midiMediaPlayer != null) && (midiMediaPlayer.isLooping() || midiMediaPlayer.isPlaying())) {
            // MIDI is paused whether it is looping or just playing, because playMidi never sets it
            // to loop. midiPaused tells onResume to start it again.
            midiMediaPlayer.pause();
            midiPaused = true;
        }

        // on TV we need to stop our FX
        if (this.getIsTvDevice() == true) {
            // On TV, instance sounds are released and reported done through wacSoundInstanceDone
            // instead of being paused, so nothing from instanceEffectArray resumes after the
            // pause.
            this.stopAllInstanceSounds();
        }

        // if we are listening for location updates
        if (this.mRequestingLocationUpdates) {
            // Updates are removed but mRequestingLocationUpdates stays true, which is how onResume
            // knows to request them again. stopLocationListening is the method that clears the
            // flag.
            mFusedLocationClient.removeLocationUpdates(this.mLocationCallback);
        }
    }

    /**
     * Called when the web app is resuming or changing activities.
     */
    public void onResume() {

        // if we have an ad set and paused
        if (mAd != null) {
            // Paired with mAd.pause in onPause.
            mAd.resume(activity);
        }

        // if we have audio looping currently
        if (loopingMP != null) {

            // if we were paused, resume
            if (loopingPaused == true) {

                // do in try for safety
                try {

                    // and resume
                    loopingMP.start();
                    // setLooping is applied again after start so the resumed player keeps looping
                    // even if the loop flag was lost while it was paused.
                    loopingMP.setLooping(true);
                } catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        this.trackEvent("Android WAC Error", "onResume", ex.getMessage(), false);
                    }
                }
            }

            // unset our pause
            this.loopingPaused = false;
        }

        // if we have midi
        if (midiMediaPlayer != null) {

            // if we were paused, resume
            if (midiPaused == true) {

                // do in try for safety
                try {

                    // and resume
                    midiMediaPlayer.start();
                } catch (Exception ex) {
                    // A failed MIDI restart is only tracked. midiPaused is still cleared below, so
                    // the next pause and resume cycle starts clean.
                    if (ex.getMessage() != null) {
                        this.trackEvent("Android WAC Error", "onResume B", ex.getMessage(), false);
                    }

                }
            }

            // unset our pause
            this.midiPaused = false;
        }

        // if we are listening for location updates
        if (this.mRequestingLocationUpdates) {
            // The same one-second listener is registered again. The flag is already true, and
            // startLocationListening sets it again.
            this.startLocationListening();
        }
    }

    /**
     * Called when the web app becomes visible.
     */
    public void onStart() { }

    /**
     * Called when the web app is stopping.
     */
    public void onStop() { }

    /**
     * Handles results coming back from activities we started.
     * @param requestCode - The request code we started the activity with.
     * @param resultCode - The result code of the activity.
     * @param data - The returned data, may be null.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // back from the write settings screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requestCode == PERMISSION_REQUEST_STORAGE_FOR_RINGTONE && Settings.System.canWrite(activity)) {
            // On API 23 and above, the grant is read from Settings.System.canWrite rather than
            // from resultCode. If it is still denied, nothing further happens and the pending
            // ringtone fields simply stay set. This request code is used both for the storage
            // permission request and for this settings activity.
            seeIfAskForRingtoneType();
        }

        // native export target picked
        if (requestCode == NON_HELIOS_WRITE_REQUEST_CODE_EXPORT && data != null) {
            // The chosen document is filled from tmpExportBytes, which exportFileBytes kept for
            // this purpose. Cancelling returns no data, so nothing is written.
            Uri exportUri = data.getData();
            if (exportUri != null) {
                finishNonHeliosExportFromUri(exportUri);
            }
        }

        // custom song picked
        if (requestCode == PICK_MUSIC_REQUEST && data != null && data.getData() != null) {
            // loopAudioFromUri starts playback before the title lookup. If reading the metadata
            // throws, the song keeps playing, but the exception skips the wacCustomSongPicked
            // callback.
            try {
                customSong = data.getData();
                songName = new File(customSong.getPath()).getName();
                loopAudioFromUri(customSong);
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(activity, data.getData());
                // extractMetadata returns null when the file has no title. String.valueOf then
                // turns it into the four-letter text "null", and that is what the script receives,
                // escaped by escapeJsString.
                final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.loadUrlToWebview("javascript:wacCustomSongPicked('" + WebAppActivity.escapeJsString(String.valueOf(title)) + "');");
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
                if (ex.getMessage() != null) {
                    this.trackEvent("Android WAC Error", "onActivityResult BX", ex.getMessage(), false);
                }
            }
        }

        // workspace folder picked
        if (requestCode == 9412) {
            // On RESULT_OK, the picked Uri's path is stored under init_folder_path and used
            // directly as a File path. For example, "/storage/x/Docs" becomes the new appFolder
            // and is created if missing. Every later local save, listing, deletion and sendFile
            // uses the new folder.
            if (resultCode == Activity.RESULT_OK) {
                Uri folderUri = data.getData();
                SharedPreferences.Editor editor = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
                editor.putString("init_folder_path", folderUri.getPath());
                editor.apply();
                appFolder = new File(folderUri.getPath());
                if (!appFolder.exists()) {
                    appFolder.mkdirs();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.loadUrlToWebview("javascript:workspaceChangeCallback(true);");
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.loadUrlToWebview("javascript:workspaceChangeCallback(false);");
                    }
                });
            }
        }

        // save as dialog done
        if (requestCode == 9411 && resultCode == Activity.RESULT_OK) {
            // Only the returned Uri is used. notifyExportDone wraps it in a new ImportFileHolder,
            // so the script can later write back to the saved file by id through
            // saveImportFileData.
            Uri exportUri = data.getData();
            data.getStringExtra(Intent.EXTRA_TEXT);
            notifyExportDone(exportUri);
        }

        // file picker done
        if (requestCode == 9413 && resultCode == Activity.RESULT_OK) {
            // Request code 9413 comes from HeliosHelper.launchFilePicker in importFile. The picked
            // Uri goes through the same completeImport path as the system picker below.
            completeImport(data.getData());
        }

        // native document picker done
        if (requestCode == NON_HELIOS_READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The result of doImportNativeWay. A null Uri is ignored, so the script receives no
            // notifyImportReady call.
            Uri importUri = data.getData();
            if (importUri != null) {
                completeImport(importUri);
            }
        }

        // image editor done
        if (requestCode == EDIT_IMAGE_REQUEST && data != null && data.getData() != null) {
            // The edited image is read back from the same tmp_edit.png that editImageTask wrote
            // and passed as EXTRA_OUTPUT, not from the returned Uri, which only signals that
            // editing is done. If the editor saved somewhere else, the bytes read here are the
            // ones written before editing.
            File editedFile = new File(activity.getExternalCacheDir(), "tmp_edit.png");
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(editedFile.getPath(), options);
            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                // Base64.DEFAULT breaks lines every 76 characters. URLEncoder then turns '+', '/',
                // '=' and those line breaks into %2B, %2F, %3D and %0A, so the payload fits inside
                // the single-quoted script literal. The script side must URL-decode it before
                // using it as a data URL.
                String encoded = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
                try {
                    final String retFunction = "wacEditedImageBack('data:image/png;base64," + URLEncoder.encode(encoded, "UTF-8") + "');";
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.callWebviewFunction(retFunction);
                        }
                    });
                } catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        this.trackEvent("Android WAC Error", "onActivityResult", ex.getMessage(), false);
                    }
                }
            }
        }

        // image picked
        if (requestCode == PICK_IMAGE_ID) {

            // scanning started, show the wait overlay
            if (resultCode == 1336) {
                // Result codes 1336 and 1337 both return early, so these custom codes never reach
                // ImagePicker.getImageFromResult below.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.findViewById(R.id.rlScanningWaitHolder).setVisibility(View.VISIBLE);
                    }
                });
                return;
            }

            // scanning finished, hide the overlay and pass the server data back
            if (resultCode == 1337) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.findViewById(R.id.rlScanningWaitHolder).setVisibility(View.GONE);
                    }
                });
                try {
                    // The server data is read from the result's extras bundle. If the bundle is
                    // missing, the call throws and the catch below runs: the overlay has already
                    // been hidden and no script callback is sent.
                    final String retFunction = "wacImageBackParseFirst('" + data.getExtras().getString("data-from-server") + "');";
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.callWebviewFunction(retFunction);
                        }
                    });
                } catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        this.trackEvent("Android WAC Error", "onActivityResult XX", ex.getMessage(), false);
                    }
                }
                return;
            }

            // Every other result code goes to ImagePicker, which turns the result into a bitmap.
            // It is re-encoded as a full-quality PNG, so the script always receives image/png
            // whatever the source format was.
            Bitmap imageFromResult = ImagePicker.getImageFromResult(activity, resultCode, data);
            if (imageFromResult != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                imageFromResult.compress(Bitmap.CompressFormat.PNG, 100, stream);
                String encoded = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
                try {
                    final String retFunction = "wacImageBack('data:image/png;base64," + URLEncoder.encode(encoded, "UTF-8") + "');";
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.callWebviewFunction(retFunction);
                        }
                    });
                } catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        this.trackEvent("Android WAC Error", "onActivityResult B", ex.getMessage(), false);
                    }
                }
            } else {
                // A null bitmap means ImagePicker could not produce an image from this result, so
                // the user is asked to try again and the script receives nothing.
                showToast("Error capturing image, please try again", null, null);
            }
        }
    }

    /**
     * Debug method for logging messages.
     * @param message - The message to pass to Android's LogCat.
     */
    @JavascriptInterface
    public void log (String message) {
        // The tag is the app name, so filtering LogCat by the app name shows these script messages
        // prefixed with "interface:".
        Log.d(this.activity.getString(R.string.app_name), "interface:" + message);
    }

    /**
     * Log a custom error to track in analytics.
     * @param errorCode - Custom defined error code to track.
     * @param invokeLocation - The location for the error log.
     * @param errorMessage - Optional error message to include in the tracking.
     */
    @JavascriptInterface
    public void logError(String errorCode, String invokeLocation, String errorMessage) {
        this.activity.logError(errorCode, invokeLocation, errorMessage);
    }

    /**
     * Defines a scriptable method to tell the activity that the app is running.
     */
    @JavascriptInterface
    public void aleartAppIsRunning() {
        activity.setAppIsRunning(true);
    }

    /**
     * Defines a scriptable method to pick a new workspace folder.
     */
    @JavascriptInterface
    public void moveWorkspace() {

        // if we have helios installed
        if (HeliosHelper.isHeliosInstalled(this.activity)) {
            // appTheme is passed so the folder picker uses the last color from setTheme, or
            // #000000 before any setTheme call. The picked folder comes back as request code 9412
            // in onActivityResult.
            HeliosHelper.launchFolderPicker(this.activity, appTheme);
        } else {
            // Without the picker app, the user is only prompted to install it, labelled with the
            // feature name "Move Workspace". The script gets no callback, so
            // workspaceChangeCallback never fires on this path.
            HeliosHelper.nagForHelios(
                    this.activity,
                    this.apeAppsPromotion.getPlatform(),
                    this.activity.getString(R.string.app_name),
                    "Move Workspace",
                    this.activity.getAh());
        }
    }

    /** Defines our class listener to track when our phone state changes. */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {

        /**
         * Function to listen to call state changes on the phone.
         * @param state - The state of the the phone.
         * @param incomingNumber - The incoming number.
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            // if we are an incoming call
            if (state == TelephonyManager.CALL_STATE_RINGING) {

                // stop the loop
                stopLoop();

                // stop our MIDI
                stopMidi();
            }
            // The parent implementation still runs for every state, including the ringing case,
            // after audio has been stopped.
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    // ----------- PERMISSIONS ----

    /**
     * Called with the result of a permission request.
     * @param requestCode - Type of permission we requested.
     * @param permissions - The permission strings.
     * @param grantResults - The grant results.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // if we have an image save request code
        if (requestCode == PERMISSION_REQUEST_STORAGE_FOR_IMAGE) {
            // Only the first grant result is checked. The image request asked for
            // WRITE_EXTERNAL_STORAGE and READ_EXTERNAL_STORAGE, so only the write permission,
            // listed first, decides whether the deferred save runs.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // tmpImageSaveData and shareAfter were both stored by saveScreenFromData before it
                // asked, so the deferred save still shares afterwards if that was requested.
                new saveImageTask().execute(tmpImageSaveData);
            }
        }

        // if we have a ringtone request code
        if (requestCode == PERMISSION_REQUEST_STORAGE_FOR_RINGTONE) {

            // request for storage permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The storage grant only moves the flow on. saveRingtoneFile also needs the system
                // write-settings permission, which getWriteSettingsPermission checks or requests
                // next.
                getWriteSettingsPermission();
            }
        }

        // if we have a location permission request code
        if (requestCode == PERMISSION_REQUEST_LOCATION) {

            // request for location permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Coarse location is listed first in the request, so its result alone decides
                // whether the one-shot lookup runs.
                this.grabLastLocation();
            }
        }

        // if we have a location permission request code
        if (requestCode == PERMISSION_REQUEST_LOCATION_LISTENING) {

            // request for location permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Same check as above, but it starts continuous updates, and
                // startLocationListening also sets mRequestingLocationUpdates.
                this.startLocationListening();
            }
        }

        // if we have a webcam permission request code
        if (requestCode == PERMISSION_REQUEST_CAMERA_FOR_WEBCAM) {

            // request for camera permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only a grant is reported to the script. A denial sends nothing, so the page must
                // not wait on gotCameraPermission.
                this.returnWebcamPermission();
            }
        }

        // if we have a image edit request code
        if (requestCode == PERMISSION_REQUEST_STORAGE_FOR_EDITOR) {

            // request for storage permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // tmpImageEditData was stored by editImageFromData when it had to ask for this
                // permission.
                new editImageTask().execute(tmpImageEditData);
            }
        }
    }

    // ----------- IMAGES ----

    /**
     * Allows us to pick an image from the phones image supplier.
     */
    @JavascriptInterface
    public void pickImage() {

        // for Marshmallow+ we need to check the camera permission!
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Camera permission is required before the source picker is shown, even if the user
            // then picks the gallery. The request uses WebAppActivity.PERMISSION_REQUEST_CAMERA,
            // which is not a code handled in onRequestPermissionsResult here, so showing the
            // picker after a grant depends on the activity.
            launchImagePicker();
        } else {  // check permission

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                launchImagePicker();
            } else {
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, WebAppActivity.PERMISSION_REQUEST_CAMERA);
            }
        }
    }

    /**
     * Shows the image source picker.
     */
    public void launchImagePicker() {
        // PICK_IMAGE_ID ties the picker's result to the matching branch of onActivityResult.
        // aalsrh can be null when launcher resource sharing is off.
        ImagePicker.pickImageSourceUsingNativeList(this.activity, this.aalsrh, PICK_IMAGE_ID);
    }

    /**
     * Tells the web view that we got the camera permission.
     */
    private void returnWebcamPermission() {

        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                // Sent only after a camera grant that checkCameraPermission had requested.
                activity.loadUrlToWebview("javascript:gotCameraPermission();");
            }
        });
    }

    /**
     * Defines a scriptable method to report if the device has an image editor.
     **/
    @JavascriptInterface
    public boolean supportsPhotoEditor() {
        // Cached in the constructor and not checked again.
        return hasAnImageEditor;
    }

    /**
     * Triggers editing an image through the devices native image editor.
     * @param imageData - The current image data in base64 format.
     */
    @JavascriptInterface
    public void editImageFromData(String imageData) {
        // before Marshmallow, no permission needed!
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before API 23, storage permission is granted at install time, so the task runs at
            // once.
            new editImageTask().execute(imageData);
        } else {

            // if we have permission
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                new editImageTask().execute(imageData);
            } else {
                // Only one pending edit is held. A second call before the grant arrives replaces
                // this data.
                tmpImageEditData = imageData;
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE_FOR_EDITOR);
            }
        }
    }

    /**
     * Defines a scriptable method to allow us to save an image from the screen.
     * @param imageData - A base64 encoded image data url string to be converted.
     * @param doShareAfter - Defines if we should share the image after it is saved.
     */
    @JavascriptInterface
    public void saveScreenFromData(String imageData, boolean doShareAfter) {
        Log.d("Save Image Data", imageData);
        // before Marshmallow, no permission needed!
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // shareAfter is a single field read in saveImageTask.onPostExecute, so it must be set
            // before the task is started.
            shareAfter = doShareAfter;
            new saveImageTask().execute(imageData);
        } else {

            // if we have permission
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                shareAfter = doShareAfter;
                new saveImageTask().execute(imageData);
            } else {

                // so, defer it, and ask for the permission first
                shareAfter = doShareAfter;
                // Only one deferred save is held: a second call before the grant replaces both
                // tmpImageSaveData and shareAfter.
                tmpImageSaveData = imageData;

                // The explanatory dialog appears only when Android reports the user denied once
                // before. Its Ok button sends the same two-permission request as the else branch.
                // Deny or cancel leaves the save pending and sends nothing to the script.
                if (activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("External Storage");
                    builder.setCancelable(true);
                    builder.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE_FOR_IMAGE);
                                    }
                                }
                            });
                    builder.setNegativeButton("Deny",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // user clicked cancel
                                }
                            });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // user clicked cancel
                        }
                    });

                    // The message uses the app name so the prompt reads naturally for each
                    // packaged app.
                    String savePermissionMessage = activity.getString(R.string.app_name) + " requires storage permissions in order to save pictures to your device.";
                    builder.setMessage(savePermissionMessage);

                    AlertDialog alert = builder.create();
                    alert.show();
                } else { // show native prompt
                    activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE_FOR_IMAGE);
                }
            }
        }
    }

    /** Saves an image to the pictures folder on another thread. */
    private class saveImageTask extends AsyncTask<String, Void, File> {

        /** Our file data. */
        private String fileData;

        /**
         * Decodes the passed in image data and writes it to a new file.
         */
        @Override
        protected File doInBackground(String... params) {

            // grab our current file data
            fileData = params[0];

            // strip the data url prefix and repair spaces
            fileData = fileData.replace("data:image/png;base64,", "");
            // Spaces are turned back into '+', since '+' is a base64 character and a space is not.
            // For example "iVBOR w0K" becomes "iVBOR+w0K". Only the image/png data URL prefix is
            // removed.
            fileData = fileData.replace(" ", "+");

            // decode our string into a byte array
            byte[] decodedString = Base64.decode(fileData.getBytes(), Base64.DEFAULT);

            // draw the image onto a white background
            Bitmap oldBmp = BitmapFactory.decodeStream(new ByteArrayInputStream(decodedString));
            // The new bitmap copies the size and config of the decoded one. Filling it white
            // before drawing flattens transparency, so a fully transparent pixel is saved as
            // white.
            Bitmap newBmp = Bitmap.createBitmap(oldBmp.getWidth(), oldBmp.getHeight(), oldBmp.getConfig());
            newBmp.eraseColor(Color.WHITE);
            Canvas c = new Canvas(newBmp);
            c.drawBitmap(oldBmp, 0, 0, null);
            // The decoded source is freed right away. Only the flattened copy is compressed below.
            oldBmp.recycle();

            // create the directory - Pictures/Web App Name/
            File appDir = new File(Environment.getExternalStorageDirectory().toString() + "/Pictures/" + activity.getString(R.string.app_name) + "/");
            // The folder is Pictures/<app name>/ under external storage. It is created on demand,
            // and a mkdirs failure shows up later as the FileNotFoundException handled below.
            if (!appDir.exists()) {
                appDir.mkdirs();
            }

            // write the image to our drive
            String time = Long.toString((new Date()).getTime());
            // The name is "capture_" plus the current epoch milliseconds, for example
            // capture_123456789.png, so saves made in separate milliseconds do not overwrite each
            // other.
            String targetImagePath = Environment.getExternalStorageDirectory().toString() + "/Pictures/" + activity.getString(R.string.app_name) + "/capture_" + time + ".png";
            File f = new File(targetImagePath);
            FileOutputStream out = null;

            // Any open or write failure returns null, and onPostExecute then neither shares nor
            // reports anything.
            try {
                out = new FileOutputStream(f);
                newBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            // return the file
            return f;
        }

        /**
         * Called after the image is saved.  Shares it if requested.
         */
        @Override
        protected void onPostExecute(File imageFile) {

            // if we got no image
            if (imageFile == null) {
                return;
            }

            // onPostExecute runs on the UI thread, so reading and resetting shareAfter here does
            // not collide with saveScreenFromData setting it. The flag is only reset when a share
            // happens.
            if (shareAfter == true) {

                // reset share after
                shareAfter = false;

                // make new intent
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // what we want to give!
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getString(R.string.wac_file_provider), imageFile));
                } else {
                    share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imageFile.getAbsolutePath()));
                }

                // type is image and start
                share.setType("image/png");
                activity.startActivity(Intent.createChooser(share, "Share Image"));
            }
        }
    }

    /** Writes an image to the cache and opens it in an image editor. */
    private class editImageTask extends AsyncTask<String, Void, File> {

        /** Our file data. */
        private String fileData;

        /**
         * Decodes the passed in image data and writes it to a temp file.
         */
        @Override
        protected File doInBackground(String... params) {

            // grab our current file data
            fileData = params[0];
            Log.d("WACEdit", fileData);

            // strip the data url prefix and repair spaces
            fileData = fileData.replace("data:image/png;base64,", "");
            fileData = fileData.replace(" ", "+");
            Log.d("WACEdit", fileData);

            // decode our string into a byte array
            byte[] decodedString = Base64.decode(fileData.getBytes(), Base64.DEFAULT);

            // draw the image onto a white background
            Bitmap oldBmp = BitmapFactory.decodeStream(new ByteArrayInputStream(decodedString));
            Bitmap newBmp = Bitmap.createBitmap(oldBmp.getWidth(), oldBmp.getHeight(), oldBmp.getConfig());
            newBmp.eraseColor(Color.WHITE);
            Canvas c = new Canvas(newBmp);
            // result is only set after the stream has closed, so any write failure returns null
            // and onPostExecute does nothing.
            File result = null;
            c.drawBitmap(oldBmp, 0, 0, null);
            oldBmp.recycle();

            // write the image to our cache
            File f = new File(activity.getExternalCacheDir(), "tmp_edit.png");
            FileOutputStream out = null;

            try {
                out = new FileOutputStream(f);
                newBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                result = f;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // return the file, null if writing failed
            return result;
        }

        /**
         * Called after the image is written.  Opens the image editor.
         */
        @Override
        protected void onPostExecute(File imageFile) {

            // if we got no image
            if (imageFile == null) {
                return;
            }

            // make new intent
            Intent edit = new Intent();
            edit.setAction(Intent.ACTION_EDIT);
            edit.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // what we want to give!
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The same FileProvider Uri is given as data and as EXTRA_OUTPUT, so an editor
                // that honors EXTRA_OUTPUT overwrites tmp_edit.png in place.
                Uri valueUri = FileProvider.getUriForFile(activity, activity.getString(R.string.wac_file_provider), imageFile);
                edit.setDataAndType(valueUri, "image/*");
                edit.putExtra(MediaStore.EXTRA_OUTPUT, valueUri);

                // The intent flag only grants read access. The editor must also write to
                // EXTRA_OUTPUT, so read and write are granted to every activity that can handle
                // this edit intent.
                List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(edit, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    activity.grantUriPermission(packageName, valueUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } else {
                edit.setDataAndType(Uri.fromFile(imageFile), "image/*");
                edit.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
            }

            // When no editor resolves, a toast is shown and the script gets no callback. The
            // suggestion to install an editor appears only when current_platform is "2".
            if (HeliosHelper.isIntentAvailable(activity, edit)) {
                activity.startActivityForResult(edit, EDIT_IMAGE_REQUEST);
            } else {
                if (activity.getString(R.string.current_platform).contentEquals("2")) {
                    showToast("No Image Editor Found!  Try Installing Google Photos.", null, null);
                } else {
                    showToast("No Image Editor Found!", null, null);
                }
            }
        }
    }

    // ------------ AUDIO -----------------

    /**
     * Defines a scriptable method to track an analytics event.
     * @param category - Event category.
     * @param action - Event action.
     * @param optionalLabel - Label for this event.
     * @param doFireInfo - Passed through to the activity's tracker.
     */
    @JavascriptInterface
    public void trackEvent(String category, String action, String optionalLabel, boolean doFireInfo) {
        // Also used internally: every "Android WAC Error" report in this class goes through this
        // method to the activity's tracker.
        activity.trackEvent(category, action, optionalLabel, doFireInfo);
    }

    /**
     * Defines a scriptable method to play an MP3 audio clip.
     * @param audioUrl - Path to the base name of the audio clip to load up and play.
     */
    @JavascriptInterface
    public void playSoundClip(String audioUrl, float volume) {

        // using media players only
        if (this.activity.getString(R.string.mediaplayer_audio_only).contentEquals("1")) {
            // When mediaplayer_audio_only is "1", SoundPool is skipped completely and every clip
            // uses the cached MediaPlayer lists.
            this.playSoundClipMediaPlayer(audioUrl, volume);
            return;
        }

        // set start ids
        String audioMp3 = audioUrl + ".mp3";
        String localName = audioUrl;

        // remote - the file name is the last path part
        if (audioUrl.startsWith("http")) {
            // substring starts at the last slash, so the slash is kept in audioMp3. The localName
            // without it is derived just below.
            localName = audioUrl.substring(audioUrl.lastIndexOf("/"));
            audioMp3 = localName;

            // get the new localname
            localName = audioMp3.replace("/", "");
        }

        // the asset path
        String localPath = "html5/app/audio/mp3/" + audioMp3;

        // Set to true when a pool reference with this name exists, whether or not the pool then
        // manages to play it.
        boolean hasSoundEffect = false;

        // check the array first!
        for (SoundClipReference reference : this.soundClipReferenceArray) {

            // if found
            if (reference.soundName.contentEquals(localName)) {
                // The lookup is a linear scan by name, and the first reference with that name
                // wins.
                hasSoundEffect = true;
                Log.d("Web App Core", "interface: playing sound effect!");

                // play it
                int playerId = this.soundClipPool.play(reference.soundPoolId, volume, volume, 99, 0, 1);

                // if we failed
                if (playerId == 0) {
                    // SoundPool.play returns 0 when the sample has not finished loading, because
                    // loading is asynchronous, or when it cannot get a stream. The MediaPlayer
                    // path then plays the clip instead.
                    this.playSoundClipMediaPlayer(audioUrl, volume);
                }
                break;
            }
        }

        // if we didnt find it, try again
        if (!hasSoundEffect) {

            // if we are remote, download instead
            if (audioUrl.startsWith("http")) {
                // A remote clip that is not in the pool yet is handed off completely.
                // playRemoteSoundClip decides between the local copy and streaming.
                this.playRemoteSoundClip(audioUrl, volume);
                return;
            }

            // try loading it by asset
            try {

                // open or file
                AssetFileDescriptor afd = this.activity.getAssets().openFd(localPath);

                // preload
                int soundClipId = this.soundClipPool.load(afd, 99);

                // push to array
                SoundClipReference scr = new SoundClipReference();
                // The reference is stored at once even though SoundPool loads asynchronously, so
                // this first call plays through MediaPlayer. Later calls use the pool once the
                // sample is ready, and fall back to MediaPlayer if it is not.
                scr.soundName = localName;
                scr.soundPoolId = soundClipId;
                this.soundClipReferenceArray.add(scr);

                // play
                this.playSoundClipMediaPlayer(audioUrl, volume);

            } catch (Exception ex) {
                // openFd throws for a missing asset, and also for an asset stored compressed in
                // the APK, because openFd needs uncompressed data. In either case the clip never
                // plays.
                if (ex.getMessage() != null) {
                    this.trackEvent("Android WAC Error", "playSoundClip", ex.getMessage(), false);
                }
            }
        }
    }

    /**
     * Maps a sound name to its sound pool id.
     **/
    private class SoundClipReference {

        /** Name of the sound. */
        public String soundName;

        /** Our sound pool ID. */
        public int soundPoolId;
    }

    /**
     * Defines a scriptable method to stop the MIDI file being played.
     */
    @JavascriptInterface
    public void stopMidi() {

        // release focus
        this.activity.loseAudioFocus();

        // Audio focus is released first and whether or not a player exists. This method shares the
        // focus bookkeeping with stopLoop.
        if (this.midiMediaPlayer != null) {

            try {
                // stop() throws if the player was never prepared. The release below still runs, so
                // the player is always freed and the field cleared.
                this.midiMediaPlayer.stop();
            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    this.trackEvent("Android WAC Error", "stopMidi", ex.getMessage(), false);
                }
            }

            // release and null
            midiMediaPlayer.release();
            midiMediaPlayer = null;
        }
    }

    /**
     * Defines a scriptable method to stop the looping audio.
     */
    @JavascriptInterface
    public void stopLoop() {

        // release focus
        this.activity.loseAudioFocus();

        // Same pattern as stopMidi: a failed stop is ignored, and the player is still released and
        // the field cleared.
        if (loopingMP != null) {

            try {
                loopingMP.stop();
            } catch (Exception ex) {
            }

            // release and null
            loopingMP.release();
            loopingMP = null;
        }
    }

    /**
     * Defines a scriptable method to set a custom loop for the app.
     * @param uri - Custom Uri of the audio file to load up on to run.
     */
    @JavascriptInterface
    public void loopAudioFromUri(Uri uri) {

        // have the activity, grab our music focus
        this.activity.gainMusicFocus();

        // if we did not get focus
        if (this.activity.getHadAudioFocus() == false) {
            // Nothing happens without focus. The currently playing loop is left running in that
            // case.
            return;
        }

        // stop
        stopLoop();

        // The null check comes after stopLoop, so calling with null simply stops the current loop.
        if (uri == null) {
            return;
        }

        // make new
        try {

            // create the media player for the uri
            this.loopingMP = MediaPlayer.create(this.activity, uri);

            // if null
            if (this.loopingMP == null) {
                // MediaPlayer.create returns null when the Uri cannot be opened or prepared, which
                // leaves loopingMP null.
                return;
            }

            // MediaPlayer.create has already prepared it
            this.loopingMP.setLooping(true);
            this.loopingMP.start();
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                this.trackEvent("Android WAC Error", "loopAudioFromUri", ex.getMessage(), false);
            }
            ex.printStackTrace();
        }
    }

    /**
     * Called when the client wishes to stop any TTS speaking.
     */
    @JavascriptInterface
    public void stopTTS() {

        // QUEUE_FLUSH speech and any queued utterances are dropped. The onInit listener may still
        // report them through wacOnTtsDone.
        if (this.mTts != null) {
            this.mTts.stop();
        }
    }

    /**
     * Defines a scriptable method to stop an instance sound.
     * @param audioid - The audio id to stop.
     */
    @JavascriptInterface
    public void stopAudio(String audioid) {
        // does our sound effect exist yet?
        if (this.instanceEffectArray.containsKey(audioid)) {

            // is this already playing?
            if (this.instanceEffectArray.get(audioid).isPlaying()) {

                // stop the sound
                this.instanceEffectArray.get(audioid).stop();
            }

            // stop this
            this.handleStopForInstancePlayer(instanceEffectArray.get(audioid));
        } else {
            // The key is missing both before playAudio has run and after the sound finished and
            // removed itself, so stopping a finished sound only logs this. When the key is
            // present, handleStopForInstancePlayer releases the player and calls
            // wacSoundInstanceDone.
            Log.d("WAC", "Sound " + audioid + " does not exist yet");
        }
    }

    /**
     * Defines a scriptable method to create an instance of the sound and play only once, not cache'd.
     * @param audioFile - The base name of the audio file to load up and play.
     */
    @JavascriptInterface
    public void playAudio(String audioFile, float volume) {

        // The map is keyed by file name, so calling playAudio again for a name that is still
        // playing does nothing instead of overlapping. Once it completes and is removed, the name
        // can play again.
        try {

            // does our sound effect exist yet?
            if (instanceEffectArray.containsKey(audioFile) == false) {

                // setup files and such
                Log.d("WAC", "Playing " + audioFile + " as new");
                // Only bundled assets are supported here: "click" resolves to
                // html5/app/audio/mp3/click.mp3, and no http branch exists.
                String audioMp3 = audioFile + ".mp3";
                String localPath = "html5/app/audio/mp3/" + audioMp3;

                // open or file
                AssetFileDescriptor afd = this.activity.getAssets().openFd(localPath);

                // create the media player
                MediaPlayer mp = new MediaPlayer();
                mp.setVolume(volume, volume);
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // prepareAsync returns at once, and playback starts only in onPrepared.
                mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                    }
                });

                // release when done
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        // Normally not playing by the time completion fires.
                        // handleStopForInstancePlayer then frees it, removes it from the map and
                        // notifies the script.
                        if (player.isPlaying()) {
                            player.stop();
                        }
                        handleStopForInstancePlayer(player);
                    }
                });
                // The player is added to the map right after prepareAsync returns. Any exception
                // before that, such as a missing asset, leaves the map unchanged.
                mp.prepareAsync();

                // add it to the array
                instanceEffectArray.put(audioFile, mp);
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                this.trackEvent("Android WAC Error", "playAudio", ex.getMessage(), false);
            }
        }
    }

    /**
     * Helper function to release the MediaPlayer, remove it from our array, then tell Javascript that we have done so.
     * @param player - Our MediaPlayer instance to release.
     */
    private void handleStopForInstancePlayer (MediaPlayer player) {

        // our key to remove
        String finishedKey = null;

        // do we have a matching instance?
        for (String key : instanceEffectArray.keySet()) {

            // if we match
            if (instanceEffectArray.get(key) == player) {
                // Players are matched by identity because the completion callback only has the
                // player, not its name.
                finishedKey = key;

                // reset the media player
                player.reset();
                player.release();
                // The loop stops at the first match. The entry is removed after the loop, because
                // removing from the key set while iterating would throw
                // ConcurrentModificationException.
                break;
            }
        }

        // if we have a key
        if (finishedKey != null) {

            // remove
            instanceEffectArray.remove(finishedKey);

            // report the sound as done
            sendSoundEnd(finishedKey);
        }
    }

    /**
     * Stops and releases all instance sounds.
     */
    private void stopAllInstanceSounds() {

        // go through every instance
        for (String key : instanceEffectArray.keySet()) {

            // reset the media player
            instanceEffectArray.get(key).reset();
            // Each player is reset and released and the script is notified per key. The map is
            // cleared only after the loop, for the same iteration reason as above.
            instanceEffectArray.get(key).release();

            // report the sound as done
            sendSoundEnd(key);
        }

        instanceEffectArray.clear();
    }

    /**
     * Defines a scriptable method to loop an MP3 audio file.
     * @param originalAudioFile - Path to the base name of the audio file to load up and loop.
     */
    @JavascriptInterface
    public void loopAudio(String originalAudioFile, float volume) {

        // have the activity, grab our music focus
        this.activity.gainMusicFocus();

        // if we did not get focus
        if (this.activity.getHadAudioFocus() == false) {
            // Without audio focus the call does nothing, and any existing loop keeps playing.
            return;
        }

        // stop
        stopLoop();

        // is http?
        if (originalAudioFile.startsWith("http")) {
            // Remote loops go through loopRemoteAudio, which prefers a local copy in
            // appAudioFolder. The volume argument is not applied on that path.
            this.loopRemoteAudio(originalAudioFile);
            return;
        }

        // set start ids
        String audioMp3 = originalAudioFile + ".mp3";
        // "theme" resolves to html5/app/audio/mp3/theme.mp3. The .mp3 suffix is always appended,
        // so callers pass the base name.
        String localPath = "html5/app/audio/mp3/" + audioMp3;

        Log.d("Loop Audio", localPath);

        // play it from the assets
        try {

            // create the media player
            this.loopingMP = new MediaPlayer();
            // Volume is applied before the source is set and stays for the life of this loop
            // player.
            this.loopingMP.setVolume(volume, volume);

            // open or file
            AssetFileDescriptor afd = this.activity.getAssets().openFd(localPath);

            // prepare the player
            this.loopingMP.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            this.loopingMP.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    player.start();
                    // Looping is turned on after start from the prepared callback. onResume sets
                    // it again after a pause.
                    player.setLooping(true);
                }
            });
            // Asynchronous prepare, so loopingMP can be in the preparing state when onPause checks
            // isLooping.
            this.loopingMP.prepareAsync();
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                this.trackEvent("Android WAC Error", "loopAudio", ex.getMessage(), false);
            }
            ex.printStackTrace();
        }

    }

    /**
     * Defines a scriptable method to play a MIDI file.
     * @param audioFile - Path to the base name of the MIDI file to load up and play.
     */
    @JavascriptInterface
    public void playMidi(String audioFile) {

        // have the activity, grab our music focus
        this.activity.gainMusicFocus();

        // if we did not get focus
        if (this.activity.getHadAudioFocus() == false) {
            // Without focus the current MIDI, if any, keeps playing.
            return;
        }

        try {

            // if we are playing
            if (this.midiMediaPlayer != null) {
                // Only one MIDI player exists at a time. The old one loses its completion
                // listener, is stopped if active and is released before a new one replaces it.
                if ((this.midiMediaPlayer.isPlaying()) || this.midiMediaPlayer.isLooping()) {
                    this.midiMediaPlayer.setOnCompletionListener(null);
                    this.midiMediaPlayer.stop();
                }
                this.midiMediaPlayer.release();
                this.midiMediaPlayer = null;
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                this.trackEvent("Android WAC Error", "playMidi", ex.getMessage(), false);
            }
        }

        // domain or local?
        boolean isDomain = audioFile.startsWith("http");

        String audioMidi;
        String localPath;

        // if a domain
        if (isDomain) {

            // try it
            try {
                // Remote MIDI streams straight from the URL. No local copy is looked up, unlike
                // the remote mp3 paths.
                this.midiMediaPlayer = new MediaPlayer();
                this.midiMediaPlayer.setDataSource(audioFile);
                this.midiMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                    }
                });
                this.midiMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Sent each time a track ends, since MIDI is never set to loop.
                                // The page decides whether to play it again.
                                activity.loadUrlToWebview("javascript:wacMidiPlaybackComplete();");
                            }
                        });
                    }
                });
                this.midiMediaPlayer.prepareAsync();
            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    this.trackEvent("Android WAC Error", "playMidi B", ex.getMessage(), false);
                }
            }

            // The remote branch ends here, so the asset branch below runs only for local names.
            return;
        }

        // load the audio file
        audioMidi = audioFile + ".mid";

        // the asset path
        localPath = "html5/app/audio/midi/" + audioMidi;

        // "song" resolves to html5/app/audio/midi/song.mid.
        try {
            this.midiMediaPlayer = new MediaPlayer();

            // open an asset descriptor for the object
            AssetFileDescriptor afd = this.activity.getAssets().openFd(localPath);
            this.midiMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            this.midiMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    player.start();
                }
            });
            this.midiMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    // on ui thread!
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.loadUrlToWebview("javascript:wacMidiPlaybackComplete();");
                        }
                    });

                }
            });
            this.midiMediaPlayer.prepareAsync();
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                this.trackEvent("Android WAC Error", "playMidi V", ex.getMessage(), false);
            }
        }
    }

    /**
     * Defines a scriptable method to let the user pick a custom song.
     */
    @JavascriptInterface
    public void pickSong() {
        Intent getMusicIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

        // check there is a place for intent to go, prevent crash
        if(getMusicIntent.resolveActivity(activity.getPackageManager()) != null){

            // The picked track arrives in onActivityResult under PICK_MUSIC_REQUEST. Both failure
            // branches send wacCustomSongPicked(null) so the page is never left waiting.
            try {
                activity.startActivityForResult(getMusicIntent, PICK_MUSIC_REQUEST);
            } catch (Exception e){
                e.printStackTrace();
                if (e.getMessage() != null) {
                    this.trackEvent("Android WAC Error", "pickSong", e.getMessage(), false);
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.loadUrlToWebview("javascript:wacCustomSongPicked(null);");
                    }
                });
            }

        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.loadUrlToWebview("javascript:wacCustomSongPicked(null);");
                }
            });
        }
    }

    /** Member variable holder for if we have music, and if we paused it. */
    private boolean loopingPaused = false;

    /** Member variable holder for if we have midi, and if we paused it. */
    private boolean midiPaused = false;

    /**
     * Plays a remote audio file, from the local copy if one exists.
     * @param audioPath Remote path of the audio file to play.
     */
    private void playRemoteSoundClip(final String audioPath, float volume) {

        // the file name is the last path part
        String localName = audioPath.substring(audioPath.lastIndexOf("/"));
        String audioMp3 = localName;

        // get the new localname
        String fileSaveName = audioMp3.replace("/", "");

        // the local copy
        File audioFile = new File(this.appAudioFolder.getPath() + audioMp3);

        // local or server?
        if (audioFile.exists()) {

            try {
                // A local copy is loaded into the pool and registered under the name without a
                // slash, matching the key playSoundClip searches for. This first play goes through
                // MediaPlayer while the pool loads.
                int soundClipId = this.soundClipPool.load(audioFile.getPath(), 99);

                // create the reference
                SoundClipReference scr = new SoundClipReference();
                scr.soundName = fileSaveName;
                scr.soundPoolId = soundClipId;
                this.soundClipReferenceArray.add(scr);
                this.playSoundClipMediaPlayer(audioPath, volume);
            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    this.trackEvent("Android WAC Error", "playRemoteSoundClip", ex.getMessage(), false);
                }
            }
        } else {

            try {
                // Without a local copy, a one-off streaming player is used and released when it
                // completes. It is not cached, so each call streams the file again.
                MediaPlayer m = new MediaPlayer();
                m.setDataSource(audioPath);
                m.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                    }
                });

                // remove when done
                m.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                m.prepareAsync();
            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    this.trackEvent("Android WAC Error", "playRemoteSoundClip B", ex.getMessage(), false);
                }
            }
        }
    }

    /**
     * Plays an MP3 audio clip through a cached mediaplayer.
     * @param audioPath - Path to the base name of the audio file to load up and play.
     */
    public void playSoundClipMediaPlayer(String audioPath, float volume) {

        // if we currently do not have the sound effect
        if (!soundEffectArray.containsKey(audioPath)) {
            // The first play of a path creates its player list.
            addAndPlaySoundEffect(audioPath, volume);  // make new one
            return;
        }

        // attempt to play on an idle player
        for (MediaPlayer player : soundEffectArray.get(audioPath)) {

            // Idle players are searched in list order. seekTo(0) rewinds one that already
            // finished. If start throws, it is tracked and the scan moves on. When every player is
            // busy, a new one is appended, so the list grows to the largest number of overlapping
            // plays.
            if (!player.isPlaying()) {

                try {
                    player.seekTo(0);
                    player.setVolume(volume, volume);
                    player.start();
                    return;
                } catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        this.trackEvent("Android WAC Error", "playSoundClipMediaPlayer", ex.getMessage(), false);
                    }
                    ex.printStackTrace();
                }
            }
        }

        // make new
        addAndPlaySoundEffect(audioPath, volume);
    }

    /**
     * Helper function to add and play a new soundeffect in the soundEffectArray variable
     * @param originalAudioFile - The path to the audio file.
     */
    private void addAndPlaySoundEffect(String originalAudioFile, float volume) {

        // no sound effect currently?  build the holder
        if (!soundEffectArray.containsKey(originalAudioFile)) {
            // The list is created before the player is, so a failure below leaves an empty list
            // under this key.
            soundEffectArray.put(originalAudioFile, new ArrayList<MediaPlayer>());
        }

        // create the media player
        MediaPlayer mp = new MediaPlayer();

        try {
            Log.d("WAC", "New Player");

            // set start ids
            String audioMp3 = originalAudioFile + ".mp3";
            // The asset path is only used in the non-http branch.
            String localPath = "html5/app/audio/mp3/" + audioMp3;

            // if it is a domain
            if (originalAudioFile.startsWith("http")) {

                // the file name is the last path part
                String audioServerMp3 = originalAudioFile.substring(originalAudioFile.lastIndexOf("/"));

                // the local copy
                File audioFile = new File(this.appAudioFolder.getPath() + audioServerMp3);

                // local or server?
                if (audioFile.exists()) {
                    // A local copy in appAudioFolder is preferred over streaming, using the same
                    // last-segment naming as playRemoteSoundClip.
                    Log.d("WAC", "setting source from local");
                    mp.setDataSource(audioFile.getPath());
                } else {
                    Log.d("WAC", "setting source from server");
                    mp.setDataSource(originalAudioFile);
                }
            } else {

                // open or file
                AssetFileDescriptor afd = this.activity.getAssets().openFd(localPath);
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }

            // Volume is set before preparing. Later plays from the cache change it again through
            // playSoundClipMediaPlayer.
            mp.setVolume(volume, volume);
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    player.start();
                }
            });

            // On completion the player is kept prepared instead of released, so
            // playSoundClipMediaPlayer can rewind it with seekTo(0) and start it again.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    if (player.isPlaying()) {
                        player.pause();
                    }
                }
            });
            // Playback starts from onPrepared, after which the player is in the list and counts as
            // busy while playing.
            mp.prepareAsync();

            // add to the array
            soundEffectArray.get(originalAudioFile).add(mp);
        } catch (Exception ex) {
            // If setting the source throws, the player is not added, but the empty list created
            // above stays. The next call for this path finds no idle player and comes straight
            // back here.
            ex.printStackTrace();
        }

    }

    /**
     * Helper function to do a callback after an instance sound has completed.
     * @param key - The key for this sound effect reference.
     */
    private void sendSoundEnd (final String key) {
        // on ui thread!
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The key is inserted between single quotes as it is, so instance sound names are
                // expected to be plain file names.
                activity.loadUrlToWebview("javascript:wacSoundInstanceDone('" + key + "');");
            }
        });
    }

    /**
     * Loops a remote audio file, from the local copy if one exists.
     * @param originalAudioFile - Remote path of the audio file to loop.
     */
    private void loopRemoteAudio(String originalAudioFile) {

        // the file name is the last path part
        String localName = originalAudioFile.substring(originalAudioFile.lastIndexOf("/"));

        // the local copy
        File audioFile = new File(this.appAudioFolder.getPath() + localName);

        // local or server?
        if (audioFile.exists()) {

            // A local copy wins over the server. A failure to set the local source returns with a
            // new, unprepared player left in loopingMP.
            try {
                Log.d("Web App Core", "interface: looping from local!");
                this.loopingMP = new MediaPlayer();
                this.loopingMP.setDataSource(audioFile.getPath());
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        } else {

            try {
                // Streams from the server when no local copy exists. An error is tracked and the
                // method returns before any prepare.
                Log.d("Web App Core", "interface: looping from server!");
                this.loopingMP = new MediaPlayer();
                this.loopingMP.setDataSource(originalAudioFile);
            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    this.trackEvent("Android WAC Error", "loopRemoteAudio", ex.getMessage(), false);
                }
                return;
            }
        }

        // As in loopAudio, looping is turned on only once the prepared player has started.
        this.loopingMP.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                player.start();
                player.setLooping(true);
            }
        });
        this.loopingMP.prepareAsync();
    }

    // ------------- END AUDIO ---------------------------

    // ------------- EXTERNAL LINKS / IMPORT MANAGEMENT --

    /**
     * Defines a scriptable method to open a url outside of the app.
     * @param url - The url to open.
     */
    @JavascriptInterface
    public void navigateExternal(String url) {
        // Any Uri the system can view is accepted. With no handler, ActivityNotFoundException is
        // caught and tracked.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (ex.getMessage() != null) {
                this.trackEvent("Android WAC Error", "navigateExternal", ex.getMessage(), false);
            }
        }
    }

    /**
     * Defines a scriptable method to import an open-able file from an external source.
     * @param pathTypes - The types of path files allowed.
     */
    @JavascriptInterface
    public void importFile(String pathTypes, boolean returnBinary) {

        // easy variable: the first type, without its dot
        tmpBackupPathType = pathTypes.split(",")[0].trim().replace(".", "");

        // if we have helios, use that instead
        if (!HeliosHelper.isHeliosInstalled(this.activity) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)) {
            // HeliosHelper's picker is used only below API 28 and only when it is installed.
            // Otherwise the system document picker opens for any type. For ".txt, .json",
            // tmpBackupPathType is "txt" and the HeliosHelper filters are [txt, json].
            doImportNativeWay(pathTypes, returnBinary);
            return;
        }

        // make new array
        ArrayList<String> filters = new ArrayList<String>();

        // go through
        for (int i = 0; i < pathTypes.split(",").length; i++) {

            // remove the dots
            String value = pathTypes.split(",")[i].trim().replace(".", "");

            // add to our array
            filters.add(value);
        }

        // launch the dialog
        HeliosHelper.launchFilePicker(this.activity, this.appTheme, filters);
    }

    /**
     * Defines a scriptable method to save back the pending import file contents.
     * @param fileId - The file id of the pending import file.
     * @param fileContent - The new file content to save back.
     */
    @JavascriptInterface
    public void saveImportFileData(final String fileContent, final int fileId) {

        // if we are greater than 0
        if (fileId > 0) {

            // Ids of 0 or less are ignored without any callback. Id 0 is what plain file imports
            // report, and those cannot be saved back by id.
            try {

                // grab our file holder
                ImportFileHolder ifh = this.getFileHolderById(fileId);

                // if we have none
                if (ifh == null) {
                    // An unknown id sends notifySaveImportDataDone(false), so the page can tell a
                    // failed lookup from the numeric id sent on success.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                activity.callWebviewFunction("javascript:notifySaveImportDataDone(false);");
                            } catch (Exception e) {
                                e.printStackTrace();
                                e.printStackTrace();
                            }
                        }
                    });
                    return;
                }

                // save the given content
                ifh.saveFileContent(fileContent);

                // Sent only after saveFileContent returns. If that throws, the catch below only
                // tracks the error and no notifySaveImportDataDone reaches the script.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            activity.callWebviewFunction("javascript:notifySaveImportDataDone(" + fileId + ");");
                        } catch (Exception e) {
                            e.printStackTrace();
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception ex) {
                // Covers exceptions from opening or writing the document through
                // ImportFileHolder.saveFileContent.
                if (ex.getMessage() != null) {
                    this.trackEvent("Android WAC Error", "saveImportFileData", ex.getMessage(), false);
                }
            }
        }
    }

    /**
     * Imports a file through the native document picker.
     * @param pathTypes - The types of path files allowed.
     */
    private void doImportNativeWay(String pathTypes, boolean returnBinary) {

        // start the intent for the pick
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        // set our category to be listed
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // any type
        intent.setType("*/*");

        // try to process it
        try {
            // The result arrives in onActivityResult as NON_HELIOS_READ_REQUEST_CODE and is then
            // passed to completeImport.
            activity.startActivityForResult(intent, NON_HELIOS_READ_REQUEST_CODE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Completes our import into a new ImportFileHolder.
     * @param theUri - The uri we get back.
     */
    private void completeImport(Uri theUri) {

        // The list is created lazily and is never cleared, so every holder stays reachable by id
        // for the life of this interface.
        if (this.importFiles == null) {
            this.importFiles = new ArrayList<ImportFileHolder>();
        }

        // importFileId stays 0 for non-content Uris. Id 0 tells the getter methods to return the
        // tmpImportBack fallbacks.
        String fileContent = null;
        String fileName = null;
        int importFileId = 0;
        Log.d("Import File", theUri.getPath());

        // for content uris
        if (theUri.getScheme().contentEquals("content")) {
            // A content Uri is read through ImportFileHolder twice, once as text and once as bytes
            // for tmpImportBackBytes. The holder is then kept in importFiles so later calls can
            // find it by id.
            Log.d("Import File", "content");
            try {
                ImportFileHolder ifh = new ImportFileHolder(theUri);
                fileContent = ifh.getFileContent();
                tmpImportBackBytes = ifh.getFileBytes();
                fileName = ifh.getFileName();
                importFileId = ifh.getFileId();
                this.importFiles.add(ifh);
            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    this.trackEvent("Android WAC Error", "completeImport", ex.getMessage(), false);
                }
                ex.printStackTrace();
                showToast("Import Failed ex2", null, null);
                return;
            }
        } else {  // is a local file
            // Plain file Uris are read directly and not registered. notifyImportReady(0) then
            // sends the script to the text and name fallbacks kept below.
            Log.d("Import File", "file");
            try {
                String path = theUri.getPath();
                File fileRef = new File(path);
                fileContent = getStringFromFile(fileRef);
                fileName = fileRef.getName();
            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    this.trackEvent("Android WAC Error", "completeImport B", ex.getMessage(), false);
                }
                showToast("Import Failed ex3", null, null);
                return;
            }
        }

        // if we have no filename
        if ((fileName == null) || (fileName.trim().length() == 0)) {
            // With tmpBackupPathType "txt", an empty name becomes importfile.txt and "notes"
            // becomes notes.txt, while "notes.txt.bak" is kept because it contains ".txt".
            fileName = "importfile." + tmpBackupPathType;
        }

        // if we are missing the extension, append the type
        if (!fileName.contains("." + tmpBackupPathType)) {
            fileName = fileName + "." + tmpBackupPathType;
        }

        // backup for legacy mode
        tmpImportBackContent = fileContent.replace("\\", "\\\\").replace("'", "\\'");
        // The content stored just above escapes backslashes before quotes, so a ' becomes \' and
        // an existing \ becomes \\. Doing the quotes first would double the backslash added for
        // each quote.
        tmpImportBackName = fileName;

        // A final copy is needed so the Runnable can send the id. Content imports get their
        // holder's id, file imports get 0.
        final int finalImportFileId = importFileId;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    activity.callWebviewFunction("javascript:notifyImportReady(" + finalImportFileId + ");");
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("Import Failed ex4", null, null);
                }
            }
        });
    }

    /**
     * Defines a scriptable method to return import file content.
     * @param fileId - The fileId of the pending import file.
     */
    @JavascriptInterface
    public String getImportContent(int fileId) {

        // if we are greater than 0
        if (fileId > 0) {

            // Content is read again from the Uri on every call, so a file changed outside the app
            // returns its new text.
            try {

                // grab our file holder
                ImportFileHolder ifh = this.getFileHolderById(fileId);

                // if we have none
                if (ifh == null) {
                    // The by-id text is raw, but this fallback is the escaped copy made in
                    // completeImport, so callers get different escaping depending on which path
                    // answers.
                    return tmpImportBackContent;
                }

                // return our file content
                return ifh.getFileContent();

            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    this.trackEvent("Android WAC Error", "getImportContent", ex.getMessage(), false);
                    // The exception message is also shown to the user as a toast before falling
                    // back to the last import's text.
                    showToast(ex.getMessage(), null, null);
                }
                ex.printStackTrace();
            }
        }

        // Reached for ids of 0 or less and after a failed read.
        return tmpImportBackContent;
    }

    /**
     * Defines a scriptable method to return import file bytes as a comma separated string.
     * @param fileId - The fileId of the pending import file.
     */
    @JavascriptInterface
    public String getImportContentBinary(int fileId) {
        Log.d("WAC", "BINARY IMPORT BACK");
        // Same lookup rules as getImportContent, but with bytes joined by commas instead of text.
        if (fileId > 0) {
            try {
                // grab our file holder
                ImportFileHolder ifh = this.getFileHolderById(fileId);

                // if we have none
                if (ifh == null) {
                    Log.d("WAC", "ret a");
                    // tmpImportBackBytes is only set by content imports in completeImport.
                    return byteToStringToPass(this.tmpImportBackBytes);
                }
                Log.d("WAC", "ret b");
                return byteToStringToPass(ifh.getFileBytes());
            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    this.trackEvent("Android WAC Error", "getImportContentBinary", ex.getMessage(), false);
                    showToast(ex.getMessage(), null, null);
                }
                ex.printStackTrace();
            }
        }
        Log.d("WAC", "ret c");
        return byteToStringToPass(this.tmpImportBackBytes);
    }

    /**
     * Joins the bytes into a comma separated string.
     */
    private String byteToStringToPass(byte[] bytes) {
        Log.d("WAC", "making string");
        StringBuilder sb = new StringBuilder("");
        // Java bytes are signed, so 0xFF is written as -1. For example {72, -1, 0} becomes
        // "72,-1,0". An empty array gives an empty string, and a null array throws.
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(bytes[i]);
        }

        Log.d("WAC", "string made");

        return sb.toString();
    }

    /**
     * Defines a scriptable method to return the file name of the pending import file.
     * @param fileId - The fileId of the pending import file.
     */
    @JavascriptInterface
    public String getImportName(int fileId) {
        // Same id rules as the content getters. The name comes from the holder, which took it from
        // the Uri's last path segment.
        if (fileId > 0) {
            try {

                // grab our file holder
                ImportFileHolder ifh = this.getFileHolderById(fileId);

                // if we have none
                if (ifh == null) {
                    // Falls back to the name completeImport fixed up with the expected extension.
                    return tmpImportBackName;
                }

                // return our file name
                return ifh.getFileName();

            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    this.trackEvent("Android WAC Error", "getImportName", ex.getMessage(), false);
                }
                ex.printStackTrace();
            }
        }

        return tmpImportBackName;
    }

    /**
     * Handles acquiring a ImportFileHolder by ID.
     * @param id - The ImportFileHolder id.
     * @return The ImportFileHolder, or null if none found.
     */
    private ImportFileHolder getFileHolderById(int id) {
        // No import or export has happened yet.
        if (this.importFiles == null) {
            return null;
        }
        // Linear search. Ids are unique because every holder takes the next value of
        // fileIdCounter.
        for (ImportFileHolder importFile: this.importFiles) {
            if (importFile.getFileId() == id) {
                return importFile;
            }
        }
        return null;
    }

    /**
     * Defines a scriptable method to report if file dialogs are supported.
     * @param nagIfMissing - Should we prompt to install the file manager if missing.
     * @return True if the file manager is installed.
     */
    @JavascriptInterface
    public boolean fileDialogsSupported(boolean nagIfMissing) {
        // Reports true whenever HeliosHelper says its app is installed, even on API 28 and above
        // where importFile and exportFileBytes use the system pickers anyway.
        if (HeliosHelper.isHeliosInstalled(activity)) {
            return true;
        }
        // The install prompt is shown only on request, labelled "File Management".
        if (nagIfMissing) {
            HeliosHelper.nagForHelios(activity, apeAppsPromotion.getPlatform(), activity.getString(R.string.app_name), "File Management", activity.getAh());
        }
        return false;
    }

    /**
     * Defines a scriptable method to export a file.
     * @param name - The name of the file.
     * @param content - The content of the file to save.
     */
    @JavascriptInterface
    public void exportFile(String name, String content) {
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        this.exportFileBytes(name, content.getBytes());
    }

    /**
     * Defines a scriptable method to export a file.
     * @param name - The name of the file.
     * @param bytes - The bytes of the file to save.
     */
    @JavascriptInterface
    public void exportFileBytes(String name, byte[] bytes) {

        // if we can use helios, use that
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.P) &&
            (HeliosHelper.isHeliosInstalled(this.activity) == true)) {

            // write to a file, since that is the way Helios currently works
            try {

                // create the tmp file for writing
                File exportHolder = new File(this.appFolder + "/tmpexport.tmp");
                // The temp file lives in appFolder and is overwritten on each export, so it also
                // shows up in getFileListing results.
                if (!exportHolder.exists()) {
                    exportHolder.createNewFile();
                }

                // write the file
                FileOutputStream tmpOutputStream = new FileOutputStream(exportHolder);
                // The whole payload is written before the dialog opens, because the save-as dialog
                // is handed the file and not the bytes.
                tmpOutputStream.write(bytes);
                tmpOutputStream.flush();
                tmpOutputStream.close();

                // launch the save as dialog
                HeliosHelper.launchSaveAsDialog(this.activity, name, this.appTheme, null, exportHolder, this.activity.getString(R.string.wac_file_provider));

            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    this.trackEvent("Android WAC Error", "exportFileBytes", ex.getMessage(), false);
                }
                // Any write or launch failure shows this toast. The save-as result, if any,
                // returns as request code 9411.
                showToast("Unable to save file!", null, null);
            }

            // The HeliosHelper path ends here. The system document creator below is used from API
            // 28, or when the helper app is missing.
            return;
        }

        // get the mime type for this file
        String mimeType = MimeHelper.getMime(name);

        // save the content so we can quickly get to it
        this.tmpExportBytes = bytes;

        // create the intent
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        // The MIME type comes from the file name, and the name is suggested as the title. The
        // chosen Uri returns under NON_HELIOS_WRITE_REQUEST_CODE_EXPORT, and
        // finishNonHeliosExportFromUri writes tmpExportBytes into it.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, name);
        activity.startActivityForResult(intent, NON_HELIOS_WRITE_REQUEST_CODE_EXPORT);
    }

    /**
     * Called when the native create document event is completed.  Writes the exported file data back.
     * @param resultUri - The file Uri of the targeted export.
     */
    private void finishNonHeliosExportFromUri(Uri resultUri) {

        // if we dont have a set export
        if (this.tmpExportBytes == null) {
            // tmpExportBytes is set only by exportFileBytes. A result arriving without a pending
            // export writes nothing.
            Log.d("WAC Export", "ITS NULL>>");
            return;
        }

        try {
            // The whole pending payload is written and flushed. Failures are only printed, and
            // this path sends no completion callback to the script.
            OutputStream outputStream = activity.getContentResolver().openOutputStream(resultUri);
            outputStream.write(this.tmpExportBytes);
            outputStream.flush();
            outputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Notifies the script that the export file is done.
     * @param theUri - The saved file uri.
     */
    private void notifyExportDone(Uri theUri) {

        if (this.importFiles == null) {
            this.importFiles = new ArrayList<ImportFileHolder>();
        }

        try {

            // The saved Uri becomes a new holder with a fresh id. notifySaveAsDone(id) lets the
            // page keep writing to the same document through saveImportFileData.
            ImportFileHolder ifh = new ImportFileHolder(theUri);
            final int fileId = ifh.getFileId();
            this.importFiles.add(ifh);

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        activity.callWebviewFunction("javascript:notifySaveAsDone(" + fileId + ");");
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast("Import Failed ex4", null, null);
                    }
                }
            });
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                this.trackEvent("Android WAC Error", "notifyExportDone", ex.getMessage(), false);
            }

            ex.printStackTrace();
        }
    }

    // ---------- END EXTERNAL/IMPORT--------------

    // -------------- STORAGE --------------------

    /**
     * Copies an asset to a file path.
     * @param assetPath - The asset to copy.
     * @param targetPath - The file path to write to.
     */
    private void copyAsset(String assetPath, String targetPath) {
        // The input is closed before the output is flushed and closed. A failure partway is
        // tracked and may leave a partial target file.
        AssetManager assets = activity.getAssets();
        try {
            InputStream in = assets.open(assetPath);
            OutputStream out = new FileOutputStream(targetPath);
            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                this.trackEvent("Android WAC Error", "copyAsset", ex.getMessage(), false);
            }
        }
    }

    /**
     * Copies all bytes from one stream to another.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1024-byte chunks until read returns -1. For example, 2500 bytes are written as
        // 1024, 1024 and 452.
        byte[] buffer = new byte[1024];
        while (true) {
            int read = in.read(buffer);
            if (read == -1) {
                return;
            }
            out.write(buffer, 0, read);
        }
    }

    /**
     * Defines a scriptable method to delete a file.
     * @param filename - The name of the file.
     * @param savePath - The cloud folder of the file, null for local.
     */
    @JavascriptInterface
    public void deleteFile(String filename, String savePath) {

        // The same name is used for the local path, the save-time key and the cloud call.
        String useFilename = filename;

        // delete local files and reset their save time
        if (savePath == null) {
            // Local files are deleted only when savePath is null, meaning the file is not in a
            // cloud folder.
            new File(appFolder + "/" + useFilename).delete();

            // clear out
            SharedPreferences prefs = this.activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Resetting the save time to 0 means a later cloud copy under this name with a
            // positive timestamp counts as newer in checkAndConductCloudFile.
            editor.putLong("wac-save-time-" + useFilename + "-boosh", 0);
            editor.apply();
        }

        // if logged into cloud storage
        if (this.accountHelper != null && this.accountHelper.getIsAccountLoggedIn() == true) {
            // The cloud delete runs whenever the account is logged in, for local names and cloud
            // folders alike.
            this.accountHelper.deleteFileFromCloud(filename, null, savePath);
        }
    }

    /**
     * Defines a scriptable method to load and open a file, from the cloud or local storage.
     * @param filename - The name of the file to open.
     * @param savePath - The cloud folder of the file, null for local.
     */
    @JavascriptInterface
    public void openFile(String filename, String savePath) {

        // reset open file content
        openedFileContent = "";

        // if we have no file name
        if (filename == null) {

            // on ui thread
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.loadUrlToWebview("javascript:onOpenFileReady();");
                }
            });
            // A null name still fires onOpenFileReady, and getOpenedFile then returns the empty
            // string set above.
            return;
        }

        // set no backup
        tmpBackupCloudContent = null;

        // Any cloud backup from a previous open was cleared just above, so only this request's
        // cloud content can fill in for an empty local file.
        String useFilename = filename;

        // wvp files are never loaded from the cloud
        String lowerFilename = filename.toLowerCase();
        // The check is case-insensitive, so "Board.WVP" is also loaded locally only.
        boolean shouldSkip = lowerFilename.endsWith(".wvp");

        // if we are not to be skipped, see if we should be loading from the cloud
        if ((shouldSkip == false) && (this.accountHelper != null) && (this.accountHelper.getIsAccountLoggedIn() == true)) {

            // set the pending name back
            pendingCloudName = useFilename;
            // The callback reads pendingCloudName instead of a captured name, so when opens
            // overlap it uses the most recently requested name.
            this.accountHelper.openFileFromCloud(useFilename, new ApeAppsAccountHelper.onCloudRequestCompleteListener() {
                @Override
                public void onCloudRequestComplete(ApeAppsAccountHelper.CloudResult result) {
                    checkAndConductCloudFile(result, savePath);
                }
            }, savePath);
        } else {
            // Taken when logged out, when no account helper exists, or for .wvp files.
            conductLocalFileLoad(useFilename, savePath);
        }
    }

    /**
     * Handles the cloud result of an open file request.
     * @param result - The CloudResult we will be handling.
     * @param savePath - The cloud folder of the file.
     */
    private void checkAndConductCloudFile (ApeAppsAccountHelper.CloudResult result, String savePath) {

        // if the get worked
        if (result.cloudSuccess()) {

            // get the files time when saved
            long cloudFileTime = result.getResultFileTime();

            // get the prefs
            SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

            // our last recorded save time
            long localSaveTime = prefs.getLong("wac-save-time-" + pendingCloudName + "-boosh", 0);

            // if our local save is not older, load locally with the cloud content as backup
            if (localSaveTime >= cloudFileTime) {

                // grab the content
                tmpBackupCloudContent = result.getResultFileContent();

                // load our local content
                conductLocalFileLoad(pendingCloudName, savePath);
            } else {  // else just use the cloud file

                // grab the content and send back
                openedFileContent = result.getResultFileContent();

                // on ui thread
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reached only when the cloud timestamp is strictly newer than the stored
                        // local save time. With local 500 and cloud 600 the cloud text is sent.
                        // With 500 and 500 the local file wins, and the cloud text only fills in
                        // if the local read comes back empty.
                        activity.loadUrlToWebview("javascript:onOpenFileReady();");
                    }
                });

            }
        } else {  // we failed, call local
            // A failed cloud request falls back to the local file with no backup, because openFile
            // already nulled tmpBackupCloudContent.
            conductLocalFileLoad(pendingCloudName, savePath);
        }
    }

    /**
     * Called when the client wishes to save a file, to the cloud if logged in and to local storage.
     * @param filename - The name of the file to save, including a valid file extension.
     * @param fileContent - The file content to save, as a string.
     * @param localOnly - If true, we will avoid trying to save to the cloud, even if available.
     * @param callbackId - The callback id to return the function to the callback, use -1 for none.
     * @param savePath - The cloud folder to save into.
     */
    @JavascriptInterface
    public void saveFileWithCallbackid(String filename, String fileContent, boolean localOnly, final int callbackId, final String savePath) {

        // A missing or blank name still sends onSaveDone, so the page is never left waiting.
        if ((filename == null) || (filename.trim().length() == 0)) { // if we have no data

            // alert done
            alertSaveFileDone(callbackId);
            return;
        }

        // logged into cloud storage
        int isCloud = 0;
        if ((localOnly == false) && (this.accountHelper != null) && (this.accountHelper.getIsAccountLoggedIn() == true)) {
            // isCloud tells the local write below not to report completion, so the script gets a
            // single onSaveDone from the cloud callback.
            isCloud = 1;

            // The cloud save runs asynchronously, and its callback records the save time and sends
            // onSaveDone. Meanwhile the local write below still runs for files outside cloud
            // folders.
            this.accountHelper.saveFileToCloud(filename, fileContent, new ApeAppsAccountHelper.onCloudRequestCompleteListener() {
                @Override
                public void onCloudRequestComplete(ApeAppsAccountHelper.CloudResult result) {
                    setCloudSaveTime(result);

                    // alert done!
                    alertSaveFileDone(callbackId);
                }
            }, savePath);

        } else if (savePath != null) { // saving within a cloud folder while not logged in, skip

            // alert done
            alertSaveFileDone(callbackId);
            // A cloud-folder save while logged out is skipped, but onSaveDone is still sent.
            return;
        }

        // cloud folders are not stored locally
        if (savePath != null) {
            // Files in cloud folders are only saved to the cloud and never written to appFolder.
            return;
        }

        // The name is joined straight onto appFolder, so a name containing "/" points into a
        // subfolder, and that subfolder must already exist.
        File saveFile = new File(this.appFolder + "/" + filename);

        try {

            // create file if it is not made yet
            if (!saveFile.exists()) {
                // FileOutputStream would create the file anyway, and it truncates an existing
                // file, so the old content is fully replaced.
                saveFile.createNewFile();
            }

            FileOutputStream outputStream = new FileOutputStream(saveFile);
            outputStream.write(fileContent.getBytes());
            outputStream.flush();
            outputStream.close();

            // if we are saving locally
            if (isCloud == 0) {
                // Local-only saves report here. Cloud saves report from their callback.
                alertSaveFileDone(callbackId);
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null) {

                // if we are missing space
                if (ex.getMessage().toLowerCase().contains("no space left")) {
                    // A full disk is shown to the user with the system's message. Other errors are
                    // only tracked. Either way the catch still sends onSaveDone.
                    showToast(ex.getMessage(), null, null);
                } else {
                    this.trackEvent("Android WAC Error", "saveFileWithCallbackid", ex.getMessage(), false);
                }
            }

            // alert done for generic error
            alertSaveFileDone(callbackId);
        }
    }

    /**
     * Called when the client wishes to save a file from bytes.
     * @param filename - The name of the file to save, including a valid file extension.
     * @param fileContent - The file content byte array to save.
     */
    @JavascriptInterface
    public void saveFileBytes(String filename, byte[] fileContent) {
        // This convenience form always reports through onSaveDone(0) and never saves into a cloud
        // folder.
        this.saveFileBytesWithCallbackid(filename, fileContent, 0, null);
    }

    /**
     * Called when the client wishes to save a file from bytes.
     * @param filename - The name of the file to save, including a valid file extension.
     * @param fileContent - The file content byte array to save.
     * @param callbackId - The callback id to return the function to the callback, use -1 for none.
     * @param savePath - The cloud folder, files in one are not saved.
     */
    @JavascriptInterface
    public void saveFileBytesWithCallbackid(String filename, byte[] fileContent, final int callbackId, final String savePath) {

        // As with text saves, a blank name still sends onSaveDone.
        if ((filename == null) || (filename.trim().length() == 0)) { // if we have no data

            // alert done
            alertSaveFileDone(callbackId);
            return;
        }

        // if we have a cloud folder
        if (savePath != null) {

            // alert done
            alertSaveFileDone(callbackId);

            // Byte saves have no cloud path at all, so any savePath just reports done without
            // writing.
            return;
        }

        // Like the text save, this is a local write under appFolder that replaces any existing
        // file.
        File saveFile = new File(this.appFolder + "/" + filename);

        try {

            // create file if it is not made yet
            if (!saveFile.exists()) {
                saveFile.createNewFile();
            }

            FileOutputStream outputStream = new FileOutputStream(saveFile);
            // The raw bytes are written as given, with no charset conversion.
            outputStream.write(fileContent);
            outputStream.flush();
            outputStream.close();

            // alert done
            alertSaveFileDone(callbackId);

        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                this.trackEvent("Android WAC Error", "saveFileBytesWithCallbackid", ex.getMessage(), false);
            }
            // Completion is reported even after a failure, so the page cannot tell success from
            // failure through onSaveDone.
            alertSaveFileDone(callbackId);
        }
    }

    /**
     * Helper method to raise the callback saying the file is done saving.
     * @param callbackId - The callback id to return the function to the callback, use -1 for none.
     */
    private void alertSaveFileDone(final int callbackId) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // callbackId is inserted as a number, so -1 reaches the script as onSaveDone(-1).
                activity.loadUrlToWebview("javascript:onSaveDone(" + callbackId + ");");
            }
        });
    }

    /**
     * Applies a theme color to the bars and themable containers and saves it.
     * @param color - Our Hexadecimal value of our color.
     */
    @JavascriptInterface
    public void setTheme(String color) {

        // set in public var
        this.appTheme = color;

        // set on main activity
        this.activity.currentThemeColor = color;

        // on ui thread!
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // if we are using the toolbar
                if (activity.getString(R.string.use_toolbar).contentEquals("1")) {

                    // we wish to style the action bar!
                    if (activity.getIsTvDevice() == false) {

                        // set up the action bar color
                        ThemeSetter.setActionBar(activity, color);

                        // set our control back button
                        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                        // make it show the back button on the action bar
                        activity.getSupportActionBar().setHomeButtonEnabled(true);

                        // set toolbar text color
                        activity.setToolbarTextColor(color);
                    }
                }

                // control navbar color
                if (!activity.getIsTvDevice()) {
                    // The navigation and status bars follow the theme on every non-TV device,
                    // whatever use_toolbar says.
                    ThemeSetter.setNavAndStatusBar(activity, color);
                }

                // if we have no themable containers
                if (themableContainers == null) {
                    // Returning here also skips the banner blend below, so without themable
                    // containers the banner never follows the theme.
                    return;
                }

                for (int i = 0; i < themableContainers.size(); i++) {
                    // Containers get the darkened shade, while the bars get color itself.
                    // darkenColor's output goes through Color.parseColor, which throws
                    // IllegalArgumentException unless it is a #RRGGBB or #AARRGGBB form.
                    themableContainers.get(i).setBackgroundColor(Color.parseColor(ThemeSetter.darkenColor(color)));
                }

                // if we are not premium and we are not disabling our banners
                if (getIsPremium() == false && (activity.getString(R.string.demo_mode).contentEquals("N") && activity.getString(R.string.disable_banners).contentEquals("N"))) {

                    // if we have a banner helper
                    if (bah != null) {
                        // The banner is blended only for non-premium installs with demo_mode and
                        // disable_banners both "N".
                        bah.updateBlend(color);
                    }
                }
            }
        });

        // fetch the saved theme
        SharedPreferences prefs = this.activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // The UI update is queued on every call, but the preference write below happens only when
        // the color actually changed.
        String existingTheme = prefs.getString("app_theme", "#000000");

        // if the two are the same
        if (color.contentEquals(existingTheme) == true) {
            return;
        }

        // save in prefs
        SharedPreferences.Editor editor = prefs.edit();
        // Stored in the same "prefs" file that saveVar writes to.
        editor.putString("app_theme", color);
        editor.apply();

    }

    /**
     * Called when the client wishes to save a file.
     * @param filename - The name of the file to save, including a valid file extension.
     * @param fileContent - The file content to save, as a string.
     * @param localOnly - If true, we will avoid trying to save to the cloud, even if available.
     */
    @JavascriptInterface
    public void saveFile(String filename, String fileContent, boolean localOnly) {
        // -1 is passed as the callback id and the file is never in a cloud folder, so cloud
        // routing depends only on localOnly and login.
        this.saveFileWithCallbackid(filename, fileContent, localOnly, -1, null);
    }

    /**
     * Reads the String content of a file.
     * @param file - The file to grab and read.
     * @return The String content.
     * @throws Exception - Any error while reading.
     */
    private static String getStringFromFile (File file) throws Exception {
        FileInputStream fis = new FileInputStream(file);
        // The text goes through convertStreamToString, so line endings are normalized to "\n" and
        // a trailing newline is added.
        String ret = convertStreamToString(fis);

        //Make sure you close all streams.
        fis.close();
        return ret;
    }

    /**
     * Returns the content of the last opened file.
     * @return The opened file content.
     */
    @JavascriptInterface
    public String getOpenedFile() {
        // Filled by conductLocalFileLoad or by a newer cloud copy. The page should read it after
        // onOpenFileReady.
        return openedFileContent;
    }

    /**
     * Defines a scriptable method to read the launch file content.
     * @return The launch file content, empty if none.
     */
    @JavascriptInterface
    public String openLaunchFile() {

        // No launch file, or its holder failed to build in the constructor.
        if (this.launchFileHolder == null) {
            return "";
        }

        try {
            // Read again from the Uri on each call, with the same line normalization as other text
            // reads.
            return this.launchFileHolder.getFileContent();
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                this.trackEvent("Android WAC Error", "openLaunchFile", ex.getMessage(), false);
            }
            return "";
        }
    }

    /**
     * Defines a scriptable method to read the launch file bytes as a comma separated string.
     * @return The launch file bytes, empty on failure.
     */
    @JavascriptInterface
    public String openLaunchFileBinary() {
        String buff = "";
        try {
            // With no launch file, the null holder makes this throw inside the try, so the method
            // returns "".
            buff = byteToStringToPass(launchFileHolder.getFileBytes());
        } catch(Exception e) {
            if (e.getMessage() != null) {
                this.trackEvent("Android WAC Error", "openLaunchFileBinary", e.getMessage(), false);
            }
        }
        return buff;
    }

    /**
     * Defines a scriptable method to write new content into the launch file.
     * @param content - The content to save.
     */
    @JavascriptInterface
    public void saveLaunchFile(String content) {

        if (this.launchFileHolder == null) {
            Log.d("WebAppCore", "NO LAUNCH FILE!");
            return;
        }

        try {
            // saveFileContent opens the Uri in "wt" mode, so the launch file is truncated and
            // fully replaced.
            this.launchFileHolder.saveFileContent(content);
            Log.d("WebAppCore", "LAUNCH FILE SUPPOSIDELY SAVED");
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                this.trackEvent("Android WAC Error", "saveLaunchFile", ex.getMessage(), false);
            }
            ex.printStackTrace();
        }
    }

    /**
     * Defines a scriptable method to report back if we have a launch file or not.
     * @return True if a launch file exists.
     */
    @JavascriptInterface
    public boolean doesLaunchFileExist() {

        // if the launch file holder is set
        if (this.launchFileHolder != null) {
            // True only while a holder exists. clearOutLaunchFile makes this false for the rest of
            // the session.
            Log.d("Web App Core", "Returning launch file exists!");
            return true;
        }

        Log.d("Web App Core", "Returning launch file DOES NOT exist!");
        return false;
    }

    /**
     * Defines a scriptable method to get the launch file name.
     * @return String of the current launch file name.
     */
    @JavascriptInterface
    public String getLaunchFileName() {

        if (this.launchFileHolder == null) {
            return "";
        }

        Log.d("Web App Core", "Returning launch file name: " + this.launchFileHolder.getFileName());

        // The name is the last path segment of the launch Uri.
        return this.launchFileHolder.getFileName();
    }

    /**
     * Defines a scriptable method to clear the launch file.
     */
    @JavascriptInterface
    public void clearOutLaunchFile() {
        // Only this interface's reference is dropped here. The activity clears its own copy
        // through clearLaunchFile.
        launchFileHolder = null;
        activity.clearLaunchFile();
    }

    /**
     * Loads a file from local storage and tells the script it is ready.
     * @param filename - The name of the file to load.
     * @param savePath - The cloud folder, local files are only read when null.
     */
    private void conductLocalFileLoad (String filename, String savePath) {
        // The name is joined onto whatever appFolder currently points to.
        File saveFile = new File(appFolder + "/" + filename);

        // if we have a local file
        if ((saveFile.exists() == true) && (savePath == null)) {

            // A read failure leaves openedFileContent as the "" openFile set, so the cloud backup
            // check below can still fill it in.
            try {
                openedFileContent = getStringFromFile(saveFile);
            } catch (Exception ex) {
                // something went wrong
                if (ex.getMessage() != null) {
                    this.trackEvent("Android WAC Error", "conductLocalFileLoad", ex.getMessage(), false);
                }
            }
        } else {
            // Cloud-folder paths never read local files, so they rely entirely on
            // tmpBackupCloudContent.
            openedFileContent = "";
        }

        // if our opened file is empty and we have a cloud backup, use the backup instead
        if ((openedFileContent == null) || (openedFileContent.contentEquals(""))) {
            // tmpBackupCloudContent is non-null only when checkAndConductCloudFile found the local
            // copy newer or equally new.
            if (tmpBackupCloudContent != null) {
                openedFileContent = tmpBackupCloudContent;
            }
        }

        // on ui thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sent on every path, even when the content ended up empty.
                activity.loadUrlToWebview("javascript:onOpenFileReady();");
            }
        });
    }

    /**
     * Stores when we last saved this file to the cloud.
     * @param result - The CloudResult for said cloud save.
     */
    private void setCloudSaveTime (ApeAppsAccountHelper.CloudResult result) {

        // if the save worked
        if (result.cloudSuccess()) {

            // get the files time when saved
            long fileSaved = result.getResultFileTime();
            // The key is built from result.getRawResult(), and checkAndConductCloudFile reads the
            // same pattern built from the file name.
            Log.d("SAVED FILE", result.getRawResult());
            // store it
            SharedPreferences prefs = this.activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The stored value is the cloud's own file time, so a later open compares like with
            // like.
            editor.putLong("wac-save-time-" + result.getRawResult() + "-boosh", fileSaved);
            editor.apply();
        }
    }

    /**
     * Converts an input stream to a String.
     * @param fis - The input stream to convert.
     * @return The raw string that was in the stream.
     * @throws Exception - Any error while reading.
     */
    private static String convertStreamToString(java.io.InputStream fis) throws Exception {
        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(fis));
        StringBuilder sb = new StringBuilder();
        String line = null;
        // readLine strips line endings and each line gets "\n" back, so "a\r\nb" becomes "a\nb\n".
        // An empty stream gives "".
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }

        reader.close();
        return sb.toString();
    }

    // ---------- END STORAGE-----------------

    // ---------- COLOR PICKER ---------------

    /** Shows the color picker dialog. */
    @JavascriptInterface
    public void pickColor(String color) {

        // create our dialog fragment
        ColorPickerDialogFragment cpdf = new ColorPickerDialogFragment();

        // report the picked color back
        cpdf.setOnColorSelectedListener(new ColorPickerDialogFragment.onColorSelectedListener() {
            @Override
            public void onColorSelected(final String color) {

                // set back
                activity.runOnUiThread(new Runnable() {
                    public void run() {

                        // The chosen color string is inserted between single quotes as the picker
                        // returned it.
                        activity.loadUrlToWebview("javascript:colorSelected('" + color + "');");
                    }
                });
            }
        });

        // show the dialog fragment
        cpdf.show(this.activity.getSupportFragmentManager(), "dialog");
    }

    // -------------RINGTONE/NOTIFICATION HANDLING---------------------------
    /**
     * Called when the client wishes to set a copy of an audio file as a ringtone.
     */
    @JavascriptInterface
    public void setRingtone(String ringtoneName) {

        // set our ringtone values
        pendingRingtoneRaw = ringtoneName;
        // "bell" gives the asset html5/app/audio/mp3/bell.mp3, and "bell" alone is used as the
        // dialog title and saved file name.
        pendingRingtoneFile = ringtoneName + ".mp3";
        pendingRingtoneFile = "html5/app/audio/mp3/" + pendingRingtoneFile;

        // for Marshmallow+ we need to check external storage!
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before API 23 no runtime storage check is needed, so the flow goes straight to the
            // settings permission step.
            getWriteSettingsPermission();
        } else {  // check permission

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                getWriteSettingsPermission();
                return;
            }

            // The grant comes back to onRequestPermissionsResult under
            // PERMISSION_REQUEST_STORAGE_FOR_RINGTONE.
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE_FOR_RINGTONE);
        }
    }

    /**
     * Check for permission to write system settings, asking for it if missing.
     */
    private void getWriteSettingsPermission() {

        // check api for M behavior
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before API 23 apps could write system settings without asking.
            seeIfAskForRingtoneType();
            return;
        }

        // if we can already write settings
        if (Settings.System.canWrite(this.activity)) {
            seeIfAskForRingtoneType();
            return;
        }

        // get settings permission
        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The package: Uri opens this app's own page of the write-settings screen.
        // onActivityResult checks canWrite when the user returns.
        settingsIntent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(settingsIntent, PERMISSION_REQUEST_STORAGE_FOR_RINGTONE);
    }

    /**
     * Helper function to determine based on what phone it is, if we should ask for notification type or hand off to notification only.
     */
    private void seeIfAskForRingtoneType() {

        // if we did not get this
        if (this.mgr == null) {
            // Without a TelephonyManager the user is simply asked.
            askForRingtoneType();
            return;
        }

        // if not phone, just handle
        if (this.mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // Devices with no phone radio skip the question and set the sound as the default
            // notification only.
            saveRingtoneFile(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            askForRingtoneType();
        }
    }

    /**
     * Asks the user.
     */
    private void askForRingtoneType() {
        // The title is the raw ringtone name, so the user sees which sound is being set.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setMessage("Do you want to set the sound as a Ringtone or Notification?");
        builder.setTitle(pendingRingtoneRaw);

        builder.setPositiveButton(
                "Ringtone",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The choice is run through runOnUiThread, and saveRingtoneFile
                                // then does file I/O and a MediaStore insert on that thread.
                                saveRingtoneFile(RingtoneManager.TYPE_RINGTONE);
                            }
                        });
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(
                "Notification",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                saveRingtoneFile(RingtoneManager.TYPE_NOTIFICATION);
                            }
                        });
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        // Cancelling or tapping outside closes the dialog without setting anything, and the
        // pending ringtone fields stay set.
        alert.setCancelable(true);
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Called when we wish to actually save a copy of our file to ringtones.
     */
    private void saveRingtoneFile(int ringtoneType) {
        // The copy goes to <external storage>/<app name>/<name>.mp3. saveRingtoneFile reads the
        // asset named in pendingRingtoneFile.
        String filename = android.os.Environment.getExternalStorageDirectory().toString() + File.separator + activity.getString(R.string.app_name) + File.separator + pendingRingtoneRaw + ".mp3";
        File saveLocation = new File(filename);

        // try to save from the assets
        try {
            InputStream is = activity.getAssets().open(pendingRingtoneFile);
            // The buffer is sized from available() and filled with a single read, so the whole
            // asset is expected to arrive in one call.
            int size = is.available();
            byte[] data = new byte[size];
            is.read(data);
            is.close();
            // The parent folder is created just before writing. A failed copy is only tracked, and
            // the MediaStore insert below still runs.
            saveLocation.getParentFile().mkdirs();
            FileOutputStream outputStream = new FileOutputStream(filename);
            outputStream.write(data);
            outputStream.close();
        } catch (Exception e) {
            if (e.getMessage() != null) {
                this.trackEvent("Android WAC Error", "saveRingtoneFile", e.getMessage(), false);
            }
        }


        //create content values with the correct media type and
        //mark it as not music, but as a ringtone.
        ContentResolver contentResolver = activity.getContentResolver();
        // The row points at the copied file by absolute path, and its size is read after the copy.
        ContentValues content = new ContentValues();
        content.put(MediaStore.MediaColumns.DATA, saveLocation.getAbsolutePath());
        content.put(MediaStore.MediaColumns.TITLE, pendingRingtoneRaw);
        content.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        content.put(MediaStore.MediaColumns.SIZE, saveLocation.length());
        content.put(MediaStore.Audio.Media.ARTIST, activity.getString(R.string.app_name));
        // The row is flagged as ringtone, notification and alarm at once, so the sound appears in
        // all three pickers. ringtoneType only decides which default is changed below.
        content.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        content.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        content.put(MediaStore.Audio.Media.IS_ALARM, true);
        content.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // The content Uri is chosen from the file's path, meaning internal or external audio.
        Uri newUri = contentResolver.insert(MediaStore.Audio.Media.getContentUriForPath(saveLocation.getAbsolutePath()), content);

        try {

            // set the ringtone, as type of ringtone
            RingtoneManager.setActualDefaultRingtoneUri(activity, ringtoneType, newUri);

            // The toast wording follows the type the user picked.
            if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
                showToast("Notification Set!", null, null);
            } else {
                showToast("Ringtone Set!", null, null);
            }

        } catch (Exception e) {
            e.printStackTrace();

            // Setting the default can fail even after the sound was added to the library, so the
            // message tells the user to pick it manually.
            showAlert("Sound has been added to your notification library, but " + activity.getString(R.string.app_name)
                    + " was unable to set it as the default sound.  You may have to change it manually in system settings.");
        }
    }

    // -------------GETTERS and SETTER ---------------------------

    /**
     * Toggle the main ActionBar menu.
     */
    @JavascriptInterface
    public void toggleToolbar() {
        // Opens the options menu built from the items added through addToolbarItem.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.openOptionsMenu();
            }
        });
    }

    /**
     * Toggle the Navbar.
     */
    @JavascriptInterface
    public void toggleMenu() {
        // The activity decides whether the navbar opens or closes.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("Web App Core", "interface: opening navbar!");
                activity.toggleNavbar();
            }
        });
    }

    /**
     * Stores a value in the preferences.
     * @param varname - The name of the value.
     * @param vardata - The value to store.
     */
    @JavascriptInterface
    public void saveVar(String varname, String vardata) {

        // fetch the editor
        SharedPreferences prefs = this.activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Uses the same "prefs" file as app_theme and the save-time entries, so a varname such as
        // "app_theme" overwrites those values.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(varname, vardata);
        editor.apply();
    }

    /**
     * Returns a stored value from the preferences.
     * @param varname - The var name to fetch.  By default returns null.
     * @return The stored value.
     */
    @JavascriptInterface
    public String returnVar(String varname) {

        // fetch the prefs
        SharedPreferences prefs = this.activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Returns null for names never saved. Non-string values under the same key would throw
        // ClassCastException.
        return prefs.getString(varname, null);
    }

    /**
     * Performs an HTTP get and returns the first line to the script.
     * @param callbackid - The callback id passed back with the result.
     * @param url - The url to request.
     */
    @JavascriptInterface
    public void nativeGet(String callbackid, String url) {
        // The order matters: GetCaller reads params[0] as the URL and params[1] as the callback
        // id.
        new GetCaller().execute(url, callbackid);
    }

    /**
     * Performs an HTTP get in the background.
     **/
    private class GetCaller extends AsyncTask<String, Void, String> {

        /** Our pending url to call. */
        private String url;

        /** Our callback id for the request. */
        private String callbackId;

        /**
         * Calls the url and returns the first line of the response.
         */
        @Override
        protected String doInBackground(String... params) {

            // grab our data
            url = params[0];
            // The fields are filled on the worker thread and read later in onPostExecute, which
            // AsyncTask orders after doInBackground.
            callbackId = params[1];

            try {
                // Only the first line of the response is returned. The connection uses the default
                // URLConnection settings, with no timeout set here.
                URLConnection connection = new URL(url).openConnection();

                // read the response
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                // return back the first line we received
                return in.readLine();

            } catch (Exception e) {
                // "fail" marks any error, so a response whose first line is exactly "fail" also
                // reaches the script as an empty result.
                return "fail";
            }
        }

        /**
         * Called after the HTTP get is complete.  Passes the result back to the WebView.
         */
        @Override
        protected void onPostExecute(String retval) {

            // fetch the prefs
            SharedPreferences p = activity.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE);

            // get the editor
            SharedPreferences.Editor edit = p.edit();

            // save back
            edit.apply();

            // if we have a invalid return
            if (retval == null) {
                // Null, failure and blank responses all produce wacNativeGetBack(id, ''), so the
                // page cannot tell them apart.
                activity.loadUrlToWebview("javascript:wacNativeGetBack('" + callbackId + "','');");
                return;
            }

            // if we failed to connect
            if (retval.contentEquals("fail")) {
                activity.loadUrlToWebview("javascript:wacNativeGetBack('" + callbackId + "','');");
                return;
            }

            // if we got back an empty return
            if (retval.trim().length() < 1) {
                activity.loadUrlToWebview("javascript:wacNativeGetBack('" + callbackId + "','');");
                return;
            }

            // onPostExecute runs on the UI thread, so the WebView call is made directly. The
            // response is escaped so it fits inside the single-quoted literal.
            activity.loadUrlToWebview("javascript:wacNativeGetBack('" + callbackId + "','" + toJsStringContent(retval) + "');");
        }
    }

    /**
     * Encodes a value for use inside a single quoted script string literal.
     * @param value - The value to encode.
     * @return The encoded value.
     */
    private static String toJsStringContent(String value) {
        // Null becomes the text "null" before escaping.
        String input = String.valueOf(value);
        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ' || c == '.' || c == ',' || c == ':' || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Defines a scriptable method to get whether this is a TV device or not.
     */
    @JavascriptInterface
    public boolean getIsTvDevice() {
        // Asks the activity, which the constructor, setTheme, onPause and popInterstitial also
        // rely on.
        return this.activity.getIsTvDevice();
    }

    /**
     * Defines a scriptable method to return if we are currently in dark mode.
     * @return boolean if the activity is using a dark theme or not.
     */
    @JavascriptInterface
    public boolean getSystemDark() {
        return this.activity.getThemeDark();
    }

    /**
     * Defines a scriptable method to return the feature prefix of the promotion helper.
     * @return The feature prefix.
     */
    @JavascriptInterface
    public String getFeaturePrefix() {
        return this.apeAppsPromotion.getFeaturePrefix();
    }

    /**
     * Defines a scriptable method to return the share url of the app.
     */
    @JavascriptInterface
    public String getShareUrl() {
        return activity.getShareURL();
    }

    /**
     * Defines a scriptable method to report if the app recovered from a crash.
     */
    @JavascriptInterface
    public boolean getDidRecoverFromCrash() {
        return activity.getDidRecoverFromCrash();
    }

    /**
     * Defines a scriptable method to look up a string resource by name.
     * @param name - The name of the string resource.
     */
    @JavascriptInterface
    public String getPackageString(String name) {
        String packageName = activity.getPackageName();
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException back to the script.
        int identifier = activity.getResources().getIdentifier(name, "string", packageName);
        return activity.getString(identifier);
    }

    /**
     * Defines a scriptable method to share text.
     * @param value - The text to share.
     */
    @JavascriptInterface
    public void nativeShare(final String value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When logged into Facebook, text goes to the activity's Facebook share instead of
                // the system chooser.
                if (activity.getFacebookLoginStatus()) {
                    activity.shareTextToFacebook(value);
                } else {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
                    intent.putExtra(Intent.EXTRA_TEXT, value);
                    intent.setType("text/plain");
                    activity.startActivity(Intent.createChooser(intent, "Share"));
                }
            }
        });
    }

    /**
     * Defines a scriptable method to send a saved file to another app.
     * @param fileName - The name of the file in the app folder.
     */
    @JavascriptInterface
    public void sendFile(final String fileName) {
        // Only files already saved in appFolder can be sent. Unsaved editor content gives the
        // alert below.
        final File fileToSend = new File(appFolder.getPath() + "/" + fileName);

        // if we have the file
        if (fileToSend.exists()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Every file is sent as text/plain, whatever its extension.
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, fileName);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri fileUri = FileProvider.getUriForFile(activity, activity.getString(R.string.wac_file_provider), fileToSend);
                        intent.setDataAndType(fileUri, "text/plain");
                        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        // Read and write are granted to each app that can handle the send, because
                        // the FileProvider Uri is given as both data and stream.
                        for (ResolveInfo resolveInfo : activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            activity.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    } else {
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileToSend));
                    }
                    activity.startActivity(Intent.createChooser(intent, "Send File"));
                }
            });
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the page's own showAlert function rather than a native dialog.
                activity.loadUrlToWebview("javascript:showAlert(\"Unable to share this file!  You might need to save your changes first.\");");
            }
        });
    }

    /**
     * Defines a scriptable method to create a home screen shortcut.
     * @param name - The shortcut name.
     * @param shortcutIntent - The value passed to the app when the shortcut is opened.
     * @param iconPath - Asset path of the shortcut icon.
     */
    @JavascriptInterface
    public void createShortcut(String name, String shortcutIntent, String iconPath) {
        // The shortcut opens WebAppActivity with ACTION_MAIN and puts shortcutIntent in the
        // "wac_shortcut_intent" extra.
        Intent launchIntent = new Intent(activity, WebAppActivity.class);
        launchIntent.setAction(Intent.ACTION_MAIN);
        Intent installIntent = new Intent();
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        // Falls back to the launcher icon resource when the asset icon cannot be loaded.
        Bitmap assetIcon = getAssetIcon(iconPath);

        // fall back to the app icon
        if (assetIcon == null) {
            installIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, R.mipmap.ic_launcher));
            Log.d("Web App Core", "using normal icon");
        } else {
            installIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, assetIcon);
        }
        launchIntent.putExtra("wac_shortcut_intent", shortcutIntent);
        // Uses the launcher INSTALL_SHORTCUT broadcast. Whether a shortcut appears depends on the
        // launcher handling it.
        installIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
        activity.sendBroadcast(installIntent);
    }

    /**
     * Loads an asset image scaled to the app icon size.
     * @param iconPath - Path of the image below html5/app/.
     * @return The scaled bitmap, or null if it could not be loaded.
     */
    private Bitmap getAssetIcon(String iconPath) {
        AssetManager assets = activity.getAssets();
        try {
            // The path is relative to html5/app/, so "img/icon.png" opens html5/app/img/icon.png.
            InputStream stream = assets.open("html5/app/" + iconPath);
            if (stream != null) {
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                if (bitmap != null) {
                    // Both sides are scaled to the system app icon size, so a non-square image is
                    // stretched into a square.
                    int size = (int) activity.getResources().getDimension(android.R.dimen.app_icon_size);
                    return Bitmap.createScaledBitmap(bitmap, size, size, true);
                }
            }
            return null;
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                this.trackEvent("Android WAC Error", "getAssetIcon", ex.getMessage(), false);
            }
            // A missing or undecodable asset returns null after being tracked, and createShortcut
            // then uses ic_launcher.
            return null;
        }
    }

    // -------------FACEBOOK METHODS---------------------------

    /**
     * Defines a scriptable method to request the user is logged into Facebook.
     */
    @JavascriptInterface
    public void requestFacebookLogin() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The login runs on the UI thread. The token, id and name getters below only
                // return what the activity holds.
                activity.requestFacebookLogin();
            }
        });
    }

    /**
     * Defines a scriptable method to get the access token for logged in Facebook user.
     * @return The access token.
     */
    @JavascriptInterface
    public String getFacebookAccessToken() {
        return this.activity.getFacebookAccessToken();
    }

    /**
     * Defines a scriptable method to get the Facebook login status.
     * @return The login status (true logged in).
     */
    @JavascriptInterface
    public boolean getFacebookLogged() {
        return this.activity.getFacebookLoginStatus();
    }

    /**
     * Defines a scriptable method to get the logged in Facebook id.
     * @return The Facebook id.
     */
    @JavascriptInterface
    public String getFacebookLoggedId() {
        return this.activity.getFacebookLoggedId();
    }

    /**
     * Defines a scriptable method to get the logged in Facebook name.
     * @return The Facebook name.
     */
    @JavascriptInterface
    public String getFacebookLoggedName() {
        return this.activity.getFacebookLoggedName();
    }

    // -------------ACCOUNT METHODS---------------------------

    /**
     * Defines a scriptable method to show the account login dialog.
     */
    @JavascriptInterface
    public void showApeLogin() {

        // if we are null
        if (this.accountHelper == null) {

            // grab it again
            this.accountHelper = this.activity.getAccountHelper();
            // accountHelper can be null when the interface is built. Each account method fetches
            // it again and attaches the navbar listener once it appears.
            this.setNavbarListener();
        }

        // null
        if (this.accountHelper == null) {
            // Still unavailable, so no dialog is shown.
            return;
        }

        // actually present
        this.accountHelper.presentLoginDialog();
    }

    /**
     * Defines a scriptable method to report if the account is logged in.
     * @return True if logged in.
     */
    @JavascriptInterface
    public boolean isApeAppsLoggedIn() {
        // if we are null
        if (this.accountHelper == null) {

            // grab it again
            this.accountHelper = this.activity.getAccountHelper();
            // Same lazy fetch as showApeLogin.
            this.setNavbarListener();
        }

        // null
        if (this.accountHelper == null) {
            // With no helper, the account counts as logged out.
            return false;
        }

        return this.accountHelper.getIsAccountLoggedIn();
    }

    /**
     * Defines a scriptable method to return the account credentials as a JSON string.
     * @return The credentials encoded into a JSON string.
     */
    @JavascriptInterface
    public String getApeAppsCreds() {

        // if we are null
        if (this.accountHelper == null) {

            // grab it again
            this.accountHelper = this.activity.getAccountHelper();
            // Same lazy fetch pattern.
            this.setNavbarListener();
        }

        // null
        if (this.accountHelper == null) {
            // null reaches the script as JavaScript null.
            return null;
        }

        return this.accountHelper.getLoginCredentialsDataJson();
    }

    /**
     * Defines a scriptable method to return the account profile as a JSON string.
     * @return The profile encoded into a JSON string.
     */
    @JavascriptInterface
    public String getApeAppsProfile() {

        // if we are null
        if (this.accountHelper == null) {

            // grab it again
            this.accountHelper = this.activity.getAccountHelper();
            // Same lazy fetch pattern.
            this.setNavbarListener();
        }

        // null
        if (this.accountHelper == null) {
            return null;
        }

        // grab our output json string
        String returnString = this.accountHelper.getProfileDataJson();

        Log.d("Examplesoft Profile Return", String.valueOf(returnString));
        return returnString;
    }

    // -------------GOOGLE PLAY GAMES METHODS---------------------------

    /**
     * Defines a method to grab the market ID.
     * @return The market id.
     */
    @JavascriptInterface
    public String getApeMarketId() {
        // Read from resources, separate from apeAppsPromotion.getApeMarketId used in goPremium.
        return this.activity.getString(R.string.ape_market_id);
    }

    /**
     * Defines a scriptable method to update the play games button visibility.
     */
    @JavascriptInterface
    public void checkForPlayGamesButtion() {
        // The activity decides whether the Play Games button is shown.
        activity.checkAndSetPlayButtonVisible();
    }

    /**
     * Defines a scriptable method to sign into Google Play Games.
     */
    @JavascriptInterface
    public void doPlayGamesSignIn() {
        activity.doPlayGamesSignIn();
    }

    /**
     * Defines a scriptable method to check if an upgrade is available.
     * @return True if an upgrade is available.
     */
    @JavascriptInterface
    public boolean checkIfUpgradeAvailable() {
        return activity.checkIfUpgradeAvailable();
    }

    /**
     * Defines a scriptable method to submit a high score.
     * @param leaderboardName - Name of the leaderboard.
     * @param score - The score to submit.
     */
    @JavascriptInterface
    public void submitHighScore(String leaderboardName, String score) {

        // if we are logged into an account
        if ((this.accountHelper != null) && (this.accountHelper.getIsAccountLoggedIn() == true)) {
            // A logged-in account routes the score through the account variant with the username.
            // Otherwise the activity's normal path gets a null account.
            activity.submitAccountHighScore(leaderboardName, score, this.accountHelper.getAccountUsername());
        } else {
            activity.submitHighScore(leaderboardName, score, null);
        }
    }

    /**
     * Defines a scriptable method to view the high scores.
     * @param leaderboardName - Name of the leaderboard.
     */
    @JavascriptInterface
    public void viewHighScores(String leaderboardName) {
        // Opens the activity's leaderboard view for this name.
        activity.viewHighScores(leaderboardName);
    }

    /**
      * Defines a scriptable method to submit an achievement.
      * @param achievementName - Name of the achievement.
      * @param numberOfTimes - Increment count.
    * */
    @JavascriptInterface
    public void submitAchievement(String achievementName, final int numberOfTimes) {

        // Runs on the UI thread and is wrapped in try so a failure is only tracked.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {

                    // if we are logged into an account
                    if (accountHelper != null && accountHelper.getIsAccountLoggedIn() == true) {
                        // The same account-or-normal split as submitHighScore.
                        activity.submitAccountAchievement(achievementName, numberOfTimes, accountHelper.getAccountUsername());
                    } else {  // use normal call
                        activity.submitAchievement(achievementName, numberOfTimes);
                    }

                } catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        trackEvent("Android WAC Error", "submitAchievement", ex.getMessage(), false);
                    }
                }
            }
        });
    }

    /**
     * Defines a scriptable method to view the achievements.
     */
    @JavascriptInterface
    public void viewAchievements() {
        activity.viewAchievements();
    }

    // ---------- PREMIUM / ADS -----------

    /**
     * Defines a scriptable method to determine if this install is premium.
     * @return The Premium status.
     */
    @JavascriptInterface
    public boolean getIsPremium() {
        // The activity holds the premium state, and setTheme and popInterstitial also read it.
        return this.activity.getIsPremium();
    }

    /**
     * Defines a scriptable method to start the premium purchase.
     */
    @JavascriptInterface
    public void goPremium() {
        // The impression is tracked before the purchase flow opens.
        activity.trackPremiumImpression();

        // if logged into an account, pass the account along
        if (this.apeAppsPromotion != null) {
            // Account ids are passed only when both the promotion helper and a logged-in account
            // exist. Otherwise the purchase runs with null ids below.
            if (this.accountHelper != null && this.accountHelper.getIsAccountLoggedIn()) {
                ph.removeAds(activity.getString(R.string.premium_price), this.apeAppsPromotion.getApeMarketId(), this.accountHelper.getSidA(), this.accountHelper.getSidB(), this.accountHelper.getSidC());
                return;
            }
        }
        ph.removeAds(activity.getString(R.string.premium_price), null, null, null, null);
    }

    /**
     * Defines a scriptable method to determine if the inline menu is allowed.
     * @return The inline menu setting.
     */
    @JavascriptInterface
    public boolean getAllowInlineMenu() {

        // if we have menu enabled
        if (this.activity.getResources().getString(R.string.allow_inline_menu).contentEquals("1")) {
            // Only the exact string "1" in allow_inline_menu enables the inline menu.
            return true;
        }

        return false;
    }

    // ----------- THEMING GETTERS AND SETTERS ----------

    /**
     * Defines a scriptable for if we have the main menu hidden or not.
     * @return The menu hidden status.
     */
    @JavascriptInterface
    public boolean getHidesMenu() {

        // check toolbar
        Resources res = this.activity.getResources();
        // useToolbar "1" always hides the menu. Otherwise native_hide_menu decides.
        String useToolbar = res.getString(R.string.use_toolbar);

        // get menu hidden rules
        boolean useHiddenMenu = res.getBoolean(R.bool.native_hide_menu);

        // if use toolbar contains 1, or use hidden menu
        if (useToolbar.contentEquals("1")) {
            // Toolbar mode wins over native_hide_menu.
            return true;
        } else {
            return res.getBoolean(R.bool.native_hide_menu);
        }
    }

    /**
     * Defines a scriptable for if we use the toolbar.
     * @return The toolbar status
     */
    @JavascriptInterface
    public boolean getUsesToolbar() {

        // if we have toolbar enabled
        if (this.activity.getResources().getString(R.string.use_toolbar).contentEquals("1")) {
            // Same "1" rule as setTheme, setTitle and the splash methods.
            return true;
        }

        return false;
    }

    /**
     * Defines a scriptable method to determine user language details.
     */
    @JavascriptInterface
    public String getLanguageCode() {
        // Returns the language part of the default locale, for example "en" for English (United
        // States).
        return Locale.getDefault().getLanguage();
    }

    /**
     * Defines a scriptable method to get the WAC version.
     */
    @JavascriptInterface
    public String getWacVersion() { return this.activity.getString(R.string.web_app_core); }

    /**
     * Defines a scriptable method to get the app name.
     * @return The name of the app.
     */
    @JavascriptInterface
    public String getAppName() {
        return this.activity.getString(R.string.app_name);
    }

    /**
     * Defines a scriptable method to get the app version.
     * @return The version of the app.
     */
    @JavascriptInterface
    public String getAppVersion() {
        // The activity supplies the version string.
        return this.activity.getAppVersion();
    }

    /**
     * Defines a scriptable method to get the current platform in string format.
     * @return The platform.
     */
    @JavascriptInterface
    public String getPlatform() {
        // The same current_platform value that editImageTask compares with "2".
        return this.activity.getString(R.string.current_platform);
    }

    /**
     * Defines a scriptable method to get the web app server id.
     * @return The web app server id.
     */
    @JavascriptInterface
    public String getWebAppId() {
        return this.activity.getString(R.string.web_app_server_id);
    }

    /**
     * Defines a scriptable method to get the external parameter passed into the activity.
     * @return The external parameter passed into the activity.
     */
    @JavascriptInterface
    public String getExternalParameter() {
        // Whatever the activity received as its external parameter.
        return this.activity.getExternalParameter();
    }

    // -------------- HANDLE GENERIC SCRIPT INTERACTIONS ----------------------

    /**
     * Defines a scriptable method to reset the toolbar.
     */
    @JavascriptInterface
    public void resetToolbar() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears the items added through addToolbarItem.
                activity.resetToolbar();
            }
        });
    }

    /**
     * Defines a scriptable method to add a toolbar item.
     * @param name - The item name.
     * @param tag - The item tag.
     * @param icon - The item icon.
     * @param secondary - Is this a secondary item.
     */
    @JavascriptInterface
    public void addToolbarItem(final String name, final String tag, final String icon, final boolean secondary) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Items are built on the UI thread in call order.
                activity.addToolbarItem(name, tag, icon, secondary);
            }
        });
    }

    /**
     * Defines a scriptable method to set the action bar title.
     * @param title - The title to show.
     */
    @JavascriptInterface
    public void setTitle(final String title) {
        // Only applies in toolbar mode on non-TV devices. Otherwise the call does nothing.
        if (activity.getString(R.string.use_toolbar).contentEquals("1") && !activity.getIsTvDevice()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getSupportActionBar().setTitle(title);
                }
            });
        }
    }

    // -------------- WEBCAM ----------------------

    /**
     * Defines a scriptable method to check for the camera permission, requesting it if missing.
     */
    @JavascriptInterface
    public boolean checkCameraPermission() {

        // before Marshmallow we always have it
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before API 23, the install-time grant makes this always true.
            return true;
        } else { // check permission

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                // Returns false at once. A later grant reaches the page as gotCameraPermission()
                // through onRequestPermissionsResult and returnWebcamPermission.
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA_FOR_WEBCAM);
                return false;
            }
        }
    }

    // -------------- HANDLE GENERAL CODES AND CALLS ----------------------

    /**
     * Defines a scriptable method to show a simple toast near the bottom of the screen.
     * @param message - The message to display.
     * @param imageFileName - File name of the image to use.
     * @param actionName - Action name to use if supporting more options.
     */
    @JavascriptInterface
    public void showToast(final String message, final String imageFileName, final String actionName) {

        // Called from script threads and from inside this class, so the whole toast is built on
        // the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // setup the toast
                LayoutInflater inflater = activity.getLayoutInflater();
                View layout = inflater.inflate(R.layout.wac_custom_toast,
                        activity.findViewById(R.id.ll_wac_custom_toast_container));

                // grab our text control
                TextView tv = layout.findViewById(R.id.wac_custom_toast_text);
                tv.setText(message);

                // Built with the application context so it does not hold on to the activity.
                Toast toast = new Toast(activity.getApplicationContext());
                // The action label is shown only when actionName is given.
                final TextView actionTv = layout.findViewById(R.id.wac_custom_toast_action);

                // if no action text
                if (actionName == null) {

                    // short
                    toast.setDuration(Toast.LENGTH_SHORT);

                    // hide the caption
                    actionTv.setVisibility(View.GONE);
                } else {

                    // long
                    toast.setDuration(Toast.LENGTH_LONG);
                    // A toast with an action stays up longer, giving the user time to tap it. The
                    // tap calls onToastActionPressed().
                    actionTv.setVisibility(View.VISIBLE);

                    // set caption
                    actionTv.setText(actionName.toUpperCase());

                    // use our theme color
                    actionTv.setTextColor(Color.parseColor(appTheme));

                    // add click listener to the tv
                    actionTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.loadUrlToWebview("javascript:onToastActionPressed();");
                                }
                            });
                        }
                    });
                }

                // ivToastTmp is a shared field, so overlapping toasts can replace each other's
                // image view before the nested task below runs.
                ivToastTmp = layout.findViewById(R.id.wac_custom_toast_image);

                // if we have no image
                if (imageFileName == null) {

                    // hide container
                    ivToastTmp.setVisibility(View.GONE);
                } else {

                    // show container
                    ivToastTmp.setVisibility(View.VISIBLE);

                    // remote or data urls are used as is, else load from the assets
                    if (imageFileName.startsWith("http") || imageFileName.startsWith("data")) {
                        // Remote and data URLs are used unchanged.
                        ivToastImageURL = imageFileName;
                    } else {
                        ivToastImageURL = "assets://html5/app/" + imageFileName;
                    }

                    // This is already on the UI thread, so runOnUiThread runs the task
                    // immediately, inline.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {

                            // if we are data, than set by decoding instead of image loader
                            if (ivToastImageURL.startsWith("data")) {

                                // strip the data url prefix and repair spaces
                                String fileData = ivToastImageURL;
                                // As in saveImageTask, only the PNG prefix is removed and spaces
                                // are turned back into '+'.
                                fileData = fileData.replace("data:image/png;base64,", "");
                                fileData = fileData.replace(" ", "+");

                                // decode our string into a byte array
                                byte[] decodedString = Base64.decode(fileData.getBytes(), Base64.DEFAULT);
                                Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(decodedString));
                                ivToastTmp.setImageBitmap(bitmap);
                            } else {  // use UIL so it can get cache'd by the application
                                // Remote and asset images go through the image loader, which
                                // caches them.
                                ImageLoader.getInstance().displayImage(ivToastImageURL, ivToastTmp);
                            }

                        }
                    });
                }

                toast.setView(layout);

                // Shown with the duration chosen above: short without an action, long with one.
                toast.show();
            }
        });
    }

    /**
     * Defines a scriptable method to raise a simple alert message.
     * @param message - The message to display.
     */
    @JavascriptInterface
    public void showAlert(final String message) {
        // No title is shown.
        this.showAlertWithTitle(message, null);
    }

    /**
     * Defines a scriptable method to raise a simple alert message.
     * @param message - The message to display.
     * @param title - The title to display.
     */
    @JavascriptInterface
    public void showAlertWithTitle(final String message, final String title) {

        // A null message shows nothing.
        if (message == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        // Only the exact form "<br />" becomes a newline, so "<br>" or "<br/>" stays as literal
        // text.
        builder.setMessage(message.replace("<br />", "\n"));
        // The Ok button has no listener, so closing the alert sends nothing to the script.
        builder.setPositiveButton("Ok", null);

        if (title != null) {
            builder.setTitle(title);
        }

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Defines a scriptable method to show a two choice dialog.  The choices are returned through wacChoice1 and wacChoice2.
     * @param message - The message to display.
     * @param positiveButton - The positive button.
     * @param negativeButton - The negative button.
     */
    @JavascriptInterface
    public void showChoice(String message, String positiveButton, String negativeButton) {

        // The message is dereferenced at once, so a null message throws before any dialog appears.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setMessage(message.replace("<br />", "\n"));
        builder.setPositiveButton(
                positiveButton,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The first button reports wacChoice1(), the second wacChoice2().
                                // Neither passes an argument, unlike showDialogV4.
                                activity.loadUrlToWebview("javascript:wacChoice1();");
                            }
                        });
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(
                negativeButton,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.loadUrlToWebview("javascript:wacChoice2();");
                            }
                        });
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();

        // cancelable/touch
        alert.setCancelable(false);
        // The dialog can only be closed with a button, so exactly one choice callback is sent.
        alert.setCanceledOnTouchOutside(false);

        // finally
        try {
            // A failed show is tracked, and then no choice callback will ever arrive.
            alert.show();
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                this.trackEvent("Android WAC Error", "showChoice", ex.getMessage(), false);
            }
        }
    }

    /**
     * Defines a scriptable method to show a dialog with optional buttons.  The choices are returned through wacChoice1 and wacChoice2.
     * @param message - The message to display.
     * @param title - The title to display.
     * @param positiveButton - The positive button.
     * @param negativeButton - The negative button.
     * @param button1colorHex - The color for button 1
     * @param button2colorHex - The color for button 2
     */
    @JavascriptInterface
    public void showDialog(String message, final String title, String positiveButton, String negativeButton, final String button1colorHex, final String button2colorHex) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setMessage(message.replace("<br />", "\n"));

        // if we have no positive button
        if (positiveButton == null) {
            // Without a positive label, a plain Ok with no callback is used. This is the only way
            // to close the dialog without reporting a choice.
            builder.setPositiveButton("Ok", null);
        } else {
            builder.setPositiveButton(
                positiveButton,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.loadUrlToWebview("javascript:wacChoice1();");
                            }
                        });
                        dialog.dismiss();
                    }
                });
        }

        // if we have negative button
        if (negativeButton != null) {
            // The negative button appears only when a label is given.
            builder.setNegativeButton(
                negativeButton,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.loadUrlToWebview("javascript:wacChoice2();");
                            }
                        });
                        dialog.dismiss();
                    }
                });
        }

        // if we have title
        if (title != null) {
            builder.setTitle(title);
        }

        final AlertDialog alert = builder.create();

        // Button colors can only be set once the dialog is showing, because getButton returns null
        // before that.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // if we have button colors
                if (button1colorHex != null) {
                    Button b1 = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    // The hex strings go through Color.parseColor, so they must be in #RRGGBB or
                    // #AARRGGBB form.
                    b1.setTextColor(Color.parseColor(button1colorHex));
                }

                if (button2colorHex != null) {
                    Button b2 = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                    b2.setTextColor(Color.parseColor(button2colorHex));
                }
            }
        });

        // cancelable/touch
        alert.setCancelable(false);
        // Like showChoice, this dialog can only be closed with a button.
        alert.setCanceledOnTouchOutside(false);

        // finally
        alert.show();
    }

    /**
     * Defines a scriptable method to show a native dialog with optional buttons, icon and slider.
     * @param message - The message to display.
     * @param title - The title to display.
     * @param positiveButton - The positive button.
     * @param negativeButton - The negative button.
     * @param button1colorHex - The color for button 1
     * @param button2colorHex - The color for button 2
     * @param imgFile - The icon to show in the dialog.
     */
    @JavascriptInterface
    public void showDialogV4(String message, final String title, String positiveButton, String negativeButton, final String button1colorHex, final String button2colorHex, final String imgFile, int minValue, int maxValue, int currentValue, String maxOrientation) {

        // if a dialog is already showing
        if (ndf != null) {
            // Only one V4 dialog can exist. A call while ndf is set is ignored, and ndf is cleared
            // only when a button is clicked.
            return;
        }

        // log the icon
        if (imgFile != null) {
            Log.d("THEICON", imgFile);
        }

        // reset the message to fit
        if (message != null) {
            // replaceAll treats "<br />" as a regex, but it has no special characters, so it
            // behaves like replace.
            message = message.replaceAll("<br />", "\n");
        }

        // default at zero
        currentSliderValue = 0;

        // create our dialog fragment
        ndf = NativeDialogFragment.newInstance(title, message, activity.getThemeDark(), appTheme);

        // prevent cancel
        ndf.setCancelable(false);

        // report button clicks back
        ndf.setOnDialogButtonClickedListener(new NativeDialogFragment.onDialogButtonClickedListener() {
            public void onDialogButtonClicked(String sender) {

                // kill and null out
                ndf.dismiss();
                // ndf is cleared before the callback is sent, so the page can open a new dialog
                // from within wacChoice1 or wacChoice2.
                ndf = null;

                // if we have a valid option
                if (sender != null) {

                    // if button is 1
                    if (sender.contentEquals("op1")) {
                        // The last slider value is passed with the choice. It is 0 when no slider
                        // was shown or it was never moved.
                        activity.loadUrlToWebview("javascript:wacChoice1(" + currentSliderValue + ");");
                    }

                    // if button is 2
                    if (sender.contentEquals("op2")) {
                        activity.loadUrlToWebview("javascript:wacChoice2(" + currentSliderValue + ");");
                    }
                }
            }
        });

        // report slider changes back
        ndf.setOnDialogSliderListener(new NativeDialogFragment.onDialogSliderListener() {
            public void onDialogSlider(int value) {
                currentSliderValue = value;
                // Every slider move is stored and also sent to the page at once.
                activity.loadUrlToWebview("javascript:wacSliderCallback(" + value + ");");
            }
        });

        // Buttons, icon and slider can only be added once the fragment has built its views, so
        // they are set up in this callback.
        ndf.setOnDialogCreatedListener(new NativeDialogFragment.onDialogCreatedListener() {
            @Override
            public void onDialogCreated() {

                // add our first button
                if (positiveButton != null) {
                    // Tags op1 and op2 are what the click listener maps to wacChoice1 and
                    // wacChoice2.
                    ndf.addButton(positiveButton, button1colorHex, "op1");
                }

                // add our second button
                if (negativeButton != null) {
                    ndf.addButton(negativeButton, button2colorHex, "op2");
                }

                // if we have no buttons, add fail safe
                if ((positiveButton == null) && (negativeButton == null)) {
                    // The fallback Ok uses tag "ok", which matches neither op1 nor op2, so it
                    // closes the dialog without a script callback.
                    ndf.addButton("Ok", null, "ok");
                }

                // add our image
                if ((imgFile != null) && (imgFile.trim().length() > 1)) {
                    // Icon names of one character or fewer are ignored.
                    ndf.setIcon(imgFile);
                }

                // if we have max value as greater than 0
                if (maxValue > 0) {
                    // A slider appears only when maxValue is above 0, using the given range, start
                    // value and orientation.
                    ndf.setSlider(minValue, maxValue, currentValue, maxOrientation);
                }
            }
        });

        // show
        ndf.show(this.activity.getSupportFragmentManager(), "dialogv4");

    }

    /**
     * Defines a scriptable method to show a text input dialog.  The entered text is returned through wacInputReturn.
     * @param message - The message to display.
     * @param title - The title to display.
     * @param obscureText - Defines if we should obscure the text in this input box for passwords or not.
     */
    @JavascriptInterface
    public void inputBox(String message, String title, boolean obscureText) {

        // The EditText is kept in a field so the button and editor-action listeners can read it
        // and hide the keyboard.
        this.inputBoxEditTextHolder = new EditText(this.activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setMessage(message.replace("<br />", "\n"));
        builder.setView(this.inputBoxEditTextHolder);

        // if we have title
        if ((title != null) && (title.length() > 0)) {
            builder.setTitle(title);
        }

        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Only single quotes are escaped here. The text is trimmed, so "
                                // hi " comes back as 'hi'.
                                String safeValue = inputBoxEditTextHolder.getText().toString().trim().replace("'", "\\'");
                                activity.loadUrlToWebview("javascript:wacInputReturn('" + safeValue + "')");
                            }
                        });

                        // hide the keyboard
                        if (inputBoxEditTextHolder != null) {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            // The keyboard is hidden before the dialog is dismissed.
                            imm.hideSoftInputFromWindow(inputBoxEditTextHolder.getWindowToken(), 0);
                        }

                        // dismiss anyway
                        dialog.dismiss();
                    }
                }
        );

        // Cancel sends wacInputReturn(null), so the page can tell cancelling apart from an empty
        // answer.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // return as null
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.loadUrlToWebview("javascript:wacInputReturn(null)");
                    }
                });
            }
        });

        // The Done and Enter keys submit the same way as Ok. The dialog is closed through
        // inputDialogHolder.
        inputBoxEditTextHolder.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView theTextView, int actionId, final KeyEvent event) {

                Log.d("WebAppInterface", "ActionID: " + actionId);

                if (event != null) {
                    Log.d("WebAppInterface", "KeyEvent: " + event.getKeyCode());
                }

                // if we have no key event, check for the done action
                if (event == null) {
                    // Soft keyboards send IME_ACTION_DONE with no KeyEvent, matching the
                    // setImeOptions call below.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.loadUrlToWebview("javascript:wacInputReturn('" + theTextView.getText().toString().trim().replace("'", "\\'") + "')");
                            }
                        });

                        // hide the keyboard
                        if (inputBoxEditTextHolder != null) {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(inputBoxEditTextHolder.getWindowToken(), 0);
                        }

                        // if we have a pending input dialog
                        if (inputDialogHolder != null) {
                            inputDialogHolder.dismiss();
                        }
                        return true;
                    }
                } else {

                    // the event is on the "enter" button
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                        // Hardware or emulated Enter arrives with a KeyEvent instead of an action
                        // id.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.loadUrlToWebview("javascript:wacInputReturn('" + theTextView.getText().toString().trim().replace("'", "\\'") + "')");
                            }
                        });

                        // hide the keyboard
                        if (inputBoxEditTextHolder != null) {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(inputBoxEditTextHolder.getWindowToken(), 0);
                        }

                        // if we have a pending input dialog
                        if (inputDialogHolder != null) {
                            inputDialogHolder.dismiss();
                        }
                        return true;
                    }
                }

                // Any other key or action is left to the default handling.
                return false;
            }
        });

        // Makes the keyboard show a Done action, which the listener above handles.
        inputBoxEditTextHolder.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // if obscure, e.g. password
        if (obscureText == true) {
            // The password transformation hides the typed characters.
            inputBoxEditTextHolder.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            inputBoxEditTextHolder.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        // Kept in a field so the editor-action listener can dismiss it.
        inputDialogHolder = builder.create();

        // not cancelable
        inputDialogHolder.setCancelable(false);
        // Only Ok, Cancel, Done or Enter can close it, so exactly one wacInputReturn call is
        // expected.
        inputDialogHolder.setCanceledOnTouchOutside(false);

        inputDialogHolder.show();
    }

    /**
     * Defines a scriptable method to start a new native list.
     */
    @JavascriptInterface
    public void beginNativeListDump() {
        // Must come before any addNativeListItem call, because those add to this list without a
        // null check. It also starts a new list.
        this.nativeListItems = new ArrayList<NativeListItem>();
    }

    /**
     * Defines a scriptable method to add a native list item.
     */
    @JavascriptInterface
    public void addNativeListItem(String image, String title, String op1, String op1b, String op1c, String op1d, String tag) {

        // null means no image.
        String outputImage = image;

        // if we have an image
        if (outputImage != null) {

            // remote or data urls are used as is
            if (image.startsWith("http") || image.startsWith("data")) {
                // Remote and data URLs are used unchanged.
                outputImage = image;
            } else {  // old filepath
                // Bare paths are resolved under the bundled html5/app/ assets for the image
                // loader.
                outputImage = "assets://html5/app/" + image;
            }
        }

        // if op1b is not null
        if (op1b != null) {
            // Only "<br />" in the second line becomes a newline.
            op1b = op1b.replace("<br />", "\n");
        }

        // make new item
        NativeListItem nli = new NativeListItem(outputImage, title, op1, op1b, op1c, op1d, null, tag);

        // remember as the last item
        this.lastNativeListItem = nli;

        // add to our holder
        this.nativeListItems.add(nli);
    }

    /**
     * Defines a scriptable method to add a native list item with a progress percentage.
     */
    @JavascriptInterface
    public void addNativeListItemV4(String image, String title, String op1, String op1b, String op1c, String op1d, String tag, int percentage) {

        // Same image handling as addNativeListItem.
        String outputImage = image;

        // if we have an image
        if (outputImage != null) {

            // remote or data urls are used as is
            if (image.startsWith("http") || image.startsWith("data")) {
                // Remote and data URLs are used unchanged.
                outputImage = image;
            } else {  // old filepath
                // Bare paths are resolved under the bundled html5/app/ assets.
                outputImage = "assets://html5/app/" + image;
            }
        }

        // if op1b is not null
        if (op1b != null) {
            // Same line-break handling as addNativeListItem.
            op1b = op1b.replace("<br />", "\n");
        }

        // make new item
        NativeListItem nli = new NativeListItem(outputImage, title, op1, op1b, op1c, op1d, null, tag);

        // set our progress
        nli.setProgressPercent(percentage);

        // remember as the last item
        this.lastNativeListItem = nli;

        // add to our holder
        this.nativeListItems.add(nli);
    }

    /**
     * Defines a scriptable method to add an overflow item to the last native list item.
     */
    @JavascriptInterface
    public void addOverflowToLastListItem(String title, String description, String tag, String icon) {

        // if we have no item
        if (lastNativeListItem == null) {
            // Without a previous item, the overflow entry is dropped.
            return;
        }

        // handle
        String outputImage;

        // if we have an image
        if (icon != null) {

            // remote or data urls are used as is
            if (icon.startsWith("http") || icon.startsWith("data")) {
                // Remote and data URLs are used unchanged.
                outputImage = icon;
            } else {  // old filepath
                // Bare paths are resolved under the bundled html5/app/ assets.
                outputImage = "assets://html5/app/" + icon;
            }
        } else {
            // No icon.
            outputImage = null;
        }

        NativeListItemOverflow nlio = new NativeListItemOverflow(title, description, tag, outputImage);
        // Always attaches to the most recently added item, so overflow calls must come right after
        // their item.
        lastNativeListItem.addOverflowItem(nlio);
    }

    /**
     * Defines a scriptable method to show the native list view.
     * @param title - The Title to Display.
     * @param cancelBtn - The text for dismissing.
     */
    @JavascriptInterface
    public void showNativeList(String title, String cancelBtn) {
        // The dialog follows the dark-theme flag and the current appTheme.
        NativeListDialog nd = NativeListDialog.newInstance(title, cancelBtn, this.activity.getThemeDark(), this.appTheme, false);
        // The list built since beginNativeListDump is handed over as is.
        nd.setList(this.nativeListItems);
        nd.setOnDialogOptionSelectedListener(new NativeListDialog.onDialogOptionSelectedListener() {
            @Override
            public void onDialogOptionSelected(NativeListItem sender) {

                // A null sender means the list was dismissed, which is reported as -1.
                if (sender == null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.loadUrlToWebview("javascript:wacListCallback(-1);");
                        }
                    });
                } else { // we have a return

                    // The tag is inserted without quotes, so it must be a script expression such
                    // as a number: "3" becomes wacListCallback(3).
                    final String selectedTag = sender.getTag();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.loadUrlToWebview("javascript:wacListCallback(" + selectedTag + ");");
                        }
                    });
                }
            }
        });

        // show as dialog frag
        nd.show(this.activity.getSupportFragmentManager(), "dialog");

    }

    /**
     * Defines a scriptable method to show the splash overlay.
     */
    @JavascriptInterface
    public void showSplash(String message) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // In toolbar mode the action bar is hidden while the splash shows, and clearSplash
                // shows it again.
                if (activity.getString(R.string.use_toolbar).contentEquals("1")) {
                    ActionBar actionBar = activity.getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.hide();
                    }
                }

                activity.showSplash(message);
            }
        });
    }

    /**
     * Defines a scriptable method to clear the splash overlay.
     */
    @JavascriptInterface
    public void clearSplash() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Undoes the hide from showSplash.
                if (activity.getString(R.string.use_toolbar).contentEquals("1")) {
                    ActionBar actionBar = activity.getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.show();
                    }
                }

                activity.clearSplash();
            }
        });
    }

    /**
     * Defines a scriptable method to set the category text.
     * @param title - The text to show.
     * @param icon - The icon to show.
     */
    @JavascriptInterface
    public void setCategoryText(String title, String icon) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shown through the activity on the UI thread.
                activity.setCategoryText(title, icon);
            }
        });
    }

    /**
     * Defines a scriptable method to update the slider text of the native dialog.
     * @param buffer - The slider text.
     */
    @JavascriptInterface
    public void setDialogSliderText(String buffer) {

        // Ignored when there is no text or no open V4 dialog.
        if ((buffer == null) || (ndf == null)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    // ndf may have been cleared by a button click before this task runs, and the
                    // failure is then only tracked.
                    ndf.updateSliderText(buffer);
                } catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        trackEvent("Android WAC Error", "setDialogSliderText", ex.getMessage(), false);
                    }
                }
            }
        });
    }

    /**
     * Defines a scriptable method to set the premium text.
     * @param text - The text to show.
     */
    @JavascriptInterface
    public void setPremiumText(String text) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shown through the activity on the UI thread.
                activity.setPremiumText(text);
            }
        });
    }

    /**
     * Defines a scriptable method to handle adding a navbar item.
     * @param text - The text to display.
     * @param icon - The icon to display.
     * @param color - The color of the item.
     * @param nameTag - The tag to include if click is called.
     */
    @JavascriptInterface
    public void addNavbarItem(String text, String icon, String color, String nameTag) {
        // Without an isAdSpot argument the item is a normal entry.
        addNavbarItem(text, icon, color, nameTag, false);
    }

    /**
     * Defines a scriptable method to handle adding a navbar item.
     * @param text - The text to display.
     * @param icon - The icon to display.
     * @param color - The color of the item.
     * @param nameTag - The tag to include if click is called.
     * @param isAdSpot - Is this a ad spot.
     */
    @JavascriptInterface
    public void addNavbarItem(final String text, final String icon, final String color, final String nameTag, final boolean isAdSpot) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Items are added on the UI thread in call order.
                activity.addNavbarItem(text, icon, color, nameTag, isAdSpot);
            }
        });
    }

    /**
     * Defines a scriptable method to clear the navbar.
     */
    @JavascriptInterface
    public void clearNavbar() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removes all navbar items.
                activity.resetNavbar();
            }
        });
    }

    /**
     * Defines a scriptable method to show the fanmail history.
     */
    @JavascriptInterface
    public void showFanmail() {
        // Uses the app name as the fanmail label.
        FanmailHelper.PresentFanmail(this.activity, this.activity.getString(R.string.app_name));
    }

    // ---------------- HANDLE CLOUD FILES -----------------------

    /**
     * Defines a scriptable method to get the file listing as a "|" separated string.  Cloud listings are returned through handleCompleteFileListingBack.
     */
    @JavascriptInterface
    public String getFileListing(String savePath) {

        // set return as empty
        String returnString = "";

        // if we are local
        if ((savePath == null) || (savePath.trim().length() == 0)) {

            // if we have no app folder
            File[] saveFiles = appFolder.listFiles();
            // listFiles returns null when appFolder does not exist or cannot be read.
            if (saveFiles == null) {
                return "";
            }

            // if list by time
            if (this.activity.getString(R.string.file_listing_order).contentEquals("1")) {

                // sort by time
                Arrays.sort(saveFiles, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        // With file_listing_order "1", files are sorted newest first by
                        // last-modified time. Otherwise the order is whatever listFiles returned.
                        return Long.valueOf(rhs.lastModified()).compareTo(lhs.lastModified());
                    }
                });
            }

            // run through each item
            for (int i = 0; i < saveFiles.length; i++) {

                // set as filename
                if (returnString.length() == 0) {
                    // Names are joined with "|", for example "a.txt|b.txt". Subfolders and
                    // tmpexport.tmp appear too.
                    returnString = saveFiles[i].getName();
                } else { // add on
                    returnString = returnString + "|" + saveFiles[i].getName();
                }
            }

            // Local listings are returned directly to the caller.
            return returnString;
        }

        // if we are logged into our cloud
        if ((this.accountHelper != null) && (this.accountHelper.getIsAccountLoggedIn() == true)) {

            // Cloud listings arrive asynchronously through handleCompleteFileListingBack. This
            // method itself returns "" for them.
            this.accountHelper.getCloudFileListing(new ApeAppsAccountHelper.onCloudRequestCompleteListener() {
                @Override
                public void onCloudRequestComplete(ApeAppsAccountHelper.CloudResult result) {

                    // if we got nothing, or the request failed
                    if (result == null || !result.cloudSuccess()) {

                        // A failed or missing result sends an empty listing.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.loadUrlToWebview("javascript:handleCompleteFileListingBack('');");
                            }
                        });
                    } else {

                        // debug
                        Log.d("Web App Core", "raw result" + result.getRawResult());
                        Log.d("Web App Core", "raw result" + result.getResultDecoded());
                        Log.d("Web App Core", "raw result" + result.cloudSuccess());

                        // get the file list as an array
                        String[] fileListingArray = result.getResultAsStringArray();

                        // debug
                        Log.d("Web App Core", "raw result" + fileListingArray.length);
                        Log.d("Web App Core", "raw result" + fileListingArray.toString());

                        // count of added names
                        int namesAdded = 0;

                        // create a string builder
                        StringBuilder sb = new StringBuilder();

                        // go through the string array and build a string
                        for (String file : fileListingArray) {

                            // Same "|" joining as the local listing. The string is inserted
                            // between single quotes without escaping.
                            if (namesAdded > 0) {
                                sb.append("|");
                            }
                            sb.append(file);
                            namesAdded++;
                        }

                        final String returnString = sb.toString();
                        Log.d("Web App Core", "Returning: " + returnString);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Sent on the UI thread after the request completes.
                                activity.loadUrlToWebview("javascript:handleCompleteFileListingBack('" + returnString + "');");
                            }
                        });

                    }
                }
            }, savePath);
        }

        // send back
        return "";
    }

    // ---------------- HANDLE CHAT METHODS -----------------------

    /**
     * Loads the chat if the account is logged in and not blacklisted.
     * @param channel - The channel to load
     * @param nameHandle - The handle for this client to show on the chat.
     * @param clearChat - Passed through to the activity.
     */
    @JavascriptInterface
    public void loadChat(final String channel, final String nameHandle, final boolean clearChat) {

        // are we setup?
        if ((this.accountHelper == null) || (this.accountHelper.getIsAccountLoggedIn() == false)) {
            // Chat needs a logged-in account.
            return;
        }

        // if the account is blacklisted
        if (this.accountHelper.getAccountBlacklisted() == true) {
            // Blacklisted accounts cannot load chat, and the page gets no callback.
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread.
                activity.loadChat(channel, nameHandle, clearChat);
            }
        });
    }

    /**
     * Closes the chat if it is open.
     */
    @JavascriptInterface
    public void closeChat() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread.
                activity.closeChat();
            }
        });
    }

    /**
     * Sends a chat message.
     * @param message - The message to send.
     */
    @JavascriptInterface
    public void sendChatMessage(String message) {
        // Passed to the activity on the calling thread.
        activity.sendChatMessage(message);
    }

    /**
     * Defines a scriptable method to report if the chat is open.
     * @return True if the chat is open.
     */
    @JavascriptInterface
    public boolean isChatOpen() {

        // Errors from the activity count as closed.
        boolean isOpen = false;

        try {
            isOpen = activity.isChatOpen();
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                this.trackEvent("Android WAC Error", "isChatOpen", ex.getMessage(), false);
            }
        }

        // get our result
        return isOpen;
    }

    // ----------------------- TCP SOCKETS --------------------------------

    /**
     * Defines a scriptable method to create a new TCP socket server.  The id is returned through wacTcpSocketCreated.
     * @param port - The port to listen on.
     */
    @JavascriptInterface
    public void createTcpSocket(int port) {

        // try to make our new server
        final TCPServer tcps = new TCPServer(port);

        // if the socket is good
        if (!tcps.getBadSocket()) {

            // increment ID
            final int newId = ++tcpIdCurrent;
            // Client and server sockets share one id counter, so an id names exactly one socket
            // across both maps. The first socket gets 1. Each server runs on its own new
            // single-thread executor, since its run() blocks for the server's life and would
            // otherwise hold up other tasks.
            tcps.setTcpServerId(newId);

            // add to our array
            this.socketServerMap.put(newId, tcps);

            // run the server
            new ServerRunner().executeOnExecutor(java.util.concurrent.Executors.newSingleThreadExecutor(), tcps);

            // confirm back
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A socket that failed to open produces no callback at all, so the page has to
                    // time out on its own.
                    activity.loadUrlToWebview("javascript:wacTcpSocketCreated(" + newId + ");");
                }
            });
        }
    }

    /**
     * Defines a scriptable method to connect to a TCP socket server.
     * @param address - The address to connect to.
     * @param port - The port to connect to.
     * @param callbackId - The JS callback id.
     */
    @JavascriptInterface
    public void connectToTcpServer(String address, int port, int callbackId) {

        // Connecting happens inside the TCPClient constructor on the calling script thread.
        Log.d("WACNetwork", "Connecting to: " + address);

        // make our client
        final TCPClient tcpClient = new TCPClient(address, port);

        Log.d("WACNetwork", "are we freezing here?!?");
        // if we are successful
        if (!tcpClient.getBadSocket()) {

            // increment id and assign
            final int newId = ++tcpIdCurrent;
            // The id comes from the same counter as servers, so sendTcpSocketMessage and
            // closeTcpSocket can find it in either map.
            tcpClient.setTcpServerId(newId);

            // add to our client sockets
            this.socketClientMap.put(newId, tcpClient);

            // pass received messages to the script
            tcpClient.setMessageRecievedListener(new TCPClient.OnMessageReceived() {
                @Override
                public void messageReceived(int socketId, String message, String originalHost) {

                    // The message and host are both escaped with toJsStringContent so they can go
                    // between single quotes.
                    final String executeString = "javascript:wacRecieveSocketMessage(" + socketId + ",'" + toJsStringContent(message) + "','" + toJsStringContent(originalHost) + "');";

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.loadUrlToWebview(executeString);
                        }
                    });
                }
            });

            // start the thread for writing and reading from socket
            Log.d("WACNetwork", "starting socket");
            // The socket's reading and writing run on their own thread.
            new TCPServer.SocketThread(tcpClient).start();
            Log.d("WACNetwork", "socket connected!!");

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // callbackId is returned with the new socket id, so the page can match it to
                    // this connect request.
                    activity.loadUrlToWebview("javascript:wacTcpSocketConnected(" + newId + ","+callbackId+");");
                }
            });
        } else {
            // A failed connect sends nothing, so the callback for callbackId never fires.
            Log.d("WACNetwork", "bad socket!");
        }
    }

    /**
     * Runs a socket server in the background and passes its messages to the script.
     */
    private class ServerRunner extends AsyncTask<TCPServer, String, TCPServer> {

        /** Our server. */
        private TCPServer workingServer;

        /**
         * Runs the server.
         * @param tcpServers - The server to run.
         * @return The server we ran.
         */
        @Override
        protected TCPServer doInBackground(TCPServer... tcpServers) {

            // grab our server
            workingServer = tcpServers[0];

            // set our server event
            workingServer .setMessageRecievedListener(new TCPServer.OnMessageReceived() {
                @Override
                public void messageReceived(String message, String originalHost) {
                    // Messages arrive on the server's own thread. publishProgress passes {message,
                    // host} to onProgressUpdate on the UI thread.
                    publishProgress(new String[]{message, originalHost});
                }
            });

            // run the server instance
            workingServer.run();

            // return public instance
            return workingServer;
        }

        /**
         * Called when we receive a message on the socket server.
         **/
        @Override
        protected void onProgressUpdate(final String... values) {
            // onProgressUpdate already runs on the UI thread, so the runOnUiThread below runs its
            // task immediately.
            super.onProgressUpdate(values);

            activity.runOnUiThread(new Runnable() {
                public void run() {

                    // parse message
                    String safeValue = toJsStringContent(values[0]);

                    // get the origin!
                    String origin = toJsStringContent(values[1]);

                    // raise
                    String executeString = "javascript:wacRecieveSocketMessage(" + workingServer.getTcpServerId() + ",'" + safeValue + "','" + origin + "');";
                    // The server's id tells the page which socket the message came from.
                    activity.loadUrlToWebview(executeString);
                }
            });
        }
    }

    /**
     * Defines a scriptable method to send a message to a TCP socket.
     * @param socketId - The valid socket to send to.
     * @param message - The message to send.
     * @param originalHost - The original host of this message. Optional.
     */
    @JavascriptInterface
    public void sendTcpSocketMessage(int socketId, String message, String originalHost) {

        // if we have a client instance
        if (this.socketClientMap.containsKey(socketId)) {
            // Client ids are checked first. The socket spaces do not overlap because both draw
            // from tcpIdCurrent.
            TCPClient theClient = this.socketClientMap.get(socketId);
            theClient.sendMessage(message);
        } else if (this.socketServerMap.containsKey(socketId)) {
            TCPServer theServer = this.socketServerMap.get(socketId);
            // A server sends the message to its clients, labelled "server" and passing the
            // optional original host on.
            theServer.broadcastMessage(message, "server", originalHost);
        }
    }

    /**
     * Closes a server or client socket and removes it from its map.
     * @param socketId - The socket id to close.
     */
    @JavascriptInterface
    public void closeTcpSocket(int socketId) {

        // if we have a client instance
        if (this.socketClientMap.containsKey(socketId)) {
            // The client is disconnected and its map entry removed, so later sends to this id do
            // nothing.
            TCPClient theClient = this.socketClientMap.get(socketId);
            theClient.disconnect();
            this.socketClientMap.remove(socketId); // remove
        } else if (this.socketServerMap.containsKey(socketId)) {
            // The server is closed the same way, after which its id is unknown to both maps.
            TCPServer theServer = this.socketServerMap.get(socketId);
            theServer.disconnect();
            this.socketServerMap.remove(socketId); // remove
        }
    }

    /**
     * Defines a scriptable method to get the local ip address.
     */
    @JavascriptInterface
    public String getLocalIp() {
        // Supplied by LANPortScanner.
        return LANPortScanner.getLocalIpAddress();
    }

    /**
     * Defines a scriptable method to scan the local network for a port.  Completion is reported through wacAllPortsScanDone.
     * @param port - The port to scan for.
     */
    @JavascriptInterface
    public void scanLanForPorts(int port) {
        // Results are stored in allPorts and announced through wacAllPortsScanDone(), and the page
        // fetches them with returnAllPorts.
        new LANPortScanner(port, 7000, new LANPortScanner.OnScanCompleteListener() {
            @Override
            public void scanComplete(ArrayList<String> list) {

                // build a JSON array of the found hosts
                String json = "[";
                // Hosts a and b give ["a","b"], and no hosts gives []. Host strings are wrapped in
                // quotes without escaping.
                int count = 0;
                for (String host : list) {
                    if (count > 0) {
                        json = json + ",";
                    }
                    count++;
                    json = json + "\"" + host + "\"";
                }
                // The JSON is stored before the page is told, so returnAllPorts already holds it
                // when wacAllPortsScanDone runs.
                allPorts = json + "]";
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.loadUrlToWebview("javascript:wacAllPortsScanDone();");
                    }
                });
            }
        });
    }

    /**
     * Defines a scriptable method to return the result of the last port scan.
     */
    @JavascriptInterface
    public String returnAllPorts() {
        // null until the first scan completes, then the most recent scan.
        return allPorts;
    }

    // -------------------- ACCELEROMETER API methods ------------------------

    /**
     * Defines a scriptable method to listen for shakes.
     * @param shouldReport - Bool of if we should report or not.
     * @param sensitivity - Threshold the shake value must exceed.
     */
    @JavascriptInterface
    public void setSensorActivation(boolean shouldReport, int sensitivity) {

        // apply data
        this.reportingShake = shouldReport;
        // Shakes are compared with the rounded strength computed in mSensorListener, so
        // sensitivity is in the same tenths-scaled units.
        this.shakeSensitivity = sensitivity;

    }

    /** The listener we attach our sensor to, for reporting. */
    private final SensorEventListener mSensorListener = new SensorEventListener() {

        /**
         * Called each time the sensor changes.
         * @param se - The sensor event object with all the data.
         */
        @Override
        public void onSensorChanged(SensorEvent se) {
            // Values are accelerometer readings in m/s² along the device axes.
            float x = se.values[0];
            float y = se.values[1];
            float z = se.values[2];

            // remove gravity from z
            if (z > SensorManager.GRAVITY_EARTH) {
                // Gravity is subtracted only past its full value: a z of 10.3 becomes about 0.49,
                // while 9.5 stays 9.5.
                z = z - SensorManager.GRAVITY_EARTH;
            }

            if (z < -SensorManager.GRAVITY_EARTH) {
                z = z + SensorManager.GRAVITY_EARTH;
            }

            // change since last event
            float xchange = Math.abs(lastShakeX - x);
            // Each axis change is measured against the previous event, whether or not reporting is
            // on.
            float ychange = Math.abs(lastShakeY - y);
            float zchange = Math.abs(lastShakeZ - z);

            // rounded shake strength, scaled down by ten
            float varianceFactor = xchange + ychange + zchange;
            float roundAnswer = Math.round(varianceFactor);
            // Changes of 4.2, 3.1 and 8.6 add to 15.9, which rounds to 16, then 1.6 rounds to 2. A
            // report needs more than shakeSensitivity: with the default 3, the rounded sum must
            // reach 35, since 3.5 rounds to 4.
            float shakeStrength = Math.round(roundAnswer * 0.1);

            // reset values
            lastShakeX = x;
            // Stored before the reporting check, so the baseline is always the newest reading.
            lastShakeY = y;
            lastShakeZ = z;

            // if not reporting
            if (reportingShake == false) {
                // While reporting is off the method returns after updating the baseline.
                return;
            }

            if (shakeStrength > shakeSensitivity) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The callback name is sakeEventCallback, and the page must define a
                        // function with exactly that name.
                        activity.loadUrlToWebview("javascript:sakeEventCallback();");
                    }
                });
            }
        }

        /**
         * Called when the sensor accuracy changes.  We are not listening to any of these changes.
         * @param sensor - Object reference to the sensor.
         * @param accuracy - The accuracy of the sensor results.
         */
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    };

    // ------------------------------------- TTS METHODS --------------------------------------- //

    /**
     * Defines a callback for when the TTS engine is initialized.
     * @param status - The status of the TTS engine.
     */
    @Override
    public void onInit(int status) {

        // if we got a good tts instance
        if (mTts != null) {

            // set for events
            mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                // The listener is attached whatever init status came back. Nothing happens at the
                // start of an utterance.
                @Override
                public void onStart(String utteranceId) {  }

                @Override
                public void onDone(String utteranceId) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The utterance id is the spoken text in doTTS, so it is escaped with
                            // escapeJsString before going into the literal.
                            activity.loadUrlToWebview("javascript:wacOnTtsDone('" + WebAppActivity.escapeJsString(utteranceId) + "');");
                        }
                    });
                }

                @Override
                public void onError(String utteranceId) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Errors report through the same wacOnTtsDone call, so the page sees
                            // the same ending whether speech finished or failed.
                            activity.loadUrlToWebview("javascript:wacOnTtsDone('" + WebAppActivity.escapeJsString(utteranceId) + "');");
                        }
                    });
                }
            });
        }
    }

    /**
     * Defines a scriptable method to speak text.
     * @param entryId - The text to speak, also used as our utteranceId value.
     */
    @JavascriptInterface
    public void doTTS(String entryId) {

        try {
            // The text is also the utterance id, so wacOnTtsDone receives the spoken text back.
            // QUEUE_FLUSH cuts off anything still speaking. Any failure, including calling before
            // the engine is ready, is swallowed.
            mTts.speak(entryId, TextToSpeech.QUEUE_FLUSH, null, entryId);
        } catch (Exception ex) {

        }
    }

    // -------------------- END TTS -------------- //

    // --------------- START LOCATION SERVICES HANDLERS --------- //

    /**
     * Defines a scriptable method to get the phone's last known location.
     */
    @JavascriptInterface
    public void getCurrentLocation() {

        // if we do not have our object, make
        this.setUpLocationClient();

        // for Marshmallow+ we need to check the permission!
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before API 23, location permission is granted at install time.
            this.grabLastLocation();
        } else {  // check permission

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Coarse location is enough to ask for the last known location.
                this.grabLastLocation();
                return;
            }

            // request the location permissions
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
        }
    }

    /**
     * Defines a scriptable method to stop listening for location updates
     */
    @JavascriptInterface
    public void stopLocationListening() {

        // if we are not listening, skip
        if (!this.mRequestingLocationUpdates) {
            // Nothing to stop when not listening.
            return;
        }

        // reset listen
        this.mRequestingLocationUpdates = false;

        // stop listening for location changes
        this.mFusedLocationClient.removeLocationUpdates(this.mLocationCallback);
    }
    /**
     * Defines a scriptable method to start listening for location updates
     */
    @JavascriptInterface
    public void listenForLocation() {

        // if we do not have our object, make
        this.setUpLocationClient();

        // for Marshmallow+ we need to check the permission!
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before API 23 no runtime check is needed.
            this.startLocationListening();
        } else {  // check permission

            // if we have permission
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Coarse permission is enough to start. The request itself asks for high accuracy.
                this.startLocationListening();
                return;
            }

            // request the location permissions
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION_LISTENING);
        }
    }

    /**
     * Creates the fused location client if needed.
     */
    private void setUpLocationClient() {

        // if we do have a valid object
        if (mFusedLocationClient != null)  {
            // One client is kept and reused for both one-shot and continuous requests.
            return;
        }

        // make the client
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this.activity);
    }

    /**
     * Helper method to start listening for location updates every second.
     */
    private void startLocationListening() {

        // The flag is set before requesting, so onResume will request again even if this attempt
        // throws SecurityException.
        try {

            // mark as listening
            this.mRequestingLocationUpdates = true;

            // start listening for location changes
            LocationRequest locationRequest;
            locationRequest = new LocationRequest();
            // Updates every second, and at most once a second, at high accuracy. Each delivered
            // fix becomes a recieveIntervalLocationData call.
            locationRequest.setInterval(1000);
            locationRequest.setFastestInterval(1000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // start listening for location changes
            this.mFusedLocationClient.requestLocationUpdates(locationRequest, this.mLocationCallback, null);

        } catch (SecurityException unlikely) {
            // Thrown when the location permission has been revoked. It is tracked and otherwise
            // ignored.
            if (unlikely.getMessage() != null) {
                this.trackEvent("Android WAC Error", "startLocationListening", unlikely.getMessage(), false);
            }
        }
    }

    /**
     * Gets the last known location and passes it to the script.
     */
    private void grabLastLocation() {

        // try the grab
        try {
            // Returns the cached last fix and does not start a new one. The success listener is
            // tied to the activity's lifecycle.
            this.mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this.activity, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {

                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                // Sent in the same order as the interval updates: latitude,
                                // longitude, altitude, bearing, speed.
                                final double lat = location.getLatitude();
                                final double lon = location.getLongitude();
                                final double alt = location.getAltitude();
                                final double deg = location.getBearing();
                                final double mps = location.getSpeed();

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.loadUrlToWebview("javascript:recieveLocationData(" + lat + "," + lon + "," + alt + "," + deg + "," + mps + ");");
                                    }
                                });
                            } else {  // we did not receive a location, ask the script to try again

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // No cached fix exists yet, so the page is asked to try
                                        // again, for example after listening has produced one.
                                        activity.loadUrlToWebview("javascript:tryLocationOneMoreTime();");
                                    }
                                });
                            }
                        }
                    });
        } catch (SecurityException ex) {
            if (ex.getMessage() != null) {
                this.trackEvent("Android WAC Error", "grabLastLocation", ex.getMessage(), false);
            }
        }
    }

    // ----------------- END LOCATION SERVICES --------- //

    // ------------------- VIBRATION METHODS ----------------------------

    /**
     * Defines a scriptable method to vibrate the phone.
     * @param millisecondCount - The time to vibrate in milliseconds, 0 repeats a pattern until stopped.
     */
    @JavascriptInterface
    public void vibratePhone(int millisecondCount) {

        try {
            // The service is fetched on every call and kept for stopVibration and onDestroy.
            this.vibrator = (Vibrator) this.activity.getSystemService(Context.VIBRATOR_SERVICE);

            // repeating pattern
            if (millisecondCount == 0) {
                // The pattern waits 0, vibrates 100 ms, waits 0, and repeats from index 0, giving
                // continuous vibration until stopVibration or onDestroy cancels it.
                this.vibrator.vibrate(new long[]{0, 100, 0}, 0);
            } else {
                // Vibrates once for the given milliseconds. Any failure, such as a missing
                // vibrator, is swallowed.
                this.vibrator.vibrate(millisecondCount);
            }

        } catch (Exception ex) {

        }

    }

    /**
     * Defines a scriptable method to stop the vibration of the phone.
     */
    @JavascriptInterface
    public void stopVibration() {

        try {
            // Before the first vibratePhone call, vibrator is null and the failure is swallowed.
            this.vibrator.cancel();
        } catch (Exception ex) {

        }

    }

    // -------------------- END VIBRATION METHODS ------------------------


    // ------------------------- CAMERA / FLASH METHODS -------------------

    /**
     * Defines a scriptable method to report if the flash is supported.
     */
    @JavascriptInterface
    public boolean isFlashSupported() {

        // return false if the camera has failed
        if (this.cameraHasFailed) {
            // Once a camera error has happened, the flash counts as unsupported for the rest of
            // the session.
            return false;
        }

        // only for M+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // setTorchMode needs API 23, and devices without a flash feature report false.
            return false;
        }

        // only if having the feature
        return this.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Defines a scriptable method to report if the flash is on.
     */
    @JavascriptInterface
    public boolean isFlashOn() {
        // Only reflects calls made through setFlash. A torch switched by another app is not seen.
        return this.torchOn;
    }

    /**
     * Defines a scriptable method to turn the flash on or off.
     */
    @JavascriptInterface
    public void setFlash (boolean flash) {

        // skip if the camera has failed
        if (this.cameraHasFailed) {
            // After a failure, every later call does nothing.
            return;
        }

        // only for M+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // setTorchMode needs API 23.
            return;
        }

        // if we do not already have a object
        if (this.mCameraManager == null) {
            // The manager and camera id are looked up once and cached.
            this.mCameraManager = (CameraManager) this.activity.getSystemService(Context.CAMERA_SERVICE);
            try {
                // The first camera id in the list is used, on the assumption that it has the
                // flash.
                this.mCameraId = this.mCameraManager.getCameraIdList()[0];
            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    this.trackEvent("Android WAC Error", "setFlash", ex.getMessage(), false);
                }

                // mark as failed
                this.cameraHasFailed = true;
                // A failed lookup marks the camera as failed. The try below then fails on the null
                // manager and ends in the same failed state.
                this.mCameraManager = null;
                this.torchOn = false;
            }
        }

        try {

            // turn on if off
            if ((flash) && (!this.torchOn)) {
                // Only changes state when the request differs from torchOn, so repeated calls do
                // not reach the camera service.
                this.mCameraManager.setTorchMode(this.mCameraId, true);
                this.torchOn = true;
            }

            // turn off if on
            if ((!flash) && (this.torchOn)) {
                // Turning off is likewise skipped when the torch is already off.
                this.mCameraManager.setTorchMode(this.mCameraId, false);
                this.torchOn = false;
            }

        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                this.trackEvent("Android WAC Error", "setFlash B", ex.getMessage(), false);
            }

            // mark as failed
            this.cameraHasFailed = true;
            // Any torch error disables the flash for the session and resets torchOn.
            this.mCameraManager = null;
            this.torchOn = false;
        }
    }

    // -----------------END FLASH -------------------------------------

    /**
     * Defines a scriptable method to close the app.  Finishes again after a delay if the activity did not resume.
     */
    @JavascriptInterface
    public void doFinish() {

        // Runs on the UI thread. The focus log only helps tell whether the activity was still in
        // front.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(activity.getString(R.string.app_name), "interface: doFinish()");
                if (activity.hasWindowFocus() == true) {
                    Log.d(activity.getString(R.string.app_name), "yes focus)");
                } else {
                    Log.d(activity.getString(R.string.app_name), "no focus");
                }
                // finish is called at once, and again after 4000 ms if the activity reports it did
                // not resume, as a second attempt.
                activity.finish();
                new Handler().postDelayed(
                    new Runnable() {
                    @Override
                    public void run() {

                        // if we are still here
                        if ((activity != null) && (!activity.getDidResume())) {
                            // getDidResume() guards against finishing an activity that has come
                            // back to the front in the meantime.
                            activity.finish();
                        }}
                    }, 4000
                );
            }
        });
    }

    // ---------------------- AD FUNCTIONS ----------------------------

    /**
     * Defines a scriptable method to show an interstitial under the right conditions.
     */
    @JavascriptInterface
    public void popInterstitial(final boolean canShowAnyway) {

        // Logged with the app name tag.
        Log.d(this.activity.getString(R.string.app_name), "interface: popInterstitial()");

        // if we are premium
        if (canShowAnyway == false) {

            // Premium installs skip the ad unless canShowAnyway is set.
            if (getIsPremium() == true) {
                return;
            }
        }

        // if we are on platform 2
        if (this.apeAppsPromotion.getPlatform().contentEquals("2") == true) {

            // if we have no ads there
            if (this.activity.getNoAdsOnGplay() == true) {
                // On current platform "2", getNoAdsOnGplay can turn interstitials off for
                // everyone.
                return;
            }
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {

                // ih may have been replaced or left null through setAdHelpers.
                if (ih == null)
                    return;

                // no message
                ih.setShowNoMessages(false);

                // show
                if (activity.getIsTvDevice()) {
                    // TV devices use the helper's TV variant.
                    ih.showTvInterstitial();
                } else {
                    ih.showInterstitial();
                }
            }
        });
    }

    /**
     * Defines a scriptable method to report if a rewarded video is ready.
     */
    @JavascriptInterface
    public boolean isRewardedReady() {
        // True after the ad loaded, and false again after each close.
        return rewardReady;
    }

    /**
     * Defines a scriptable method to show a rewarded video.
     */
    @JavascriptInterface
    public void showRewardedVideo() {
        // Cleared before showing, so only reward callbacks from this showing count.
        rewardWatched = false;

        // if we have no rewarded ad
        if (mAd == null) {
            // No rewarded ad was created, because of TV or admob_rewarded "0".
            showToast("No video available.", null, null);
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // isLoaded is checked on the UI thread together with show. A load still in
                // progress gets the same toast.
                if (!mAd.isLoaded()) {
                    showToast("No video available.", null, null);
                    return;
                }
                // The result is reported when the ad closes, through sendRewardDone.
                mAd.show();
            }
        });
    }

    /**
     * Reports the reward result to the script and loads the next rewarded video.
     */
    private void sendRewardDone() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // true only if onRewarded or onRewardedVideoCompleted fired during this showing.
                if (rewardWatched) {
                    activity.loadUrlToWebview("javascript:wacRewardDone(true);");
                } else {
                    activity.loadUrlToWebview("javascript:wacRewardDone(false);");
                }
                rewardWatched = false;
                // Both flags reset, so isRewardedReady is false until the next load finishes.
                rewardReady = false;

                // load the next one
                String ad_reward = activity.getString(R.string.admob_rewarded);
                if (!ad_reward.contentEquals("0")) {
                    // The next video is requested under the same admob_rewarded id.
                    mAd.loadAd(ad_reward, new AdRequest.Builder().build());
                }
            }
        });
    }

    // ---------------------- RAW PRINTERS ----------------------------

    /**
     * Function to determine if we support any raw printers or not.
     * @return Do we support any raw printers.
      */
    @JavascriptInterface
    public boolean supportsRawPrinting() {

        // if we do not have the shared resource helper
        if (this.aalsrh == null) {
            // Without the launcher share helper there are no raw printers.
            return false;
        }

        boolean wasFound = false;

        // go through our found shares
        ArrayList<AALSharedResHelper.LauncherSharedResource> foundShares = aalsrh.getFoundShares();
        for (int i = 0; i < foundShares.size(); i = i + 1) {

            AALSharedResHelper.LauncherSharedResource shared = foundShares.get(i);

            // did we find a raw printer
            if (shared.getHasRawPrinter() == true) {
                wasFound = true;
                break;
            }
        }

        // True if any found share has a raw printer.
        return wasFound;
    }

    /**
     * Returns the config of the first raw printer found.
     * @return The encoded printer configuration base 64 string
     */
    @JavascriptInterface
    public String getEncodedPrinterConfig()
    {

        // if we do not have the shared resource helper
        if (this.aalsrh == null) {
            // Same lookup as supportsRawPrinting, returning the first printer's configuration.
            return null;
        }

        // go through our found shares
        ArrayList<AALSharedResHelper.LauncherSharedResource> foundShares = aalsrh.getFoundShares();
        for (int i = 0; i < foundShares.size(); i = i + 1) {

            AALSharedResHelper.LauncherSharedResource shared = foundShares.get(i);

            // did we find a raw printer
            if (shared.getHasRawPrinter() == true) {
                return shared.getRawPrinterConfigBase64();
            }
        }

        // No share has a raw printer.
        return null;
    }

    /**
     * Prints raw to a shared printer, letting the user pick one if needed.  Falls back to script printing if no shared printer exists.
     */
    @JavascriptInterface
    public void printRaw(final String encodedPrintChannels, boolean hasSystemPrinting, final String textLabel, final String textBase64) {

        // do we have raw printers
        if (this.supportsRawPrinting() && this.aalsrh != null) {

            // get our shares
            final ArrayList<AALSharedResHelper.LauncherSharedResource> foundShares = aalsrh.getFoundShares();

            // if we have none
            if (foundShares.size() == 0 ) {

                // send back text for system printing
                if (textLabel != null && textBase64 != null) {
                    // Falls back to script printing only when both label and base64 text are
                    // present.
                    this.sendRawTextPrintToScript(textLabel, textBase64);
                }

                return;
            }

            // if we have one, but not system
            if (foundShares.size() == 1 && hasSystemPrinting == false) {

                // With exactly one share and no system printing, output goes straight to that
                // share's host, with no picker.
                this.aalsrh.printRaw(foundShares.get(0).getHostAddress(), encodedPrintChannels);

                return;
            }

            // Otherwise a picker is built with one entry per raw printer, plus an optional system
            // entry.
            ArrayList<NativeListItem> nliArray = new ArrayList<NativeListItem>();

            // go through each one and add the printers
            for (int i = 0; i < foundShares.size(); i = i + 1) {

                // pull out shared object
                AALSharedResHelper.LauncherSharedResource shared = foundShares.get(i);

                // if we have a raw printer
                if (shared.getHasRawPrinter() == true) {
                    // The tag is the host address, which the selection listener sends to
                    // aalsrh.printRaw.
                    nliArray.add(new NativeListItem(0, shared.getRawPrinterName(), null, shared.getHostName(), shared.getHostAddress(), null, null, shared.getHostAddress()));
                }
            }

            // if we have system printing enabled
            if (hasSystemPrinting == true) {
                // The tag "SYSTEMPRINTER" picks script printing instead of a raw printer.
                nliArray.add(new NativeListItem(0, "Android System", null, "Print using your devices native system printing dialog." , null, null, null, "SYSTEMPRINTER"));
            }

            // Themed like other native lists. Dismissing the picker prints nothing.
            NativeListDialog nd = NativeListDialog.newInstance("Print Text", "Dismiss", this.activity.getThemeDark(), this.appTheme, false);
            nd.setList(nliArray);
            nd.setOnDialogOptionSelectedListener(new NativeListDialog.onDialogOptionSelectedListener() {
                @Override
                public void onDialogOptionSelected(NativeListItem sender) {

                    // if we have a sender
                    if (sender != null) {

                        // the address is the tag
                        String outputAddress = sender.getTag();

                        // if we want system printing
                        if (outputAddress.contentEquals("SYSTEMPRINTER")) {
                            // The same script hand-off as the fallback branches.
                            sendRawTextPrintToScript(textLabel, textBase64);
                        } else {

                            // Sends the encoded channels to the chosen printer's address.
                            aalsrh.printRaw(outputAddress, encodedPrintChannels);
                        }
                    }
                }
            });

            // show as dialog frag
            nd.show(this.activity.getSupportFragmentManager(), "dialog");

            // The raw path ends here. The else below covers installs without raw printers.
            return;

        } else {

            // send back text for system printing
            if (textLabel != null && textBase64 != null) {
                // No raw printers: the text is handed to the script if both parts are present.
                this.sendRawTextPrintToScript(textLabel, textBase64);
            }
        }
    }

    /**
     * Sends the text back to the script to print.
     */
    private void sendRawTextPrintToScript(final String labelText, final String labelTextBase64) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only single quotes are escaped, with backslashes, before each value goes inside
                // the quotes.
                activity.loadUrlToWebview("javascript:printContent('" + labelText.replace("'", "\\'") + "','" + labelTextBase64.replace("'", "\\'") + "')");
            }
        });
    }

    /**
     * Prints an HTML document through the system print dialog.
     * @param text - The HTML to print.
     */
    @JavascriptInterface
    public void printDocument(String text) {

        // hold the content
        this.tmpPrintContent = text;

        // The WebView must be built on the UI thread. The content is read from tmpPrintContent
        // when the task runs, so a newer call can replace it first.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // make new
                WebView pwv = new WebView(activity);

                // print once loaded
                pwv.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Links stay inside this throwaway WebView.
                        return (false);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Printing waits for onPageFinished, so the document has loaded before the
                        // print adapter is made.
                        createWebPrintJob(view);
                    }
                });

                // set our content
                pwv.loadDataWithBaseURL(null, tmpPrintContent, "text/HTML", "UTF-8", null);
            }
        });
    }

    /**
     * Starts a print job for the web view.
     */
    private void createWebPrintJob(WebView webView) {

        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) this.activity.getSystemService(Context.PRINT_SERVICE);

        // Get a print adapter instance
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

        // Create a print job with name and adapter instance
        String jobName = this.activity.getString(R.string.app_name) + " Document";
        // Default print attributes leave paper size and color choices to the system print dialog.
        PrintAttributes.Builder b = new PrintAttributes.Builder();
        printManager.print(jobName, printAdapter, b.build());
    }

    // ----------------------------CLIPBOARD ------------------------------------------------

    /**
     * Handles copying the selected content to the clipboard.
     * @param value - The direct value to copy to the clipboard.
     */
    @JavascriptInterface
    public void copyText(String value) {

        // Replaces the primary clip with plain text, labelled with the app name.
        ClipboardManager clipboard = (ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE);

        // create the clip data object
        ClipData clip = ClipData.newPlainText(this.activity.getString(R.string.app_name), value);

        // Setting the clip needs no permission, and it replaces whatever was copied before.
        clipboard.setPrimaryClip(clip);
    }

    // -------------------------LAUNCHER COMPATABILITY ------------------------------------

    /**
     * Defines a scriptable method to return the host version.
     */
    @JavascriptInterface
    public int getHostVersion() { return WAC_HOST_RELEASE_ID; }

    // -------------------------EXPORT HELPERS ------------------------------------

    /**
     * Helper function to box a byte array.
     * @param byteArray - The byte array to convert to a Byte array.
     * @return The boxed array.
     */
    private Byte[] fromSmallbyte (byte [] byteArray) {

        // Boxes each byte into Byte, keeping the same length and order.
        Byte[] byteObjects = new Byte[byteArray.length];

        for (int i = 0; i < byteArray.length; i++) {
            // Byte.valueOf returns cached instances, so boxing allocates no new objects per byte.
            byteObjects[i] = Byte.valueOf(byteArray[i]);
        }

        return byteObjects;
    }

    /**
     * Holds an imported file's uri, id and name.
     */
    private class ImportFileHolder {

        /** Our passed in uri. */
        private Uri theUri;

        /** Our file descriptor, opened when saving. */
        private ParcelFileDescriptor parcelFileDescriptor;

        /** Our file ID, taken from the counter. */
        private int importFileId;

        /** Our file name. */
        private String fileName;

        /**
         * Main constructor.
         * @param theUri - Our passed in Uri for getting file data.
         */
        public ImportFileHolder(Uri theUri) throws Exception {

            // The Uri is the only source of content. Every read or save goes back to it through
            // the content resolver.
            this.theUri = theUri;

            // nil values
            importFileId = 0;
            // Overwritten right away from the shared counter, so the first holder gets 1 and the
            // next 2.
            fileName = null;

            // set our ID from our counter
            this.importFileId = fileIdCounter++;

            // the file name is the last path part
            String pathString = theUri.getPath();
            // Keeps the text after the last slash: the path "/a/b/notes.txt" gives "notes.txt",
            // and a path ending in "/" gives an empty name, which completeImport replaces.
            pathString = pathString.substring(pathString.lastIndexOf("/") + 1);
            this.fileName = pathString;
        }

        /**
         * Getter method to return our file ID.
         * @return The file id.
         */
        public int getFileId() {
            // Unique for the life of the outer interface because fileIdCounter only increases.
            return this.importFileId;
        }

        /**
         * Getter method to return our file Name.
         * @return The file name.
         */
        public String getFileName() {
            // Set once from the Uri path. completeImport may change its own copy but never this
            // one.
            return this.fileName;
        }

        /**
         * Getter method to return our file content as a string.
         */
        public String getFileContent() throws Exception {
            // Opens a new stream on each call, so the content reflects the document as it is now.
            ContentResolver resolver = activity.getContentResolver();
            InputStream stream = resolver.openInputStream(this.theUri);
            return convertStreamToString(stream);
        }

        /**
         * Reads one byte per call through a BufferedInputStream, so the per-byte reads hit the
         * buffer instead of the provider. The result holds the whole document.
         */
        public byte[] getFileBytes() throws Exception {
            ContentResolver resolver = activity.getContentResolver();
            InputStream stream = new java.io.BufferedInputStream(resolver.openInputStream(this.theUri));
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead = stream.read();
            while (nRead != -1) {
                buffer.write(nRead);
                nRead = stream.read();
            }
            // Only the buffered stream is closed, which also closes the provider stream inside it.
            stream.close();
            return buffer.toByteArray();
        }

        /**
         * Closes our file descriptor.
         * @throws Exception - Any error while closing.
         */
        public void closeFile() throws Exception {
            // The descriptor is only set by saveFileContent, which already closes it.
            this.parcelFileDescriptor.close();
        }

        /**
         * Handles saving back new content to our file.
         * @param newContent - The content to save.
         * @throws Exception
         */
        public void saveFileContent(String newContent) throws Exception {

            // try to open our document
            this.parcelFileDescriptor = activity.getContentResolver().openFileDescriptor(this.theUri, "wt");
            // "wt" opens for writing and truncates, so shorter content does not leave old bytes
            // after it.
            FileOutputStream fileOutputStream = new FileOutputStream(this.parcelFileDescriptor.getFileDescriptor());
            // getBytes uses the platform default charset, UTF-8 on Android.
            fileOutputStream.write(newContent.getBytes());

            // close
            fileOutputStream.close();
            // Closing the descriptor after the stream releases the document handle.
            this.parcelFileDescriptor.close();
        }
    }

    /**
     * Helper class to hold an output stream.
     */
    private class StreamHolder {

        /** Our output stream. */
        private OutputStream os;

        public StreamHolder(OutputStream os) {
            // Keeps the given stream without opening or closing it.
            this.os = os;
        }
    }
}
