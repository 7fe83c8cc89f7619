package ui;

import android.view.View;

import androidx.core.content.ContextCompat;

import com.bradavo.miband5.R;
import com.bradavo.miband5.views.TopDownloads;

/** The week chip: the faces of the last seven days. */
public final class WeekChipClickListener implements View.OnClickListener
{
    private static final int[] CHIPS = {R.id.top_week, R.id.top_month, R.id.top_all};
    private final TopDownloads screen;

    public WeekChipClickListener(TopDownloads screen)
    {
        this.screen = screen;
    }

    @Override
    public void onClick(View view)
    {
        chooseTimeFrame(screen, R.id.top_week, 7);
    }

    /** Marks the chosen chip selected and the others not, then fetches that many days. */
    public static void chooseTimeFrame(TopDownloads screen, int chipId, int days)
    {
        for (int chip : CHIPS)
        {
            int drawable = chip == chipId ? R.drawable.chip_selected : R.drawable.chip_unselected;
            screen.findViewCached(chip).setBackground(ContextCompat.getDrawable(screen, drawable));
        }
        screen.pageSize = days;
        screen.getViewModel().fetchWatchFaces(days);
    }
}
