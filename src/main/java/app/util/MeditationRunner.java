package app.util;

import android.app.Activity;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;

import selmevia.timetracker.App;

/**
 * Runs ad code once the mediation SDK started by AppLovinInit is ready.
 */
public class MeditationRunner {

    /**
     * The runnable runs on the UI thread after the SDK has initialised, and not at all if
     * AppLovinInit.init never ran or the activity is finishing by then.
     */
    public static void waitForAdsAsync(final Activity activity, final Runnable runnable) {
        if (activity == null || runnable == null || App.sdkInitConfiguration == null) {
            return;
        }

        // initialize answers at once when the SDK is already initialised
        AppLovinSdk.getInstance(activity).initialize(App.sdkInitConfiguration, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration sdkConfiguration) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            runnable.run();
                        }
                    }
                });
            }
        });
    }
}
