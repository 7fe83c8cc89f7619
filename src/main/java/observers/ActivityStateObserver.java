package observers;

import android.app.Activity;
import android.view.View;

import androidx.lifecycle.Observer;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bradavo.miband5.R;

/**
 * Shows a list screen's state: index 0 follows the loading state with the refresh indicator,
 * index 1 the failed state with the retry button.
 */
public final class ActivityStateObserver implements Observer<Boolean>
{
    private final Activity activity;
    private final int index;

    public ActivityStateObserver(Activity activity, int index)
    {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onChanged(Boolean state)
    {
        if (index == 0)
        {
            ((SwipeRefreshLayout) activity.findViewById(R.id.RefreshLayout)).setRefreshing(state);
        }
        else
        {
            activity.findViewById(R.id.button_retry_top).setVisibility(state ? View.VISIBLE : View.GONE);
        }
    }
}
