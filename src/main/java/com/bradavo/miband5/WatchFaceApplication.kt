package com.bradavo.miband5

import android.app.Application
import com.parse.Parse

/** Points the Parse SDK at the faces server (the server_url setting) when the app starts. */
class WatchFaceApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Parse.initialize(Parse.Configuration.Builder(this).server(getString(R.string.server_url)).build())
    }
}
