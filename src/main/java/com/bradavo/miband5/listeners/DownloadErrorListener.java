/*
 * Kotlin function called with a failed download's error: it prints the stack trace, closes the
 * view model's downloading dialog, sets downloading to false and shows a long failure toast.
 */
package com.bradavo.miband5.listeners;

import android.content.Context;
import android.widget.Toast;

import com.bradavo.miband5.R;
import com.bradavo.miband5.viewmodels.FaceDetailViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** A failed download: the dialog closes, the download stops running and the user is told. */
public final class DownloadErrorListener implements Function1<Throwable, Unit>
{
    private final FaceDetailViewModel viewModel;
    private final Context context;

    public DownloadErrorListener(FaceDetailViewModel viewModel, Context context)
    {
        this.viewModel = viewModel;
        this.context = context;
    }

    @Override
    public Unit invoke(Throwable error)
    {
        error.printStackTrace();
        // Dismisses whatever dialog the view model holds when this runs, so downloadingDialog must
        // be set before the download starts.
        viewModel.downloadingDialog.dismiss();
        // setValue must run on the main thread, so the download must report its error there.
        viewModel.downloading.setValue(false);
        Toast.makeText(context, R.string.downloadfailed, Toast.LENGTH_LONG).show();
        return Unit.INSTANCE;
    }
}
