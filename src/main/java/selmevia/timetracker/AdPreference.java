/*
 * Shows a settings-list row that hosts a banner or MREC ad inside its own layout. Binding the row
 * records its view and the hosting activity. showAd then decides from purchase flags, consent
 * state, region and age checks whether an ad may appear, and hides the ad container if not. When
 * an ad is allowed, loadAdWithConsent requires that consent is done and that ads are neither
 * paused nor blocked, then defers createAdView through MeditationRunner. createAdView releases any
 * earlier view, builds a new MaxAdView sized for the format and adds it to the row; destroyAds,
 * pauseAds and resumeAds act on whichever ad views are currently held.
 */
package selmevia.timetracker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import ads.AdConfig;
import selmevia.timetracker.AdActivity.AdFormat;
import app.util.AppLovinInit;
import app.util.AppPreferences;
import app.util.MeditationRunner;

import com.applovin.adview.AppLovinAdView;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdkUtils;

public class AdPreference extends Preference {
    /**
     * Stored by every constructor and used for all SDK, consent and size calls.
     */
    public Context context;
    public MaxAdView maxAdView;
    public Activity activity;
    /**
     * Set in onBindViewHolder; until then showAd and hideAdContainer return without doing
     * anything.
     */
    public View itemView;
    /**
     * Records the format most recently passed to showAd.
     */
    public AdFormat adFormat;

    public AppLovinAdView appLovinAdView;

    public AdPreference(Context context) {
        super(context);
        this.context = context;
    }

