package com.bradavo.miband5.viewmodels;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.akexorcist.roundcornerprogressbar.TextRoundCornerProgressBar;
import com.bradavo.miband5.devices.miband5.FaceDetailBand5ViewModel;

import dialog.LoadingDialog;

import io.reactivex.disposables.Disposable;

import prefs.PreferenceStore;

/** FaceDetail's view model: the download's state, dialog and progress, favourites and labels. */
public final class FaceDetailViewModel extends ViewModel
{
    /** Whether a download runs. */
    public final MutableLiveData<Boolean> downloading = new MutableLiveData<>();
    /** The downloading dialog. */
    public LoadingDialog downloadingDialog;
    /** The downloading dialog's progress bar. */
    public TextRoundCornerProgressBar progressBar;
    public final PreferenceStore preferences = new PreferenceStore();
    /** The running download. */
    public Disposable download;

    /** Whether the title is among the favourites. */
    public final boolean isFavourite(String title, Context context)
    {
        return preferences.getStringList("favList", context).contains(title);
    }

    /** The label (a language or a type) in the user's language. */
    public final String getLocalizedText(String label, Context context)
    {
        return new FaceDetailBand5ViewModel(preferences, context).localizeLanguage(label);
    }

    @Override
    protected void onCleared()
    {
        if (download != null)
        {
            download.dispose();
        }
    }
}
