package com.bravimex.apps.library;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.InterstitialAd;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;

/**
 * Shows interstitials from several ad networks. An id of "0" means that network is not set up.
 */
public class InterstitialHelper {
    private AppCompatActivity context;

    //Admob
    private com.google.android.gms.ads.InterstitialAd googleInterstitial;

    //Facebook
    private com.facebook.ads.InterstitialAd fbAdUnit;

    private ArrayList<String> adOrder;

    private boolean randomRun = false;

    private ProgressDialog interstitialLoading;
    private boolean mobfoxReady = false;

    //Amazon
    private InterstitialAd amazonInterstitial;
    private boolean amazonLoaded = false;


    private String currentPlatform;
    /**
     * These ids start at "0", so each network stays skipped until a non-"0" id is set.
     */
    private String admobId = "0";
    private String colorTvId = "0";
    private String apeMarketId = "0";
    private ArrayList<String> colorTvPlacements;
    private String facebookId = "0";
    private String amazonId = "0";
    private boolean showNoMessages;

    /**
     * A null colorTvId or admobId leaves "0" in place. apeMarketId is stored as given, even if
     * null.
     */
    public InterstitialHelper(AppCompatActivity context, String currentPlatform, String admobId, String colorTvId, String apeMarketId) {
        this.context = context;
        this.currentPlatform = currentPlatform;
        this.apeMarketId = apeMarketId;
        if(colorTvId!=null)
            this.colorTvId = colorTvId;
        if(admobId!=null)
            this.admobId = admobId;
        setUpAdOrder();

        colorTvPlacements = new ArrayList<>();
        showNoMessages = false;

    }

    private void requestNewGoogleAd() {
        AdRequest ad = new AdRequest.Builder().build();
        googleInterstitial.loadAd(ad);
    }


    private void setUpAdOrder() {

    }

    private void showAdmob() {
        if (googleInterstitial.isLoaded()) {
            googleInterstitial.show();
        } else {
            //No admob interstitial avail. Use someone else
            showNextInterstitial();
        }
    }

    /**
     * Tries Facebook, then AdMob, then Amazon. It shows the first one that is ready and returns.
     */
    private void showNextInterstitial() {
        if (!facebookId.contentEquals("0") && fbAdUnit!=null && fbAdUnit.isAdLoaded()) {
            // An invalidated Facebook ad gets a reload started and then falls through to the other
            // networks.
            if(!fbAdUnit.isAdInvalidated()){
                fbAdUnit.show();
                return;
            }
            fbAdUnit.loadAd();
        }

        if (!admobId.contentEquals("0") && googleInterstitial!=null) {

            if (googleInterstitial.isLoaded()) {
                googleInterstitial.show();
                return;
            }
        }

        if (!amazonId.contentEquals("0")) {
            if (amazonInterstitial!=null && amazonInterstitial.isReady()) {
                Log.d("InterstitalHelper","showing amazon");
                amazonInterstitial.showAd();
                return;
            }
            Log.d("InterstitalHelper","no amazon");
        }

        // The "no messages" dialog appears only when no ad was shown, this is not a random run,
        // and setShowNoMessages(true) was called.
        if (!randomRun && showNoMessages) {
            MessageWindow.showMessageAction(context, false, "0", context.getString(R.string.interstitial_helper_no_messages), context.getString(R.string.interstitial_helper_no_messages_info), context.getString(R.string.dialog_ok_option), "0");
            setUpAdOrder();
        }

    }

    /**
     * The flag is only set by markInterstitialAsShown, so the caller has to mark it or this can
     * show again.
     */
    public void chanceToShowOneTimeNonAdmobInterstitial(){
        SharedPreferences sp = context.getSharedPreferences("ih_prefs", Context.MODE_PRIVATE);
        boolean interstitialAlreadyShown = sp.getBoolean("interstitial_shown", false);
        if(interstitialAlreadyShown)
            return;

        // (int)(Math.random() * 99) is 0 to 98, so randomPercent is 1 to 99. The values 1 to 30
        // show an ad, which is 30 out of 99.
        int randomPercent = (int) (Math.random() * 99) + 1;

        if(randomPercent > 30) //30% chance of showing
            return;

        // showNextInterstitial runs synchronously, so randomRun is only true during this call.
        // That keeps the "no messages" dialog from showing.
        randomRun = true;
        showNextInterstitial();
        randomRun = false;
    }

    public void markInterstitialAsShown(){
        SharedPreferences sp = context.getSharedPreferences("ih_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("interstitial_shown", true);
        edit.apply();
    }

    public boolean onBackPressed() {
        return false;
    }

    /**
     * An AdMob interstitial is created and loaded only when an AdMob id was given.
     */
    public void onCreate() {

        if (!admobId.contentEquals("0")) {
            googleInterstitial = new com.google.android.gms.ads.InterstitialAd(context);
            googleInterstitial.setAdUnitId(admobId);
            googleInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Loading again on close keeps an AdMob ad ready for the next show.
                    requestNewGoogleAd();
                    super.onAdClosed();
                    setUpAdOrder();
                }
            });

            requestNewGoogleAd();
        }

    }

    public void onDestroy() {
        if(fbAdUnit!=null)
            fbAdUnit.destroy();
    }

    public void onPause() {

    }

    public void onResume() {

    }

    /**
     * amazonId must not be null. A "0" is ignored and keeps the previous Amazon setup.
     */
    public void setAmazonId(String amazonId) {
        if(amazonId.contentEquals("0")){

            return;
        }

        this.amazonId = amazonId;
        AdRegistration.setAppKey(amazonId);
        amazonInterstitial = new InterstitialAd(context);
        amazonInterstitial.loadAd();
        setUpAdOrder();
    }

    /**
     * Unlike setAmazonId, this has no "0" check. Any id creates and loads a Facebook unit.
     */
    public void setFacebookId(String facebookId) {
        Log.d("InterstitialHelper","facebook id set");
        this.facebookId = facebookId;
        AudienceNetworkAds.initialize(context);
        fbAdUnit = new com.facebook.ads.InterstitialAd(context, this.facebookId);
        fbAdUnit.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                Log.d("InterstitialHelper","facebook onInterstitialDisplayed");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                Log.d("InterstitialHelper","facebook onInterstitialDismissed");
                // Reloading on dismiss keeps a Facebook ad ready for the next show.
                fbAdUnit.loadAd();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.d("InterstitialHelper","facebook onError");
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.d("InterstitialHelper","facebook onAdLoaded");
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d("InterstitialHelper","facebook onAdClicked");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.d("InterstitialHelper","facebook onLoggingImpression");
            }
        });
        fbAdUnit.loadAd();
        setUpAdOrder();
    }

    public void setMobfoxId(String mbox) {
        setUpAdOrder();
    }

    /**
     * s must not be null, because it is unboxed.
     */
    public void setShowNoMessages(Boolean s){
        showNoMessages = s;
    }

    public void showInterstitial() {
        showNextInterstitial();
    }

    public void showTvInterstitial(){
        ApeAppsTvAdDialogFragment.newInstance(apeMarketId, currentPlatform)
                .show(context.getSupportFragmentManager(), "dialog");

    }

}
