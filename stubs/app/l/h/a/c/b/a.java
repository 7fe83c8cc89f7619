package l.h.a.c.b;

/** Stand-in for the showcase bubble's arrow positions (the app uses BOTTOM). */
public enum a
{
    BOTTOM
}
