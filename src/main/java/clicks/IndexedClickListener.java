package clicks;

import android.view.View;

import com.bradavo.miband5.R;
import com.bradavo.miband5.views.TopDownloads;

import ui.WeekChipClickListener;

/** The month chip: the faces of the last thirty days. The index names the chip's place (2). */
public final class IndexedClickListener implements View.OnClickListener
{
    private final TopDownloads screen;

    public IndexedClickListener(int index, TopDownloads screen)
    {
        this.screen = screen;
    }

    @Override
    public void onClick(View view)
    {
        WeekChipClickListener.chooseTimeFrame(screen, R.id.top_month, 30);
    }
}
