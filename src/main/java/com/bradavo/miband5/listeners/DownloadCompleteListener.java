package com.bradavo.miband5.listeners;

import android.content.Context;
import android.widget.Toast;

import com.bradavo.miband5.R;
import com.bradavo.miband5.viewmodels.FaceDetailViewModel;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import zlc.season.rxdownload4.RxDownloadKt;

/**
 * A finished download: the face's file is saved under its title (title.bin, beside where the
 * download library put it), the dialog closes, the download stops running and the user is told.
 */
public final class DownloadCompleteListener implements Function0<Unit>
{
    private final FaceDetailViewModel viewModel;
    private final String binUrl;
    private final String title;
    private final Context context;

    public DownloadCompleteListener(FaceDetailViewModel viewModel, String binUrl, String title, Context context, String imageUrl)
    {
        this.viewModel = viewModel;
        this.binUrl = binUrl;
        this.title = title;
        this.context = context;
    }

    /** Renames the downloaded file of binUrl to title.bin and returns it. */
    public static File saveAs(String binUrl, String title)
    {
        File downloaded = RxDownloadKt.file(binUrl);
        File face = new File(downloaded.getParentFile(), title + ".bin");
        face.delete();
        downloaded.renameTo(face);
        return face;
    }

    @Override
    public Unit invoke()
    {
        File face = saveAs(binUrl, title);
        viewModel.downloadingDialog.dismiss();
        viewModel.downloading.setValue(false);
        Toast.makeText(context, context.getString(R.string.downloaded, face.getPath()), Toast.LENGTH_LONG).show();
        return Unit.INSTANCE;
    }
}
