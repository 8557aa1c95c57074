/*
 * After a normal or direct-boot completion broadcast, restores wallpaper rotation from saved
 * preferences: it reschedules the interval alarm and records the next run time, and restarts the
 * monitor service when lock or home screen rotation is configured. Other actions, a missing config
 * or a disabled setting stop it early.
 */
package com.brinotor.async_wallpaper

import rotation.AlarmScheduler
import rotation.WallpaperPrefs
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class WallpaperBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_LOCKED_BOOT_COMPLETED) return

        val prefs = WallpaperPrefs(context)
        val config = prefs.loadConfig() ?: return
        if (!prefs.isEnabled()) return

        // Re-register interval timer
        if (config.isIntervalRotation) {
            AlarmScheduler.scheduleNext(context, config.intervalMinutes)
            // Stored in milliseconds, e.g. 15 minutes gives now plus 900,000 ms.
            prefs.setNextRunTime(System.currentTimeMillis() + config.intervalMinutes * 60_000L)
        }

        // Restart lock/home screen monitor
        if (config.isLockScreenRotation || config.isHomeScreenRotation) {
            WallpaperRotationMonitorService.start(context)
        }
    }
}
