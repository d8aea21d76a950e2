/*
 * Shared base for the Robolectric tests: it prepares the environment before each test, launches
 * WebAppActivity, replays the calls the page makes while loading, and gives helpers that reach the
 * bridge, the main WebView and dialogs. The main looper only moves when idle() runs it, so every
 * helper that reads a result idles first. waitFor keeps idling until work that background threads
 * post back has arrived.
 */
package com.bravimex.webapp.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.bravimex.stubs.SampleOrgServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import java.util.function.BooleanSupplier;

/** Starts the app as the manifest declares it, with the stand-in servers running, and plays the page's side. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /**
     * Only launch() sets controller, activity and pageUrl, so every helper that uses them needs
     * launch() to have run earlier in the same test.
     */
    protected ActivityController<WebAppActivity> controller;
    protected WebAppActivity activity;
    /** The page that the app loaded at start. */
    protected String pageUrl;

    @Before
    public void startServers() {
        SampleOrgServer.start();
        SampleOrgServer.reset();
        // Robolectric's networks have no type name, which the account helper reads: name them as a device does
        for (NetworkInfo ni : RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class).getAllNetworkInfo())
            ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        // FileProvider keeps its roots in a static cache, but each test has a data folder of its own
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Launches WebAppActivity and makes the page's load calls. */
    protected WebAppActivity launch() {
        controller = Robolectric.buildActivity(WebAppActivity.class).setup();
        activity = controller.get();
        // Read before the bridge calls below, so it holds the page that setup() loaded and not a
        // javascript: URL those calls may load.
        pageUrl = lastUrl();
        // Replays the page's start-up calls; the idle afterwards runs whatever they posted to the
        // main thread, such as hiding the splash.
        wai().aleartAppIsRunning();
        wai().clearSplash();
        idle();
        return activity;
    }

    /** The dialog that the account helper shows (tag "dialog"), once it shows. */
    protected Dialog dialog() {
        // Waits up to ten seconds. If the fragment never shows, the lookup after the wait finds
        // nothing and the test fails with an exception rather than an assertion.
        waitFor(() -> {
            DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    /** Fills the login dialog and presses Sign in; the stand-in account server answers. */
    protected void signIn(String user, String password) {
        // Waits for the dialog first, so a test can call this right after the action that opens
        // the dialog.
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.login_username)).setText(user);
        ((EditText) d.findViewById(R.id.login_password)).setText(password);
        d.findViewById(R.id.login_signin).performClick();
    }

    protected WebAppInterface wai() {
        return activity.getwAI();
    }

    /** The app's main WebView: the child of wvHolder. */
    protected WebView webView() {
        return (WebView) ((android.view.ViewGroup) activity.findViewById(R.id.wvHolder)).getChildAt(0);
    }

    /** The last javascript: URL (or page) that the app loaded into the main WebView. */
    protected String lastUrl() {
        idle();
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /**
     * Unlike lastUrl, this reads what was passed to evaluateJavascript, which is the route some
     * callbacks take instead of loadUrl.
     */
    protected String lastJs() {
        idle();
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work posts back to it), at most ten seconds. */
    protected static boolean waitFor(BooleanSupplier condition) {
        // Polls every 20 ms against a 10000 ms deadline, and an interrupt ends the wait with
        // false. After the deadline, one last idle and check lets a result that was posted at the
        // very end still count.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        idle();
        return condition.getAsBoolean();
    }

    /** Waits until the main WebView was sent the given text (prefix of the last loaded URL). */
    protected String waitForUrl(String prefix) {
        // Returns the last loaded URL even when the wait timed out, so the caller's own assertion
        // is what catches a call that never came.
        waitFor(() -> { String u = shadowOf(webView()).getLastLoadedUrl(); return u != null && u.startsWith(prefix); });
        return lastUrl();
    }
}
