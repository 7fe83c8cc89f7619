/*
 * Kotlin function fed a download's percentage, which it shows on the view model's progress bar
 * both as the bar's value and as a text label.
 */
package com.bradavo.miband5.listeners;

import com.bradavo.miband5.viewmodels.FaceDetailViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** A download's progress, in percent, into the downloading dialog's bar. */
public final class DownloadProgressListener implements Function1<Integer, Unit>
{
    private final FaceDetailViewModel viewModel;

    public DownloadProgressListener(FaceDetailViewModel viewModel)
    {
        this.viewModel = viewModel;
    }

    @Override
    public Unit invoke(Integer percent)
    {
        viewModel.progressBar.setProgress(percent);
        // For 42 the label reads "42 %".
        viewModel.progressBar.setProgressText(percent + " %");
        return Unit.INSTANCE;
    }
}
