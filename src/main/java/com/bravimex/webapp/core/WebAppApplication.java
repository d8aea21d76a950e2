/*
 * Sets up services once per app process. Inside the ad network's own process it does nothing.
 * Otherwise it gives the app context to the wallet billing helper, starts the migrator setup,
 * builds the promotion and analytics helpers from string resources and the installed version name,
 * and configures the shared image loader. The getters return null until onCreate has run, and they
 * stay null in the ad process.
 */
package com.bravimex.webapp.core;

import android.app.Application;
import android.graphics.Bitmap;

import com.bravimex.apps.library.AnalyticsHelper;
import com.bravimex.apps.library.ApeAppsPromotion;
import com.appcoins.migrator.InitialSetup;
import com.appcoins.sdk.billing.helpers.WalletUtils;
import com.facebook.ads.AudienceNetworkAds;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class WebAppApplication extends Application {

    private ApeAppsPromotion apeAppsPromotion;
    private AnalyticsHelper analyticsHelper;

    public AnalyticsHelper getAnalyticsHelper() {
        return analyticsHelper;
    }

    public ApeAppsPromotion getApeAppsPromotion() {
        return apeAppsPromotion;
    }

    public void launchPOA() {
        InitialSetup.startPOA(this, getApplicationContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // the ad network's own process needs none of the app's setup
        if (AudienceNetworkAds.isInAdsProcess(this)) {
            return;
        }
        // This runs before launchPOA, so the wallet helper already holds the context when the
        // migrator setup starts.
        setApplicationContextSDK();
        launchPOA();
        // The value "0" remains if the package lookup throws, because the exception is swallowed.
        String appVersionStr = "0";
        try {
            appVersionStr = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }

        apeAppsPromotion = new ApeAppsPromotion(this, getString(R.string.app_name),
                getString(R.string.ape_market_id), appVersionStr, getPackageName(),
                getString(R.string.current_platform), getString(R.string.app_name),
                getString(R.string.ape_apps_api_key), getString(R.string.wac_file_provider));

        analyticsHelper = new AnalyticsHelper(this, getString(R.string.analytics_id),
                getString(R.string.app_name), appVersionStr, getString(R.string.current_platform));

        // Images are cached in memory and on disk, stored at 2 bytes per pixel and downsampled by
        // an integer factor. For example, halving a 1000x1000 image takes it from 4,000,000 bytes
        // at 4 bytes per pixel to 500,000.
        DisplayImageOptions options =
                new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                        .build();

        ImageLoaderConfiguration config =
                new ImageLoaderConfiguration.Builder(getApplicationContext())
                        .defaultDisplayImageOptions(options)

                        .build();
        // The loader singleton needs init before any image display, so it is configured here.
        ImageLoader.getInstance()
                .init(config);
    }

    @Override public void onLowMemory() {
        // A garbage collection is requested before the callback is passed on to the framework.
        Runtime.getRuntime()
                .gc();
        super.onLowMemory();
    }

    public void setApplicationContextSDK() {
        WalletUtils.setContext(getApplicationContext());
    }
}
