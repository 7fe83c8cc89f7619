package com.facebook.ads;

/** Stand-in for Facebook's interstitial listener: the stand-in SDK loads no ad, so it calls nothing. */
public interface InterstitialAdListener
{
}
