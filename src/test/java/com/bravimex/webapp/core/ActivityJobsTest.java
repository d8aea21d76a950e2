/*
 * Robolectric tests that drive WebAppActivity through lifecycle calls, dispatched key and motion
 * events, toolbar and chat calls made through wai(), a simulated renderer crash and a restart.
 * Each test checks the javascript: url last loaded into the page or the resulting view state. The
 * helpers build a key event for a given device and source, a joystick move with one X value, and a
 * switch that makes the drawer open and close at once.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

/** WebAppActivity's own jobs: pause and resume, keys, gamepads, toolbar, chat, crash recovery, saved vars, info getters. */
public class ActivityJobsTest extends AppTestSupport {

    /**
     * Robolectric neither draws (a drawer slides in computeScroll, run while drawing) nor gives a WebView a size:
     * let the drawers open and close at once, as DrawerLayout does before its first layout.
     */
    private void noDrawerAnimation() {
        // Set again before each toggle in the tests, because DrawerLayout clears this field after
        // a layout pass.
        ReflectionHelpers.setField(drawer(), "mFirstLayout", true);
    }

    private boolean key(int action, int code, int deviceId, int source) {
        long t = SystemClock.uptimeMillis();
        // Builds a key event with the given action, code, device id and source, with repeat count,
        // meta state, scancode and flags all zero. It returns whether the activity consumed the
        // event.
        return activity.dispatchKeyEvent(new KeyEvent(t, t, action, code, 0, 0, deviceId, 0, 0, source));
    }

    private boolean press(int code) {
        return key(KeyEvent.ACTION_DOWN, code, 0, InputDevice.SOURCE_KEYBOARD);
    }

    private DrawerLayout drawer() {
        return activity.findViewById(R.id.drawer_layout);
    }

    @Test
    public void pauseAndResumeReachThePageOnceItRuns() {
        // Before aleartAppIsRunning is called, a pause still reaches the page but a resume does
        // not, as the two asserts below show.
        controller = Robolectric.buildActivity(WebAppActivity.class).setup();
        activity = controller.get();
        controller.pause();
        assertEquals("javascript:onPause()", lastUrl());
        controller.resume();
        assertEquals("javascript:onPause()", lastUrl());
        wai().aleartAppIsRunning();
        controller.pause().resume();
        assertEquals("javascript:onResume()", lastUrl());
    }

