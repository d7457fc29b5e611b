/*
 * Loads banner and interstitial ads through one shared instance; the first getInstance call
 * initializes the ads SDK with the app ID from resources, and later contexts are ignored.
 * loadBanner sizes a new AdView from the container it is given, adds it, and reloads on failure,
 * while loadInterstitial prepares the ad that showInterstitial later displays. Each load first
 * draws a random number and skips the ad on some calls, so callers cannot rely on an ad appearing.
 */
package com.galtevik.barcode.scanner.reader.generator.free.utility;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

import com.bqbchd.qbs.scanner.reader.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class AdManager {
    private static AdManager instance;
    private InterstitialAd interstitialAd;
    /**
     * Shared by every banner load for the life of the instance and never reset, so failed banners
     * trigger at most five retries in total.
     */
    private int failedLoadCount = 0;
    String bannerAdUnitId;
    String interstitialAdUnitId;
    String emptyBannerId;
    String emptyInterstitialId;


    private AdManager(Context context) {
        MobileAds.initialize(context, context.getResources().getString(R.string.app_ad_id));
    }


    public static AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager(context);
        }
        return instance;
    }

    private AdSize createAdSize(Activity activity) {
        int adWidth;
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Screen width in density-independent pixels; for example, 1080 px at density 2.75 gives
        // 392 dp.
        adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity.getApplicationContext(), adWidth);
    }

    public InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    public void loadInterstitial(final Activity activity) {
        // A new ad object replaces the previous one on each call, even when loading is skipped,
        // and showInterstitial then reports false.
        interstitialAd = new InterstitialAd(activity);
        interstitialAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
        emptyInterstitialId = "empty";
        // Math.random() * 10 truncates to 0 through 9; values 0 to 3 skip loading, so about four
        // calls in ten load nothing.
        int randomNumber = (int) (Math.random() * 10);
        if (randomNumber < 4) {
            interstitialAdUnitId = emptyInterstitialId;
        }

        if (!interstitialAdUnitId.equals("empty")) {
            interstitialAd.setAdUnitId(interstitialAdUnitId);
            AdRequest interstitialAdRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(interstitialAdRequest);

        }


    }

    public void loadBanner(final FrameLayout parent, final Activity activity) {
        bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
        emptyBannerId = "empty";


        final AdView adView = new AdView(activity.getApplicationContext());
        // The parent is matched by reference against views found in the activity's layout, and a
        // container that matches neither id gets the adaptive size.
        if (parent == activity.findViewById(R.id.adViewResult))
            adView.setAdSize(createAdSize(activity));
        else if (parent == activity.findViewById(R.id.adViewExit)) {
            // Set the adSize programmatically
            float scale = activity.getResources().getDisplayMetrics().density;
            int adWidthPixels = activity.getResources().getDisplayMetrics().widthPixels;
            // Example: 1080 px at density 3 gives 360 dp, and subtracting 25 makes a square ad of
            // 335 by 335 dp.
            int adWidth = (int) ((adWidthPixels / scale)) - 25;
            int adHeight = adWidth; // Set the height equal to the width
            adView.setAdSize(new AdSize(adWidth, adHeight));
        } else
            adView.setAdSize(createAdSize(activity));


        int randomNumber = (int) (Math.random() * 10);
        // Values 0 to 2 skip the banner, about three calls in ten, and in that case nothing is
        // added to the parent.
        if (randomNumber < 3) {
            bannerAdUnitId = emptyBannerId;
        }
        if (!bannerAdUnitId.equals("empty")) {
            adView.setAdUnitId(bannerAdUnitId);

            parent.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);


            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    Log.d("ERRR", String.valueOf(errorCode));
                    // A failed view is hidden but stays in the parent, and each retry adds a new
                    // AdView to the same container.
                    adView.setVisibility(View.GONE);
                    if (failedLoadCount < 5) {
                        ++failedLoadCount;
                        loadBanner(parent, activity);
                    }

                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);

                }
            });
        }


    }

    /**
     * loadInterstitial must have run first, because the field is only assigned there; this returns
     * true only when the current ad has finished loading.
     */
    public boolean showInterstitial() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        } else
            return false;

    }


}
