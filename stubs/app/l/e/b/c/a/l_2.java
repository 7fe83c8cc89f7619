package l.e.b.c.a;

import android.content.Context;

/** Stand-in for AdMob's interstitial ad (not served here): it reaches no ad service, so none loads. */
public final class l_2
{
    public l_2(Context context)
    {
    }

    /** Whether an ad is loaded: never, here. */
    public boolean a()
    {
        return false;
    }

    /** Shows the loaded ad; there is none. */
    public void e()
    {
    }
}
