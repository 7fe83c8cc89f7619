package com.facebook.ads;

import android.content.Context;

/** Stand-in for Facebook's interstitial ad: its load config is built, no ad is ever loaded. */
public final class InterstitialAd
{
    public InterstitialAd(Context context, String placementId)
    {
    }

    public boolean isAdLoaded()
    {
        return false;
    }

    public LoadConfigBuilder buildLoadAdConfig()
    {
        return new LoadConfigBuilder();
    }

    public static final class LoadConfigBuilder
    {
        private InterstitialAdListener listener;

        public LoadConfigBuilder withAdListener(InterstitialAdListener listener)
        {
            this.listener = listener;
            return this;
        }

        public LoadConfigBuilder build()
        {
            return this;
        }
    }
}
