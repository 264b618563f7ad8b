// Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog, not served here):
// where the user is. This replacement checks no location, so a user counts as IN_EAA_OR_UNKNOWN.
package com.michaelflisar.gdprdialog;

public enum GDPRLocation {
    UNDEFINED,
    IN_EAA_OR_UNKNOWN
}
