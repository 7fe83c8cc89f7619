package l.e.b.c.a.u;

/** Stand-in for AdMob's native ad loader type, which the app declares and never builds. */
public final class l_2
{
}
