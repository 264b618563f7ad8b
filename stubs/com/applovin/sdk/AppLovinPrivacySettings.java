// Stand-in for the AppLovin SDK class com.applovin.sdk.AppLovinPrivacySettings (the SDK is not
// served here). No ad network runs, so there is nobody to pass the flags to.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
    }

    public static void setDoNotSell(boolean doNotSell, Context context) {
    }
}
