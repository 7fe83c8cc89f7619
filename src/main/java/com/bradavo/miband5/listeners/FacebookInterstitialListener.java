package com.bradavo.miband5.listeners;

import android.app.Activity;

import com.facebook.ads.InterstitialAdListener;

/** Listens to the detail screens' interstitial ad. */
public final class FacebookInterstitialListener implements InterstitialAdListener
{

    public FacebookInterstitialListener(Activity activity)
    {
    }
}
