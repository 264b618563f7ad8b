// Stand-in for the AppLovin MAX interface com.applovin.mediation.MaxAd (the SDK is not served
// here). No ad ever loads in this build, so no instance is ever handed to a listener.
package com.applovin.mediation;

public interface MaxAd {
}
