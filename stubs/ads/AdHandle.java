// Stand-in for the ad-network glue class ads.AdHandle: the handle
// AdLoader.showConsent returns. The app only keeps it.
package ads;

public class AdHandle {
}
