/*
 * Base activity that runs the consent dialog and AppLovin MAX ads for the activities that extend
 * it. checkConsent stores its callbacks and flags in fields and starts the GDPR check. The library
 * then calls onConsentNeedsToBeRequested or onConsentInfoUpdate, and the second of these passes
 * the stored values to GdprConsentManager. loadAds reads the consent flags kept by
 * GdprConsentManager and AppPreferences and picks showAdsNoSell or showAdsNoConsent; both defer
 * createAd until MeditationRunner.waitForAdsAsync runs it. createAd keeps the ad view or
 * interstitial in fields, which the lifecycle hooks and showInterstitial act on.
 */
package selmevia.timetracker;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.applovin.adview.AppLovinAdView;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdkUtils;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.GDPRLocation;
import com.michaelflisar.gdprdialog.GDPRSetup;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;

import app.util.AppLovinInit;
import app.util.AppPreferences;
import app.util.MeditationRunner;
import config.AdConfig;

public class AdActivity extends AppCompatActivity implements GDPR.IGDPRCallback {
    /**
     * Defaults used until checkConsent overwrites both with its arguments; onConsentInfoUpdate
     * then passes them to GdprConsentManager.
     */
    public boolean forceShow = true;
    public boolean allowCancel = false;
    /**
     * This class never assigns it; the pause, resume and destroy hooks skip it while it is null.
     */
    public AppLovinAdView legacyAdView = null;
    public MaxAdView maxAdView = null;
    public MaxInterstitialAd interstitialAd = null;
    /**
     * Set by loadAds. It runs when an interstitial closes or fails to display, or when
     * showInterstitial finds no ready interstitial.
     */
    public Runnable adClosedCallback = null;

    /**
     * Stored by checkConsent and read by onConsentInfoUpdate, so these always hold the values of
     * the latest checkConsent call that got past the test flags.
     */
    public Runnable consentCallback;
    public Runnable noAdsCallback;
    public GDPRSetup gdprSetup;
    public Runnable fallbackCallback;
    /**
     * Format of the most recent loadAds call; showInterstitial does nothing unless it is INTER.
     */
    public AdFormat adFormat = AdFormat.BANNER;

    /**
     * Set by checkMenuItems when the created menu contains these items, and never reset to false.
     */
    public boolean hasDebuggerMenu = false;
    public boolean hasConsentMenu = false;

    public enum AdFormat {
        BANNER, MREC, INTER;

        /**
         * Returns a new array on each call, in the order BANNER, MREC, INTER.
         */
        public static AdFormat[] allFormats() {
            AdFormat[] res = {BANNER, MREC, INTER};
            return (res);
        }
    }

