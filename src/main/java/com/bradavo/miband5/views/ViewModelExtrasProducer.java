package com.bradavo.miband5.views;

import androidx.activity.ComponentActivity;

import ob.a_2;

import pb.k_2;

/**
 * Supplies the activity's default creation extras to the lazy holder; they are read when the view
 * model is first created.
 */
public final class ViewModelExtrasProducer extends k_2 implements a_2
{
    public final ComponentActivity activity;

    public ViewModelExtrasProducer(ComponentActivity activity)
    {
        super(0);
        this.activity = activity;
    }

    @Override
    public final Object b()
    {
        return this.activity.n();
    }
}
