// Stand-in for the AppLovin MAX interface com.applovin.mediation.MaxError (the SDK is not served
// here). The stand-in ad views hand one to onAdLoadFailed.
package com.applovin.mediation;

public interface MaxError {
    String getMessage();
}
