package com.elconfidencial.bubbleshowcase;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the showcase-bubble library's sequence: each bubble shows when the one before closes. */
public final class BubbleShowCaseSequence
{
    private final List<BubbleShowCaseBuilder> bubbles = new ArrayList<>();

    public final void addShowCase(BubbleShowCaseBuilder bubble)
    {
        bubbles.add(bubble);
    }

    public final void show()
    {
        show(0);
    }

    private void show(int index)
    {
        if (index < bubbles.size())
        {
            bubbles.get(index).show(() -> show(index + 1));
        }
    }
}
