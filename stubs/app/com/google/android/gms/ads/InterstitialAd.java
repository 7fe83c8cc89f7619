package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for AdMob's interstitial ad (not served here): it reaches no ad service, so none loads. */
public final class InterstitialAd
{
    public InterstitialAd(Context context)
    {
    }

    /** Whether an ad is loaded: never, here. */
    public boolean isLoaded()
    {
        return false;
    }

    /** Shows the loaded ad; there is none. */
    public void show()
    {
    }
}
