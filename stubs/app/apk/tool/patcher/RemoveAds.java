package apk.tool.patcher;

/**
 * Stand-in for the ad-removal patch's helper: the patch put these no-ops where the app loaded and
 * showed its ads, so no ad is requested or shown.
 */
public final class RemoveAds
{
    public static void Zero()
    {
    }

    public static void Zero_2()
    {
    }
}
