/*
 * Covers the dialogs, lists, colour picker and toasts that the page opens through WebAppInterface,
 * with each call made from a separate looper thread named JavaBridge. page() runs a call there and
 * then idles the main looper; shown() fetches the newest dialog; texts() flattens a view tree so
 * that titles, messages and labels can be matched as one string. Replies to the page are checked
 * as the javascript: URL last loaded into the main WebView.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Dialogs for the page (alerts, choices, input, lists, colours, toasts, "no messages"): the page calls the bridge on its own thread. */
public class DialogsTest extends AppTestSupport {
    /**
     * page() creates this on first use and reuses it for the rest of the test, and quitBridge
     * stops it afterwards.
     */
    private HandlerThread bridge;

    @After
    public void quitBridge() {
        if (bridge != null)
            bridge.quitSafely();
    }

    /** Runs r on the page's thread (a looper thread, as WebView's JavaBridge), then what r posted there, and idles the UI. */
    private void page(Runnable r) throws InterruptedException {
        if (bridge == null) {
            bridge = new HandlerThread("JavaBridge");
            bridge.start();
        }
        Handler h = new Handler(bridge.getLooper());
        // A one-slot array lets the lambda hand a RuntimeException back to the test thread. An
        // Error thrown by r is not caught, so the latch is never released and the wait below fails
        // after ten seconds.
        RuntimeException[] err = {null};
        CountDownLatch done = new CountDownLatch(1);
        h.post(() -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                err[0] = e;
            }
            // Posted rather than counted down at once: the looper runs its queue in order, so
            // anything r posted to the bridge thread has run before the test goes on.
            h.post(done::countDown);
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        if (err[0] != null)
            throw err[0];
        idle();
    }

    private static Dialog shown() {
        // Idles first, so a dialog that the bridge call posted to the main thread is on screen
        // before it is looked up.
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        return d;
    }

