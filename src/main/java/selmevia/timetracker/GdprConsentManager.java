/*
 * Tracks ad consent in three static flags and applies it to AppLovin's user-consent setting, the
 * stored preferences and caller callbacks. handleConsentState is the main entry: it marks the flow
 * as started and, for each GDPR consent state, sets the outsideEea preference, updates the flags,
 * then grants, limits or revokes consent. The grant and limit paths may hand off to
 * AdEligibility.showConsentFlow when no birthdate is stored. isAdsAllowed and checkAdsAndRun later
 * read the same flags and preferences to decide whether to run a callback.
 */
package selmevia.timetracker;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsent;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.GDPRDefinitions;
import com.michaelflisar.gdprdialog.GDPRLocation;
import com.michaelflisar.gdprdialog.GDPRLocationCheck;
import com.michaelflisar.gdprdialog.GDPRSetup;

import app.ads.AdConfig;
import app.util.AppPreferences;

public class GdprConsentManager {

    /**
     * Set only by handleConsentState, once it has a non-null context.
     */
    public static boolean gdprFlowStarted = false;
    public static boolean personalConsent = false;
    /**
     * Starts true and becomes false once a consent state, other than no consent, has been applied.
     */
    public static boolean consentPending = true;

    /**
     * When outsideEea is true, both callbacks run unless the birthdate still has to be collected.
     * When it is false, consent is granted and only callback runs.
     */
    public static void checkConsent(final Context context, boolean outsideEea, Runnable callback, Runnable nullCallback) {
        if (outsideEea) {
            // Preferences are loaded first because isBirthdateSaved reads static state filled by
            // loadAll.
            AppPreferences.getInstance(context).loadAll();
            if(!AppPreferences.isBirthdateSaved()) {
                AdEligibility.showConsentFlow(context, callback, nullCallback, true);
            } else {
                if (callback != null) {
                    callback.run();
                }
                runCallback(nullCallback);
            }
        }
        else {
            personalConsent = true;
            consentPending = false;
            grantConsent(context, callback);
        }
    }

