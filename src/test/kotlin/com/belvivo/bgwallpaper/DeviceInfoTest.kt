/*
 * Checks getOaid's lookup order through the real channel. A value in the oaid_cache preferences
 * comes first, then the device's ANDROID_ID (cached once found), then an empty answer with nothing
 * cached. OaidHelper keeps its state for the whole process, so each test resets it first.
 */
package com.belvivo.bgwallpaper

import android.content.Context
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.atomic.AtomicBoolean

/** Job 10: device_info's OAID through OaidHelper. */
@RunWith(RobolectricTestRunner::class)
class DeviceInfoTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = DartSide(activity)
    private val cache = activity.getSharedPreferences("oaid_cache", Context.MODE_PRIVATE)

    /** OaidHelper looks up once a process; each test stands for a new process. */
    @Before
    fun newProcess() {
        OaidHelper.oaid = ""
        // "started" is read by reflection with get(null), so it must stay a static AtomicBoolean
        // under that name. A rename fails here at run time, not at compile time.
        val started = OaidHelper::class.java.getDeclaredField("started").apply { isAccessible = true }
        (started.get(null) as AtomicBoolean).set(false)
    }

    private fun deviceId(id: String?) = Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, id)

    @Test
    fun aCachedOaidIsAnsweredWithoutAskingTheDevice() {
        cache.edit().putString("oaid", "cached-oaid").commit()
        deviceId("device-id")

        assertEquals("success: cached-oaid", dart.call("device_info", "getOaid").text)
    }

    @Test
    fun withNoCacheTheDeviceIdIsAnsweredAndCached() {
        deviceId("device-id")

        assertEquals("success: device-id", dart.call("device_info", "getOaid").text)
        assertEquals("device-id", cache.getString("oaid", null))
    }

    @Test
    fun withNoIdOnTheDeviceAnEmptyOaidIsAnsweredWithinTheTimeout() {
        deviceId(null)

        // The 3500 ms real-time wait bounds the background lookup. If no answer arrives by then,
        // text stays null and the assertion fails.
        val answer = dart.call("device_info", "getOaid", waitMs = 3500)

        assertEquals("success: ", answer.text)
        assertEquals(null, cache.getString("oaid", null))
    }
}
