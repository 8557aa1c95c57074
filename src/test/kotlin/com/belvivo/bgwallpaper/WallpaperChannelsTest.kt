/*
 * Drives gallery_saver and video_wallpaper through DartSide and checks their effects on
 * Robolectric's shadows: MediaStore insert and update statements, the copied video and its
 * preference, bitmaps per wallpaper flag, the live wallpaper picker, and the MediaPlayer run by
 * VideoWallpaperService's engine. setVideoWallpaper's type picks the target: 1 switches the live
 * wallpaper to the service, 2 puts the first frame on the lock screen, and 3 does both.
 */
package com.belvivo.bgwallpaper

import android.app.Activity
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Looper
import android.provider.MediaStore.Images.Media
import android.view.Surface
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Jobs 1-4: gallery_saver, video_wallpaper and VideoWallpaperService. */
@RunWith(RobolectricTestRunner::class)
class WallpaperChannelsTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = DartSide(activity)
    /**
     * The WallpaperManager shadow keeps the last bitmap set for each flag, which the tests read
     * back with getBitmap.
     */
    private val wallpapers = shadowOf(WallpaperManager.getInstance(activity))
    /**
     * The fixed destination that every setVideoWallpaper call copies to, whatever the source file
     * is called.
     */
    private val copy get() = File(activity.filesDir, "video_wallpaper/current_wallpaper.mp4")
    /**
     * Written into every test video, so the copy can be compared with its source byte for byte.
     */
    private val videoBytes = byteArrayOf(0, 0, 0, 24, 'f'.code.toByte(), 't'.code.toByte())

    private fun file(name: String, bytes: ByteArray = videoBytes) =
        File(activity.cacheDir, name).apply { writeBytes(bytes) }.path

    private fun setVideo(path: String, type: Int, waitMs: Long = 5000) =
        dart.call("video_wallpaper", "setVideoWallpaper", mapOf("path" to path, "type" to type), waitMs)

    /**
     * MediaInfo(1000, 0) gives the player a 1000 ms clip that prepares with no delay, and the
     * frame is registered at time 0. Both are keyed by the copy's path, not the source's.
     */
    private fun addFirstFrame(): Bitmap = Bitmap.createBitmap(9, 16, Bitmap.Config.ARGB_8888).also {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.path), ShadowMediaPlayer.MediaInfo(1000, 0))
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(copy.path), 0L, it)
    }

    private fun ourWallpaperIsActive() =
        WallpaperManager.getInstance(activity).wallpaperInfo?.component ==
            ComponentName(activity, VideoWallpaperService::class.java)

    @Test
    fun saveImageToGalleryInsertsAPendingImageThenPublishesIt() {
        val answer = dart.call("gallery_saver", "saveImageToGallery", mapOf("path" to file("sunset.png")))

        assertEquals("success: sunset.png", answer.text)
        val resolver = shadowOf(activity.applicationContext.contentResolver)
        val inserted = resolver.insertStatements.single().contentValues
        assertEquals("sunset.png", inserted.getAsString(Media.DISPLAY_NAME))
        assertEquals("image/png", inserted.getAsString(Media.MIME_TYPE))
        assertEquals("Pictures/半格壁纸", inserted.getAsString(Media.RELATIVE_PATH))
        // The answer is the file name. The image is inserted with IS_PENDING 1 under the album's
        // relative path and then published by a single update that sets it to 0.
        assertEquals(1, inserted.getAsInteger(Media.IS_PENDING))
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(Media.IS_PENDING))
    }

    @Test
    fun saveImageToGalleryRejectsAnEmptyPathAMissingFileAndOtherMethods() {
        val save = { path: String -> dart.call("gallery_saver", "saveImageToGallery", mapOf("path" to path)).text }
        assertEquals("error: INVALID_ARG path is null or empty", save(""))
        assertEquals("error: FILE_NOT_FOUND file not exists: /no/such.png", save("/no/such.png"))
        assertEquals("notImplemented", dart.call("gallery_saver", "deleteImage").text)
    }

    @Test
    fun setVideoWallpaperType1CopiesTheVideoAndSwitchesToOurService() {
        // The granted permission lets type 1 switch the live wallpaper directly. Type 3 below runs
        // without it and goes through the picker.
        shadowOf(activity.application).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT")

        assertEquals("success: applied", setVideo(file("clip.mp4"), 1).text)

        assertArrayEquals(videoBytes, copy.readBytes())
        val prefs = activity.getSharedPreferences("video_wallpaper_prefs", Context.MODE_PRIVATE)
        assertEquals(copy.absolutePath, prefs.getString("video_path", null))
        assertTrue(ourWallpaperIsActive())
    }

    @Test
    fun setVideoWallpaperType2PutsTheFirstFrameOnTheLockScreenOrFails() {
        val frame = addFirstFrame()
        assertEquals("success: applied", setVideo(file("clip.mp4"), 2).text)
        assertTrue(frame.sameAs(wallpapers.getBitmap(WallpaperManager.FLAG_LOCK)))
        // Type 2 leaves the home screen untouched, so no FLAG_SYSTEM bitmap exists.
        assertNull(wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM))

        // With no frame registered, extraction fails. That comes back as the success value
        // "failed", not as a channel error.
        ShadowMediaMetadataRetriever.reset()
        assertEquals("success: failed", setVideo(file("other.mp4"), 2).text)
    }

    @Test
    fun setVideoWallpaperType3SetsTheLockFrameAndTheHomeScreenThroughThePicker() {
        val frame = addFirstFrame()

        // Without the permission to switch directly, the home screen goes through the picker.
        val answer = setVideo(file("clip.mp4"), 3, waitMs = 0)
        // waitMs 0 runs the looper just once, so the call is still waiting on the picker when the
        // lock frame is checked.
        assertFalse(answer.answered)
        assertTrue(frame.sameAs(wallpapers.getBitmap(WallpaperManager.FLAG_LOCK)))
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Delivering RESULT_OK for the picker's intent is what completes the pending call with
        // "applied".
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, null)
        assertEquals("success: applied", answer.text)
    }

    @Test
    fun setVideoWallpaperRejectsBadArgumentsAndAMissingFile() {
        assertEquals("error: INVALID_ARG path is null or empty", setVideo("", 1).text)
        assertEquals("error: INVALID_ARG unknown type: 4", setVideo(file("clip.mp4"), 4).text)
        assertEquals("error: COPY_FAILED 无法复制视频文件", setVideo("/no/such.mp4", 1).text)
    }

    @Test
    fun openWallpaperPickerNamesOurServiceAndAnswersFailedOnCancel() {
        val answer = dart.call("video_wallpaper", "openWallpaperPicker", waitMs = 0)

        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.intent.action)
        assertEquals(
            ComponentName(activity, VideoWallpaperService::class.java),
            picker.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName::class.java),
        )
        assertFalse(answer.answered)
        // Cancelling the picker answers with the success value "failed", not with an error.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        assertEquals("success: failed", answer.text)
    }

    @Test
    fun videoWallpaperEnginePlaysTheSavedVideoLoopedAndMutedWhileShown() {
        val players = mutableListOf<MediaPlayer>()
        // Each new MediaPlayer is collected. EMULATE makes a call in the wrong state behave as it
        // would on a device, so the state checks below follow real transitions.
        ShadowMediaPlayer.setCreateListener { player, shadow ->
            players.add(player)
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
        }
        // A fake holder that returns a real Surface, created from a texture, so the engine has
        // something to render into.
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
            override fun getSurface() = Surface(SurfaceTexture(0))
        }
        // onCreateEngine is called directly; no wallpaper host attaches the engine.
        val engine = Robolectric.setupService(VideoWallpaperService::class.java).onCreateEngine()

        // Nothing saved yet: nothing plays.
        engine.onSurfaceCreated(holder)
        assertTrue(players.isEmpty())

        addFirstFrame()
        assertEquals("success: applied", setVideo(file("clip.mp4"), 2).text)
        // Type 2 saves the video without needing the live wallpaper permission. A second
        // onSurfaceCreated then finds it and creates the single player.
        engine.onSurfaceCreated(holder)
        // Shown right away, while the player is still preparing.
        engine.onVisibilityChanged(true)
        // Idling completes preparation. The player must start at that point, because it became
        // visible while still preparing.
        shadowOf(Looper.getMainLooper()).idle()
        val player = shadowOf(players.single())
        assertEquals(State.STARTED, player.state)
        assertTrue(players.single().isLooping)
        assertEquals(0f, player.leftVolume)
        assertEquals(0f, player.rightVolume)

        engine.onVisibilityChanged(false)
        assertEquals(State.PAUSED, player.state)
        engine.onVisibilityChanged(true)
        assertEquals(State.STARTED, player.state)
        engine.onSurfaceDestroyed(holder)
        // Destroying the surface releases the player, leaving it in END.
        assertEquals(State.END, player.state)
    }
}
