package com.facebook.ads;

/** Stand-in for Facebook's native ad listener: the stand-in SDK loads no ad, so it calls nothing. */
public interface NativeAdListener
{
}
