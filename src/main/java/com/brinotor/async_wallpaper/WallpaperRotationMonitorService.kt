/*
 * Holds a screen-off receiver for as long as the service lives: it is registered in onCreate and
 * removed in onDestroy. Every screen-off enqueues its own one-time WallpaperRotationWorker job, so
 * repeated screen-offs queue one job each.
 */
package com.brinotor.async_wallpaper

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

/**
 * While it runs, each screen-off enqueues a rotation, so the next unlock shows a new wallpaper.
 */
class WallpaperRotationMonitorService : Service() {

    private val screenOffReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(WallpaperRotationWorker::class.java))
        }
    }

    override fun onCreate() {
        super.onCreate()
        // ACTION_SCREEN_OFF reaches only receivers registered at run time.
        registerReceiver(screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
    }

    /**
     * START_STICKY asks the system to recreate the service after killing it. That runs onCreate
     * again, which registers the receiver again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        unregisterReceiver(screenOffReceiver)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Starting a service that is already running reuses it, so onCreate, and with it the
         * registration, runs once.
         */
        fun start(context: Context) {
            context.startService(Intent(context, WallpaperRotationMonitorService::class.java))
        }
    }
}
