package com.elconfidencial.bubbleshowcase;

/** Stand-in for the showcase-bubble library's bubble: its arrow positions and highlight modes. */
public final class BubbleShowCase
{
    /** The arrow positions (the app uses BOTTOM). */
    public enum ArrowPosition
    {
        BOTTOM
    }

    /** The highlight modes (the app uses VIEW_SURFACE). */
    public enum HighlightMode
    {
        VIEW_SURFACE
    }
}
