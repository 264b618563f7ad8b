// Stand-in for the AppLovin SDK class com.applovin.sdk.AppLovinSdkUtils (the SDK is not served
// here): the dp to pixel conversion the app uses to size its ad views.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkUtils {
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
