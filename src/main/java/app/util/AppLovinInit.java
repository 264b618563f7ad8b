package app.util;

import android.content.Context;

import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;

import selmevia.timetracker.App;

/**
 * Starts the AppLovin MAX SDK. The configuration is kept in App.sdkInitConfiguration, where
 * MeditationRunner finds it.
 */
public class AppLovinInit {
    /**
     * Placeholder, like the ad unit ids in AdActivity: the real key is not part of the sources.
     */
    public static final String SDK_KEY = "YOUR_SDK_KEY";

    public static void init(Context context) {
        AppLovinSdkInitializationConfiguration configuration = AppLovinSdkInitializationConfiguration
                .builder(SDK_KEY, context)
                .setMediationProvider(AppLovinMediationProvider.MAX)
                .build();
        App.sdkInitConfiguration = configuration;

        AppLovinSdk.getInstance(context).initialize(configuration, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration sdkConfiguration) {
                // nothing to do here: MeditationRunner.waitForAdsAsync waits for this itself
            }
        });
    }

    /**
     * Ads play without sound.
     */
    public static void muteAds(Context context) {
        AppLovinSdk.getInstance(context).getSettings().setMuted(true);
    }
}
