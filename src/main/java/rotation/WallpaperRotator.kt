package rotation

import android.app.WallpaperManager
import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log

object WallpaperRotator {

    private const val TAG = "WallpaperRotator"

    /**
     * Applies the next image of the saved list, wrapping round at its end: to the home screen
     * and/or the lock screen as configured, to the home screen when neither is set. Answers false
     * with no config, no images, an image that does not decode, or a throw.
     */
    fun performRotation(context: Context): Boolean {
        return try {
            val prefs = WallpaperPrefs(context)
            val config = prefs.loadConfig() ?: return false
            if (config.imagePaths.isEmpty()) return false
            val index = prefs.nextIndex % config.imagePaths.size
            val bitmap = BitmapFactory.decodeFile(config.imagePaths[index]) ?: return false
            var which = 0
            if (config.isHomeScreenRotation) which = which or WallpaperManager.FLAG_SYSTEM
            if (config.isLockScreenRotation) which = which or WallpaperManager.FLAG_LOCK
            if (which == 0) which = WallpaperManager.FLAG_SYSTEM
            WallpaperManager.getInstance(context).setBitmap(bitmap, null, true, which)
            prefs.nextIndex = (index + 1) % config.imagePaths.size
            Log.d(TAG, "rotated to image $index of ${config.imagePaths.size}, which=$which")
            true
        } catch (e: Exception) {
            Log.e(TAG, "performRotation failed", e)
            false
        }
    }
}
