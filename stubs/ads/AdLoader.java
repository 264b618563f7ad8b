// Stand-in for the ad-network glue class ads.AdLoader: the other consent
// flow AgeActivity may start. It ends at once like AdConfig.showConsent.
package ads;

import android.app.Activity;

public class AdLoader {
    public static AdHandle showConsent(Activity activity, Runnable initAction, Runnable launchAction) {
        AdConfig.showConsent(activity, initAction, launchAction);
        return new AdHandle();
    }
}
