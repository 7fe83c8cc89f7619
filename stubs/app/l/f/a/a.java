package l.f.a;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Stand-in for the bottom-sheet dialog library (not served here), on Material's BottomSheetDialog.
 * The app calls it under two sets of names: a (dismiss), b (background colour), c (cancelable),
 * d (view), e (show) and the field f (show the custom view), and, as dialog.LoadingDialog, build,
 * customView, setView, show and dismiss.
 */
public class a
{
    public boolean f;
    private final BottomSheetDialog dialog;
    private View view;
    private int backgroundColor;

    public a(Context context, boolean roundedCorners)
    {
        dialog = new BottomSheetDialog(context);
    }

    public final void a()
    {
        dialog.dismiss();
    }

    public final void b(int colorRes)
    {
        backgroundColor = ContextCompat.getColor(dialog.getContext(), colorRes);
    }

    public final void c(boolean cancelable)
    {
        dialog.setCancelable(cancelable);
    }

    public final void d(View view)
    {
        this.view = view;
    }

    public final void e()
    {
        build();
        dialog.show();
    }

    /** Puts the custom view, on its background colour, into the sheet. */
    public final void build()
    {
        if (f && view != null && view.getParent() == null)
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
        return f;
    }

    public final void setCustomView(boolean customView)
    {
        f = customView;
    }

    public final void setView(View view)
    {
        d(view);
    }

    public final void show()
    {
        e();
    }

    public final void dismiss()
    {
        a();
    }

    public final boolean isShowing()
    {
        return dialog.isShowing();
    }
}
