package com.facebook.ads;

/** Stand-in for Facebook's ad SDK (not served here): it reaches no ad service and loads no ad. */
public final class AdSettings
{
    public static void addTestDevice(String deviceId)
    {
    }
}
