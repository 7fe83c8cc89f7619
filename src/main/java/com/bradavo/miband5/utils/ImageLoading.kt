package com.bradavo.miband5.utils

import com.bumptech.glide.Glide
import pl.droidsonroids.gif.GifImageView

/** Loads the preview at url into this view; Glide decodes and plays the GIF. */
fun GifImageView.loadGifFromUrl(url: String?) {
    Glide.with(this).load(url).into(this)
}