    /**
     * Shows the interstitial only if it has finished loading. Otherwise it runs the close callback
     * at once, so the caller's follow-up step still happens. Exceptions are printed and swallowed.
     */
    public void showInterstitial() {
        if (adFormat == AdFormat.INTER) {
            try {
                if (this.interstitialAd != null && this.interstitialAd.isReady()) {
                    this.interstitialAd.showAd();
                } else {
                    this.onAdClosed();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void onAdClosed() {
        try {
            // An exception thrown by the callback is printed and not rethrown.
            if (this.adClosedCallback != null)
                this.adClosedCallback.run();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void checkConsentWithCallback(Runnable consentCallback) {
        // Skipped when the remove-ads purchase is recorded. The Runnable goes into the
        // fallbackCallback position of checkConsent, with null consent and no-ads callbacks,
        // forceShow true and allowCancel true.
        if (!AppPreferences.buyRemoveAd) {
            this.checkConsent(this, null, null, consentCallback, true, true);
        }
    }

    public final void doNothing() {
    }


    public void recheckConsent() {
        // Repeats the consent check with no callbacks, only when ads are enabled and not removed
        // by purchase.
        if (AdConfig.USE_ADS && !AppPreferences.buyRemoveAd) {
            this.checkConsent(this, null, null, null, true, true);
        }
    }

    public void resetConsentAndRecheck() {
        // Clears the stored consent before the check, and passes allowCancel false, unlike
        // recheckConsent.
        GDPR.getInstance().resetConsent();
        this.checkConsent(this, null, null, null, true, false);
    }

    /**
     * The test flags cut the check short. TEST_EEA runs consentCallback at once and shows no
     * dialog, while TEST_BUY_FLOW or TEST_MISC return without running anything. Any other
     * exception is logged and swallowed, so a failed check leaves every callback unrun.
     */
    public void checkConsent(Context context, Runnable consentCallback, Runnable noAdsCallback, Runnable fallbackCallback, boolean forceShow, boolean allowCancel) {
        try {
            if (!AdConfig.USE_ADS)
                return;
            if (AdConfig.TEST_EEA) {
                if (consentCallback != null)
                    consentCallback.run();
                return;
            }
            if (AdConfig.TEST_BUY_FLOW || AdConfig.TEST_MISC)
                return;

            Log.d("Timetracker", "*** STATE check...");
            // The GDPR callbacks read these fields, so they are assigned before
            // checkIfNeedsToBeShown starts the check.
            this.consentCallback = consentCallback;
            this.noAdsCallback = noAdsCallback;
            this.fallbackCallback = fallbackCallback;
            this.forceShow = forceShow;
            this.allowCancel = allowCancel;

            GDPR.getInstance().init(this);
            this.gdprSetup = GdprConsentManager.buildGdprSetup(context.getString(R.string.privacy_policy_url));
            GDPR.getInstance().checkIfNeedsToBeShown(this, gdprSetup);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("Timetracker", "*** ERR: " + ex.getMessage());
        }
    }

    @Override
    public void onConsentNeedsToBeRequested(GDPRPreperationData data) {
        // An activity that is finishing gets no dialog.
        if (!this.isFinishing()) {
            App.initialized = true;
            GDPR.getInstance().showDialog(this, gdprSetup, data.getLocation());
        }
    }

    @Override
    public void onConsentInfoUpdate(GDPRConsentState consentState, boolean ready) {
        // Hands the state and the ready flag to GdprConsentManager, together with the setup and
        // the callbacks and flags that checkConsent stored.
        GdprConsentManager.handleConsentState(
                consentState,
                ready,
                this,
                gdprSetup,
                this,
                consentCallback,
                noAdsCallback,
                fallbackCallback,
                forceShow,
                allowCancel
        );
    }

    /**
     * Picks how to hide an ad slot. It uses GONE when the ad space should be hidden or ads cannot
     * be shown, and INVISIBLE when ads can be shown, which keeps the slot's space in the layout. A
     * missing layout is ignored.
     */
    public void hideAdLayout(int layoutId) {
        try {
            RelativeLayout rl = this.findViewById(layoutId);
            if (rl != null) {
                if (AppUtils.shouldHideAdSpace(this)) {
                    rl.setVisibility(View.GONE);
                } else if (AppUtils.canShowAds(this)) {
                    rl.setVisibility(View.INVISIBLE);
                } else {
                    rl.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void hideAdText() {
        try {
            TextView tvAdText = this.findViewById(R.id.tvAdText);
            if (tvAdText != null)
                tvAdText.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void loadAds(Context context, int layoutId, AdFormat adFormat, Runnable adClosedCallback) {
        // A null context or a finishing activity stops the load before any field changes. BANNER
        // and MREC need the layout, while INTER does not, because only the banner views are added
        // to it.
        if (context == null || this.isFinishing()) {
            return;
        }

        this.adFormat = adFormat;
        this.adClosedCallback = adClosedCallback;

        RelativeLayout adLayout = this.findViewById(layoutId);
        if ((adFormat == AdFormat.BANNER || adFormat == AdFormat.MREC) && adLayout == null) {
            return;
        }

        if (adFormat == AdFormat.BANNER || adFormat == AdFormat.MREC) {
            // The slot is made visible before the consent check, and hideAdLayout hides it again
            // if the check fails.
            adLayout.setVisibility(View.VISIBLE);
        }

        // Example: with the flow started, no pending consent and canShowAds true, this is true;
        // with consent still pending it is false unless TEST_EEA is set. The birthdate branches
        // below replace the value, so they can turn ads on even when it is false.
        boolean confirmed = (GdprConsentManager.gdprFlowStarted && !GdprConsentManager.consentPending) || AdConfig.TEST_EEA;
        confirmed = AppUtils.canShowAds(context) && confirmed;
        // with a saved or checked birthdate, the eligibility check decides instead
        if (AppPreferences.outsideEea && AppPreferences.isBirthdateSaved()) {
            confirmed = AdEligibility.isEligible();
        }
        else if (!AppPreferences.outsideEea && !GdprConsentManager.personalConsent && AppPreferences.isBirthdateChecked()) {
            confirmed = AdEligibility.isEligible();
        }

        if (!confirmed) {
            // if the ad is mrec/banner, but user did not consent, hide.
            if (adFormat == AdFormat.BANNER || adFormat == AdFormat.MREC) {
                this.hideAdLayout(layoutId);
            }
            return;
        }

        // The consent flag given to AppLovin follows the personal-consent flag on every path that
        // reaches this point.
        if (GdprConsentManager.personalConsent) {
            AppLovinPrivacySettings.setHasUserConsent(true, context);
        } else {
            AppLovinPrivacySettings.setHasUserConsent(false, context);
        }

        // Outside the EEA, or with personal consent, the requested format is shown. Without
        // personal consent and with nothing pending, BANNER and MREC go through showAdsNoConsent.
        // Inside the EEA with consent still pending, no ad is created.
        if (AppPreferences.outsideEea) {
            this.showAdsNoSell(context, adLayout, adFormat);
        } else if (GdprConsentManager.personalConsent) {
            this.showAdsNoSell(context, adLayout, adFormat);
        } else if (!GdprConsentManager.consentPending) {
            if (adFormat == AdFormat.INTER) {
                // interstitial ads are shown regardless of the user's personal consent
                this.showAdsNoSell(context, adLayout, adFormat);
            } else {
                this.showAdsNoConsent(context, adLayout);
            }
        }
    }

    /**
     * Builds one ad for the format and starts loading it. BANNER and MREC create a MaxAdView that
     * is added to adLayout, and INTER creates the interstitial that showInterstitial later
     * displays. Exceptions are printed and swallowed.
     */
    public final void createAd(Context context, AdFormat adFormat, RelativeLayout adLayout) {
        if (context == null)
            return;
        try {
            AppLovinInit.muteAds(context);

            // Do not sell the user's data
            AppLovinPrivacySettings.setDoNotSell(true, context);

            if (adFormat == AdFormat.MREC) {
                this.maxAdView = new MaxAdView("YOUR_MREC_AD_UNIT_ID", context);

                // MREC has a fixed size of 300 by 250 dp, converted to pixels for the layout
                // params.
                int width300 = AppLovinSdkUtils.dpToPx(context, 300);
                int height250 = AppLovinSdkUtils.dpToPx(context, 250);
                this.maxAdView.setLayoutParams(new FrameLayout.LayoutParams(width300, height250));
            } else if (adFormat == AdFormat.BANNER) {
                this.maxAdView = new MaxAdView("YOUR_BANNER_AD_UNIT_ID", context);
                // Banner takes the full width and is 50 dp high.
                int height = AppLovinSdkUtils.dpToPx(context, 50);
                this.maxAdView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));

                if (AppUtils.useAdaptiveBanner()) {
                    this.maxAdView.setExtraParameter("adaptive_banner", "true");
                }
            } else if (adFormat == AdFormat.INTER) {
                // The interstitial is built with this activity rather than the context that was
                // passed in.
                interstitialAd = new MaxInterstitialAd("YOUR_INTER_AD_UNIT_ID", this);
            }

            // Load a banner ad.
            if ((adFormat == AdFormat.MREC || adFormat == AdFormat.BANNER) && maxAdView != null) {
                // An alpha of 00 gives the ad view a fully transparent background.
                maxAdView.setBackgroundColor(Color.parseColor("#00ffffff"));
                // Only the display event is handled, and it hides the placeholder ad text.
                maxAdView.setListener(new MaxAdViewAdListener() {
                    @Override
                    public void onAdLoaded(MaxAd ad) {
                        // no op
                    }

                    @Override
                    public void onAdHidden(MaxAd ad) {
                        // no op
                    }

                    @Override
                    public void onAdClicked(MaxAd ad) {
                        // no op
                    }

                    @Override
                    public void onAdLoadFailed(String adUnitId, MaxError error) {
                        // no op
                    }

                    @Override
                    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                        // no op
                    }

                    @Override
                    public void onAdDisplayed(MaxAd ad) {
                        onBannerDisplayed(AdActivity.this);
                    }

                    @Override
                    public void onAdCollapsed(MaxAd ad) {
                        // no op
                    }

                    @Override
                    public void onAdExpanded(MaxAd ad) {
                        // no op
                    }
                });
                // Loading starts before the view is added. Each call adds another view to
                // adLayout.
                maxAdView.loadAd();
                adLayout.addView(maxAdView);
            } else if (adFormat == AdFormat.INTER && this.interstitialAd != null) {
                // the interstitial is only loaded here; showInterstitial() displays it
                interstitialAd.setListener(new MaxAdListener() {
                    @Override
                    public void onAdLoaded(MaxAd ad) {
                        //no op
                    }

                    @Override
                    public void onAdDisplayed(MaxAd ad) {
                        //no op
                    }

                    // Closing the interstitial, or failing to show it, runs the stored close
                    // callback. Load failures are ignored, so showInterstitial later finds it not
                    // ready and runs the callback directly.
                    @Override
                    public void onAdHidden(MaxAd ad) {
                        onAdClosed();
                    }

                    @Override
                    public void onAdClicked(MaxAd ad) {
                        //no op
                    }

                    @Override
                    public void onAdLoadFailed(String adUnitId, MaxError error) {
                        //no op
                    }

                    @Override
                    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                        onAdClosed();
                    }
                });

                interstitialAd.loadAd();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Static helper that the anonymous banner listener calls with its enclosing activity.
     */
    public static void onBannerDisplayed(AdActivity activity) {
        activity.hideAdText();
    }

    /**
     * Sets do-not-sell and defers createAd with the requested format until waitForAdsAsync runs
     * the Runnable, which captures the context, layout and format.
     */
    public final void showAdsNoSell(Context context, RelativeLayout adLayout, AdFormat adFormat) {
        // if the ads features is not used, don't show ads.
        if (!AdConfig.USE_ADS)
            return;

        if (AdConfig.TEST_BUY_FLOW || AdConfig.TEST_MISC) {
            return;
        }

        AppLovinPrivacySettings.setDoNotSell(true, context);
        MeditationRunner.waitForAdsAsync(this, new Runnable() {
            @Override
            public void run() {
                AdActivity.this.createAd(context, adFormat, adLayout);
            }
        });
    }

    /**
     * Unlike showAdsNoSell, it also checks isFinishing and clears the user-consent flag. It always
     * creates a BANNER, so an MREC slot that reaches here gets a 50 dp banner.
     */
    public final void showAdsNoConsent(Context context, RelativeLayout adLayout) {
        // if the ads features is not used, don't show ads.
        if (!AdConfig.USE_ADS)
            return;

        if (AdConfig.TEST_BUY_FLOW || AdConfig.TEST_MISC) {
            return;
        }

        if (this.isFinishing()) {
            return;
        }

        AppLovinPrivacySettings.setHasUserConsent(false, context);
        MeditationRunner.waitForAdsAsync(this, new Runnable() {
            @Override
            public void run() {
                AdActivity.this.createAd(context, AdFormat.BANNER, adLayout);
            }
        });
    }

    /**
     * Records which optional items the menu contains; onOptionsItemSelected and
     * updateConsentMenuItem read these flags.
     */
    public void checkMenuItems(Menu menu) {
        if (menu != null) {
            MenuItem miDebug = menu.findItem(R.id.action_debugger);
            MenuItem mi = menu.findItem(R.id.update_consent);
            if (miDebug != null)
                this.hasDebuggerMenu = true;
            if (mi != null)
                this.hasConsentMenu = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.checkMenuItems(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Selecting the update-consent item clears consent and checks it again. The superclass
        // still handles every item afterwards.
        if (hasDebuggerMenu || hasConsentMenu) {
            if (item.getItemId() == R.id.update_consent) {
                this.resetConsentAndRecheck();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only makes the update-consent item visible, and never hides it. That needs the GDPR flow to
     * have started and a stored location that is in the EEA, unknown or undefined.
     */
    public void updateConsentMenuItem(Menu menu) {
        if (hasConsentMenu && GdprConsentManager.gdprFlowStarted && menu != null) {
            try {
                GDPRConsentState cs = GDPR.getInstance().getConsentState();
                if (cs != null) {
                    GDPRLocation loc = cs.getLocation();
                    if (loc != null && (loc == GDPRLocation.IN_EAA_OR_UNKNOWN || loc == GDPRLocation.UNDEFINED)) {
                        MenuItem mi = menu.findItem(R.id.update_consent);
                        if (mi != null)
                            mi.setVisible(true);
                    }
                }
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateConsentMenuItem(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        // Banner auto-refresh stops while the activity is paused and starts again in onResume; the
        // interstitial is not touched by either hook.
        super.onPause();
        pauseAds();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeAds();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyAds();
    }

    /**
     * Releases each ad object that exists, ignoring exceptions without logging them. The fields
     * keep their references afterwards.
     */
    public final void destroyAds() {
        try {
            if (this.maxAdView != null) {
                this.maxAdView.stopAutoRefresh();
                this.maxAdView.destroy();
            }
            if (this.legacyAdView != null) {
                this.legacyAdView.destroy();
            }
            if (this.interstitialAd != null) {
                this.interstitialAd.destroy();
            }
        } catch (Exception ex) {
        }
    }

    public final void pauseAds() {
        try {
            if (this.maxAdView != null) {
                this.maxAdView.stopAutoRefresh();
            }
            if (this.legacyAdView != null) {
                this.legacyAdView.pause();
            }
        } catch (Exception ex) {
        }
    }

    public final void resumeAds() {
        try {
            if (this.maxAdView != null) {
                this.maxAdView.startAutoRefresh();
            }
            if (this.legacyAdView != null) {
                this.legacyAdView.resume();
            }
        } catch (Exception ex) {
        }
    }
}
