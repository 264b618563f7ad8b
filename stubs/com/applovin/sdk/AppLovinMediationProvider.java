// Stand-in for the AppLovin SDK class com.applovin.sdk.AppLovinMediationProvider (the SDK is not
// served here): the provider name app.util.AppLovinInit passes on.
package com.applovin.sdk;

public class AppLovinMediationProvider {
    public static final String MAX = "max";
}
