// Stand-in for the ad-network glue class ads.AdConfig2: the start-up
// switches AgeActivity reads. There is no remote setting to fetch, so refresh keeps them as they are.
package ads;

public class AdConfig2 {
    public static boolean allowSkip = true;
    public static boolean useAdLoader = false;

    public static void refresh() {
    }
}
