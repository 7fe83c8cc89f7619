package com.bradavo.miband5.models

/** One face as the server holds it; the grid's items hand these fields on as intent extras. */
data class WatchFaceItem(
    val objectId: String = "",
    val title: String = "",
    val image: String = "",
    val url: String = "",
    val language: String = "",
    val timeformat: String = "",
    val type: String = "",
    val author: String = "",
    val specification: String = "",
    val downloads: Int = 0,
)
