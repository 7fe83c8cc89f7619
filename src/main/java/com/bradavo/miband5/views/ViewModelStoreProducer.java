package com.bradavo.miband5.views;

import androidx.activity.ComponentActivity;

import ob.a_2;

import pb.k_2;

/**
 * Supplies the activity's ViewModelStore to the lazy view model holder; it is read when the view
 * model is first needed.
 */
public final class ViewModelStoreProducer extends k_2 implements a_2
{
    public final ComponentActivity activity;

    public ViewModelStoreProducer(ComponentActivity activity)
    {
        super(0);
        this.activity = activity;
    }

    @Override
    public final Object b()
    {
        return this.activity.u();
    }
}
