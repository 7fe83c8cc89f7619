package dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Stand-in for the bottom-sheet dialog library (not served here), on Material's BottomSheetDialog:
 * a sheet that shows the given view, when customView is set, on the given background colour.
 */
public class LoadingDialog
{
    private boolean customView;
    private final BottomSheetDialog dialog;
    private View view;
    private int backgroundColor;

    public LoadingDialog(Context context, boolean roundedCorners)
    {
        dialog = new BottomSheetDialog(context);
    }

    public final void dismiss()
    {
        dialog.dismiss();
    }

    public final void setBackgroundColor(int colorRes)
    {
        backgroundColor = ContextCompat.getColor(dialog.getContext(), colorRes);
    }

    public final void setCancelable(boolean cancelable)
    {
        dialog.setCancelable(cancelable);
    }

    public final void setView(View view)
    {
        this.view = view;
    }

    public final void show()
    {
        build();
        dialog.show();
    }

    /** Puts the custom view, on its background colour, into the sheet. */
    public final void build()
    {
        if (customView && view != null && view.getParent() == null)
        {
            if (backgroundColor != 0)
            {
                view.setBackgroundColor(backgroundColor);
            }
            dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public final boolean getCustomView()
    {
        return customView;
    }

    public final void setCustomView(boolean customView)
    {
        this.customView = customView;
    }
}
