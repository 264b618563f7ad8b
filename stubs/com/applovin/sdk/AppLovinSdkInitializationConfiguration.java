// Stand-in for the AppLovin SDK class com.applovin.sdk.AppLovinSdkInitializationConfiguration (the
// SDK is not served here): the builder app.util.AppLovinInit uses. There is no SDK to configure.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkInitializationConfiguration {

    public static Builder builder(String sdkKey, Context context) {
        return new Builder();
    }

    public static class Builder {
        public Builder setMediationProvider(String mediationProvider) {
            return this;
        }

        public AppLovinSdkInitializationConfiguration build() {
            return new AppLovinSdkInitializationConfiguration();
        }
    }
}
