/*
 * Supplies the activity's default view model provider factory on each invocation, letting
 * `ViewModelLazy` in `TopDownloads` build `TopDownloadsViewModel` through it.
 */
package com.bradavo.miband5.views;

import androidx.activity.ComponentActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ViewModelFactoryProducer extends Lambda implements Function0
{
    public final ComponentActivity activity;

    public ViewModelFactoryProducer(ComponentActivity activity)
    {
        super(0);
        this.activity = activity;
    }

    @Override
    public final Object invoke()
    {
        return this.activity.getDefaultViewModelProviderFactory();
    }
}
