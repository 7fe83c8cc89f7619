package ui;

import android.view.View;

import com.bradavo.miband5.views.TopDownloads;

/** The retry button: fetches the time frame last chosen again. */
public final class ActivityClickListener implements View.OnClickListener
{
    private final TopDownloads screen;

    public ActivityClickListener(TopDownloads screen, int index)
    {
        this.screen = screen;
    }

    @Override
    public void onClick(View view)
    {
        screen.getViewModel().fetchWatchFaces(screen.pageSize);
    }
}
