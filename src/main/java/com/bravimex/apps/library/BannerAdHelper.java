/*
 * Creates at most one banner ad view, puts it into a RelativeLayout container and colours the
 * container. makeBanner picks AdMob when its unit id is set, and otherwise Facebook Audience
 * Network unless kidGloves is on. The created view is kept in admobBanner or fbBanner and reused
 * by later showBannerAndBlend calls. The lifecycle methods pass pause, resume and destroy on to
 * whichever banner exists, and updateBlend recolours the container remembered from the last show.
 */
package com.bravimex.apps.library;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;

/**
 * Shows one banner ad in a container and blends the container with the theme colour. An id of
 * "0" means that network is not set up. AdMob comes first, then Facebook; with kid gloves only
 * AdMob (non-personalised) is used. Amazon and Mobfox banners are not available in this build.
 */
public class BannerAdHelper {
    private AppCompatActivity context;
    private String admobAppId;
    private String admobId;
    /**
     * Starts as "0", so Facebook stays off until setFacebookId gives a real id; null is ignored.
     */
    private String facebookId = "0";
    private boolean kidGloves;

    private com.google.android.gms.ads.AdView admobBanner;
    private com.facebook.ads.AdView fbBanner;
    private RelativeLayout container;

    public BannerAdHelper(AppCompatActivity context, String platform, String apeMarketId, String admobAppId, String admobId, boolean kidGloves) {
        this.context = context;
        this.admobAppId = admobAppId;
        // A null unit id is stored as "0", which makeBanner reads as AdMob being off.
        this.admobId = admobId == null ? "0" : admobId;
        this.kidGloves = kidGloves;
    }

    /** No Amazon banner SDK is served here, so nothing is shown for Amazon. */
    public void setAmazonId(String amazonId) {
    }

    /** No Mobfox SDK is served here, so nothing is shown for Mobfox. */
    public void setMobfoxId(String mobfoxId) {
    }

    public void setFacebookId(String facebookId) {
        if (facebookId != null)
            this.facebookId = facebookId;
    }

    /** Makes the banner of the first configured network, or returns null when there is none. */
    private View makeBanner() {
        if (!admobId.contentEquals("0")) {
            // MobileAds is initialised only when an app id is given; the banner is still built and
            // loaded without one.
            if (admobAppId != null && !admobAppId.contentEquals("0"))
                MobileAds.initialize(context, admobAppId);
            admobBanner = new com.google.android.gms.ads.AdView(context);
            admobBanner.setAdSize(AdSize.BANNER);
            admobBanner.setAdUnitId(admobId);
            admobBanner.loadAd(new AdRequest.Builder().build());
            return admobBanner;
        }
        // kidGloves only gates Facebook; the AdMob banner above is built the same way in either
        // case.
        if (!kidGloves && !facebookId.contentEquals("0")) {
            AudienceNetworkAds.initialize(context);
            fbBanner = new com.facebook.ads.AdView(context, facebookId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            fbBanner.loadAd();
            return fbBanner;
        }
        return null;
    }

    /**
     * Puts the banner in the container, shows it and sets its background to color. With no
     * banner network set up the container is hidden.
     */
    public void showBannerAndBlend(RelativeLayout container, String color) {
        this.container = container;
        // An existing banner is reused, so the network is chosen once, on the first call that
        // builds one; ids set after that have no effect.
        View banner = admobBanner != null ? admobBanner : fbBanner;
        if (banner == null)
            banner = makeBanner();
        if (banner == null) {
            container.setVisibility(View.GONE);
            return;
        }
        // A view can have only one parent, so the banner is taken out of any earlier container
        // before this one is cleared and given it. Showing again in the same container skips this.
        if (banner.getParent() != container) {
            if (banner.getParent() != null)
                ((ViewGroup) banner.getParent()).removeView(banner);
            container.removeAllViews();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            container.addView(banner, lp);
        }
        container.setVisibility(View.VISIBLE);
        // Color.parseColor throws IllegalArgumentException for text that is not #RRGGBB, #AARRGGBB
        // or a known colour name.
        container.setBackgroundColor(Color.parseColor(color));
    }

    /**
     * Blends the shown container with a new theme colour, darkened as for showBannerAndBlend
     * and the other themed containers.
     */
    public void updateBlend(String color) {
        // Does nothing before the first showBannerAndBlend, since no container is known yet; a
        // hidden container is still recoloured.
        if (container != null)
            container.setBackgroundColor(Color.parseColor(ThemeSetter.darkenColor(color)));
    }

    /**
     * Only the AdMob view is paused and resumed; a Facebook banner is left running.
     */
    public void onPause() {
        if (admobBanner != null)
            admobBanner.pause();
    }

    public void onResume() {
        if (admobBanner != null)
            admobBanner.resume();
    }

    /**
     * Both networks' views are destroyed here, unlike pause and resume, which reach AdMob only.
     */
    public void onDestroy() {
        if (admobBanner != null)
            admobBanner.destroy();
        if (fbBanner != null)
            fbBanner.destroy();
    }
}
