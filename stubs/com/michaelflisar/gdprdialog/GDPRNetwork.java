// Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog, not served here):
// an ad network named in the consent dialog.
package com.michaelflisar.gdprdialog;

public class GDPRNetwork {
    public final String name;

    public GDPRNetwork(String name) {
        this.name = name;
    }
}
