// Stand-in for the AppLovin MAX interface com.applovin.mediation.MaxAdViewAdListener (the SDK is
// not served here): the banner/MREC callbacks the app overrides.
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