    public AdPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AdPreference(Context context,
                        AttributeSet attrs,
                        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public final void hideAdTextView(){
        try{
            // Looks up the ad text view inside the bound row; itemView must already be set, and
            // any exception here is only logged.
            View adText = itemView
                    .findViewById(R.id.tvAdText);
            if (adText != null) {
                adText.setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public final void loadAdWithConsent(final Context context,
                                      final RelativeLayout layout,
                                      final AdFormat adFormat) {
        // Nothing is loaded until consent has been completed; the caller is not told, and no ad
        // appears.
        if(!AdConfig.consentDone){
            return;
        }

        if (!AdConfig.adsPaused
                && !AdConfig.adsBlocked) {
            // Do-not-sell is set here before the load is scheduled, and again in createAdView
            // right before the view is built.
            AppLovinPrivacySettings.setDoNotSell(true, context);

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    createAdView(context,
                            adFormat,
                            layout
                    );
                }
            };

            // Creation is wrapped in a runnable and handed to MeditationRunner together with the
            // bound activity, so the ad view is built only when that runner invokes it.
            MeditationRunner.waitForAdsAsync(activity, runnable);
        }
    }

    public void hideAdContainer() {
        View view = itemView;
        if(view == null){
            return;
        }

        if(context == null){
            return;
        }

        // Hides only the inner ad layout found by id; the row view itself keeps its visibility.
        RelativeLayout adLayout = itemView
                .findViewById(R.id.adRelativeLayout);
        if (adLayout == null) {
            return;
        }

        adLayout.setVisibility(View.GONE);
    }

    public final void createAdView(final Context context,
                              final AdFormat adFormat,
                              final RelativeLayout layout) {

        if(context == null){
            return;
        }

        try {
            AppLovinInit.muteAds(context);

            AppLovinPrivacySettings.setDoNotSell(true, context);

            // A row bound again gets a new view, so the earlier one is released and taken out.
            if (maxAdView != null) {
                maxAdView.stopAutoRefresh();
                maxAdView.destroy();
                // The old view is detached only when it is still attached to a ViewGroup.
                if (maxAdView.getParent() instanceof ViewGroup)
                    ((ViewGroup) maxAdView.getParent()).removeView(maxAdView);
            }

            if (adFormat == AdFormat.MREC) {
                // MREC is a fixed 300 by 250 dp box, converted to pixels for the current screen
                // density.
                maxAdView = new MaxAdView("YOUR_MREC_AD_UNIT_ID", context);

                int width = AppLovinSdkUtils.dpToPx(context, 300);
                int height = AppLovinSdkUtils.dpToPx(context, 250);
                maxAdView.setLayoutParams(
                        new FrameLayout.LayoutParams(width, height));
            } else if (adFormat == AdFormat.BANNER) {
                maxAdView = new MaxAdView("YOUR_BANNER_AD_UNIT_ID", context);

                // The banner fills the row width at a height of 50 dp; the adaptive flag is set
                // only when AppUtils.useAdaptiveBanner allows it.
                int height = AppLovinSdkUtils.dpToPx(context, 50);
                maxAdView.setLayoutParams(
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                height));

                if(AppUtils.useAdaptiveBanner()){
                    maxAdView.setExtraParameter(
                            "adaptive_banner", "true");
                }
            }

            // For any other format nothing is loaded or added to the layout.
            if (adFormat == AdFormat.BANNER
                    || adFormat == AdFormat.MREC) {

                if (maxAdView != null) {
                    // Alpha 00 makes the background fully transparent, so the row shows through
                    // around the ad.
                    maxAdView.setBackgroundColor(Color.parseColor("#00ffffff"));

                    maxAdView.setListener(new MaxAdViewAdListener() {
                        @Override
                        public void onAdLoaded(MaxAd ad) {

                        }

                        @Override
                        public void onAdDisplayed(MaxAd maxAd) {
                            // Once an ad is actually displayed, the ad text view in the row is
                            // hidden.
                            hideAdTextView();
                        }

                        @Override
                        public void onAdHidden(MaxAd maxAd) {

                        }

                        @Override
                        public void onAdClicked(MaxAd maxAd) {

                        }

                        @Override
                        public void onAdLoadFailed(String s, MaxError maxError) {

                        }

                        @Override
                        public void onAdDisplayFailed(MaxAd ad,
                                                      MaxError error) {

                        }

                        @Override
                        public void onAdExpanded(MaxAd maxAd) {

                        }

                        @Override
                        public void onAdCollapsed(MaxAd maxAd) {

                        }
                    });

                    // The load starts before the view is attached to the layout passed in, which
                    // from showAd is the row's own root view.
                    maxAdView.loadAd();
                    layout.addView(maxAdView);
                }
            }
        } catch (Exception exception) {
            // Any failure while building or loading is logged and leaves the row without a new ad.
            exception.printStackTrace();
        }
    }

    /**
     * Errors from the ad views are ignored here, as they are in pauseAds and resumeAds.
     */
    public void destroyAds() {
        try {
            if (maxAdView != null) {
                maxAdView.stopAutoRefresh();
                maxAdView.destroy();
            }

            if (appLovinAdView != null) {
                appLovinAdView.destroy();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops the banner's auto-refresh without destroying it, so resumeAds can restart the same
     * view.
     */
    public void pauseAds() {
        try {
            if (maxAdView != null) {
                maxAdView.stopAutoRefresh();
            }

            if (appLovinAdView != null) {
                appLovinAdView.pause();
            }
        } catch (Exception e) {
        }
    }

    public void resumeAds() {
        try {
            if (maxAdView != null) {
                maxAdView.startAutoRefresh();
            }

            if (appLovinAdView != null) {
                appLovinAdView.resume();
            }
        } catch (Exception e) {
        }
    }

    public void showAd(final Context context,
                        AdFormat adFormat) {
        if(context == null){
            return;
        }

        // Both fields come from onBindViewHolder, so an unbound row never shows an ad.
        if(activity == null
                || itemView == null){
            return;
        }

        if(activity.isFinishing()){
            return;
        }

        // Interstitials are not shown inside a row; only inline formats continue.
        if(adFormat == AdFormat.INTER){
            return;
        }

        {
            this.adFormat = adFormat;

            // The row's root view must be a RelativeLayout, because the ad view is later added
            // directly to it.
            final RelativeLayout layout = (RelativeLayout) itemView;
            layout.setVisibility(View.VISIBLE);

            boolean notPurchased = (!AppPreferences.buyRemoveAd)
                    && (!AppPreferences.buyFullApp);

            boolean consentHandled = (GdprConsentManager.gdprFlowStarted
                    && !GdprConsentManager.consentPending)
                    || AdConfig.consentOverride;

            final boolean canShow = AppUtils.canShowAds(
                    context);

            // Example: with no purchases, the consent flow finished and ads allowed, this is true;
            // any purchase makes it false unless the age-gate branch below replaces it.
            boolean foreignUserState = notPurchased
                    && consentHandled
                    && canShow;

            if (AppPreferences.outsideEea
                    && AppPreferences.isAgeGateEnabled()) {
                // Outside the EEA with the age gate on, eligibility alone decides, overriding
                // purchases and consent.
                foreignUserState = AdEligibility.isEligible();
            }

            // A checked birthdate that fails eligibility blocks ads in every case, since this
            // check runs last.
            if (AppPreferences.isBirthdateChecked()
                    && !AdEligibility.isEligible()) {
                foreignUserState = false;
            }

            if (!foreignUserState) {
                hideAdContainer();
                return;
            }

            // The consent flag is passed to the SDK before any load, so the ad request carries it.
            if (GdprConsentManager.personalConsent) {
                AppLovinPrivacySettings.setHasUserConsent(true, context);
            } else {
                AppLovinPrivacySettings.setHasUserConsent(false, context);
            }

            // Outside the EEA the load is always attempted; inside it, the load needs personal
            // consent or at least no pending consent decision.
            if (AppPreferences.outsideEea) {
                loadAdWithConsent(context,
                        layout,
                        adFormat
                );
            } else {
                if (GdprConsentManager.personalConsent) {
                    loadAdWithConsent(context,
                            layout,
                            adFormat
                    );
                } else {
                    if (!GdprConsentManager.consentPending) {
                        loadAdWithConsent(context,
                                layout,
                                adFormat
                        );
                    }
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        itemView = holder.itemView;
        // The preference's context is cast to Activity, so this row must be hosted in an activity.
        activity = (Activity) getContext();

        boolean notPurchased = (!AppPreferences.buyRemoveAd)
                && (!AppPreferences.buyFullApp);

        // Purchases and canShowAds are checked here first; showAd checks them again together with
        // consent and age.
        if (AppUtils.canShowAds(context)
                && notPurchased) {
            showAd(context, AdFormat.MREC);
        } else {
            hideAdContainer();
        }
    }
}
