/*
 * Runs the rotation pieces on the application context: the boot receiver, the interval alarm, the
 * worker and the screen-off monitor. Configs are written in the JSON form WallpaperPrefs parses,
 * to the same preference file. Effects are read back from the AlarmManager and WallpaperManager
 * shadows and from the started-service queue.
 */
package com.brinotor.async_wallpaper

import android.app.AlarmManager
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.belvivo.bgwallpaper.DartSide
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Jobs 12-15: boot, the interval alarm, the worker and the screen-off monitor. */
@RunWith(RobolectricTestRunner::class)
class RotationTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("wallpaper_rotation", Context.MODE_PRIVATE)
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val wallpapers = shadowOf(WallpaperManager.getInstance(app))
    /**
     * Two small files that hold text, not image data. The tests rely only on the decoded bitmap
     * remembering its source path.
     */
    private val images = List(2) { File(app.cacheDir, "w$it.png").apply { writeText("png $it") }.path }

    /**
     * lock and home default to false, so a bare saveConfig rotates the home screen through
     * WallpaperRotator's fallback.
     */
    private fun saveConfig(
        enabled: Boolean = true, interval: Boolean = false, minutes: Int = 30, lock: Boolean = false, home: Boolean = false,
    ) = prefs.edit().putString(
        "config",
        """{"imagePaths":["${images[0]}","${images[1]}"],"enabled":$enabled,"isIntervalRotation":$interval,
            "intervalMinutes":$minutes,"isLockScreenRotation":$lock,"isHomeScreenRotation":$home}""",
    ).commit()

    private fun boot() = WallpaperBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))

    /**
     * Null when nothing was set for that flag.
     */
    private fun wallpaperPath(which: Int) = wallpapers.getBitmap(which)?.let { shadowOf(it).createdFromPath }

    /**
     * doWork runs directly, outside WorkManager, so each call is exactly one rotation.
     */
    private fun rotate() = runBlocking { WallpaperRotationWorker(app, WorkerParameters()).doWork() }

    @Test
    fun bootWithAnEnabledIntervalConfigArmsTheAlarmAndStoresTheNextRun() {
        saveConfig(interval = true, minutes = 30)
        val before = System.currentTimeMillis()

        boot()

        val alarm = alarms.peekNextScheduledAlarm()!!
        val next = prefs.getLong("next_run_time", 0)
        // 30 minutes is 1,800,000 ms. The window allows 1 s between reading the clock here and
        // reading it inside boot.
        assertTrue(next - before in 30 * 60_000L..30 * 60_000L + 1000)
        assertTrue(alarm.triggerAtMs - before in 30 * 60_000L..30 * 60_000L + 1000)
        // An interval-only config starts no monitor service.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun bootDisabledOrWithoutConfigArmsNothing() {
        boot()
        saveConfig(enabled = false, interval = true, home = true)
        boot()

        // Neither a missing config nor enabled=false may arm an alarm or start the monitor.
        assertNull(alarms.peekNextScheduledAlarm())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun bootWithLockOrHomeRotationStartsTheMonitor() {
        val monitor = ComponentName(app, WallpaperRotationMonitorService::class.java)
        saveConfig(lock = true)
        boot()
        assertEquals(monitor, shadowOf(app).nextStartedService.component)

        saveConfig(home = true)
        // nextStartedService removes the start it returns, so the second boot's start is checked
        // on its own.
        boot()
        assertEquals(monitor, shadowOf(app).nextStartedService.component)
    }

    @Test
    fun theAlarmsDeliveryRotatesAndArmsTheNextAlarm() {
        saveConfig(interval = true, minutes = 15)
        boot()
        val first = alarms.peekNextScheduledAlarm()!!
        // The 5 ms sleep makes the re-armed alarm, computed from a later clock, strictly later
        // than the first. Afterwards only the re-armed alarm remains scheduled.
        Thread.sleep(5)

        alarms.fireAlarm(first)
        DartSide.runUntil(5000) { wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM) != null }

        assertEquals(images[0], wallpaperPath(WallpaperManager.FLAG_SYSTEM))
        val next = alarms.scheduledAlarms.single()
        assertTrue(next.triggerAtMs > first.triggerAtMs)
    }

    @Test
    fun theWorkerAppliesEachImageInTurnOnTheConfiguredScreen() {
        // With no config, the worker asks for a retry instead of failing.
        assertEquals(ListenableWorker.Result.retry(), rotate())

        saveConfig(lock = true)
        assertEquals(ListenableWorker.Result.success(), rotate())
        assertEquals(images[0], wallpaperPath(WallpaperManager.FLAG_LOCK))
        assertNull(wallpaperPath(WallpaperManager.FLAG_SYSTEM))
        // nextIndex wraps over the two images: 0, then 1, then back to 0.
        rotate()
        assertEquals(images[1], wallpaperPath(WallpaperManager.FLAG_LOCK))
        rotate()
        assertEquals(images[0], wallpaperPath(WallpaperManager.FLAG_LOCK))
    }

    @Test
    fun aScreenOffWhileTheMonitorRunsRotates() {
        saveConfig(home = true)
        // create alone registers the receiver; onStartCommand is not needed for the screen-off
        // path.
        Robolectric.buildService(WallpaperRotationMonitorService::class.java).create()

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        DartSide.runUntil(5000) { wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM) != null }

        assertEquals(images[0], wallpaperPath(WallpaperManager.FLAG_SYSTEM))
    }
}
