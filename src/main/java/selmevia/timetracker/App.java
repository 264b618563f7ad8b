/*
 * Holds process-wide static state for the app: whether the main screen is currently resumed, a
 * slot for the main activity, and ad SDK fields. onCreate calls the DexBridge hook before the
 * superclass runs and resets initialized to false.
 */
package selmevia.timetracker;

import android.app.Application;
import android.content.res.Configuration;

import ads.AdHandle;
import app.util.AppLovinInit;

import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.safedk.android.internal.DexBridge;

public class App extends Application {
    public static MainActivity mainActivity;

    /**
     * Read and written through the three static helpers around it.
     */
    public static boolean mainScreenResumed;

    public static boolean isMainScreenResumed() {
        return mainScreenResumed;
    }

    public static void clearMainScreenResumed(){
        mainScreenResumed = false;
    }

    public static void setMainScreenResumed(){
        mainScreenResumed = true;
    }

    // -- ad network --

    public static boolean initialized;

    public static AppLovinSdkInitializationConfiguration sdkInitConfiguration;

    /**
     * Delegates SDK start-up to AppLovinInit with the application context.
     */
    public void initSdk() {
        AppLovinInit.init(App.this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onConfigurationChanged(
            Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public static AdHandle mediationState;

    @Override
    public void onCreate() {
        // Runs before super.onCreate, so the hook sees the application before any other start-up
        // work here.
        DexBridge.appClassOnCreateBefore(this);
        super.onCreate();

        initialized = false;
    }
}
