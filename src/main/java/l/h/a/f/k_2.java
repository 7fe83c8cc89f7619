package l.h.a.f;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** A download's progress, in percent, into the downloading dialog's bar. */
public final class k_2 implements Function1<Integer, Unit>
{
    private final n_2 viewModel;

    public k_2(n_2 viewModel)
    {
        this.viewModel = viewModel;
    }

    @Override
    public Unit invoke(Integer percent)
    {
        viewModel.i.setProgress(percent);
        viewModel.i.setProgressText(percent + " %");
        return Unit.INSTANCE;
    }
}
