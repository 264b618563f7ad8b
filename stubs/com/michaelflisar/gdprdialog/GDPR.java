// Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog.GDPR, not served
// here): a small working replacement. The consent is stored in SharedPreferences; with none
// stored the caller is asked to request it, and showDialog lets the user choose personalised ads,
// non-personalised ads or no consent.
package com.michaelflisar.gdprdialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;

public class GDPR {
    private static final String PREFS = "gdpr_consent";
    private static final String KEY_CONSENT = "consent";
    private static final String KEY_LOCATION = "location";

    private static final GDPR instance = new GDPR();

    private Context context;

    public interface IGDPRCallback {
        void onConsentNeedsToBeRequested(GDPRPreperationData data);

        void onConsentInfoUpdate(GDPRConsentState consentState, boolean isNewState);
    }

    public static GDPR getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * UNKNOWN consent and UNDEFINED location while nothing is stored.
     */
    public GDPRConsentState getConsentState() {
        SharedPreferences sp = prefs();
        return new GDPRConsentState(
                GDPRConsent.valueOf(sp.getString(KEY_CONSENT, GDPRConsent.UNKNOWN.name())),
                GDPRLocation.valueOf(sp.getString(KEY_LOCATION, GDPRLocation.UNDEFINED.name())));
    }

    public void resetConsent() {
        prefs().edit().clear().apply();
    }

    /**
     * A stored consent is handed back through onConsentInfoUpdate (not new); with none stored the
     * callback is asked to request it. No location check is done, so the location is unknown.
     */
    public void checkIfNeedsToBeShown(IGDPRCallback callback, GDPRSetup setup) {
        GDPRConsentState state = getConsentState();
        if (state.getConsent() == GDPRConsent.UNKNOWN) {
            callback.onConsentNeedsToBeRequested(new GDPRPreperationData(GDPRLocation.IN_EAA_OR_UNKNOWN));
        } else {
            callback.onConsentInfoUpdate(state, false);
        }
    }

    public <T extends AppCompatActivity & IGDPRCallback> void showDialog(final T activity, GDPRSetup setup, final GDPRLocation location) {
        StringBuilder networks = new StringBuilder();
        for (GDPRNetwork network : setup.networks) {
            if (networks.length() > 0)
                networks.append(", ");
            networks.append(network.name);
        }
        String message = "This app is free because it shows ads from " + networks
                + ". May these ads be chosen from your data (personalised), or only from the screen"
                + " they appear on (non-personalised)?";
        if (setup.privacyPolicy != null)
            message += "\n\nPrivacy policy: " + setup.privacyPolicy;

        // This replacement shows a plain AlertDialog, never a bottom sheet, so a custom theme meant
        // for the bottom sheet is not applied to it.
        AlertDialog.Builder builder = setup.customDialogTheme != 0 && !setup.bottomSheet
                ? new AlertDialog.Builder(activity, setup.customDialogTheme)
                : new AlertDialog.Builder(activity);
        builder.setTitle("Your consent")
                .setMessage(message)
                .setCancelable(!setup.forceSelection)
                .setPositiveButton("Personalised ads", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        choose(activity, GDPRConsent.PERSONAL_CONSENT, location);
                    }
                })
                .setNeutralButton("Non-personalised ads", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        choose(activity, GDPRConsent.NON_PERSONAL_CONSENT_ONLY, location);
                    }
                });
        if (setup.allowNoConsent) {
            builder.setNegativeButton("No consent", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    choose(activity, GDPRConsent.NO_CONSENT, location);
                }
            });
        }
        builder.show();
    }

    private void choose(IGDPRCallback callback, GDPRConsent consent, GDPRLocation location) {
        prefs().edit()
                .putString(KEY_CONSENT, consent.name())
                .putString(KEY_LOCATION, location.name())
                .apply();
        callback.onConsentInfoUpdate(new GDPRConsentState(consent, location), true);
    }
}
