// Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog, not served here):
// what checkIfNeedsToBeShown found out before the dialog is to be shown.
package com.michaelflisar.gdprdialog.helper;

import com.michaelflisar.gdprdialog.GDPRLocation;

public class GDPRPreperationData {
    private final GDPRLocation location;

    public GDPRPreperationData(GDPRLocation location) {
        this.location = location;
    }

    public GDPRLocation getLocation() {
        return location;
    }
}
