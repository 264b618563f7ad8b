// Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog, not served here):
// the settings of the consent dialog. GDPR.showDialog reads the networks, the privacy policy,
// allowNoConsent, forceSelection, and the dialog theme unless a bottom sheet is asked for; the
// other values are kept as given.
package com.michaelflisar.gdprdialog;

public class GDPRSetup {
    final GDPRNetwork[] networks;
    String privacyPolicy;
    boolean allowNoConsent;
    boolean paidVersion;
    int customDialogTheme;
    boolean explicitAgeConfirmation;
    boolean explicitNonPersonalisedConfirmation;
    GDPRLocationCheck checkRequestLocation;
    boolean bottomSheet;
    boolean forceSelection;
    boolean shortQuestion;
    boolean noToolbarTheme;
    boolean showPaidOrFreeInfoText;

    public GDPRSetup(GDPRNetwork... networks) {
        this.networks = networks;
    }

    public GDPRSetup withPrivacyPolicy(String privacyPolicy) {
        this.privacyPolicy = privacyPolicy;
        return this;
    }

    public GDPRSetup withAllowNoConsent(boolean allowNoConsent) {
        this.allowNoConsent = allowNoConsent;
        return this;
    }

    public GDPRSetup withPaidVersion(boolean paidVersion) {
        this.paidVersion = paidVersion;
        return this;
    }

    public GDPRSetup withCustomDialogTheme(int customDialogTheme) {
        this.customDialogTheme = customDialogTheme;
        return this;
    }

    public GDPRSetup withExplicitAgeConfirmation(boolean explicitAgeConfirmation) {
        this.explicitAgeConfirmation = explicitAgeConfirmation;
        return this;
    }

    public GDPRSetup withExplicitNonPersonalisedConfirmation(boolean explicitNonPersonalisedConfirmation) {
        this.explicitNonPersonalisedConfirmation = explicitNonPersonalisedConfirmation;
        return this;
    }

    public GDPRSetup withCheckRequestLocation(GDPRLocationCheck checkRequestLocation) {
        this.checkRequestLocation = checkRequestLocation;
        return this;
    }

    public GDPRSetup withBottomSheet(boolean bottomSheet) {
        this.bottomSheet = bottomSheet;
        return this;
    }

    public GDPRSetup withForceSelection(boolean forceSelection) {
        this.forceSelection = forceSelection;
        return this;
    }

    public GDPRSetup withShortQuestion(boolean shortQuestion) {
        this.shortQuestion = shortQuestion;
        return this;
    }

    public GDPRSetup withNoToolbarTheme(boolean noToolbarTheme) {
        this.noToolbarTheme = noToolbarTheme;
        return this;
    }

    public GDPRSetup withShowPaidOrFreeInfoText(boolean showPaidOrFreeInfoText) {
        this.showPaidOrFreeInfoText = showPaidOrFreeInfoText;
        return this;
    }
}