    /** All texts in the view tree, "|"-separated. */
    private static String texts(View v) {
        // A TextView ends the walk for its branch, so buttons and edit fields count as text, while
        // other leaf views add nothing.
        if (v instanceof TextView)
            return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    private void press(Dialog d, int which) throws InterruptedException {
        // The click runs on the bridge thread, and page() then idles the main looper so that the
        // reply to the page is loaded before the next check.
        page(((AlertDialog) d).getButton(which)::performClick);
    }

    @Test
    public void alertsShowMessageAndTitle() throws Exception {
        launch();
        page(() -> wai().showAlert("One<br />Two"));
        // The <br /> in the message comes out as a line break, so "One<br />Two" reads "One\nTwo".
        assertTrue(texts(shown().getWindow().getDecorView()).contains("One\nTwo|"));
        page(() -> wai().showAlertWithTitle("Saved", "Notice"));
        String t = texts(shown().getWindow().getDecorView());
        assertTrue(t, t.contains("Notice|") && t.contains("Saved|"));
    }

    @Test
    public void choiceAndDialogButtonsGiveChoice1And2() throws Exception {
        launch();
        page(() -> wai().showChoice("Save?", "Yes", "No"));
        Dialog d = shown();
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("javascript:wacChoice1();", lastUrl());
        assertFalse(d.isShowing());
        page(() -> wai().showDialog("Quit?", "Game", "Stay", "Leave", "#FF0000", null));
        d = shown();
        assertTrue(texts(d.getWindow().getDecorView()).contains("Game|"));
        // The "#FF0000" passed to showDialog colours the positive button's text, which then equals
        // Color.RED.
        assertEquals(Color.RED, ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
        press(d, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("javascript:wacChoice2();", lastUrl());
    }

    @Test
    public void dialogV4ReportsSliderAndButtonWithValue() throws Exception {
        launch();
        page(() -> wai().showDialogV4("Volume", "Sound", "Set", "Back", null, null, null, 10, 20, 15, "right"));
        Dialog d = shown();
        // The slider reports 15 as soon as the dialog shows. Setting progress 3 then reports 13,
        // so the value reported is the progress plus 10.
        assertEquals("javascript:wacSliderCallback(15);", lastUrl());
        ((SeekBar) d.findViewById(R.id.nd_slider)).setProgress(3);
        assertEquals("javascript:wacSliderCallback(13);", lastUrl());
        page(() -> wai().setDialogSliderText("Loud"));
        assertEquals("Loud", ((TextView) d.findViewById(R.id.nd_slider_text)).getText().toString());
        ViewGroup buttons = d.findViewById(R.id.nd_buttons);
        // The second button is "Back". The first button, clicked next, answers wacChoice1 with the
        // slider's current value of 13.
        assertEquals("Back", ((TextView) buttons.getChildAt(1)).getText().toString());
        buttons.getChildAt(0).performClick();
        assertEquals("javascript:wacChoice1(13);", lastUrl());
        assertFalse(d.isShowing());
        // the next dialog can be shown once this one is gone
        page(() -> wai().showDialogV4("Again", null, null, null, null, null, null, 0, 0, 0, null));
        String t = texts(shown().getWindow().getDecorView());
        assertTrue(t, t.contains("Again|") && t.contains("Ok|"));
    }

    @Test
    public void inputBoxReturnsEscapedTextOrNull() throws Exception {
        launch();
        page(() -> wai().inputBox("Name?", "Player", false));
        Dialog d = shown();
        // The input field is the first child of the AlertDialog's custom panel.
        EditText et = (EditText) ((ViewGroup) d.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        page(() -> et.setText(" Bob's "));
        press(d, DialogInterface.BUTTON_POSITIVE);
        // The entered " Bob's " comes back trimmed and with its quote escaped, so it fits inside
        // the single-quoted argument as 'Bob\'s'.
        assertEquals("javascript:wacInputReturn('Bob\\'s')", lastUrl());
        page(() -> wai().inputBox("Name?", "", true));
        press(shown(), DialogInterface.BUTTON_NEGATIVE);
        // Cancelling answers a bare null, not an empty string.
        assertEquals("javascript:wacInputReturn(null)", lastUrl());
    }

    private ListView showList() throws InterruptedException {
        page(() -> {
            wai().beginNativeListDump();
            wai().addNativeListItem(null, "First", null, "a<br />b", null, null, "1");
            wai().addNativeListItemV4(null, "Second", "op", null, "New", "#00FF00", "2", 40);
            // The overflow attaches to the last item added, "Second", so the list still has three
            // rows.
            wai().addOverflowToLastListItem("Delete", "Remove it", "22", null);
            wai().addNativeListItem(null, "Third", null, null, null, null, "3");
            wai().showNativeList("Pick", "Cancel");
        });
        ListView lv = ((AlertDialog) shown()).getListView();
        assertEquals(3, lv.getAdapter().getCount());
        return lv;
    }

    @Test
    public void nativeListReportsItemOverflowOrCancel() throws Exception {
        launch();
        ListView lv = showList();
        String row = texts(lv.getChildAt(0)) + texts(lv.getChildAt(1));
        assertTrue(row, row.contains("First|") && row.contains("a\nb|") && row.contains("Second|op|") && row.contains("New|"));
        // Only rows that were given an overflow show the overflow button; the first row's button
        // stays GONE.
        assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.nli_overflow).getVisibility());
        lv.performItemClick(lv.getChildAt(2), 2, 2);
        // Tapping position 2 answers with that row's id, "3", rather than with its position.
        assertEquals("javascript:wacListCallback(3);", lastUrl());

        lv = showList();
        lv.getChildAt(1).findViewById(R.id.nli_overflow).performClick();
        // Menu item 0 is the overflow entry; choosing it answers with the overflow's own id, 22,
        // and closes the list.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(0, 0);
        assertEquals("javascript:wacListCallback(22);", lastUrl());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        showList();
        ((AlertDialog) shown()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("javascript:wacListCallback(-1);", lastUrl());
    }

    @Test
    public void pickColorGivesTheChosenHex() throws Exception {
        launch();
        page(() -> wai().pickColor("#123456"));
        Dialog d = shown();
        ((ViewGroup) d.findViewById(R.id.cp_swatches)).getChildAt(0).performClick();
        ((SeekBar) d.findViewById(R.id.cp_blue)).setProgress(0x10);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The blue slider set to 0x10 gives the final 10 of the hex. The rest comes from the first
        // swatch, not from the starting #123456.
        assertEquals("javascript:colorSelected('#F44310');", lastUrl());
    }

    @Test
    public void toastShowsMessageAndActionCallsBack() throws Exception {
        launch();
        page(() -> wai().showToast("Saved", null, "Undo"));
        idle();
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        // The action label "Undo" is shown in upper case, and a toast that has an action lasts
        // LENGTH_LONG.
        assertEquals("Saved|UNDO|", texts(toast.getView()));
        toast.getView().findViewById(R.id.wac_custom_toast_action).performClick();
        assertEquals("javascript:onToastActionPressed();", lastUrl());
        page(() -> wai().showToast("Plain", null, null));
        idle();
        assertEquals(View.GONE, ShadowToast.getLatestToast().getView().findViewById(R.id.wac_custom_toast_action).getVisibility());
    }

    @Test
    public void sponsorWithNoAdShowsNoMessagesWindow() {
        launch();
        ListView drawer = activity.findViewById(R.id.lv_items);
        // Position 1 is the built-in Sponsor entry. With no ad loaded, it opens a window showing
        // the no-messages title and its info text.
        drawer.performItemClick(null, 1, 1);
        String t = texts(shown().getWindow().getDecorView());
        assertTrue(t, t.contains(activity.getString(R.string.interstitial_helper_no_messages) + "|")
                && t.contains(activity.getString(R.string.interstitial_helper_no_messages_info) + "|"));
    }
}
