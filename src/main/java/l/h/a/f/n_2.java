package l.h.a.f;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.akexorcist.roundcornerprogressbar.TextRoundCornerProgressBar;
import com.bradavo.miband5.devices.miband5.FaceDetailBand5ViewModel;

import io.reactivex.disposables.Disposable;

import prefs.PreferenceStore;

/** FaceDetail's view model: the download's state, dialog and progress, favourites and labels. */
public final class n_2 extends ViewModel
{
    /** Whether a download runs. */
    public final MutableLiveData<Boolean> d = new MutableLiveData<>();
    /** The downloading dialog. */
    public l.f.a.a e;
    /** The downloading dialog's progress bar. */
    public TextRoundCornerProgressBar i;
    public final PreferenceStore c_3 = new PreferenceStore();
    /** The running download. */
    public Disposable f_3;

    /** Whether the title is among the favourites. */
    public final boolean f(String title, Context context)
    {
        return c_3.getStringList("favList", context).contains(title);
    }

    /** The label (a language or a type) in the user's language. */
    public final String i(String label, Context context)
    {
        return new FaceDetailBand5ViewModel(c_3, context).localizeLanguage(label);
    }

    @Override
    protected void onCleared()
    {
        if (f_3 != null)
        {
            f_3.dispose();
        }
    }
}
