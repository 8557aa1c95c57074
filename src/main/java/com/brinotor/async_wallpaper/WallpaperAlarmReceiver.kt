/*
 * Turns each interval alarm into one WorkManager rotation job. Because AlarmManager.set fires only
 * once, the alarm is re-armed here. A missing or unreadable config, or a disabled rotation, ends
 * the chain.
 */
package com.brinotor.async_wallpaper

import rotation.AlarmScheduler
import rotation.WallpaperPrefs
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

/**
 * Receives the interval alarm: enqueues a rotation, then arms the next alarm and stores its time.
 */
class WallpaperAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val prefs = WallpaperPrefs(context)
        val config = prefs.loadConfig() ?: return
        if (!prefs.isEnabled()) return

        WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(WallpaperRotationWorker::class.java))

        if (config.isIntervalRotation) {
            AlarmScheduler.scheduleNext(context, config.intervalMinutes)
            // For example, 30 minutes gives now + 1,800,000 ms, computed as a Long.
            prefs.setNextRunTime(System.currentTimeMillis() + config.intervalMinutes * 60_000L)
        }
    }
}