    public static boolean isAdsAllowed() {
        try {
            if (AdConfig.disabled) {
                return false;
            }
            // Example: before any consent state is handled, gdprFlowStarted is false and this
            // returns true. After PERSONAL_CONSENT it returns false, and after NO_CONSENT, which
            // sets consentPending, it returns true.
            return !GdprConsentManager.gdprFlowStarted || consentPending;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void runCallback(Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }

    public static GDPRSetup buildGdprSetup(String privacyPolicyUrl) {
        // Names the AppLovin and AdMob networks, allows a no-consent answer, and forces the user
        // to make a choice in a bottom sheet.
        return new GDPRSetup(GDPRDefinitions.APPLOVIN, GDPRDefinitions.ADMOB)
                .withPrivacyPolicy(privacyPolicyUrl)
                .withAllowNoConsent(true)
                .withPaidVersion(true)
                .withCustomDialogTheme(R.style.AppThemeForGdprBottomSheet)
                .withExplicitAgeConfirmation(false)
                .withExplicitNonPersonalisedConfirmation(true)
                .withCheckRequestLocation(GDPRLocationCheck.DEFAULT_WITH_FALLBACKS)
                .withBottomSheet(true)
                .withForceSelection(true)
                .withShortQuestion(true)
                .withNoToolbarTheme(false)
                .withShowPaidOrFreeInfoText(false);
    }

    public static void revokeConsent(Context context, Runnable callback) {
        if (context != null) {
            AppLovinPrivacySettings.setHasUserConsent(false, context);
        }
        // The callback runs even when context is null, unlike in grantConsent.
        if (callback != null) {
            callback.run();
        }
    }

    public static <T extends AppCompatActivity & GDPR.IGDPRCallback> void handleConsentState(
            GDPRConsentState consentState, boolean isPaidVersion,
            Context context, GDPRSetup gdprSetup, T activity,
            Runnable onGdprSuccess, Runnable onGdprFailure, Runnable onGdprDone,
            boolean showDialog, boolean deferFlow
    ) {
        // A null context returns before gdprFlowStarted is set, so isAdsAllowed sees no change.
        if (context == null) return;

        gdprFlowStarted = true;
        // Both branches handle the first three states the same way. Under NO_CONSENT, the paid
        // branch resets consent preferences and runs onGdprDone, while the free branch may show
        // the dialog and does not run onGdprDone.
        if (isPaidVersion) {
            switch (consentState.getConsent()) {
                case AUTOMATIC_PERSONAL_CONSENT:
                    setPersonalizedAds(activity, true);
                    personalConsent = true;
                    consentPending = false;
                    // deferFlow is passed as outsideEea: true leads to the birthdate check, false
                    // grants consent at once.
                    checkConsent(context, deferFlow, onGdprSuccess, onGdprDone);
                    break;
                case PERSONAL_CONSENT:
                    setPersonalizedAds(activity, false);
                    personalConsent = true;
                    consentPending = false;
                    grantConsent(context, onGdprSuccess);
                    runCallback(onGdprDone);
                    break;
                case NON_PERSONAL_CONSENT_ONLY:
                    setPersonalizedAds(activity, false);
                    personalConsent = false;
                    consentPending = false;
                    // Passes false as isPaidVersion even inside the paid branch.
                    requestNonPersonalAds(context, onGdprSuccess, false);
                    runCallback(onGdprDone);
                    break;
                case NO_CONSENT:
                    setPersonalizedAds(activity, false);
                    personalConsent = false;
                    consentPending = true;
                    revokeConsent(context, onGdprFailure);
                    AppUtils.resetConsentPrefs(context);
                    runCallback(onGdprDone);
                    break;
                // Any other consent state changes nothing beyond gdprFlowStarted and runs no
                // callback.
                default:
                    break;
            }
        } else {
            switch (consentState.getConsent()) {
                case AUTOMATIC_PERSONAL_CONSENT:
                    setPersonalizedAds(activity, true);
                    personalConsent = true;
                    consentPending = false;
                    checkConsent(context, deferFlow, onGdprSuccess, onGdprDone);
                    break;
                case PERSONAL_CONSENT:
                    setPersonalizedAds(activity, false);
                    personalConsent = true;
                    consentPending = false;
                    grantConsent(context, onGdprSuccess);
                    runCallback(onGdprDone);
                    break;
                case NON_PERSONAL_CONSENT_ONLY:
                    setPersonalizedAds(activity, false);
                    personalConsent = false;
                    consentPending = false;
                    requestNonPersonalAds(context, onGdprSuccess, false);
                    runCallback(onGdprDone);
                    break;
                case NO_CONSENT:
                    setPersonalizedAds(activity, false);
                    personalConsent = false;
                    consentPending = true;
                    revokeConsent(context, onGdprFailure);
                    if (showDialog) {
                        showGdprDialog(consentState, isPaidVersion, gdprSetup, activity);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static <T extends AppCompatActivity & GDPR.IGDPRCallback> void setPersonalizedAds(T activity, boolean personalized) {
        // Stores the flag as the outsideEea preference; only automatic personal consent passes
        // true.
        AppPreferences.getInstance(activity).setOutsideEea(personalized);
    }

    public static void grantConsent(Context context, Runnable callback) {
        // With a null context, consent is not set and the callback does not run.
        if (null != context) {
            AppLovinPrivacySettings.setHasUserConsent(true, context);
            if (callback != null) {
                callback.run();
            }
        }
    }

    public static void denyConsent(Context context) {
        if (null != context) {
            AppLovinPrivacySettings.setHasUserConsent(false, context);
        }
    }

    public static void requestNonPersonalAds(Context context, Runnable callback, boolean isPaidVersion) {
        if (null == context) return;

        // Consent is cleared before the birthdate check, so AppLovin is told no consent even when
        // the callback runs.
        denyConsent(context);
        AppPreferences.getInstance(context).loadAll();
        if(!AppPreferences.isBirthdateChecked()) {
            AdEligibility.showConsentFlow(context, callback, null, isPaidVersion);
        }
        else if (callback != null) {
            callback.run();
        }
    }

    public static boolean checkAdsAndRun(Context context, Runnable callback) {
        // A null callback returns true without reading or changing any state.
        if (callback == null) {
            return true;
        }
        // Returns false without running the callback whenever isAdsAllowed is true.
        if (isAdsAllowed()) {
            return false;
        }

        boolean allowed = true;
        // This check and the one below cannot both apply, because one needs outsideEea and the
        // other needs it false.
        if(AppPreferences.outsideEea && AppPreferences.isBirthdateSaved()) {
            allowed = AdEligibility.isEligible();
        }

        if (!AppPreferences.outsideEea && !personalConsent && AppPreferences.isBirthdateChecked()) {
            allowed = AdEligibility.isEligible();
        }

        if (!allowed) {
            return false;
        }

        // Example: outsideEea false, personalConsent false and consentPending true matches no
        // branch, so no callback runs but true is still returned.
        if (AppPreferences.outsideEea) {
            grantConsent(context, callback);
        }
        else if (personalConsent) {
            grantConsent(context, callback);
        }
        else if (!consentPending) {
            requestNonPersonalAds(context, callback, false);
        }
        return true;
    }

    public static <T extends AppCompatActivity & GDPR.IGDPRCallback> void showGdprDialog(
            GDPRConsentState consentState,
            boolean isPaidVersion,
            GDPRSetup gdprSetup,
            T activity
    ) {
        try {
            // The dialog is shown only for the free version with no consent and an activity that
            // is not finishing.
            if (!isPaidVersion
                    && consentState.getConsent() == GDPRConsent.NO_CONSENT
                    && activity != null
                    && !activity.isFinishing()) {
                // App.initialized is set before the dialog is requested, even if showing it then
                // throws.
                App.initialized = true;
                GDPR.getInstance().showDialog(activity, gdprSetup, GDPRLocation.IN_EAA_OR_UNKNOWN);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void doNothing() {

    }
}
