/*
 * Supplies the activity's default view model creation extras each time it is invoked, as the
 * extras argument of the `ViewModelLazy` built in `TopDownloads`.
 */
package com.bradavo.miband5.views;

import androidx.activity.ComponentActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ViewModelExtrasProducer extends Lambda implements Function0
{
    public final ComponentActivity activity;

    public ViewModelExtrasProducer(ComponentActivity activity)
    {
        super(0);
        this.activity = activity;
    }

    @Override
    public final Object invoke()
    {
        return this.activity.getDefaultViewModelCreationExtras();
    }
}
