/*
 * Host support, not app code: Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 class
 * in its method signatures, and android-all 35 lacks it, so WallpaperManager cannot load without
 * it. Nothing here uses it.
 */
package android.app.wallpaper

class WallpaperDescription
