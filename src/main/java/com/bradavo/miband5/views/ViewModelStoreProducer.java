/*
 * Returns the activity's view model store when invoked, so the view model obtained through
 * `ViewModelLazy` is kept in and reused from that store.
 */
package com.bradavo.miband5.views;

import androidx.activity.ComponentActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ViewModelStoreProducer extends Lambda implements Function0
{
    public final ComponentActivity activity;

    public ViewModelStoreProducer(ComponentActivity activity)
    {
        super(0);
        this.activity = activity;
    }

    @Override
    public final Object invoke()
    {
        return this.activity.getViewModelStore();
    }
}
