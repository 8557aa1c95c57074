/*
 * Launches MainActivity and compares the sorted names of every handler on its binary messenger
 * with six expected channels. Adding, removing or renaming a channel in MainActivity must
 * therefore be mirrored in this alphabetical list.
 */
package com.belvivo.bgwallpaper

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun mainActivityRegistersItsSixChannels() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val channels = activity.flutterEngine!!.dartExecutor.binaryMessenger.handlers.keys
        assertEquals(
            listOf("device_info", "gallery_saver", "native_pangle_ads", "tobid_ads", "umeng_analytics", "video_wallpaper")
                .map { "com.belvivo.bgwallpaper/$it" },
            channels.sorted(),
        )
    }
}
