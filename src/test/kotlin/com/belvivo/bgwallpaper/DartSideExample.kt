package com.belvivo.bgwallpaper

import android.graphics.Bitmap
import android.graphics.Color
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

/**
 * The start (README): launches MainActivity and does the Dart side's part. Each line of the file
 * named by -Dcalls is one call: channel name (after com.belvivo.bgwallpaper/), method, and a JSON
 * object of arguments. Each answer is printed as it comes.
 */
@RunWith(RobolectricTestRunner::class)
class DartSideExample {

    @Test
    fun run() {
        val calls = File(System.getProperty("calls") ?: error("name a calls file with -Dcalls=FILE"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity)
        calls.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            val parts = line.split(Regex("\\s+"), limit = 3)
            val arguments = toMap(JSONObject(parts.getOrElse(2) { "{}" }))
            if (parts[1] == "setVideoWallpaper") registerFirstFrame(activity)
            println("${parts[0]} ${parts[1]} -> ${dart.call(parts[0], parts[1], arguments)}")
        }
    }

    /**
     * Robolectric decodes no media: this registers what a device's decoder would report for the
     * video that MainActivity copies, its first frame.
     */
    private fun registerFirstFrame(activity: MainActivity) {
        val copy = File(activity.filesDir, "video_wallpaper/current_wallpaper.mp4").absolutePath
        val frame = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(copy), 0L, frame)
    }

    private fun toValue(value: Any?): Any? = when (value) {
        is JSONObject -> toMap(value)
        is JSONArray -> List(value.length()) { toValue(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    private fun toMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { toValue(json.get(it)) }
}
