/*
 * Hosts an HTML5 web app in a full-screen WebView and bridges it to native features: storage
 * folders, banner and interstitial ads, premium purchases, a side navigation menu, a toolbar, a
 * chat WebView, high scores, audio focus, and gamepad or TV-remote input. onCreate picks the
 * theme, reads launch data, creates the premium helper and settles the storage folder, possibly
 * after a permission prompt, before calling finishInit exactly once; finishInit lays out the
 * views, builds the WebView with its "Android" bridge, configures ads and loads the app URL.
 * Native events reach the page as javascript: URLs through loadUrlToWebview, with text arguments
 * passed through escapeJsString. Key and motion events are routed by device id to the gamepad,
 * remote and joystick mappers, using device lists that setGamepadId rebuilds on every resume. Many
 * members stay null until finishInit runs, so their callers guard them.
 */
package com.bravimex.webapp.core;

import android.Manifest;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bravimex.apps.hslib.ApeAppsHighScores;
import com.bravimex.apps.library.AnalyticsHelper;
import com.bravimex.apps.library.ApeAppsAccountHelper;
import com.bravimex.apps.library.ApeAppsPromotion;
import com.bravimex.apps.library.ApeMarketStatLogger;
import com.bravimex.apps.library.BannerAdHelper;
import com.bravimex.apps.library.FanmailHelper;
import com.bravimex.apps.library.IconSetter;
import com.bravimex.apps.library.InterstitialHelper;
import com.bravimex.apps.library.LaunchFileHelper;
import com.bravimex.apps.library.NavbarFragment;
import com.bravimex.apps.library.NavbarItem;
import com.bravimex.apps.library.ThemeSetter;
import com.bravimex_apps.apeappsbillinglibrary.PremiumHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The application activity.  This is how the app presents itself.
 */
public class WebAppActivity extends AppCompatActivity {
    /**
     * Analog axes report values from -1 to 1, and a direction or trigger counts as pressed only
     * beyond this magnitude. For example AXIS_X at -0.6 is past -0.45 and presses left, while -0.3
     * is treated as centered and releases it.
     */
    private static final float JOYSTICK_SENSITIVITY = 0.45f;
    /**
     * Request codes matched in onRequestPermissionsResult; any other code is forwarded to the
     * WebAppInterface and promotion helpers, so these values must not collide with codes those
     * helpers request.
     */
    public static final int PERMISSION_REQUEST_STORAGE = 141;
    public static final int PERMISSION_REQUEST_CAMERA = 142;
    public static final int PERMISSION_REQUEST_WEBMICROPHONE = 143;
    private static boolean sFactoryInit;

    private ApeAppsHighScores aahs;
    private ApeMarketStatLogger amsl;
    private ApeAppsPromotion aap;
    private AnalyticsHelper ah;
    private BannerAdHelper bah;
    private InterstitialHelper ih;
    private PremiumHelper ph;
    private WebAppInterface wAI;
    private WebAppApplication application;
    private AudioManager am;

    private WebView wvChat;
    private CustomWebView wvMain;
    private RelativeLayout adContainer;
    private FrameLayout sidebarHolder, chatHolder;
    private NavbarFragment navbarFragment;
    private Toolbar tBar;
    boolean usingSidebar = false;
    boolean fullRel = false;
    private boolean isLandscape = false;
    private boolean noAdsOnGplay = false;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Device ids filled by setGamepadId: gameControllers holds devices reporting both gamepad and
     * joystick sources, gameRemotes holds non-alphabetic keyboard-plus-dpad devices.
     * dispatchKeyEvent and onGenericMotionEvent route events by matching event.getDeviceId()
     * against these lists.
     */
    private ArrayList<Integer> gameControllers;
    private ArrayList<Integer> gameRemotes;
    /**
     * Held-input flags per controller id, created together with gameControllers so every
     * controller id has an entry; gamepadDown, gamepadUp and joystickMoved read and flip these
     * flags so each press sends one down and one up.
     */
    private TreeMap<Integer,JoystickStates> joystickMap;

    /**
     * Id handed to the interstitial helper; it stays "0" unless finishInit finds platform "2" or
     * "3" and reads the matching string resource.
     */
    private String colorTvId = "0";
    /**
     * Value passed in by a protocol launch or a shortcut extra in onCreate, and "0" when the app
     * was started normally; the web app reads it through getExternalParameter.
     */
    private String externalParameter = "0";
    /**
     * A page's camera or microphone request held while the system permission dialog is open;
     * onRequestPermissionsResult grants or denies it and sets the field back to null. While
     * tmpWebCamAskRequest is null, a granted camera permission goes to the image picker instead.
     */
    private PermissionRequest tmpWebCamAskRequest;
    private PermissionRequest tmpWebMicAskRequest;

    private String admobApp;
    private String admob;
    private String admobPopup;
    private String amazon;
    private String mobfox;
    private String facebookBannerAd;
    private String id;
    private String platform;

    private File launchFile;
    private Uri launchUri;

    /**
     * Set true in onResume and false in onPause; the delayed teardown in onDestroy skips
     * destroying the WebView while this is true.
     */
    private boolean didResume = false;
    private boolean isTvDevice = false;
    private boolean hasAudioFocus = false;
    private boolean appIsInit = false;
    private boolean launchedWithLicenseKey = false;

    private String appTheme;
    private ArrayList<WacToolbarItem> toolbarItems;
    public String currentThemeColor = "#333333";
    private boolean didRecoverFromCrash = false;
    /** The app page that finishInit loads, loaded again after a renderer crash. */
    private String appUrl;

    private String workingSubplatform = "none";

    /**
     * Set by the page through setAppIsRunning; until it is true, checkAndSetPlayButtonVisible and
     * onResume hold back their JavaScript calls into the page.
     */
    private boolean appIsRunning = false;

    /**
     * Keeps hasAudioFocus in step with the system: a transient loss only clears the flag and
     * leaves the listener registered, so a later AUDIOFOCUS_GAIN sets it again, while a permanent
     * loss also abandons focus. Any other change, such as a loss that allows ducking, leaves the
     * flag as it is.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener()
    {
        public void onAudioFocusChange(int focusChange)
        {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
            {
                hasAudioFocus = false;
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
            {
                hasAudioFocus = true;
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
            {
                am.abandonAudioFocus(afChangeListener);
                hasAudioFocus = false;
            }
        }
    };
    /**
     * True until the first clearSplash call; it gates the rating prompt, update prompt, switch nag
     * and first banner display so a later splash, such as the one shown after a renderer crash,
     * does not repeat them.
     */
    private boolean initialClear = true;
    private File appFolder;

    /**
     * Handler for drawer selection.  This is the primary way the developer handles the side
     * drawer.
     */
    private NavbarFragment.onItemSelectedListener navItemSelected = new NavbarFragment.onItemSelectedListener()
    {
        // Local menu actions are matched by tag first and return early: share, fanmail, sponsor,
        // premium, donation and the Play Games toggle never reach the web app. Tags starting with
        // NAVBAR_ come from toolbar items moved into the menu on TV, and everything else is passed
        // to navItemSelection in the page. A null tag is checked before each comparison, so
        // untagged items fall through to the final branch.
        @Override
        public void onItemSelected(NavbarItem item)
        {
            // toggle the navbar if no inline mode is set.
            if(!usingSidebar || (usingSidebar && getString(R.string.allow_inline_menu).contentEquals("0")))
            {
                // The menu closes after a pick unless the inline sidebar layout is in use with
                // allow_inline_menu set to "1", where the sidebar stays open beside the app.
                toggleNavbar();
            }
            ah.trackEvent("Menu Option", "Selected", item.getText(), false);

            // special case entries that don't go back to the web app.
            if (item.getTag() != null && item.getTag().contentEquals("shareapp"))
            {
                // Sends the promotion helper's share URL as plain text with the app name as
                // subject, through the system share flow.
                String url = aap.getShareURL();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                sendIntent.setType("text/plain");
                WebAppActivity.this.startActivity(sendIntent);
                return;
            }
            if (item.getTag() != null && item.getTag().contentEquals("fanmail"))
            {
                FanmailHelper.PresentFanmail(WebAppActivity.this, getString(R.string.app_name));
                return;
            }
            if (item.getTag() != null && item.getTag().contentEquals("sponsor"))
            {
                // ih is created in setupAdvertising, which returns early for premium users, so for
                // them the sponsor entry does nothing. TV devices use the TV interstitial variant.
                if (ih == null)
                    return;
                ih.setShowNoMessages(true);
                if(isTvDevice)
                {
                    ih.showTvInterstitial();
                }
                else
                {
                    ih.showInterstitial();
                }
                return;
            }
            if (item.getTag() != null && item.getTag().contentEquals("premium"))
            {
                // With a logged-in account the market id and the account's three session values go
                // to removeAds along with the price; otherwise removeAds gets the price and four
                // nulls.
                if (aap != null && getAccountHelper() != null && getAccountHelper().getIsAccountLoggedIn())
                    ph.removeAds(getString(R.string.premium_price), aap.getApeMarketId(),
                            getAccountHelper().getSidA(), getAccountHelper().getSidB(),
                            getAccountHelper().getSidC());
                else
                    ph.removeAds(getString(R.string.premium_price), null, null, null, null);
                return;
            }
            if (item.getTag() != null && item.getTag().contentEquals("donation"))
            {
                Intent donI = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example/donation/"));
                startActivity(donI);
                return;
            }
            if (item.getTag() != null && item.getTag().contentEquals("gplaygames"))
            {
                // Flips the Play Games sign-in state, then rebuilds the menu button so its color
                // follows the new state.
                if(aahs.getGplaySignIn())
                {
                    aahs.gPlaySignOut();
                    Toast.makeText(WebAppActivity.this, "Signed Out of Google Play", Toast.LENGTH_LONG).show();
                }
                else
                {
                    aahs.gplaySignIn();
                }

                setupGooglePlayGameButton();
                return;
            }
            if (item.getTag() != null && item.getTag().startsWith("NAVBAR_"))
            {
                // Reproduces onOptionsItemSelected for toolbar items that addToolbarItem rerouted
                // into the menu on TV. For an item with text Save and tag NAVBAR_save the page
                // receives toolbarItemSelected('Save','save').
                loadUrlToWebview("javascript:toolbarItemSelected('" + escapeJsString(item.getText()) + "','" +
                        item.getTag().replace("NAVBAR_", "") + "')");
                return;
            }

            // Pass the sidebar selection back to the web app.
            if (item.getTag() == null)
            {
                // An untagged item sends a JavaScript null as the second argument rather than a
                // string.
                loadUrlToWebview("javascript:navItemSelection('" + escapeJsString(item.getText()) + "',null)");
            }
            else
            {
                loadUrlToWebview("javascript:navItemSelection('" + escapeJsString(item.getText()) + "','" + item.getTag() + "')");
            }
            return;
        }
    };

    /**
     * Handler for Google Play status changes.  Responds to sign in and sign out of Play Games.
     */
    private ApeAppsHighScores.onPlayGamesStatusChangeListener playStatusListener = new ApeAppsHighScores.onPlayGamesStatusChangeListener()
    {
        @Override
        public void onPlayGamesStatusChanged(Boolean status)
        {
            // refresh the navbar button for the new status.
            if (navbarFragment != null)
            {
                setupGooglePlayGameButton();
            }

            // we need also to determine if the web app button needs to show so that we trigger a js evaluation.
            checkAndSetPlayButtonVisible();
        }
    };

    String runningChatChannel = null;

    /**
     * Handles a completed premium upgrade.  Informs the web app of such, and cleans up the display.
     * Also fires off an analytics notice.
     */
    private void completePremiumUpgrade(String source)
    {
        // Runs from the PremiumHelper upgrade listener set in onCreate: clearOutAdContainer hides
        // the banner area and tells the page, then the sale and the transaction are logged.
        Toast.makeText(this, "Thank you for your support!", Toast.LENGTH_LONG).show();
        clearOutAdContainer();
        amsl.logSale(getString(R.string.premium_price));
        String skuName = getString(R.string.app_name) + " Premium Upgrade";
        // premium_price must be a plain decimal string, since Double.parseDouble throws
        // NumberFormatException on anything else.
        ah.trackProductTransaction(skuName, source, Double.parseDouble(getString(R.string.premium_price)));
    }