    @Test
    public void backClosesTheDrawerFirstThenGoesToThePage() {
        launch();
        noDrawerAnimation();
        wai().toggleMenu();
        idle();
        assertTrue(drawer().isDrawerOpen(activity.findViewById(R.id.navbarFragment)));
        // Records the url before closing the drawer, so the test can show that the first back
        // press called no page function.
        String before = lastUrl();
        noDrawerAnimation();
        assertTrue(press(KeyEvent.KEYCODE_BACK));
        assertFalse(drawer().isDrawerOpen(activity.findViewById(R.id.navbarFragment)));
        assertEquals(before, lastUrl());
        // With the drawer closed, back is consumed and handed to the page.
        assertTrue(press(KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:interfaceBackPress()", lastUrl());
    }

    @Test
    public void menuTogglesTheToolbar() {
        launch();
        assertTrue(press(KeyEvent.KEYCODE_MENU));
        assertEquals("javascript:toggleToolbar()", lastUrl());
    }

    @Test
    public void gamepadButtonsAndStickReachThePage() {
        launch();
        // Device 7 is registered with both gamepad and joystick sources, and its id comes back as
        // the second argument of each page call.
        int pad = 7, src = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;
        shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(InputDeviceBuilder.newBuilder()
                .setId(pad).setName("pad").setSources(src).build());
        controller.pause().resume();
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, pad, src));
        assertEquals("javascript:gamepadDown('a','7')", lastUrl());
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, pad, src));
        assertEquals("javascript:gamepadUp('a','7')", lastUrl());
        // A stick at 0.3 on X counts as no press, so the last url stays the button release. At 0.9
        // it counts as a press to the right, and returning to 0 releases right.
        activity.dispatchGenericMotionEvent(stick(pad, 0.3f));
        assertEquals("javascript:gamepadUp('a','7')", lastUrl());
        activity.dispatchGenericMotionEvent(stick(pad, 0.9f));
        assertEquals("javascript:gamepadDown('right','7')", lastUrl());
        activity.dispatchGenericMotionEvent(stick(pad, 0f));
        assertEquals("javascript:gamepadUp('right','7')", lastUrl());
    }

    private static MotionEvent stick(int deviceId, float x) {
        // One pointer with only AXIS_X set, sent as a move with a joystick source and the given
        // device id, so it can be matched to the registered pad.
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties()};
        p[0].toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords()};
        c[0].setAxisValue(MotionEvent.AXIS_X, x);
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, p, c, 0, 0, 1f, 1f, deviceId, 0,
                InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void toolbarItemsTitleAndReset() {
        launch();
        Toolbar bar = activity.findViewById(R.id.toolbarMain);
        wai().addToolbarItem("Save", "save", "build", false);
        // The idle after each call lets the queued toolbar change run before the menu or title is
        // read.
        idle();
        Menu menu = bar.getMenu();
        assertEquals(1, menu.size());
        // Selecting the item hands the page both the title and the id given to addToolbarItem.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        assertEquals("javascript:toolbarItemSelected('Save','save')", lastUrl());
        wai().setTitle("Level 2");
        idle();
        assertEquals("Level 2", bar.getTitle().toString());
        wai().resetToolbar();
        idle();
        assertEquals(0, bar.getMenu().size());
    }

    @Test
    public void chatOpensLoadsTalksAndCloses() throws Exception {
        launch();
        WebView chat = activity.findViewById(R.id.wvChatBar);
        wai().loadChat("lobby", "Tester", false);
        idle();
        // Before sign-in, loadChat leaves the chat view without any loaded url.
        assertNull(shadowOf(chat).getLastLoadedUrl());
        wai().showApeLogin();
        signIn("chatter", "secret");
        assertTrue(waitFor(() -> wai().isApeAppsLoggedIn()));
        noDrawerAnimation();
        wai().loadChat("lobby", "Tester", false);
        idle();
        assertTrue(wai().isChatOpen());
        assertEquals("https://chat.studio.example?embed=1&channel=lobby&nametag=Tester", shadowOf(chat).getLastLoadedUrl());
        // only the chat site's own pages load in the chat panel
        WebViewClient chatClient = shadowOf(chat).getWebViewClient();
        // A url on another host is refused in the panel and opened with an ACTION_VIEW intent,
        // even though the chat host appears in its query.
        assertTrue(chatClient.shouldOverrideUrlLoading(chat, "https://www.other.example/?from=chat.studio.example"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // A chat-site url also returns true, yet the test then sees it loaded into the chat view,
        // so the client loads such urls itself.
        assertTrue(chatClient.shouldOverrideUrlLoading(chat, "https://chat.studio.example/?embed=1&channel=help"));
        assertEquals("https://chat.studio.example/?embed=1&channel=help", shadowOf(chat).getLastLoadedUrl());
        wai().sendChatMessage("hi all");
        idle();
        assertEquals("javascript:androidChatMessage('hi all')", shadowOf(chat).getLastLoadedUrl());
        // Fetches the chat page's bridge object under the name "Android" and calls its postMessage
        // by reflection, as the page's script would. A newmessage event is then forwarded to the
        // main page.
        Object chatPage = shadowOf(chat).getJavascriptInterface("Android");
        Method post = chatPage.getClass().getMethod("postMessage", String.class, String.class);
        post.setAccessible(true);
        post.invoke(chatPage, "newmessage", "hello there");
        assertEquals("javascript:onChatMessageReciever('hello there')", lastUrl());
        noDrawerAnimation();
        wai().closeChat();
        idle();
        assertFalse(wai().isChatOpen());
    }

    @Test
    public void aRendererCrashShowsTheSplashAndReloadsThePage() {
        launch();
        WebView crashed = webView();
        // Called directly with no crash detail. Returning true means the app handled the lost
        // renderer itself.
        assertTrue(shadowOf(crashed).getWebViewClient().onRenderProcessGone(crashed, null));
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
        assertEquals("Reloading...", ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText().toString());
        // A new WebView replaces the crashed one and loads the start page again.
        assertNotSame(crashed, webView());
        assertEquals(pageUrl, lastUrl());
        assertTrue(wai().getDidRecoverFromCrash());
    }

    @Test
    public void savedVarsSurviveARestart() {
        launch();
        wai().saveVar("level", "12");
        controller.pause().stop().destroy();
        launch();
        assertEquals("12", wai().returnVar("level"));
        assertNull(wai().returnVar("missing"));
    }

    @Test
    public void infoGettersGiveTheShippedConfiguration() {
        launch();
        assertEquals("Web App Core", wai().getPackageString("app_name"));
        assertEquals("1234", wai().getPackageString("ape_market_id"));
        assertEquals(4, wai().getHostVersion());
        assertEquals("1", wai().getPlatform());
        assertEquals("Web App Core", wai().getAppName());
        assertEquals("4.0", wai().getWacVersion());
        assertEquals("1234", wai().getApeMarketId());
        assertEquals("0", wai().getWebAppId());
        assertTrue(wai().getUsesToolbar());
        assertTrue(wai().getHidesMenu());
        assertFalse(wai().getAllowInlineMenu());
        assertFalse(wai().getIsTvDevice());
        assertFalse(wai().getDidRecoverFromCrash());
    }
}
