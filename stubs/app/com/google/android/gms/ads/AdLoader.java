package com.google.android.gms.ads;

/** Stand-in for AdMob's native ad loader type, which the app declares and never builds. */
public final class AdLoader
{
}
