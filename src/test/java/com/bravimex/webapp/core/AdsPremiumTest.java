/*
 * Drives the ads, sponsor, rewarded-video, banner, billing and achievement paths of WebAppActivity
 * through its WebAppInterface, then checks the dialogs, toasts, drawer entries and javascript:
 * URLs that result. Each test starts from launch(), so every check sees a resumed activity whose
 * page start-up calls have already been replayed. Dialog and toast checks read Robolectric's
 * record of the latest one shown, so steps that must not reuse an old dialog either dismiss it
 * first or count the dialogs shown before and after.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravimex.apps.library.ApeAppsTvAdDialogFragment;
import com.bravimex.apps.library.NavbarItem;
import com.bravimex_apps.apeappsbillinglibrary.PremiumHelper;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class AdsPremiumTest extends AppTestSupport {

    /** Picks the drawer entry with this tag as a tap on the drawer list would; false when there is none. */
    private boolean clickDrawer(String tag) {
        // Matches on each NavbarItem's tag rather than its visible text, so a renamed entry is
        // still found; the click passes a null row view and uses the position as the id.
        ListView lv = activity.findViewById(R.id.lv_items);
        ListAdapter items = lv.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (tag.equals(((NavbarItem) items.getItem(i)).getTag())) {
                lv.performItemClick(null, i, i);
                idle();
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the platform's android.R.id.message view, so it suits only dialogs that use that
     * layout; because it asserts the dialog is showing, a dismissed earlier dialog fails here
     * instead of being read again.
     */
    private static String latestDialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void interstitialWithNoAdShowsNothingAndSponsorSaysNoMessages() {
        launch();
        // Counting before and after proves that popping an interstitial with nothing loaded adds
        // no dialog, while the sponsor entry adds exactly one.
        int shown = ShadowDialog.getShownDialogs().size();
        wai().popInterstitial(false);
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertTrue(clickDrawer("sponsor"));
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(activity.getString(R.string.interstitial_helper_no_messages_info), latestDialogMessage());
    }

    @Test
    public void onTvTheSponsorDialogAppears() {
        Context app = RuntimeEnvironment.getApplication();
        // The UI mode is set before launch, because the activity decides getIsTvDevice while it is
        // being created.
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        launch();
        assertTrue(activity.getIsTvDevice());
        wai().popInterstitial(false);
        idle();
        // On a TV the interstitial is shown as an ApeAppsTvAdDialogFragment under the tag
        // "dialog".
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ApeAppsTvAdDialogFragment);
        assertEquals("Find more apps from us on the Ape Market.", latestDialogMessage());
    }

    @Test
    public void rewardedVideoIsNeverReady() {
        launch();
        assertFalse(wai().isRewardedReady());
        wai().showRewardedVideo();
        idle();
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals("No video available.", ((TextView) toast.findViewById(R.id.wac_custom_toast_text)).getText().toString());
    }

    @Test
    public void bannerContainerShowsInTheDarkenedThemeColour() {
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("app_theme", "#3366CC").commit();
        launch();
        ViewGroup container = activity.findViewById(R.id.ad_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        // The expected colour is darker than the stored theme in every channel: 0x33 becomes 0x28,
        // 0x66 becomes 0x51 and 0xCC becomes 0xA3.
        assertEquals(Color.parseColor("#2851A3"), ((ColorDrawable) container.getBackground()).getColor());
        assertTrue(container.getChildAt(0) instanceof AdView);
    }

    @Test
    public void goPremiumAndDrawerUpgradeReachBillingWhichStaysUnpaid() {
        launch();
        wai().goPremium();
        idle();
        assertEquals("The store cannot take payment here.", latestDialogMessage());
        // Dismissing this dialog means the next check, which requires a showing dialog, can only
        // pass on a dialog that the premium drawer entry opens itself.
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(clickDrawer("premium"));
        assertEquals("The store cannot take payment here.", latestDialogMessage());
        assertFalse(wai().getIsPremium());
        assertTrue(wai().checkIfUpgradeAvailable());
    }

    @Test
    public void markedPurchaseRemovesAdsAndTheUpgradeEntry() throws Exception {
        launch();
        // The PremiumHelper is held in the private field ph, so the test reaches it by reflection
        // in order to mark a purchase.
        java.lang.reflect.Field f = WebAppActivity.class.getDeclaredField("ph");
        f.setAccessible(true);
        ((PremiumHelper) f.get(activity)).simulatePurchaseForTest("PayPal");
        idle();
        assertEquals("Thank you for your support!", ShadowToast.getTextOfLatestToast());
        // The bridge's call can arrive after other posted work, so the test waits for this
        // javascript: URL instead of reading the last URL once.
        assertTrue(waitForUrl("javascript:finalizePremiumAndRemoveBannerAds").contains("finalizePremiumAndRemoveBannerAds()"));
        ViewGroup container = activity.findViewById(R.id.ad_container);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
        assertFalse(clickDrawer("premium"));
        assertTrue(wai().getIsPremium());
        assertFalse(wai().checkIfUpgradeAvailable());
    }

    @Test
    public void achievementsListTheirSteps() {
        launch();
        // Steps add up per name: Explorer gets 2 and then 3, making 5, and Builder gets 1. Builder
        // is listed first even though it was submitted last.
        wai().submitAchievement("Explorer", 2);
        wai().submitAchievement("Explorer", 3);
        wai().submitAchievement("Builder", 1);
        wai().viewAchievements();
        idle();
        assertEquals(Arrays.asList("Builder: 1", "Explorer: 5"),
                Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
    }
}
