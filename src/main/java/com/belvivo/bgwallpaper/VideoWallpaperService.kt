/*
 * Live wallpaper that plays a looping, muted video from a file path saved in SharedPreferences
 * under KEY_VIDEO_PATH. Each engine owns one MediaPlayer: onSurfaceCreated builds it and prepares
 * it asynchronously on the surface, the prepared listener starts it, onVisibilityChanged pauses
 * and resumes it, and onSurfaceDestroyed or onDestroy releases it. The isPrepared flag, reset on
 * every release, keeps a visibility change from starting a player that is still preparing.
 */
package com.belvivo.bgwallpaper

import android.content.Context
import android.media.MediaPlayer
import android.service.wallpaper.WallpaperService
import android.util.Log
import android.view.SurfaceHolder
import java.io.File

class VideoWallpaperService : WallpaperService() {

    companion object {
        const val PREFS_NAME = "video_wallpaper_prefs"
        const val KEY_VIDEO_PATH = "video_path"
        private const val TAG = "VideoWallpaperService"
    }

    override fun onCreateEngine(): Engine {
        return VideoEngine()
    }

    @Suppress("DEPRECATION")
    inner class VideoEngine : Engine() {

        private var mediaPlayer: MediaPlayer? = null
        private var isPrepared = false

        /**
         * Read on every start, so a newly saved path takes effect at the next surface creation;
         * returns null when the path is missing, empty or names no existing file.
         */
        private fun readVideoPath(): String? {
            val prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val path = prefs.getString(KEY_VIDEO_PATH, null)
            if (path.isNullOrEmpty() || !File(path).exists()) {
                Log.e(TAG, "video path invalid or missing: $path")
                return null
            }
            return path
        }

        /**
         * Exceptions from stop or release are swallowed, and the finally block always clears both
         * fields so the next startPlayback begins from a clean state.
         */
        private fun releasePlayer() {
            try {
                mediaPlayer?.apply {
                    if (isPlaying) stop()
                    release()
                }
            } catch (_: Exception) {
            } finally {
                mediaPlayer = null
                isPrepared = false
            }
        }

        private fun startPlayback(holder: SurfaceHolder?) {
            // Returns before releasePlayer, so with no valid path or surface any existing player
            // is left as it was.
            val path = readVideoPath() ?: return
            val surface = holder?.surface ?: return

            Log.d(TAG, "startPlayback path=$path")
            try {
                // Drops any previous player first so the engine never holds two.
                releasePlayer()

                mediaPlayer = MediaPlayer()
                mediaPlayer?.apply {
                    setDataSource(path)
                    setSurface(surface)
                    isLooping = true
                    setVolume(0f, 0f)
                    setOnPreparedListener {
                        Log.d(TAG, "MediaPlayer prepared, start")
                        // Set from the prepared callback; onVisibilityChanged resumes playback
                        // only once this is true.
                        isPrepared = true
                        it.start()
                    }
                    setOnErrorListener { mp, what, extra ->
                        Log.e(TAG, "MediaPlayer error what=$what extra=$extra")
                        // Returning true marks the error handled; the player is not released here.
                        true
                    }
                    // Returns at once; playback begins later in the prepared listener.
                    prepareAsync()
                }
            } catch (e: Exception) {
                Log.e(TAG, "startPlayback failed", e)
                // A failure during setup, such as setDataSource on an unreadable file, releases
                // the partly built player.
                releasePlayer()
            }
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            startPlayback(holder)
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            super.onSurfaceDestroyed(holder)
            // The player draws to this surface, so it is released with it and rebuilt on the next
            // onSurfaceCreated.
            releasePlayer()
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            try {
                if (visible) {
                    // A null or still preparing player is skipped; the prepared listener starts it.
                    if (isPrepared && mediaPlayer?.isPlaying == false) mediaPlayer?.start()
                } else {
                    // Paused rather than released, so becoming visible again resumes from the same
                    // position.
                    mediaPlayer?.let { if (it.isPlaying) it.pause() }
                }
            } catch (e: Exception) {
                Log.e(TAG, "visibility error", e)
            }
        }

        override fun onDestroy() {
            super.onDestroy()
            releasePlayer()
        }
    }
}
