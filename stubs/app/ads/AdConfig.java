// Stand-in for the ad-network glue class app.ads.AdConfig: the switch
// GdprConsentManager reads. Ads are not switched off, so the consent code runs.
package app.ads;

public class AdConfig {
    public static boolean disabled = false;
}
