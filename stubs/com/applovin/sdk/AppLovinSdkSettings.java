// Stand-in for the AppLovin SDK class com.applovin.sdk.AppLovinSdkSettings (the SDK is not served
// here). No ad plays, so there is no sound to mute.
package com.applovin.sdk;

public class AppLovinSdkSettings {
    public void setMuted(boolean muted) {
    }
}
