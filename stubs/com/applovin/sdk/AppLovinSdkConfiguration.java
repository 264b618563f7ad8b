// Stand-in for the AppLovin SDK class com.applovin.sdk.AppLovinSdkConfiguration (the SDK is not
// served here): what the initialization listener receives. The app reads nothing from it.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
