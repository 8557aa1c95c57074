/*
 * Checks that the umeng_analytics channel answers every call with null and forwards it to
 * MobclickAgent only after initAfterConsent. It also checks that MainActivity's pause and resume
 * reach the same record list.
 */
package com.belvivo.bgwallpaper

import com.umeng.analytics.MobclickAgent
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 9: umeng_analytics, and the sessions MainActivity reports. */
@RunWith(RobolectricTestRunner::class)
class UmengAnalyticsTest {

    /**
     * The controller is kept, not just the activity, so that reportEverything can drive pause and
     * resume.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val dart = DartSide(controller.get())

    private fun analytics(method: String, vararg arguments: Pair<String, Any?>) =
        dart.call("umeng_analytics", method, mapOf(*arguments)).text

    @Before
    fun withoutConsent() {
        // Consent and records are static and outlive a single test. Without this reset, an earlier
        // initAfterConsent would let this test's calls through.
        UmengAnalyticsBridge.Companion.UmengConsent.initialized = false
        MobclickAgent.records.clear()
    }

    private fun reportEverything() {
        // An empty userId maps to onProfileSignOff instead of a sign-in.
        for (answer in listOf(
            analytics("onPageStart", "pageName" to "home"),
            analytics("onPageEnd", "pageName" to "home"),
            analytics("onEvent", "eventId" to "wallpaper_open"),
            analytics("onEvent", "eventId" to "wallpaper_set", "properties" to mapOf("type" to 1)),
            analytics("setUserId", "userId" to "u-1001"),
            analytics("setUserId", "userId" to ""),
        )) assertEquals("success: null", answer)
        controller.pause().resume()
    }

    @Test
    fun beforeConsentEveryCallIsAnsweredAndDropped() {
        reportEverything()
        assertEquals(emptyList<String>(), MobclickAgent.records)
    }

    @Test
    fun afterConsentPagesEventsUsersAndSessionsAreRecorded() {
        assertEquals("success: null", analytics("initAfterConsent"))
        // Cleared after consent, so that only reportEverything's calls are compared, in order.
        MobclickAgent.records.clear()

        reportEverything()

        assertEquals(
            listOf(
                "onPageStart home", "onPageEnd home", "onEvent wallpaper_open", "onEventObject wallpaper_set {type=1}",
                "onProfileSignIn u-1001", "onProfileSignOff", "onPause MainActivity", "onResume MainActivity",
            ),
            MobclickAgent.records,
        )
        // Unlike the calls above, an empty eventId is answered with an error.
        assertEquals("error: INVALID_ARG eventId is empty", analytics("onEvent", "eventId" to ""))
    }
}