    /**
     * Finishes the initialization once the storage folders are known.
     *
     * @param filePath the full path that should be used for the internal WAC folder.  If it
     *                 cannot be created, the internal files directory is used instead.
     * @param cachePath the full cache path to use.
     * @param theme the application theme color to use.
     */
    private void finishInit(String filePath, String cachePath, String theme)
    {
        // read the configured ids.
        platform = aap.getPlatform();
        id = getString(R.string.ape_market_id);
        admobApp = getString(R.string.admob_app);
        admob = getString(R.string.admob_id);
        admobPopup = getString(R.string.admob_interstitial);
        facebookBannerAd = getString(R.string.facebook_banner_placement_new);
        mobfox = getString(R.string.mobfox_id);
        amazon = getString(R.string.amazon_id);
        // colorTvId is reset before the platform checks, so any platform other than "2" or "3"
        // passes "0" to the interstitial helper.
        colorTvId = "0";

        // for Google Play
        if (aap.getPlatform().contentEquals("2"))
        {
            colorTvId = getString(R.string.colortv_gplay);
        }
        // For amazon
        if (aap.getPlatform().contentEquals("3"))
        {
            colorTvId = getString(R.string.colortv_amazon);
        }

        // Set up the high score support on the java handler side.
        if (!getString(R.string.ape_apps_scores_id).contentEquals("0"))
        {
            // aahs stays null when no score id is configured, which is why every high-score and
            // achievement method checks it before use.
            aahs = new ApeAppsHighScores(this, aap.getPlatform(), aap.getAppVersion(), getString(R.string.ape_apps_scores_id), getString(R.string.google_play_game_id), getIsTvDevice());
            aahs.setPlayGamesListener(playStatusListener);
        }

        appIsInit = true;

        // set or get the correct app directory, per user preference.
        appFolder = new File(filePath);

        // mkdirs can fail, for example without storage permission; the second exists check catches
        // that and drops back to the app's internal files folder, with its cache in a cache
        // subfolder.
        if (!appFolder.exists())
        {
            appFolder.mkdirs();
        }

        // if for some reason there's still no folder in place, use the internal memory storage.
        // this will clear on uninstall but still work.
        if (!appFolder.exists())
        {
            appFolder = getFilesDir();
            cachePath = appFolder.getPath() + "/cache";
        }

        // set the cache directory, after the app folder.
        File cacheDir = new File(cachePath);
        // The cache path may come from the caller or from the fallback above; if it still cannot
        // be created, the platform cache directory is used instead.
        if(!cacheDir.exists())
        {
            cacheDir.mkdirs();
        }

        // still didn't work?  Fall back to the internal memory.
        if(!cacheDir.exists())
        {
            cacheDir = getCacheDir();
            if(!cacheDir.exists())
                cacheDir.mkdirs();
        }

        // Save this info for future launches.
        SharedPreferences.Editor editor = getSharedPreferences("prefs", MODE_PRIVATE).edit();
        // Storing the folders lets the next onCreate skip the folder choice and, when the folder
        // is the internal one, skip the permission prompt as well.
        editor.putBoolean("has_init_folder", true);
        editor.putString("init_folder_path", appFolder.getPath());
        editor.putString("init_cache_path", cacheDir.getPath());
        editor.apply();

        tBar = findViewById(R.id.toolbarMain);
        // The toolbar is hidden on TV or when use_toolbar is not "1"; only otherwise does it
        // become the support action bar, so getSupportActionBar below can be null.
        if (getIsTvDevice() || !getString(R.string.use_toolbar).contentEquals("1"))
        {
            if(tBar != null)
                tBar.setVisibility(View.GONE);
        }
        else
        {
            // don't show a toolbar on tv.  But if there's a toolbar, lets tell the system to do it.
            setSupportActionBar(tBar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            //do this regardless to hide parts of the bars.
            actionBar.hide();
            // The action bar is hidden in every case; setDisplayHomeAsUpEnabled still sets up the
            // home item that onOptionsItemSelected treats as the menu toggle.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Set up the chat holder if on tablet or desktop class device.
        chatHolder = findViewById(R.id.flBigChatHolder);

        // if we're doing with the inline menu set up, do that here.
        sidebarHolder = findViewById(R.id.sidebar_frame);
        // The sidebar frame only exists in the inline layout chosen in onCreate, so its presence
        // switches on sidebar mode for toggleNavbar, the key and motion handlers and the
        // menu-close rule.
        if (sidebarHolder != null)
        {
            usingSidebar = true;
            if (getString(R.string.allow_inline_menu).contentEquals("1"))
            {
                sidebarHolder.setVisibility(View.VISIBLE);
            }
        }

        // Set the banner holders.  There are two of them depending if top or bottom placement is
        // preferred.
        if (getResources().getBoolean(R.bool.banner_ad_on_top))
        {
            // adContainer must be assigned before setupWebView, which passes it to WebAppInterface
            // as the banner view, and before setupAdvertising and showBannerAds use it.
            adContainer = findViewById(R.id.ad_container_upper);
        }
        else
        {
            adContainer = findViewById(R.id.ad_container);
        }

        // set up the in-built chat browser if enabled.
        wvChat = findViewById(R.id.wvChatBar);

        // set up the navigation drawer pane.
        mDrawerLayout = findViewById(R.id.drawer_layout);
        // navbarFragment is null when the layout has no such fragment; the menu setup below is
        // then skipped, and getAccountHelper and getIsPremium check for null.
        navbarFragment = (NavbarFragment) getSupportFragmentManager().findFragmentById(R.id.navbarFragment);

        // we need to check if we're on Google Play and need to disable advertisements for a date.
        if (navbarFragment != null)
        {
            navbarFragment.setNavItemSelected(navItemSelected);

            boolean hideAds = false;
            // noAdsOnGplay is set here and again in setupAdvertising; the menu's ad entries are
            // hidden during that period, when recent apps are disabled on platform "2", or on any
            // TV.
            noAdsOnGplay = aap.getPlatform().contentEquals("2") && getResources().getBoolean(R.bool.gplay_no_ads_period);
            if (noAdsOnGplay || (aap.getPlatform().contentEquals("2") && getString(R.string
                    .disable_recent_apps).contentEquals("Y")))
            {
                hideAds = true;
            }
            if(isTvDevice)
            {
                hideAds = true;
            }
            navbarFragment.initNavbar(isTvDevice, getString(R.string.facebook_app_id), aap,
                    hideAds, getThemeDark());
            navbarFragment.setAppDescription("Powered by Web App Core v" + getString(R.string.web_app_core) + " by Sample Studio.");
            navbarFragment.setNavbarFeatureImage(R.drawable.sidebar);
            navbarFragment.setPremiumVisibility(checkIfUpgradeAvailable());

            // The sponsor entry is always hidden on platform "2", and on platform "3" only for
            // premium users.
            if (aap.getPlatform().contentEquals("2") || (getIsPremium() && aap.getPlatform().contentEquals("3")))
            {
                // hide the sponsor option on gplay, and for premium users on amazon.
                navbarFragment.setSponsorVisibility(false);
            }

            if(getThemeDark())
                navbarFragment.getView().setBackgroundColor(Color.parseColor("#333333"));
            else
                navbarFragment.getView().setBackgroundColor(Color.parseColor("#ffffff"));

            setupGooglePlayGameButton();
        }

        // load the web app
        setupWebView();
        String url;
        // either load the hosted version or the bundled assets.
        if (getString(R.string.run_from_server).contentEquals("1"))
        {
            // The hosted path is built from the app name lowercased with spaces turned into
            // hyphens, so "My Game" becomes "my-game", followed by the TV flag and the platform
            // code as path segments.
            String livePath = getString(R.string.app_name).toLowerCase().replace(" ", "-");
            String tvFlag = "0";
            if (isTvDevice)
            {
                tvFlag = "1";
            }
            url = "https://www.hostsite.example/" + livePath + "/androidhost/" + tvFlag + "/" + aap.getPlatform() + "/";
        }
        else
        {
            // Bundled mode loads the page from the APK assets.
            url = "file:///android_asset/html5/index.html";
        }

        // don't use orientation lock if using premium or banners are disabled.
        if (!getIsPremium() && getString(R.string.disable_banners).contentEquals("N"))
        {
            // Locking also decides isLandscape, so it must run before setBannerVisibility; premium
            // users and builds with banners disabled keep free rotation, and isLandscape stays
            // false for them.
            lockOrientation();
        }
        // see if we need to hide these to give it an app like look.
        setBannerVisibility();
        // setupAdvertising runs after setupWebView, so the WebAppInterface was built with null ad
        // helpers and only receives them through setAdHelpers at the end of setupAdvertising.
        setupAdvertising();

        Log.d("WebAppCore", "load app url: " + url);
        // appUrl is kept for the renderer-crash reload and for the same-site test in
        // shouldOverrideUrlLoading.
        appUrl = url;
        loadUrlToWebview(url);

        if(mDrawerLayout != null)
        {
            // The drawer toggle rebuilds the options menu on each open and close, so the toolbar
            // items are recreated through onCreateOptionsMenu.
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    invalidateOptionsMenu();
                }

                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    invalidateOptionsMenu();
                }
            };
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            mDrawerLayout.setDrawerListener(mDrawerToggle);
            // Without a separate chat frame the chat WebView lives in the drawer; it is locked
            // shut here and only unlocked by loadChat.
            if(chatHolder == null)
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, wvChat);
        }
        // am is obtained last, so gainMusicFocus and loseAudioFocus return early if called before
        // this point.
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (mDrawerToggle != null)
        {
            mDrawerToggle.syncState();
        }
    }

    /**
     * The four directions share their held flags with the analog stick in joystickMoved, so a
     * direction already held by the stick sends no second down, and the first release from either
     * source sends the up. Face, shoulder, start, select and stick-click buttons keep no flag, so
     * each repeated ACTION_DOWN of a held button sends gamepadDown again. Unmapped keys return
     * false so dispatchKeyEvent can try the remote mapping and default handling.
     */
    private boolean gamepadDown(int keyCode, int deviceId) {
        switch(keyCode)
        {
            // joystick specific mappings.
            case KeyEvent.KEYCODE_DPAD_UP:
                if (!joystickMap.get(deviceId).leftUp)
                {
                    sendGamepadDown("up", Integer.toString(deviceId));
                    joystickMap.get(deviceId).leftUp = true;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!joystickMap.get(deviceId).leftDown)
                {
                    sendGamepadDown("down", Integer.toString(deviceId));
                    joystickMap.get(deviceId).leftDown = true;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (!joystickMap.get(deviceId).leftLeft)
                {
                    sendGamepadDown("left", Integer.toString(deviceId));
                    joystickMap.get(deviceId).leftLeft = true;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!joystickMap.get(deviceId).leftRight)
                {
                    sendGamepadDown("right", Integer.toString(deviceId));
                    joystickMap.get(deviceId).leftRight = true;
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_A:
                sendGamepadDown("a", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_B:
                sendGamepadDown("b", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_X:
                sendGamepadDown("x", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_Y:
                sendGamepadDown("y", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                sendGamepadDown("select", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_START:
                sendGamepadDown("start", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_L1:
                sendGamepadDown("lb", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_R1:
                sendGamepadDown("rb", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                sendGamepadDown("ls", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                sendGamepadDown("rs", Integer.toString(deviceId));
                return true;
        }

        return false;
    }

    /**
     * Mirror of gamepadDown: a direction sends an up only when its flag is set and then clears it,
     * while buttons always send an up.
     */
    private boolean gamepadUp(int keyCode, int deviceId) {
        switch(keyCode)
        {
            // joystick specific mappings.
            case KeyEvent.KEYCODE_DPAD_UP:
                if (joystickMap.get(deviceId).leftUp)
                {
                    sendGamepadUp("up", Integer.toString(deviceId));
                    joystickMap.get(deviceId).leftUp = false;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (joystickMap.get(deviceId).leftDown)
                {
                    sendGamepadUp("down", Integer.toString(deviceId));
                    joystickMap.get(deviceId).leftDown = false;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (joystickMap.get(deviceId).leftLeft)
                {
                    sendGamepadUp("left", Integer.toString(deviceId));
                    joystickMap.get(deviceId).leftLeft = false;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (joystickMap.get(deviceId).leftRight)
                {
                    sendGamepadUp("right", Integer.toString(deviceId));
                    joystickMap.get(deviceId).leftRight = false;
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_A:
                sendGamepadUp("a", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_B:
                sendGamepadUp("b", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_X:
                sendGamepadUp("x", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_Y:
                sendGamepadUp("y", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                sendGamepadUp("select", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_START:
                sendGamepadUp("start", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_L1:
                sendGamepadUp("lb", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_R1:
                sendGamepadUp("rb", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                sendGamepadUp("ls", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                sendGamepadUp("rs", Integer.toString(deviceId));
                return true;
        }

        return false;
    }

    /**
     * Setup for all the flavors of advertising.  This is usually the last thing done in the init.
     */
    private void setupAdvertising()
    {
        // Premium users get neither ad helper, so ih and bah stay null and setAdHelpers is never
        // called for them.
        if (getIsPremium())
        {
            // premium users get no ads.
            return;
        }

        boolean kidGloves = false;
        boolean useAdmob = false;

        // On platform "2" kidGloves is set by the kid-glove flag or the no-ads period; it hides
        // the sponsor entry, keeps the mobfox network off and is passed to BannerAdHelper.
        if (aap.getPlatform().contentEquals("2"))
        {
            // kid glove mode or the no-ads period restricts the ad networks used.
            noAdsOnGplay = getResources().getBoolean(R.bool.gplay_no_ads_period);
            if (getResources().getBoolean(R.bool.kid_glove_advertising) || noAdsOnGplay)
            {
                navbarFragment.setSponsorVisibility(false);
                kidGloves = true;
            }

            // set a flag if we're doing the "gplay only" for admob section.
            if (getResources().getBoolean(R.bool.admob_gplay_only))
            {
                useAdmob = true;
            }
        }
        else
        {
            noAdsOnGplay = false;
        }

        // On platform "3" with admob_gplay_only set, the AdMob ids become "0" here, before either
        // helper is constructed, so neither helper receives them.
        if (aap.getPlatform().contentEquals("3"))
        {
            // if we're using the admob mode for gplay only and we're on amazon, remove the id's to boost other networks.
            if (getResources().getBoolean(R.bool.admob_gplay_only))
            {
                admobPopup = "0";
                admob = "0";
            }
        }

        // ih.onCreate is called right after construction; the activity later forwards onPause and
        // onResume to it.
        ih = new InterstitialHelper(this, aap.getPlatform(), admobPopup, colorTvId, aap.getApeMarketId());
        ih.onCreate();

        // TV devices get only the networks passed to the constructor; the extra networks are added
        // on other devices only. On platform "2" with disable_recent_apps set to "Y", the amazon
        // and mobfox ids are logged as blocked instead of set.
        if (!isTvDevice)
        {
            if (!amazon.contentEquals("0"))
            {
                if (aap.getPlatform().contentEquals("2") && getString(R.string.disable_recent_apps).contentEquals("Y"))
                {
                    Log.d("Web App Core", "AMAZON BLOCKED");
                }
                else
                {
                    ih.setAmazonId(amazon);
                }
            }

            if (!kidGloves && !mobfox.contentEquals("0"))
            {
                // check if the specific features are disabled on this platform.
                if (aap.getPlatform().contentEquals("2") && getString(R.string.disable_recent_apps).contentEquals("Y"))
                {
                    Log.d("Web App Core", "MOBFOX BLOCKED");
                }
                else
                {
                    ih.setMobfoxId(mobfox);
                }
            }
        }

        // do the same for the banner ad helpers.
        bah = new BannerAdHelper(this, aap.getPlatform(), aap.getApeMarketId(), admobApp, admob, kidGloves);
        // Banners follow the same network rules as the interstitials, plus the facebookBannerAd id
        // when it is not "0". Both helpers are then handed to the WebAppInterface through
        // setAdHelpers.
        if (!isTvDevice)
        {
            if (!amazon.contentEquals("0"))
            {
                if (aap.getPlatform().contentEquals("2") && getString(R.string.disable_recent_apps).contentEquals("Y"))
                {
                    Log.d("Web App Core", "AMAZON BLOCKED");
                }
                else
                {
                    bah.setAmazonId(amazon);
                }
            }

            if (!kidGloves && !mobfox.contentEquals("0"))
            {
                if (aap.getPlatform().contentEquals("2") && getString(R.string.disable_recent_apps).contentEquals("Y"))
                {
                    Log.d("Web App Core", "MOBFOX BLOCKED");
                }
                else
                {
                    bah.setMobfoxId(mobfox);
                }
            }

            if (!facebookBannerAd.contentEquals("0"))
            {
                bah.setFacebookId(facebookBannerAd);
            }
        }

        // link the web api with the ad calls.
        wAI.setAdHelpers(bah, ih);
    }

    /**
     * Initial creation of the webview.  These are a number of static settings that make the web
     * apps function.  This also handles the web view clients.
     */
    private void setupWebView()
    {
        Log.d("WebAppCore", "setupWebView");
        // The banner list passed to WebAppInterface holds adContainer, which finishInit assigns
        // before calling this. The same method builds the replacement WebView after a renderer
        // crash, so it cannot assume it runs only once.
        ArrayList<View> banners = new ArrayList<>();
        banners.add(adContainer);
        FrameLayout wvParent = findViewById(R.id.wvHolder);
        wvMain = new CustomWebView(this);
        wvParent.addView(wvMain);
        // On the first run ih and bah are still null here and arrive later through setAdHelpers;
        // the object is exposed to the page as window.Android.
        wAI = new WebAppInterface(this, banners, appFolder, launchUri, ih, ph, bah);
        wvMain.addJavascriptInterface(wAI, "Android");
        wvMain.setWebViewClient(new MyWebViewClient());
        wvMain.setWebChromeClient(new MyWebChromeClient());
        wvMain.setHapticFeedbackEnabled(false);
        WebSettings wvSettings = wvMain.getSettings();
        // JavaScript, DOM storage and databases are used by the web app; file and universal access
        // from file URLs let the bundled page under android_asset load local resources, and media
        // may start without a tap.
        wvSettings.setJavaScriptEnabled(true);
        wvSettings.setDatabaseEnabled(true);
        wvSettings.setDomStorageEnabled(true);
        wvSettings.setAllowContentAccess(true);
        wvSettings.setAllowFileAccess(true);
        wvSettings.setAllowFileAccessFromFileURLs(true);
        wvSettings.setAllowUniversalAccessFromFileURLs(true);
        wvSettings.setMediaPlaybackRequiresUserGesture(false);
        wvSettings.setAppCacheEnabled(true);
        // Hosted builds serve a cached copy when one exists and only go to the network on a miss.
        if (getString(R.string.run_from_server).contentEquals("1"))
            wvSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        wvMain.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Only the first state change found is reported per event, checked in the order left stick X,
     * left stick Y, right stick Z, right stick RZ, left trigger, right trigger. If AXIS_X swings
     * from -0.6 to 0.6 in one event, this call only sends up for left, and right is pressed on the
     * next ACTION_MOVE still reading past 0.45. Returns false when nothing changed, when the
     * device is not listed, or before setGamepadId has built joystickMap.
     */
    private boolean joystickMoved(MotionEvent event, int historyPos)
    {
        if (joystickMap == null)
        {
            return false;
        }

        for (int deviceId : gameControllers)
        {
            // Make sure deviceId is a device that reports that it's a joystick.
            if (deviceId == event.getDeviceId())
            {
                // left analog stick/gamemode
                if (event.getAxisValue(MotionEvent.AXIS_X) < -JOYSTICK_SENSITIVITY)
                {
                    if (!joystickMap.get(deviceId).leftLeft)
                    {
                        joystickMap.get(deviceId).leftLeft = true;
                        sendGamepadDown("left", Integer.toString(deviceId));
                        return true;
                    }
                }
                else if (joystickMap.get(deviceId).leftLeft)
                {
                    joystickMap.get(deviceId).leftLeft = false;
                    sendGamepadUp("left", Integer.toString(deviceId));
                    return true;
                }

                if (event.getAxisValue(MotionEvent.AXIS_X) > JOYSTICK_SENSITIVITY)
                {
                    if (!joystickMap.get(deviceId).leftRight)
                    {
                        joystickMap.get(deviceId).leftRight = true;
                        sendGamepadDown("right", Integer.toString(deviceId));
                        return true;
                    }
                }
                else if (joystickMap.get(deviceId).leftRight)
                {
                    joystickMap.get(deviceId).leftRight = false;
                    sendGamepadUp("right", Integer.toString(deviceId));
                    return true;
                }

                if (event.getAxisValue(MotionEvent.AXIS_Y) < -JOYSTICK_SENSITIVITY)
                {
                    if (!joystickMap.get(deviceId).leftUp)
                    {
                        joystickMap.get(deviceId).leftUp = true;
                        sendGamepadDown("up", Integer.toString(deviceId));
                        return true;
                    }
                }
                else if (joystickMap.get(deviceId).leftUp)
                {
                    joystickMap.get(deviceId).leftUp = false;
                    sendGamepadUp("up", Integer.toString(deviceId));
                    return true;
                }

                if (event.getAxisValue(MotionEvent.AXIS_Y) > JOYSTICK_SENSITIVITY)
                {
                    if (!joystickMap.get(deviceId).leftDown)
                    {
                        joystickMap.get(deviceId).leftDown = true;
                        sendGamepadDown("down", Integer.toString(deviceId));
                        return true;
                    }
                }
                else if (joystickMap.get(deviceId).leftDown)
                {
                    joystickMap.get(deviceId).leftDown = false;
                    sendGamepadUp("down", Integer.toString(deviceId));
                    return true;
                }

                // right analog stick
                if (event.getAxisValue(MotionEvent.AXIS_Z) < -JOYSTICK_SENSITIVITY)
                {
                    // The right stick is read from AXIS_Z for horizontal and AXIS_RZ for vertical,
                    // sending rleft, rright, rup and rdown.
                    if (!joystickMap.get(deviceId).rightLeft)
                    {
                        joystickMap.get(deviceId).rightLeft = true;
                        sendGamepadDown("rleft", Integer.toString(deviceId));
                        return true;
                    }
                }
                else if (joystickMap.get(deviceId).rightLeft)
                {
                    joystickMap.get(deviceId).rightLeft = false;
                    sendGamepadUp("rleft", Integer.toString(deviceId));
                    return true;
                }

                if (event.getAxisValue(MotionEvent.AXIS_Z) > JOYSTICK_SENSITIVITY)
                {
                    if (!joystickMap.get(deviceId).rightRight)
                    {
                        joystickMap.get(deviceId).rightRight = true;
                        sendGamepadDown("rright", Integer.toString(deviceId));
                        return true;
                    }
                }
                else if (joystickMap.get(deviceId).rightRight)
                {
                    joystickMap.get(deviceId).rightRight = false;
                    sendGamepadUp("rright", Integer.toString(deviceId));
                    return true;
                }

                if (event.getAxisValue(MotionEvent.AXIS_RZ) < -JOYSTICK_SENSITIVITY)
                {
                    if (!joystickMap.get(deviceId).rightUp)
                    {
                        joystickMap.get(deviceId).rightUp = true;
                        sendGamepadDown("rup", Integer.toString(deviceId));
                        return true;
                    }
                }
                else if (joystickMap.get(deviceId).rightUp)
                {
                    joystickMap.get(deviceId).rightUp = false;
                    sendGamepadUp("rup", Integer.toString(deviceId));
                    return true;
                }

                if (event.getAxisValue(MotionEvent.AXIS_RZ) > JOYSTICK_SENSITIVITY)
                {
                    if (!joystickMap.get(deviceId).rightDown)
                    {
                        joystickMap.get(deviceId).rightDown = true;
                        sendGamepadDown("rdown", Integer.toString(deviceId));
                        return true;
                    }
                }
                else if (joystickMap.get(deviceId).rightDown)
                {
                    joystickMap.get(deviceId).rightDown = false;
                    sendGamepadUp("rdown", Integer.toString(deviceId));
                    return true;
                }

                // left trigger.
                if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > JOYSTICK_SENSITIVITY ||
                        event.getAxisValue(MotionEvent.AXIS_BRAKE) > JOYSTICK_SENSITIVITY)
                {

                    // Either trigger axis or its alternate (brake for the left, throttle or gas
                    // for the right) past the threshold holds the trigger; it is released only
                    // once all of them fall back.
                    if (!joystickMap.get(deviceId).leftTrigger)
                    {
                        joystickMap.get(deviceId).leftTrigger = true;
                        sendGamepadDown("lt", Integer.toString(deviceId));
                        return true;
                    }
                }
                else if (joystickMap.get(deviceId).leftTrigger)
                {
                    joystickMap.get(deviceId).leftTrigger = false;
                    sendGamepadUp("lt", Integer.toString(deviceId));
                    return true;
                }

                // right trigger.
                if (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > JOYSTICK_SENSITIVITY ||
                        event.getAxisValue(MotionEvent.AXIS_THROTTLE) > JOYSTICK_SENSITIVITY ||
                        event.getAxisValue(MotionEvent.AXIS_GAS) > JOYSTICK_SENSITIVITY)
                {
                    if (!joystickMap.get(deviceId).rightTrigger)
                    {
                        joystickMap.get(deviceId).rightTrigger = true;
                        sendGamepadDown("rt", Integer.toString(deviceId));
                        return true;
                    }
                }
                else if (joystickMap.get(deviceId).rightTrigger)
                {
                    joystickMap.get(deviceId).rightTrigger = false;
                    sendGamepadUp("rt", Integer.toString(deviceId));
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Locks the orientation to the device's current rotation state, so the app keeps the
     * orientation it was started in.
     */
    private void lockOrientation()
    {
        // The rotation alone does not say whether the screen is wide or tall, since that depends
        // on the device's natural orientation, so each case also compares width with height.
        // isLandscape is only ever set to true here.
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        int width = size.x;
        switch (rotation)
        {
            // At ROTATION_90 a 1920x1080 size is wider than tall, so the lock is landscape; a
            // 1080x1920 size at the same rotation locks to reverse portrait.
            case Surface.ROTATION_90:
                if (width > height)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    isLandscape = true;
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                break;
            case Surface.ROTATION_180:
                if (height > width)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    isLandscape = true;
                }
                break;
            case Surface.ROTATION_270:
                if (width > height)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    isLandscape = true;
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            // ROTATION_0 lands here: portrait when taller than wide, otherwise landscape, so a
            // square screen takes the landscape branch.
            default:
                if (height > width)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    isLandscape = true;
                }
        }

    }

    /**
     * TV remotes send the centre button as "a", play/pause as "start", and rewind and fast forward
     * as "lb" and "rb". Unlike gamepadDown no held flags are kept, so every key repeat sends
     * another down.
     */
    private boolean remoteDown(int keyCode, int deviceId) {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_UP:
                sendGamepadDown("up", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                sendGamepadDown("down", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                sendGamepadDown("left", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                sendGamepadDown("right", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                sendGamepadDown("a", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                sendGamepadDown("start", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                sendGamepadDown("lb", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                sendGamepadDown("rb", Integer.toString(deviceId));
                return true;
        }

        return false;
    }

    /**
     * Every mapped key sends an up, with no held-state check.
     */
    private boolean remoteUp(int keyCode, int deviceId) {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_UP:
                sendGamepadUp("up", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                sendGamepadUp("down", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                sendGamepadUp("left", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                sendGamepadUp("right", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                sendGamepadUp("a", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                sendGamepadUp("start", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                sendGamepadUp("lb", Integer.toString(deviceId));
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                sendGamepadUp("rb", Integer.toString(deviceId));
                return true;
        }

        return false;
    }

    /**
     * Scales an icon to 24dp for use as a toolbar menu icon.
     * @param image the image to be resized.
     * @return the scaled drawable.
     */
    private Drawable resize(Drawable image) {
        // 24dp is converted with dpToPx, so the icon size follows the screen's horizontal dpi;
        // scaling uses no filtering.
        int px = dpToPx(24);
        // The drawable must be a BitmapDrawable; any other drawable type throws ClassCastException
        // here.
        Bitmap b = ((BitmapDrawable) image).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, px, px, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }

    /**
     * Sends a Gamepad Down function to the webview.
     * @param button name of the button pressed.
     * @param id string of the id.
     */
    private void sendGamepadDown(final String button, final String id)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Posted to the UI thread because the WebView must be called from it. The page
                // gets the button name and the device id as strings, for example
                // gamepadDown('a','7').
                loadUrlToWebview("javascript:gamepadDown('" + button + "','" + id + "')");
            }
        });
    }

    /**
     * Sends a Gamepad Up function to the webview.
     * @param button name of the button pressed.
     * @param id string of the id.
     */
    private void sendGamepadUp(final String button, final String id)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Same form as sendGamepadDown, calling gamepadUp in the page.
                loadUrlToWebview("javascript:gamepadUp('" + button + "','" + id + "')");
            }
        });
    }

    /**
     * Hides the navbar feature image on small landscape screens.
     */
    private void setBannerVisibility()
    {
        // Only runs when lockOrientation locked a landscape orientation; in portrait or with
        // rotation left free the feature image is kept.
        if (!isLandscape)
        {
            return;
        }

        Configuration config = getResources().getConfiguration();

        int dpHeight = config.screenHeightDp;
        int dpWidth = config.screenWidthDp;
        // A landscape screen under 400dp tall hides the image; so does a non-TV screen at least
        // 600dp wide that uses the inline menu.
        if (dpHeight < 400)
        {
            navbarFragment.hideNavbarFeatureImage();
        }
        if (!isTvDevice && dpWidth >= 600 && getString(R.string.allow_inline_menu).contentEquals
                ("1"))
        {
            navbarFragment.hideNavbarFeatureImage();
        }
    }

    /**
     * Full reset of the gamepad and remote mapping.
     */
    private void setGamepadId()
    {
        // Called from onResume and when dispatchKeyEvent sees an unknown keyboard/dpad device.
        // Replacing the map discards all held flags, so input held across a pause starts out
        // released.
        gameControllers = new ArrayList<>();
        gameRemotes = new ArrayList<>();
        joystickMap = new TreeMap<>();
        for (int deviceId : InputDevice.getDeviceIds())
        {
            InputDevice device = InputDevice.getDevice(deviceId);
            int sources = device.getSources();

            // Verify that the device has both gamepad buttons and control sticks.
            if ((sources & (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)) ==
                    (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK))
            {
                // Both source bits must be present: a device reporting only SOURCE_GAMEPAD fails
                // the mask test and gets no entry. A device can be listed as a controller and a
                // remote at the same time.
                gameControllers.add(deviceId);
                joystickMap.put(deviceId, new JoystickStates());
            }

            // Verify that the device is a remote control.
            boolean isRemote = (sources & (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD)) == (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD) &&
                    device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC;
            if(isRemote)
            {
                gameRemotes.add(deviceId);
            }
        }
    }

    /**
     * Adds the Google Play Games menu option.
     */
    private void setupGooglePlayGameButton()
    {
        // run setup if GPlay and if there's an app id.
        if (!getString(R.string.google_play_game_id).contentEquals("0") && aap.getPlatform().contentEquals
                ("2"))
        {
            // Runs only for platform "2" with a Play Games id. Supplemental commands are cleared
            // first, so calling this again after each sign-in change replaces the button instead
            // of adding another. Signed in, the button gets a background color; signed out it has
            // none.
            String color = null;
            if(aahs != null && aahs.getGplaySignIn())
            {
                color = "#A4C639";
            }

            // clear out any supplemental items before adding the button again.
            navbarFragment.resetSupplementalCommands();

            // add the new button
            NavbarItem gplayItem = new NavbarItem("Google Play Games", "gplaygames", color, "gplaygames");
            navbarFragment.addSupplementalCommand(gplayItem);
        }
    }

    /**
     * Extra items are flagged as ads on platform "2", then dropped entirely for premium users, so
     * premium users never see them on any platform.
     */
    public void addNavbarItem(String text, String iconName, String backgroundColor, String
            commandTag, boolean isExtra)
    {
        NavbarItem navItem = new NavbarItem(text, iconName, backgroundColor, commandTag);
        if(isExtra && aap.getPlatform().contentEquals("2"))
        {
            navItem.setIsAd(true);
        }
        
        if(isExtra && getIsPremium())
        {
            // hide extra's on premium.
            return;
        }
        navbarFragment.addPrimaryCommand(navItem);
    }

    /**
     * On TV the toolbar is hidden, so items go into the navigation menu with a NAVBAR_ tag prefix
     * that navItemSelected strips again. Elsewhere the item is stored and the menu is rebuilt
     * through onCreateOptionsMenu.
     */
    public void addToolbarItem(String itemText, String itemTag, String iconName, boolean secondary)
    {
        if(getIsTvDevice())
        {
            addNavbarItem(itemText, iconName, null, "NAVBAR_" + itemTag, false);
            return;
        }
        WacToolbarItem tItem = new WacToolbarItem(itemText, itemTag, iconName, secondary);
        toolbarItems.add(tItem);
        invalidateOptionsMenu();
    }

    /**
     * Platform "3" sends the script as a javascript: URL; other platforms use evaluateJavascript
     * with the bare script and no result callback. Callers pass the script without a javascript:
     * prefix in both cases.
     */
    public void callWebviewFunction(final String webviewFunction)
    {
        if(aap.getPlatform().contentEquals("3"))
        {
            loadUrlToWebview("javascript:" + webviewFunction);
        }
        else
        {
            if (wvMain != null)
            {
                wvMain.evaluateJavascript(webviewFunction, null);
            }
        }
    }

    /**
     * Calls out to the web app and attempts to display/hide the Play Games button.  This is to
     * quickly hide it if running the premium flavor, or if there's no appid entered.
     */
    public void checkAndSetPlayButtonVisible()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The button is shown only off TV, on platform "2", with a Play Games id, with
                // aahs present and while signed out; every other case sends false so the page
                // hides it.
                String visArg = "false";
                if (!isTvDevice && aap != null && aap.getPlatform().contentEquals("2") &&
                        !getString(R.string.google_play_game_id).contentEquals("0") && aahs != null
                        && !aahs.getGplaySignIn())
                {
                    visArg = "true";
                }

                // only send if there's an active init.
                if (appIsRunning)
                {
                    loadUrlToWebview("javascript:setPlayGamesButtonVisible(" + visArg + ")");
                }
            }
        });
    }

    /**
     * Determines if there's a premium version to upgrade to.  The test is if there's an id for
     * the google play including subscription, if there's a Amazon SKU in app code, or there's a
     * paypal ID stored.
     *
     * @return true if there's an upgrade option
     */
    public boolean checkIfUpgradeAvailable()
    {
        // if it's the premium version, don't even ask.
        if (getIsPremium())
        {
            return false;
        }
        // Each store needs its own product id: platform "2" needs a subscription or premium SKU,
        // platform "3" an amazon_premium_sku. The paypal_id test that follows applies on every
        // platform, so with paypal_id "0" no upgrade is offered anywhere.
        if (aap.getPlatform().contentEquals("2") && getString(R.string.gplay_sub_id).contentEquals
                ("0") && getString(R.string.gplay_premium_sku).contentEquals("0"))
        {
            return false;
        }
        if (aap.getPlatform().contentEquals("3") && getString(R.string.amazon_premium_sku)
                .contentEquals("0"))
        {
            return false;
        }
        if (getString(R.string.paypal_id).contentEquals("0"))
        {
            return false;
        }
        if (navbarFragment != null && navbarFragment.getApeAppsAccountHelper() != null && navbarFragment.getApeAppsAccountHelper().getIsAccountPremium())
        {
            return false;
        }
        return true;
    }

    public void clearLaunchFile()
    {
        launchFile = null;
        launchUri = null;
    }

    /**
     * Clears out the ad container once premium occurs or if banners are disabled.  This also
     * alters the navbar to hide upgrade and sponsor entries.
     */
    public void clearOutAdContainer()
    {
        // Also called from completePremiumUpgrade. adContainer and navbarFragment must already be
        // set, so this can only run after finishInit.
        adContainer.removeAllViews();
        adContainer.setVisibility(View.GONE);
        loadUrlToWebview("javascript:finalizePremiumAndRemoveBannerAds()");
        navbarFragment.setPremiumVisibility(false);
        if(aap.getPlatform().contentEquals("3") || aap.getPlatform().contentEquals("2"))
        {
            navbarFragment.setSponsorVisibility(false);
        }
    }

    /**
     * Clears out the animated splash screen.  We do more actions after initial load.
     */
    public void clearSplash()
    {
        // The splash is hidden on every call, but the first-time prompts and banners run only
        // once; initialClear is cleared afterwards whether or not those steps ran.
        findViewById(R.id.rlSplashScreen).setVisibility(View.GONE);

        // Only on first show do the next stuff.  We don't want this to run on a pause resume cycle.
        if (initialClear)
        {
            if (!isTvDevice)
            {
                aap.presentRateIfTime(WebAppActivity.this);
            }
            if (!isTvDevice && aap.updateReady())
            {
                aap.presentUpdate(WebAppActivity.this);
            }
            if (!getIsPremium())
            {
                aap.checkNagForGplaySwitch(this);
            }

            showBannerAds();
        }
        initialClear = false;
    }

    /**
     * Mirrors loadChat: hides the separate chat frame when the layout has one, otherwise closes
     * the chat drawer.
     */
    public void closeChat()
    {
        if(chatHolder != null)
            chatHolder.setVisibility(View.GONE);
        else if(mDrawerLayout != null)
            mDrawerLayout.closeDrawer(wvChat);
    }

    /**
     * Dispatches a key event.  This is how the gamepad and remote buttons are passed to the
     * web app instead of the default behaviors.
     * @param event the key event.
     * @return true if handled.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // While the inline sidebar or the drawer menu is open, keys go to normal view handling so
        // the menu can be navigated; only back and the B button are taken, to close it.
        if (sidebarHolder != null && sidebarHolder.getVisibility() == View.VISIBLE)
        {
            switch (event.getKeyCode())
            {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_BUTTON_B:
                    sidebarHolder.setVisibility(View.GONE);
                    return true;
            }
            return super.dispatchKeyEvent(event);
        }
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(navbarFragment.getView()))
        {
            switch (event.getKeyCode())
            {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_BUTTON_B:
                    if (mDrawerLayout.isDrawerOpen(navbarFragment.getView()))
                    {
                        mDrawerLayout.closeDrawer(navbarFragment.getView());
                        return true;
                    }
                    break;
            }
            return super.dispatchKeyEvent(event);
        }

        // Every key that reaches this point asks the page to focus its app frame, posted to the UI
        // thread, before the event itself is handled.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // give the app frame the focus.
                loadUrlToWebview("javascript:appFrame.contentWindow.focus()");
            }
        });

        // Down events try the controller mapping, then the remote mapping; a key neither maps
        // falls through to the back, menu and default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            for (int deviceId : gameControllers)
            {
                // Make sure deviceId is a device that reports that it's a joystick.
                if (deviceId == event.getDeviceId())
                {
                    if (gamepadDown(event.getKeyCode(), deviceId))
                    {
                        return true;
                    }
                }
            }

            boolean isRemote = false;

            for (int deviceId : gameRemotes)
            {
                // Make sure deviceId is a device that reports that it's a remote.
                if (deviceId == event.getDeviceId())
                {
                    isRemote = true;
                    if (remoteDown(event.getKeyCode(), deviceId))
                    {
                        return true;
                    }
                }
            }

            // an unknown keyboard/dpad device: refresh the device lists.
            if (event.getSource() == (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD) && !isRemote)
            {
                // A keyboard/dpad source from a device not in gameRemotes triggers a rescan, so a
                // remote connected after onResume is picked up; the current key is still handled
                // by the code below.
                setGamepadId();
            }

            // Back closes the first open layer in this order: drawer menu, chat drawer, inline
            // sidebar, chat frame. With nothing open the page's interfaceBackPress decides, and
            // the activity never finishes on back by itself.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            {
                if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(navbarFragment.getView()))
                {
                    mDrawerLayout.closeDrawer(navbarFragment.getView());
                    return true;
                }
                if(mDrawerLayout != null && chatHolder == null && mDrawerLayout.isDrawerOpen(wvChat))
                {
                    mDrawerLayout.closeDrawer(wvChat);
                    return true;
                }
                if (sidebarHolder != null && sidebarHolder.getVisibility() == View.VISIBLE)
                {
                    sidebarHolder.setVisibility(View.GONE);
                    return true;
                }
                if (chatHolder != null && chatHolder.getVisibility() == View.VISIBLE)
                {
                    chatHolder.setVisibility(View.GONE);
                    return true;
                }
                loadUrlToWebview("javascript:interfaceBackPress()");
                return true;
            }
            else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU)
            {
                // With the toolbar enabled the page toggles it; otherwise the native menu opens
                // and the page is told through onMenuPress.
                if (getString(R.string.use_toolbar).contentEquals("1"))
                {
                    // Open the toolbar menu if using the toolbar.
                    loadUrlToWebview("javascript:toggleToolbar()");
                }
                else
                {
                    toggleNavbar();
                    loadUrlToWebview("javascript:onMenuPress()");
                }
                return true;
            }
        }

        // Up events only go through the controller and remote mappings; everything else reaches
        // the default handler.
        if (event.getAction() == KeyEvent.ACTION_UP)
        {

            for (int deviceId : gameControllers)
            {
                // Make sure deviceId is a device that reports that it's a joystick.
                if (deviceId == event.getDeviceId())
                {
                    if (gamepadUp(event.getKeyCode(), deviceId))
                    {
                        return true;
                    }
                }
            }

            for (int deviceId : gameRemotes)
            {
                // Make sure deviceId is a device that reports that it's a remote.
                if (deviceId == event.getDeviceId())
                {
                    if (remoteUp(event.getKeyCode(), deviceId))
                    {
                        return true;
                    }
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Sign-in is only attempted on platform "2" with a Play Games id and a created aahs; in every
     * other case nothing happens.
     */
    public void doPlayGamesSignIn()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (aap != null && aap.getPlatform().contentEquals("2") && !getString(R
                        .string.google_play_game_id).contentEquals("0") && aahs != null)
                {
                    aahs.gplaySignIn();
                }
            }
        });
    }

    /**
     * Convert Dp to actual pixel counts.  Used by the toolbar and image scaling techniques.
     * @param dp the density pixel count
     * @return the pixel count.
     */
    public int dpToPx(int dp)
    {
        // Uses the physical horizontal dpi rather than the density bucket. A screen reporting 320
        // xdpi turns 24dp into 24 * 320 / 160 = 48px.
        return Math.round(dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public void gainEffectsFocus()
    {
        // intentionally empty.
    }

    /**
     * Requests lasting focus on the music stream; hasAudioFocus is set only when the request is
     * granted, and afChangeListener keeps it updated afterwards.
     */
    public void gainMusicFocus()
    {
        if (am == null)
            return;
        int result = am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            hasAudioFocus = true;
        }
    }

    public ApeAppsHighScores getAahs()
    {
        return aahs;
    }

    /**
     * Gets the account helper.
     * @return Null if the fragment is missing, or the helper if it's there
     */
    public ApeAppsAccountHelper getAccountHelper()
    {
        if (navbarFragment == null)
        {
            return null;
        }
        else
        {
            return navbarFragment.getApeAppsAccountHelper();
        }
    }

    public AnalyticsHelper getAh()
    {
        return ah;
    }

    public String getAppVersion()
    {
        return aap.getAppVersion();
    }

    public boolean getDidRecoverFromCrash()
    {
        return didRecoverFromCrash;
    }

    public boolean getDidResume()
    {
        return didResume;
    }

    public String getExternalParameter()
    {
        return externalParameter;
    }

    /**
     * The social login and sharing methods are stubs: ids and token are null and the login status
     * is false.
     */
    public String getFacebookAccessToken()
    {
        return null;
    }

    public String getFacebookLoggedId()
    {
        return null;
    }

    public String getFacebookLoggedName()
    {
        return null;
    }

    public boolean getFacebookLoginStatus()
    {
        return false;
    }

    public boolean getHadAudioFocus()
    {
        return hasAudioFocus;
    }

    /**
     * Checks the local flags, purchases and account to see if the premium version is accounted for.
     *
     * @return returns true if there's a premium purchase of some kind, including amazon
     */
    public boolean getIsPremium()
    {
        // Checked in order: the i_fgm flag read in onCreate, demo mode, a store purchase in
        // PremiumHelper, then a premium account. While ph or navbarFragment is still null, its
        // check is skipped.
        if (fullRel)
            return true;

        if (getString(R.string.demo_mode).contentEquals("Y"))
            return true;

        if(ph != null && ph.getIsPremium())
            return true;

        if(navbarFragment != null && navbarFragment.getApeAppsAccountHelper() != null && navbarFragment.getApeAppsAccountHelper().getIsAccountPremium())
            return true;

        return false;
    }

    public boolean getIsTvDevice()
    {
        return isTvDevice;
    }

    public NavbarFragment getNavbar()
    {
        return navbarFragment;
    }

    public boolean getNoAdsOnGplay()
    {
        return noAdsOnGplay;
    }

    public String getShareURL()
    {
        return aap.getShareURL();
    }

    /**
     * Determines if the app is dark themed.  Always dark on tv devices, otherwise the configured
     * theme or the system night mode.
     * @return true if the theme is dark.
     */
    public boolean getThemeDark()
    {
        if(isTvDevice)
            return true;

        // With sys_def_theme set on Android 10 or later, the configured dark_theme value is
        // ignored and the system night mode decides, so dark_theme true with night mode off gives
        // false.
        boolean dark = getResources().getBoolean(R.bool.dark_theme);

        if (getResources().getBoolean(R.bool.sys_def_theme) && Build.VERSION.SDK_INT >= Build
                .VERSION_CODES.Q)
        {
            dark = false;

            int nightModeFlags =
                    getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES)
            {
                dark = true;
            }
        }
        return dark;
    }

    public WebAppInterface getwAI()
    {
        return wAI;
    }

    /**
     * Returns false when there is no drawer or no chat view; otherwise reports whether the chat
     * view is open as a drawer.
     */
    public boolean isChatOpen()
    {
        if (mDrawerLayout != null && wvChat != null)
        {
            return mDrawerLayout.isDrawerOpen(wvChat);
        }
        return false;
    }

    public void loadChat(String channel, String nameTag, boolean isChatOnly)
    {
        // Showing and loading are separate: the chat is revealed unless isChatOnly, then the
        // channel loads only if it differs from runningChatChannel. A second call with the same
        // channel just reopens the view; onPause clears runningChatChannel so the next call
        // reloads.
        if (!isChatOnly)
        {
            if (chatHolder == null)
            {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, wvChat);
                mDrawerLayout.openDrawer(wvChat);
            }
            else
            {
                chatHolder.setVisibility(View.VISIBLE);
            }
        }

        // avoid calling the url if it's just opening right now.
        if (runningChatChannel != null && channel.contentEquals(runningChatChannel))
        {
            return;
        }

        runningChatChannel = channel;

        // The chat WebView's client, settings and bridge are applied on every channel load; it
        // gets its own ChatInterface bridge, separate from the main page's WebAppInterface, and
        // bypasses the cache so each load fetches the chat page again.
        wvChat.setWebViewClient(new ChatWebViewClient());
        wvChat.getSettings().setUserAgentString("ForumViewerCore");
        wvChat.getSettings().setJavaScriptEnabled(true);
        wvChat.getSettings().setDatabaseEnabled(true);
        wvChat.getSettings().setDomStorageEnabled(true);
        wvChat.getSettings().setAllowContentAccess(true);
        wvChat.getSettings().setAllowFileAccess(true);
        wvChat.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wvChat.getSettings().setAppCacheEnabled(false);
        wvChat.addJavascriptInterface(new ChatInterface(this), "Android");
        // A name tag is sent only when it has more than one character after trimming; channel and
        // name tag are URL-encoded.
        if (nameTag != null && nameTag.trim().length() > 1)
        {
            wvChat.loadUrl("https://chat.studio.example?embed=1&channel=" + Uri.encode(channel) + "&nametag=" +
                    Uri.encode(nameTag));
        }
        else
        {
            wvChat.loadUrl("https://chat.studio.example?embed=1&channel=" + Uri.encode(channel));
        }
    }

    public void loadUrlToWebview(final String url)
    {
        // Null or empty URLs and calls with no WebView, such as before setupWebView, while a
        // crashed renderer is being replaced, or after onDestroy, are dropped silently; this is
        // the path every javascript: call into the main page takes.
        if(url != null && !url.contentEquals(""))
        {
            if(wvMain != null)
            {
                wvMain.loadUrl(url);
            }
        }
    }

    /**
     * A logger that throws is printed and swallowed, so a failed log entry does not reach the
     * caller.
     */
    public void logError(String errorType, String apiName, String errorText)
    {
        if (amsl != null)
        {
            try
            {
                amsl.logError(aap.getAppVersion(), errorType, apiName, errorText);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void loseAudioFocus()
    {
        if (am == null)
            return;
        // hasAudioFocus is cleared only when abandoning focus succeeds.
        int result = am.abandonAudioFocus(afChangeListener);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            hasAudioFocus = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data)
    {
        // The result is offered to each helper in turn rather than stopping at the first match;
        // request code 114 goes to aahs only. ph exists from onCreate on, so it is called without
        // a check.
        if (wAI != null)
        {
            wAI.onActivityResult(requestCode, responseCode, data);
        }
        if (navbarFragment != null)
        {
            navbarFragment.onActivityResult(requestCode, responseCode, data);
        }
        // Play Games sign in result.
        if (requestCode == 114)
        {
            if (aahs != null)
            {
                aahs.activityResult(requestCode, responseCode, data);
            }
        }

        ph.onActivityResult(requestCode, responseCode, data);

        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if(navbarFragment != null)
            navbarFragment.orientationDidChange();
    }

    /**
     * The Android OnCreate stage.  We handle a good deal of the Java settings, storage handling,
     * and other setup here.
     *
     * @param savedInstanceState the saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("WebAppCore", "Creating Activity");

        // The TV check and theme choice run before super.onCreate so the chosen theme is set
        // before the window and layout are created. appTheme comes from stored preferences,
        // defaulting to "#000000".
        UiModeManager mode = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        if (mode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
        {
            isTvDevice = true;
        }
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        appTheme = prefs.getString("app_theme", "#000000");

        // set up the theme settings.
        if (getIsTvDevice())
        {
            // no action bar on tv = set no title version.
            ThemeSetter.setThemeFullscreenTV(this, appTheme);
        }
        else
        {
            if (getString(R.string.hide_statusbar).contentEquals("1"))
            {
                if (getThemeDark())
                    ThemeSetter.setThemeFullscreenTV(this, appTheme);
                else
                    ThemeSetter.setThemeFullscreen(this, appTheme);
            }
            else
            {
                // normal dark and light themes.
                if (getThemeDark())
                    ThemeSetter.setThemeNoTitlebarDark(this, appTheme);
                else
                    ThemeSetter.setThemeNoTitlebar(this, appTheme);
            }

            // hide the soft keys if configured.
            if (getString(R.string.hide_softkeys).contentEquals("1"))
            {
                this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }

        super.onCreate(savedInstanceState);

        // A launched file with extension amk is a license key and is handed to PremiumHelper once
        // ph exists; any other file is kept for the web app, which WebAppInterface receives
        // through launchUri.
        LaunchFileHelper.FileInformationHolder holder = LaunchFileHelper.getFileFromIntent(this, getIntent());
        if (holder.hasFile)
        {
            // See if it's a license key and handle here if it is.
            if (holder.ext.contentEquals("amk"))
            {
                launchedWithLicenseKey = true;
            }
            // go with whatever we got for the holder data
            else
            {
                launchFile = holder.file;
                launchUri = holder.incomingUri;
            }
        }
        if (holder.hasProtocol)
        {
            // The longer of the parsed parameter and the full URI wins: a 6-character parameter
            // inside a 30-character URI gives the full trimmed URI. A shortcut extra below
            // overrides both.
            externalParameter = holder.uri;

            // Prefer the full uri if it carries more than the parsed parameter.
            if (holder.fullUri.trim().length() > externalParameter.trim().length())
            {
                externalParameter = holder.fullUri.trim();
            }
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("wac_shortcut_intent"))
        {
            externalParameter = getIntent().getExtras().getString("wac_shortcut_intent");
        }

        application = (WebAppApplication) getApplication();
        aap = application.getApeAppsPromotion();
        ah = application.getAnalyticsHelper();
        // TV devices get tv, or firetv on platform "3"; others get tablet at 600dp width or more,
        // else phone. A 1600px wide screen at density 2.0 is 800dp and counts as a tablet.
        workingSubplatform = "phone";
        if (isTvDevice)
        {
            workingSubplatform = "tv";
            if (aap.getPlatform().contentEquals("3"))
            {
                workingSubplatform = "firetv";
            }
        }
        else
        {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
            if(dpWidth >= 600)
            {
                workingSubplatform = "tablet";
            }
        }

        amsl = new ApeMarketStatLogger(this, getString(R.string.ape_market_id), aap.getPlatform(), isTvDevice, workingSubplatform);
        // Install, stat and screen tracking only happen in bundled builds; trackEvent applies the
        // same run_from_server rule.
        if (getString(R.string.run_from_server).contentEquals("0"))
        {
            ah.trackInstall(aap.getMarketName());
            amsl.logStat(aap.getAppVersion());
            if (isTvDevice)
            {
                ah.trackEvent("TV App", "Opened", getString(R.string.app_name), true);
                if (aap.getPlatform().contentEquals("3"))
                    ah.trackScreen("Web App Core v" + getString(R.string.web_app_core) + " for Fire TV", true);
                else
                    ah.trackScreen("Web App Core v" + getString(R.string.web_app_core) + " for Android TV", true);
            }
            else
            {
                ah.trackScreen("Web App Core v" + getString(R.string.web_app_core) + " for Android", true);
            }

            // supplemental analytics screen view, if an id is configured.
            if (!getString(R.string.supplemental_analytics_id).contentEquals("0"))
            {
                ah.trackCustomScreen(getString(R.string.supplemental_analytics_id), getString(R.string.app_name));
            }
        }

        // The inline layout carries the sidebar frame that finishInit looks for; the other layout
        // has none, so sidebar mode depends on this choice.
        if(getString(R.string.allow_inline_menu).contentEquals("1"))
            setContentView(R.layout.wac_inline);
        else
            setContentView(R.layout.wac_activity);

        // keep the screen on if configured.
        if (getResources().getBoolean(R.bool.keep_screen_on))
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // fullRel must be read before anything calls getIsPremium, which checks it first.
        fullRel = getResources().getBoolean(R.bool.i_fgm);
        platform = aap.getPlatform();
        id = getString(R.string.ape_market_id);
        String payPalID = getString(R.string.paypal_id);
        String gPlaySubID = getString(R.string.gplay_sub_id);
        String gPlayPremiumSKU = getString(R.string.gplay_premium_sku);
        String amazonPremiumSKU = getString(R.string.amazon_premium_sku);

        toolbarItems = new ArrayList<>();

        // PremiumHelper must exist before finishInit, since getIsPremium, the premium menu entry
        // and WebAppInterface all use ph.
        ph = new PremiumHelper(this, platform, payPalID, gPlaySubID, gPlayPremiumSKU, amazonPremiumSKU);
        ph.setOnPremiumUpgradedListener(new PremiumHelper.onPremiumUpgradedListener()
        {
            @Override
            public void onPremiumUpgraded(String source)
            {
                // clear out the UI items and log to analytics.
                completePremiumUpgrade(source);

                // sync the account helper if it's there.
                if (navbarFragment != null && navbarFragment.getApeAppsAccountHelper() != null)
                {
                    // The upgrade source string picks which account store flag is set; any other
                    // source only runs completePremiumUpgrade.
                    if (source.contentEquals("PayPal"))
                        navbarFragment.getApeAppsAccountHelper().alertPaypalPremiumUpgrade(true);
                    if (source.contentEquals("Amazon Appstore"))
                        navbarFragment.getApeAppsAccountHelper().alertAmazonPremiumUpgrade(true);
                    if (source.contentEquals("Google Play"))
                        navbarFragment.getApeAppsAccountHelper().alertGplayPremiumUpgrade(true);
                }
            }
        });
        ph.onCreate();


        tBar = null;

        // volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Handle a license key file passed on launch.
        if (launchedWithLicenseKey)
        {
            launchedWithLicenseKey = false;
            // The license key file is handled now that ph exists; the flag is cleared first so it
            // is handled only once.
            ph.handleLicenseKeyFile(holder.file, id, getString(R.string.app_name));
        }

        // read the previously initialised folders.
        boolean hasInitFile = prefs.getBoolean("has_init_folder", false);
        // Folders saved by an earlier finishInit; "0" means none was saved.
        String initStorageFolder = prefs.getString("init_folder_path", "0");
        String initCacheFolder = prefs.getString("init_cache_path", "0");

        // determine start of folder.
        String custFolder = "/";
        if (getString(R.string.use_docs_folder).contentEquals("1"))
            custFolder = "/Documents/";

        // Every branch below ends in exactly one finishInit call, either directly or later from
        // the rationale dialog's buttons, its cancel, or onRequestPermissionsResult.
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // storage permission check.
        if (storagePermission == PackageManager.PERMISSION_GRANTED)
        {
            // With permission granted a saved folder is reused; otherwise the
            // custom_app_folder_location preference, or the app-named folder under external
            // storage (inside Documents when use_docs_folder is "1"), becomes the base, with a
            // cache subfolder.
            if (!hasInitFile || initStorageFolder.contentEquals("0") || initCacheFolder.contentEquals("0"))
            {
                // no previous init, use the configured app folder.
                String basePath = prefs.getString("custom_app_folder_location", Environment.getExternalStorageDirectory() + custFolder + getString(R.string.app_name));
                String fullCache = basePath + "/cache";
                initStorageFolder = basePath;
                initCacheFolder = fullCache;
            }
            finishInit(initStorageFolder, initCacheFolder, appTheme);
            return;
        }

        // if a previous init already fell back to internal storage, don't ask again, just proceed.
        if (hasInitFile && !initStorageFolder.contentEquals("0") && !initCacheFolder.contentEquals("0")
                && initStorageFolder.contentEquals(getFilesDir().getPath()))
        {
            // A saved internal folder means an earlier run already fell back to internal storage,
            // so no prompt is shown again.
            finishInit(initStorageFolder, initCacheFolder, appTheme);
            return;
        }

        // determine if they want to even attempt external storage.
        if (getString(R.string.use_external_storage).contentEquals("0"))
        {
            // internal storage is the only option.
            String localPath = getFilesDir().getPath();
            String localCachePath = localPath + "/cache";
            // With use_external_storage "0" the internal files folder is used without asking, even
            // when an external folder was saved before.
            finishInit(localPath, localCachePath, appTheme);
            return;
        }

        // Before Android 6.0 there is no runtime request, so the external folder is chosen
        // directly; finishInit falls back to internal storage if it cannot be created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            // pre 6.0 provisions.
            String basePath = prefs.getString("custom_app_folder_location", Environment.getExternalStorageDirectory() + custFolder + getString(R.string.app_name));
            String fullCache = basePath + "/cache";
            initStorageFolder = basePath;
            initCacheFolder = fullCache;
        }
        else
        {
            if (storagePermission != PackageManager.PERMISSION_GRANTED)
            {
                if (hasInitFile && !initStorageFolder.contentEquals("0") && !initCacheFolder.contentEquals("0")
                        && initStorageFolder.contentEquals(getFilesDir().getPath()))
                {
                    finishInit(initStorageFolder, initCacheFolder, appTheme);
                    return;
                }

                // When the system says a rationale is due, an explanation dialog comes first and
                // Ok leads to the request, while Deny and cancel go straight to internal storage.
                // Without a rationale the request is made at once. Either way onCreate returns
                // here and finishInit runs later from a callback.
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    // let's explain why we need permission for the storage folder.
                    AlertDialog.Builder ab = new AlertDialog.Builder(this);
                    ab.setTitle("External Storage");
                    ab.setCancelable(true);
                    ab.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE);
                            }
                        }
                    });
                    ab.setNegativeButton("Deny", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // we can't proceed with custom storage, use internal storage.
                            SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                            String localPath = getFilesDir().getPath();
                            String localCachePath = localPath + "/cache";
                            finishInit(localPath, localCachePath, appTheme);
                        }
                    });
                    ab.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            // treat like the deny button.
                            SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                            String localPath = getFilesDir().getPath();
                            String localCachePath = localPath + "/cache";

                            finishInit(localPath, localCachePath, appTheme);
                        }
                    });
                    String custFolderLocation = "/";
                    if (getString(R.string.use_docs_folder).contentEquals("1"))
                        custFolderLocation = "/Documents/";
                    // The message names the folder from the app name and the use_docs_folder
                    // setting.
                    String message = getString(R.string.app_name) + " is about to request permission to access your device external storage.  This is done to retain your saved files and progress.  The app can still run without this permission and " +
                            "will save its data internally, but you run the risk of losing saved data if it exceeds the app internal storage quota.  If you accept, " + getString(R.string.app_name) + " will only access and store data in the /storage" + custFolderLocation + getString(R.string.app_name) + "/ directory on your device.";

                    ab.setMessage(message);
                    AlertDialog ad = ab.create();
                    ad.show();
                }
                else
                {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE);
                }
                return;
            }

            if (!hasInitFile || initStorageFolder.contentEquals("0") || initCacheFolder.contentEquals("0"))
            {
                String basePath = prefs.getString("custom_app_folder_location", Environment.getExternalStorageDirectory() + custFolder + getString(R.string.app_name));
                String fullCache = basePath + "/cache";
                initStorageFolder = basePath;
                initCacheFolder = fullCache;
            }
        }
        finishInit(initStorageFolder, initCacheFolder, appTheme);
    }

    /**
     * This method contains the logic to setup the top app bar or menu bar.
     * @param menu the actual menu.
     * @return true if successful.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Called again after each invalidateOptionsMenu, rebuilding the menu from toolbarItems
        // every time; before onCreate creates the list it returns false and no menu is shown.
        if (toolbarItems == null)
            return false;

        for(WacToolbarItem item : toolbarItems)
        {
            MenuItem mI = menu.add(item.name);
            // Secondary items get no icon and no show-as-action flag, so they stay in the overflow
            // menu. Primary icons are scaled to 24dp and tinted dark or white to contrast with
            // currentThemeColor.
            if (!item.secondary)
            {
                Drawable myDrawable = resize(ContextCompat.getDrawable(this, item.icon));

                // tint to contrast with the theme color.
                if(ThemeSetter.getForegroundDark(currentThemeColor))
                    myDrawable.setTint(Color.parseColor("#99000000"));
                else
                    myDrawable.setTint(Color.parseColor("#ffffff"));
                mI.setIcon(myDrawable);
                mI.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }

        return true;
    }

    @Override
    public void onDestroy()
    {
        // The helpers are shut down first; the WebView is removed from its holder at once but torn
        // down 2000 ms later, and only if wvMain is still set and didResume is false at that
        // moment.
        if (wAI != null)
        {
            wAI.onDestroy();
        }
        if (bah != null)
        {
            bah.onDestroy();
        }
        if (ph != null)
        {
            ph.onDestroy();
        }

        if (wvMain != null)
        {
            FrameLayout ll = findViewById(R.id.wvHolder);
            if (ll != null)
            {
                ll.removeView(wvMain);
            }
            // destroy the webview after a delay unless the activity resumed.
            Handler handler = new Handler();
            Runnable r = new Runnable()
            {
                public void run()
                {
                    if (wvMain != null && !didResume)
                    {
                        Log.d("WebAppCore", "destroy webview");
                        wvMain.loadUrl("about:blank");
                        wvMain.removeAllViews();
                        wvMain.stopLoading();
                        wvMain.clearHistory();
                        wvMain.clearCache(true);
                        wvMain.onPause();
                        wvMain.destroyDrawingCache();
                        wvMain.pauseTimers();
                        wvMain.destroy();
                        wvMain = null;
                    }
                }
            };
            handler.postDelayed(r, 2000);
        }

        super.onDestroy();
    }

    /**
     * Receives generic motion events.  Used for joystick data.
     * @param event the motion event.
     * @return true if handled.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        // Motion passes to default handling while a menu is open so a stick can move through it.
        // Otherwise a move from a listed controller is handled, or not, by joystickMoved.
        if (sidebarHolder != null && sidebarHolder.getVisibility() == View.VISIBLE)
        {
            return super.onGenericMotionEvent(event);
        }
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(navbarFragment.getView()))
        {
            return super.onGenericMotionEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            for (int deviceId : gameControllers)
            {
                // if it's a joystick data event, then handle this as the gamepad controller.
                if (deviceId == event.getDeviceId())
                {
                    return joystickMoved(event, deviceId);
                }
            }
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items are matched by title, so two items with the same text both resolve to the first in
        // the list. A match sends toolbarItemSelected to the page but does not return, so the home
        // check below still runs.
        for(WacToolbarItem tItem : toolbarItems)
        {
            if (item.getTitle() != null && tItem.name.contentEquals(item.getTitle().toString()))
            {
                if (tItem.tag == null)
                {
                    loadUrlToWebview("javascript:toolbarItemSelected('" + escapeJsString(tItem.name) + "',null)");
                }
                else
                {
                    loadUrlToWebview("javascript:toolbarItemSelected('" + escapeJsString(tItem.name) + "','" +
                            tItem.tag + "')");
                }
                break;
            }
        }

        if (item.getItemId() == android.R.id.home)
        {
            toggleNavbar();
            loadUrlToWebview("javascript:onMenuPress()");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Before pausing, the store premium state for the current platform is pushed to the
        // account helper, with fullRel forcing true.
        didResume = false;

        // sync the store premium state with the account helper.
        if (navbarFragment != null && ph != null && aap != null && navbarFragment
                .getApeAppsAccountHelper() != null)
        {
            if (aap.getPlatform().contentEquals("3"))
            {
                boolean isPremium = ph.getIsAmazonPremium();
                if (fullRel)
                    isPremium = true;
                navbarFragment.getApeAppsAccountHelper().alertAmazonPremiumUpgrade(isPremium);
            }
            if (aap.getPlatform().contentEquals("2"))
            {
                boolean isPremium = ph.getIsGplayPremium();
                if (fullRel)
                    isPremium = true;
                navbarFragment.getApeAppsAccountHelper().alertGplayPremiumUpgrade(isPremium);
            }
        }

        if (bah != null)
        {
            bah.onPause();
        }
        if (ih != null)
        {
            ih.onPause();
        }

        // Clearing the channel makes the next loadChat reload the chat page even for the same
        // channel.
        runningChatChannel = null;

        // The page's onPause is issued before the WebView itself is paused below; audio focus is
        // released after it.
        loadUrlToWebview("javascript:onPause()");

        loseAudioFocus();

        if (wAI != null)
        {
            wAI.onPause();
        }
        super.onPause();

        if (aap != null)
        {
            // Platform "3" keeps the WebView running while paused; elsewhere it is paused, along
            // with its JavaScript timers when pause_timers_on_pause is set. pauseTimers applies to
            // every WebView in the process.
            if (!aap.getPlatform().contentEquals("3") && wvMain != null)
            {
                Log.d("WebAppCore", "pause webview");
                wvMain.onPause();
                if (getResources().getBoolean(R.bool.pause_timers_on_pause))
                    wvMain.pauseTimers();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        if (mDrawerToggle != null)
        {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Storage results always end in finishInit: granted uses the external folder, built the
        // same way as in onCreate, while denied uses internal storage. An empty grantResults, as
        // after an interrupted request, counts as denied.
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        String custPart = "/";
        if(getString(R.string.use_docs_folder).contentEquals("1"))
            custPart = "/Documents/";

        switch (requestCode)
        {
            case (PERMISSION_REQUEST_STORAGE):
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted, use the external app folder.
                    String basePath = prefs.getString("custom_app_folder_location", Environment.getExternalStorageDirectory() + custPart + getString(R.string.app_name));
                    String fullCache = basePath + "/cache";
                    finishInit(basePath, fullCache, appTheme);
                }
                else
                {
                    // Permission denied, fall back to internal storage.
                    String localPath = getFilesDir().getPath();
                    String localCachePath = localPath + "/cache";
                    finishInit(localPath, localCachePath, appTheme);
                }
                return;
            case (PERMISSION_REQUEST_CAMERA):
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // were we attempting to use a webview camera request?
                    if (tmpWebCamAskRequest != null)
                    {
                        // A pending page request is granted with every resource it asked for;
                        // without one, the grant belongs to the image picker in WebAppInterface.
                        tmpWebCamAskRequest.grant(tmpWebCamAskRequest.getResources());
                    }
                    // or were we trying to capture a image from the file picker?
                    else if (wAI != null)
                    {
                        wAI.launchImagePicker();
                    }
                }
                else if (tmpWebCamAskRequest != null)
                {
                    // refused: the page's request is refused too
                    tmpWebCamAskRequest.deny();
                }
                // answered: a later camera request is the image picker's again
                tmpWebCamAskRequest = null;
                return;
            case (PERMISSION_REQUEST_WEBMICROPHONE):
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // were we attempting to use a webview microphone request?
                    if (tmpWebMicAskRequest != null)
                    {
                        tmpWebMicAskRequest.grant(tmpWebMicAskRequest.getResources());
                    }
                }
                else if (tmpWebMicAskRequest != null)
                {
                    // refused: the page's request is refused too
                    tmpWebMicAskRequest.deny();
                }
                tmpWebMicAskRequest = null;
                return;
            default:
                // pass other requests on to the helpers.
                if (wAI != null)
                {
                    // Unknown codes are offered to both WebAppInterface and the promotion helper.
                    wAI.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                if (aap != null)
                {
                    aap.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
        }
    }

    @Override
    public void onResume()
    {
        didResume = true;

        super.onResume();

        // Device lists are rebuilt on every resume, so controllers connected while paused are
        // found; the helpers, the WebView and its timers then resume under the same platform "3"
        // rule as onPause.
        setGamepadId();

        if (bah != null)
        {
            bah.onResume();
        }
        if (ih != null)
        {
            ih.onResume();
        }
        if (ph != null)
        {
            ph.onResume();
        }
        if (wAI != null)
        {
            wAI.onResume();
        }

        if (aap != null)
        {
            if (!aap.getPlatform().contentEquals("3") && wvMain != null)
            {
                Log.d("WebAppCore", "resume webview");
                wvMain.onResume();
                if (getResources().getBoolean(R.bool.pause_timers_on_pause))
                    wvMain.resumeTimers();
            }
        }

        // The page's onResume is only sent once the page has called setAppIsRunning(true).
        if (appIsRunning)
        {
            loadUrlToWebview("javascript:onResume()");
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Forwards start and stop to the bridge and the high-score helper; either may still be
        // null.
        if (wAI != null)
        {
            wAI.onStart();
        }
        if (aahs != null)
        {
            aahs.onStart();
        }
    }

    @Override
    public void onStop()
    {
        if (wAI != null)
        {
            wAI.onStop();
        }
        if (aahs != null)
        {
            aahs.onStop();
        }

        super.onStop();
    }

    public void requestFacebookLogin()
    {
        // no-op stub.
    }

    public void resetNavbar()
    {
        // Only primary commands are cleared; supplemental ones such as the Play Games button stay.
        navbarFragment.clearPrimaryCommands();
    }

    public void resetToolbar()
    {
        // Replacing the list and invalidating the menu removes all toolbar items on the next
        // onCreateOptionsMenu.
        toolbarItems = new ArrayList<>();
        invalidateOptionsMenu();
    }

    public void sendChatMessage(final String newMessage)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The message is escaped so quotes and backslashes in it cannot end the JavaScript
                // string early.
                wvChat.loadUrl("javascript:androidChatMessage('" + escapeJsString(newMessage) + "')");
            }
        });
    }

    /**
     * Encodes text for use inside a single-quoted JavaScript string literal in a javascript: url.
     * @param value the text to encode.
     * @return the encoded text.
     */
    static String escapeJsString(String value)
    {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ')
            {
                sb.append(c);
            }
            else
            {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    public void setAppIsRunning(boolean isRunning)
    {
        appIsRunning = isRunning;
    }

    public void setCategoryText(String text, String icon)
    {
        if(navbarFragment == null)
            return;

        navbarFragment.setCategoryText(text, icon);
    }

    public void setPremiumText(String premiumLabel)
    {
        if(navbarFragment == null)
            return;

        navbarFragment.setPremiumText(premiumLabel);
    }

    public void setToolbarTextColor(String hexColor)
    {
        if(tBar == null)
            return;

        // The title color comes from ThemeSetter for the given background, and the menu is rebuilt
        // so icon tints follow; nothing happens when no toolbar was found.
        tBar.setTitleTextColor(Color.parseColor(ThemeSetter.getForeground(hexColor)));
        invalidateOptionsMenu();
        tBar.invalidate();
    }

    public void sharePictureToFacebook(Bitmap image)
    {
        // no-op stub.
    }

    public void shareTextToFacebook(String urlToShare)
    {
        // no-op stub.
    }

    public void showBannerAds()
    {
        // show banners only if the user has no premium and banners are enabled.
        if (!getIsPremium() && getString(R.string.disable_banners).contentEquals("N") && !noAdsOnGplay)
        {
            // Banners show only for non-premium users with banners enabled and outside the no-ads
            // period; TV devices never get banners and their container is left as is. In every
            // other case the container is emptied and hidden.
            if (!isTvDevice)
            {
                bah.showBannerAndBlend(adContainer, ThemeSetter.darkenColor(appTheme));
            }
        }
        else
        {
            adContainer.removeAllViews();
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Displays the entire WAC activity splash screen with the custom loading message.
     * @param message display string.
     */
    public void showSplash(String message)
    {
        // A null message shows the default loading text; the renderer-crash handler also calls
        // this with its own message.
        String loading = "Loading...";
        if(message != null)
        {
            loading = message;
        }

        findViewById(R.id.rlSplashScreen).setVisibility(View.VISIBLE);
        TextView tv = findViewById(R.id.tvSplashLoading);
        tv.setText(loading);
    }

    public void submitAccountAchievement(String achievementId, int steps, String message)
    {
        // All score and achievement calls do nothing when aahs was never created.
        if (aahs != null)
            aahs.submitAccountAchievement(achievementId, steps, message);
    }

    public void submitAccountHighScore(String highscoreId, String score, String message)
    {
        if (aahs != null)
            aahs.submitAccountScore(highscoreId, score, message);
    }

    public void submitAchievement(String achievementId, int steps)
    {
        if (aahs != null)
            aahs.submitAchievement(achievementId, steps);
    }

    public void submitHighScore(String highscoreId, String score, String message)
    {
        if (aahs != null)
            aahs.submitScore(highscoreId, score, message);
    }

    /**
     * This toggles the opening and closing state of the navbar.  There's a few different states to
     * consider so we handle the toggle through this function.
     */
    public void toggleNavbar()
    {
        // Sidebar mode toggles the inline frame; drawer mode opens or closes the drawer and does
        // nothing without one. Closing hands focus back to the page frame and opening moves focus
        // into the menu so a remote or gamepad can navigate it, both posted to run after the
        // visibility change.
        if (usingSidebar)
        {
            if (sidebarHolder.getVisibility() == View.VISIBLE)
            {
                sidebarHolder.setVisibility(View.GONE);
                // focus back on the app after closing the menu.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        loadUrlToWebview("javascript:appFrame.contentWindow.focus()");
                    }
                });
            }
            else
            {
                sidebarHolder.setVisibility(View.VISIBLE);
                // focus on the menu.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        navbarFragment.getView().requestFocus();
                    }
                });
            }
        }
        else
        {
            if (mDrawerLayout == null)
            {
                return;
            }

            if (mDrawerLayout.isDrawerOpen(navbarFragment.getView()))
            {
                mDrawerLayout.closeDrawer(navbarFragment.getView());
                // focus back on the app after closing the menu.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        loadUrlToWebview("javascript:appFrame.contentWindow.focus()");
                    }
                });
            }
            else
            {
                mDrawerLayout.openDrawer(navbarFragment.getView());
                // focus on the menu.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        navbarFragment.getView().requestFocus();
                    }
                });
            }
        }
    }

    /**
     * Does a track event to analytics if allowed. This primary use is for noting WAC developer
     * events that might be lost in the webview based analytics.
     *
     * @param category first tracking category
     * @param action second tracking name
     * @param label third.
     * @param setUseNonInteraction whether the event is a non-interaction event.
     */
    public void trackEvent(final String category, final String action, final String label,
                           final boolean setUseNonInteraction)
    {
        // Only bundled builds send native analytics events, matching the tracking rule in
        // onCreate.
        if (getString(R.string.run_from_server).contentEquals("0") && ah != null)
        {
            ah.trackEvent(category, action, label, setUseNonInteraction);
        }
    }

    public void trackPremiumImpression()
    {
        // The store label defaults to PayPal and is replaced for platforms "2" and "3", using the
        // same names the upgrade listener checks.
        String storeName = "PayPal";
        if (aap.getPlatform().contentEquals("2"))
            storeName = "Google Play";
        if (aap.getPlatform().contentEquals("3"))
            storeName = "Amazon Appstore";

        String skuName = getString(R.string.app_name) + " Premium Upgrade";
        ah.trackProductImpression(skuName, storeName);
    }

    public void viewAchievements()
    {
        if (aahs != null)
            aahs.viewAchievements();
    }

    public void viewHighScores(String highscoreId)
    {
        if (aahs != null)
            aahs.viewHighScores(highscoreId);
    }

    /**
     * Bridge exposed to the chat WebView. Its methods run on a WebView background thread, which is
     * why each action posts its WebView call to the UI thread.
     */
    private class ChatInterface
    {
        Context mContext;

        public ChatInterface(Context c)
        {
            mContext = c;
        }

        @JavascriptInterface public void postMessage(String action, final String content)
        {
            if (action == null)
                return;

            // xfercred passes the logged-in account's three session values and the market id to
            // the chat page; nothing is sent when no account is logged in.
            if (action.contentEquals("xfercred"))
            {
                if (navbarFragment != null && navbarFragment.getApeAppsAccountHelper() != null && navbarFragment.getApeAppsAccountHelper().getIsAccountLoggedIn())
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            wvChat.loadUrl("javascript:androidCredXfer('" + navbarFragment.getApeAppsAccountHelper().getSidA() + "','" + navbarFragment.getApeAppsAccountHelper().getSidB() + "','" +
                                    navbarFragment.getApeAppsAccountHelper().getSidC() + "','" + aap.getApeMarketId() + "')");
                        }
                    });
                }
            }
            // newmessage forwards chat content to the main page only for a logged-in account;
            // String.valueOf turns a null content into the text "null".
            if (action.contentEquals("newmessage"))
            {
                if (navbarFragment != null && navbarFragment.getApeAppsAccountHelper() != null && navbarFragment.getApeAppsAccountHelper().getIsAccountLoggedIn())
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            loadUrlToWebview("javascript:onChatMessageReciever('" + escapeJsString(String.valueOf(content)) + "')");
                        }
                    });
                }
            }

            // loadprofile removes double quotes before escaping and runs with or without a login;
            // a null content throws inside the posted runnable.
            if (action.contentEquals("loadprofile"))
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loadUrlToWebview("javascript:wacChatLoadProfile('" + escapeJsString(content.replaceAll("\"", "")) +
                                "')");
                    }
                });
            }

        }
    }

    /**
     * Links to the chat host or one of its subdomains stay in the chat view; any other link is
     * handed to another app.
     */
    private class ChatWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {

            String host = Uri.parse(url).getHost();
            if (host != null && (host.equals("chat.studio.example") || host.endsWith(".chat.studio.example")))
            {
                view.loadUrl(url);
                return true;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        }
    }
    /**
     * Class used to deliver generic, button pressed information.
     */
    private class WacToolbarItem
    {
        /**
         * The name is both the menu title and the match key in onOptionsItemSelected; icon is a
         * drawable resource id looked up from the icon name.
         */
        public boolean secondary;
        public int icon;
        public String name, tag;

        public WacToolbarItem(String itemText, String itemTag, String iconName, boolean isSecondary)
        {
            name = itemText;
            tag = itemTag;
            icon = IconSetter.GetIconResource(iconName);
            secondary = isSecondary;
            // A null tag is stored as "0", so the page receives '0' as the tag for untagged
            // toolbar items.
            if(tag == null)
            {
                this.tag = "0";
            }
        }
    }
    /**
     * All flags start false when setGamepadId creates the entry. The direction and trigger flags
     * record what has been sent as down, so the matching up is sent exactly once.
     */
    private class JoystickStates
    {
        public boolean leftUp = false;
        public boolean leftDown = false;
        public boolean leftLeft = false;
        public boolean leftRight = false;
        public boolean rightUp = false;
        public boolean rightDown = false;
        public boolean rightLeft = false;
        public boolean rightRight = false;
        public boolean leftTrigger = false;
        public boolean rightTrigger = false;
        public boolean a = false;
        public boolean b = false;
        public boolean x = false;
        public boolean y = false;
        public boolean rs = false;
        public boolean ls = false;
        public boolean lb = false;
        public boolean rb = false;
        public boolean start = false;
        public boolean select = false;
    }
    private class MyWebViewClient extends WebViewClient
    {
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            // Marks the crash for getDidRecoverFromCrash, shows the splash, drops the old bridge
            // and WebView, logs the crash detail, then builds a fresh WebView and reloads appUrl.
            // Returning true tells the system the loss was handled, so the app process is not
            // killed.
            didRecoverFromCrash = true;
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    WebAppActivity.this.showSplash("Reloading...");
                }
            });
            wAI = null;
            if (wvMain != null)
            {
                Log.d("WebAppCore", "render process dead");
                FrameLayout wvParent = WebAppActivity.this.findViewById(R.id.wvHolder);
                wvParent.removeView(wvMain);
                wvMain.destroy();
                wvMain = null;

                if (ah != null)
                {
                    // The detail's text becomes the event label when available; otherwise the
                    // default label is kept.
                    String s = "Low Mem?";
                    try
                    {
                        if (detail != null)
                            s = detail.toString();
                    }
                    catch (Exception e)
                    {
                        // keep the default label.
                    }
                    ah.trackEvent("Android WAC Error", "WebView Crash", s, false);
                }
            }
            // setupWebView builds a new WebAppInterface; here ih and bah usually exist already, so
            // the new bridge receives them through its constructor rather than setAdHelpers.
            setupWebView();
            loadUrlToWebview(appUrl);
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // the web app's own pages stay here; other sites open in the browser, away from the bridge
            Uri target = Uri.parse(url), app = Uri.parse(appUrl);
            // A link stays in the WebView only when its scheme and authority match appUrl. For the
            // bundled page both are file with no authority, so other file URLs stay too; in hosted
            // mode any https page on the same host stays. Everything else opens in another app,
            // and a link no app can open is only logged.
            if (TextUtils.equals(target.getScheme(), app.getScheme()) && TextUtils.equals(target.getAuthority(), app.getAuthority()))
            {
                return false;
            }
            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW, target));
            }
            catch (ActivityNotFoundException e)
            {
                Log.d("WebAppCore", e.toString());
            }
            return true;
        }
    }
    /**
     * Custom WebView that ignores joystick move events so the activity can handle them.
     */
    public class CustomWebView extends WebView
    {

        public CustomWebView(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);
        }

        public CustomWebView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        public CustomWebView(Context context)
        {
            super(context);
        }

        @Override
        public boolean onCheckIsTextEditor()
        {
            // Reporting a text editor lets the input method attach to the WebView, so the soft
            // keyboard can come up for page inputs.
            return true;
        }

        @Override
        public boolean onGenericMotionEvent(MotionEvent event)
        {
            if (sidebarHolder != null && sidebarHolder.getVisibility() == View.VISIBLE)
            {
                return super.onGenericMotionEvent(event);
            }
            if (navbarFragment != null && navbarFragment.getView() != null && mDrawerLayout !=
                    null && mDrawerLayout.isDrawerOpen(navbarFragment.getView()))
            {
                return super.onGenericMotionEvent(event);
            }
            // Joystick moves return false, unhandled, so they go on to the activity's
            // onGenericMotionEvent while menus are closed.
            if (event.isFromSource(InputDevice.SOURCE_CLASS_JOYSTICK))
            {
                if (event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    return false;
                }
            }

            return super.onGenericMotionEvent(event);
        }

        @Override
        public boolean onKeyDown (int keyCode, KeyEvent event)
        {
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event)
        {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Page requests for camera or microphone wait for the matching Android permission: the first
     * such resource in the list stores the request and asks, and the answer arrives in
     * onRequestPermissionsResult. A request for both asks only the permission of whichever is
     * listed first, yet a grant covers every resource requested. Requests with no such resource
     * are granted at once.
     */
    private class MyWebChromeClient extends WebChromeClient
    {
        @Override
        public void onPermissionRequest(PermissionRequest request)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                // pre 6.0, permissions were granted at install
                request.grant(request.getResources());
            }
            else
            {
                for (String s : request.getResources())
                {
                    switch (s)
                    {
                        case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                            tmpWebCamAskRequest = request;
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
                            return;
                        case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                            tmpWebMicAskRequest = request;
                            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS}, PERMISSION_REQUEST_WEBMICROPHONE);
                            return;
                    }
                }
                // nothing needing a runtime permission, grant the request.
                request.grant(request.getResources());
            }
        }
    }
}
