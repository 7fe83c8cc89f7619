package com.bradavo.miband5.listeners;

import android.content.Context;
import android.widget.Toast;

import com.bradavo.miband5.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.List;

/**
 * The report's lookup: a report of this face that the server holds counts one more; else the new
 * report is saved. The user is told either way.
 */
public final class ReportCallback<T extends ParseObject> implements FindCallback<T>
{
    private final Context context;
    private final ParseObject reportItem;

    public ReportCallback(Context context, ParseObject reportItem)
    {
        this.context = context;
        this.reportItem = reportItem;
    }

    @Override
    public void done(List<T> reports, ParseException e)
    {
        if (e != null)
        {
            Toast.makeText(context, R.string.reportfailed, Toast.LENGTH_SHORT).show();
            return;
        }
        if (reports.isEmpty())
        {
            reportItem.saveInBackground();
        }
        else
        {
            ParseObject report = reports.get(0);
            report.put("reportsCount", report.getInt("reportsCount") + 1);
            report.saveInBackground();
        }
        Toast.makeText(context, R.string.reported, Toast.LENGTH_SHORT).show();
    }
}
