// Stand-in for the ad-network glue class ads.AdConfig: the ad switches
// the app reads, and the consent flow AgeActivity starts. No ad network runs in this build.
package ads;

import android.app.Activity;

public class AdConfig {
    // Set once the consent flow has finished; ads in the settings row wait for it.
    public static boolean consentDone = false;
    public static boolean adsPaused = false;
    public static boolean adsBlocked = false;
    public static boolean consentOverride = false;
    public static boolean adFree = false;
    public static boolean adsDisabled = false;

    /**
     * Nothing to ask here: the flow is done at once, then initAction sets up the ad SDK and
     * launchAction opens the app.
     */
    public static void showConsent(Activity activity, Runnable initAction, Runnable launchAction) {
        consentDone = true;
        initAction.run();
        launchAction.run();
    }
}
