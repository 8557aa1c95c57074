/*
 * WorkManager coroutine worker that runs one wallpaper rotation with the application context and
 * asks WorkManager to retry whenever performRotation reports failure.
 */
package com.brinotor.async_wallpaper

import rotation.WallpaperRotator
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class WallpaperRotationWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val success = WallpaperRotator.performRotation(applicationContext)
        return if (success) Result.success() else Result.retry()
    }
}
