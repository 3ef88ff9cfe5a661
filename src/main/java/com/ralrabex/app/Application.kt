package com.ralrabex.app

import android.app.NotificationManager
import android.content.Context

/** The app's process-wide context and services, set when Android creates the application. */
class Application : android.app.Application() {
    override fun onCreate() {
        super.onCreate()
        application = this
    }

    companion object {
        lateinit var application: Application
            private set

        val notification: NotificationManager
            get() = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
}
