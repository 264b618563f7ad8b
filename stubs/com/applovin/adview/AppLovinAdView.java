// Stand-in for the AppLovin SDK class com.applovin.adview.AppLovinAdView (the SDK is not served
// here). Only the members the app calls; the app never creates one, so they do nothing.
package com.applovin.adview;

public class AppLovinAdView {
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
