// Stand-in for the ad-network glue class config.AdConfig: the switches
// AdActivity reads. USE_ADS keeps the app's own consent code running; the test switches are off.
package config;

public class AdConfig {
    public static boolean USE_ADS = true;
    public static boolean TEST_EEA = false;
    public static boolean TEST_BUY_FLOW = false;
    public static boolean TEST_MISC = false;
}
