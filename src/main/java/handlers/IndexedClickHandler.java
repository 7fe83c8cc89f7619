package handlers;

import android.view.View;

import com.bradavo.miband5.R;
import com.bradavo.miband5.views.TopDownloads;

import ui.WeekChipClickListener;

/** The all-time chip: a window that reaches back past every face on the server. */
public final class IndexedClickHandler implements View.OnClickListener
{
    public static final int ALL_TIME_DAYS = 36500;
    private final TopDownloads screen;

    public IndexedClickHandler(int index, TopDownloads screen)
    {
        this.screen = screen;
    }

    @Override
    public void onClick(View view)
    {
        WeekChipClickListener.chooseTimeFrame(screen, R.id.top_all, ALL_TIME_DAYS);
    }
}
