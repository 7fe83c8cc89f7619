/*
 * Glide target that puts the decoded preview drawable into a GifImageView and starts it if it
 * animates. When Glide clears the request, the placeholder replaces it.
 */
package com.bradavo.miband5.utils;

import android.app.Activity;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradavo.miband5.viewmodels.FaceDetailViewModel;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import pl.droidsonroids.gif.GifImageView;

/** Puts the face's preview, as Glide decoded it, into the GIF view and plays it. */
public final class PreviewTarget extends CustomTarget<Drawable>
{
    private final GifImageView imageView;

    public PreviewTarget(FaceDetailViewModel viewModel, Activity activity, GifImageView imageView)
    {
        this.imageView = imageView;
    }

    @Override
    public void onResourceReady(@NonNull Drawable preview, @Nullable Transition<? super Drawable> transition)
    {
        imageView.setImageDrawable(preview);
        // Only animated drawables, such as a decoded GIF, implement Animatable; a still image is
        // just shown.
        if (preview instanceof Animatable)
        {
            ((Animatable) preview).start();
        }
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder)
    {
        // Glide calls this when the request is cleared, so the view drops the old drawable and
        // shows the placeholder, possibly null, rather than keep a resource Glide may reuse.
        imageView.setImageDrawable(placeholder);
    }
}
