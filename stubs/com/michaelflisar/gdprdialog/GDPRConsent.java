// Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog, not served here):
// the consent a user can give. UNKNOWN means nothing is stored yet.
package com.michaelflisar.gdprdialog;

public enum GDPRConsent {
    UNKNOWN,
    NO_CONSENT,
    NON_PERSONAL_CONSENT_ONLY,
    PERSONAL_CONSENT,
    AUTOMATIC_PERSONAL_CONSENT
}
