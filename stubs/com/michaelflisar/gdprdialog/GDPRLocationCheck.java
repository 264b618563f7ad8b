// Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog, not served here):
// the way the location is to be found. Kept in GDPRSetup; this replacement does no location check.
package com.michaelflisar.gdprdialog;

public enum GDPRLocationCheck {
    DEFAULT_WITH_FALLBACKS
}
