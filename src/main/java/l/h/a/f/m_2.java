package l.h.a.f;

import android.content.Context;
import android.widget.Toast;

import com.bradavo.miband5.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** A failed download: the dialog closes, the download stops running and the user is told. */
public final class m_2 implements Function1<Throwable, Unit>
{
    private final n_2 viewModel;
    private final Context context;

    public m_2(n_2 viewModel, Context context)
    {
        this.viewModel = viewModel;
        this.context = context;
    }

    @Override
    public Unit invoke(Throwable error)
    {
        error.printStackTrace();
        viewModel.e.a();
        viewModel.d.setValue(false);
        Toast.makeText(context, R.string.downloadfailed, Toast.LENGTH_LONG).show();
        return Unit.INSTANCE;
    }
}
