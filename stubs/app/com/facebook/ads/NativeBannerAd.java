package com.facebook.ads;

import android.content.Context;

/** Stand-in for Facebook's native banner ad: its load config is built, no ad is ever loaded. */
public final class NativeBannerAd
{
    public NativeBannerAd(Context context, String placementId)
    {
    }

    public LoadConfigBuilder buildLoadAdConfig()
    {
        return new LoadConfigBuilder();
    }

    public static final class LoadConfigBuilder
    {
        private NativeAdListener listener;

        public LoadConfigBuilder withAdListener(NativeAdListener listener)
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
