package l.h.a.c.b;

/** Stand-in for the showcase bubble's highlight modes (the app uses VIEW_SURFACE). */
public enum b_2
{
    VIEW_SURFACE
}
