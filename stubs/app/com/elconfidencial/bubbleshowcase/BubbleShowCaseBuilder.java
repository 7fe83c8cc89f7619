package com.elconfidencial.bubbleshowcase;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Stand-in for the showcase-bubble library's builder (not served here): a text bubble over the
 * screen's width just above its target, shown once per id; a tap closes it.
 */
public final class BubbleShowCaseBuilder
{
    private final Activity activity;
    private String text;
    private int backgroundColorRes;
    private int textColor;
    private String showOnceId;
    private int textSize;
    private View target;

    public BubbleShowCaseBuilder(Activity activity)
    {
        this.activity = activity;
    }

    public final void title(String text)
    {
        this.text = text;
    }

    /** The arrow's position: this stand-in always draws the bubble above its target. */
    public final void arrowPosition(BubbleShowCase.ArrowPosition arrowPosition)
    {
    }

    public final void backgroundColorResourceId(int colorRes)
    {
        backgroundColorRes = colorRes;
    }

    public final void textColor(int color)
    {
        textColor = color;
    }

    /** The highlight mode: this stand-in highlights nothing. */
    public final void highlightMode(BubbleShowCase.HighlightMode highlightMode)
    {
    }

    public final void showOnce(String id)
    {
        showOnceId = id;
    }

    public final void titleTextSize(int sp)
    {
        textSize = sp;
    }

    public final void targetView(View view)
    {
        target = view;
    }

    public final void show()
    {
        show(null);
    }

    /** Shows the bubble once its target is laid out, unless its id was shown before; then next. */
    final void show(Runnable next)
    {
        SharedPreferences shown = activity.getSharedPreferences("showcase", Activity.MODE_PRIVATE);
        if (shown.getBoolean(showOnceId, false))
        {
            if (next != null)
            {
                next.run();
            }
            return;
        }
        shown.edit().putBoolean(showOnceId, true).apply();
        FrameLayout root = activity.findViewById(android.R.id.content);
        TextView bubble = new TextView(activity);
        bubble.setText(text);
        bubble.setTextColor(textColor);
        bubble.setTextSize(textSize);
        bubble.setBackgroundColor(ContextCompat.getColor(activity, backgroundColorRes));
        bubble.setPadding(24, 16, 24, 16);
        bubble.setOnClickListener(view -> {
            root.removeView(bubble);
            if (next != null)
            {
                next.run();
            }
        });
        root.post(() -> {
            int[] place = new int[2];
            target.getLocationInWindow(place);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(24, Math.max(0, place[1] - 2 * target.getHeight()), 24, 0);
            root.addView(bubble, params);
        });
    }
}
