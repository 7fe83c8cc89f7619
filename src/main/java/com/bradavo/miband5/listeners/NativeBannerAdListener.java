package com.bradavo.miband5.listeners;

import android.app.Activity;

import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;

/** Listens to the detail screens' native banner ad. */
public final class NativeBannerAdListener implements NativeAdListener
{

    public NativeBannerAdListener(Activity activity, NativeBannerAd ad)
    {
    }
}
