// Stand-in for the ad-network glue class ads.AgeVerifier. The age and
// consent check is required until the consent flow has run in this process.
package ads;

import android.content.Context;

public class AgeVerifier {
    public static boolean isRequired(Context context) {
        return !AdConfig.consentDone;
    }
}
