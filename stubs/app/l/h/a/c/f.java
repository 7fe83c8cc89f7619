package l.h.a.c;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the showcase-bubble library's sequence: each bubble shows when the one before closes. */
public final class f
{
    private final List<e> bubbles = new ArrayList<>();

    public final void a(e bubble)
    {
        bubbles.add(bubble);
    }

    public final void b(int index)
    {
        if (index < bubbles.size())
        {
            bubbles.get(index).show(() -> b(index + 1));
        }
    }
}
