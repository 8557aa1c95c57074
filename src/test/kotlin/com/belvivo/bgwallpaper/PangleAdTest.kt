/*
 * Exercises the native_pangle_ads channel's splash, interstitial and native ads. Ads stay up for
 * fake time, so the tests use send, which leaves the looper idle, and step the clock with idleFor
 * to see that the answer comes only when the ad closes.
 */
package com.belvivo.bgwallpaper

import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.umeng.analytics.MobclickAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Jobs 5-8: native_pangle_ads, through the Pangle SDK stand-in. */
@RunWith(RobolectricTestRunner::class)
class PangleAdTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = DartSide(activity)

    private fun ads(method: String, vararg arguments: Pair<String, Any?>) =
        dart.call("native_pangle_ads", method, mapOf(*arguments)).text

    /**
     * idleFor moves the main looper's fake clock forward and runs the tasks due by then; no real
     * time passes.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The splash overlay on the window, whose first child is the placeholder image. */
    private fun overlay(): FrameLayout? {
        // Found by shape rather than by id: the first FrameLayout on the decor view whose child 0
        // is an ImageView. The click test treats child 1 as the clickable ad.
        val decor = activity.window.decorView as ViewGroup
        return (0 until decor.childCount).map { decor.getChildAt(it) }
            .filterIsInstance<FrameLayout>().firstOrNull { it.getChildAt(0) is ImageView }
    }

    @Test
    fun aPreloadedSplashAnswersOnlyWhenItClosesAndShowsOnce() {
        assertEquals("success: true", ads("preloadSplashAd", "slotId" to "887001"))

        // After 1 s of fake time the splash is on screen and unanswered. After 3 s more, 4 s in
        // all, it has closed, answered true and removed the overlay.
        val shown = dart.send("native_pangle_ads", "showSplashAd", mapOf("slotId" to "887001"))
        idleFor(1)
        assertFalse(shown.answered)
        assertTrue(overlay() != null)
        idleFor(3)
        assertEquals("success: true", shown.text)
        assertEquals(null, overlay())

        // The preloaded ad was used up by the first show, so a second show answers false.
        assertEquals("success: false", ads("showSplashAd", "slotId" to "887001"))
    }

    @Test
    fun keepPlaceholderOnCloseLeavesThePlaceholderUntilDismissed() {
        // call returns only after the splash has closed and answered, yet the overlay stays until
        // dismissSplashPlaceholder removes it.
        assertEquals("success: true", ads("loadAndShowSplashAd", "slotId" to "887001", "keepPlaceholderOnClose" to true))
        assertTrue(overlay() != null)

        assertEquals("success: true", ads("dismissSplashPlaceholder"))
        assertEquals(null, overlay())
    }

    @Test
    fun aSplashClickIsReportedAsAdClick() {
        // records is a static list kept across tests. Clearing it stops an earlier test's click
        // from satisfying the contains check.
        MobclickAgent.records.clear()
        dart.send("native_pangle_ads", "loadAndShowSplashAd", mapOf("slotId" to "887001"))
        idleFor(1)

        overlay()!!.getChildAt(1).performClick()

        assertTrue(MobclickAgent.records.contains("onEventObject ad_click {ad_type=splash, slot_id=887001}"))
    }

    @Test
    fun loadAndShowInterstitialReportsItsClickAndAnswersTrueWhenClosed() {
        MobclickAgent.records.clear()
        val shown = dart.send("native_pangle_ads", "loadAndShowInterstitialAd", mapOf("slotId" to "950002"))
        idleFor(1)
        assertFalse(shown.answered)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // The interstitial is expected as the last child of the content view. After 5 s more it
        // has closed, answered true and left the content view empty.
        content.getChildAt(content.childCount - 1).performClick()
        assertTrue(MobclickAgent.records.contains("onEventObject ad_click {ad_type=interstitial, slot_id=950002}"))

        idleFor(5)
        assertEquals("success: true", shown.text)
        assertEquals(0, content.childCount)
    }

    @Test
    fun aPreloadedNativeAdIsReachableByItsAdIdUntilDestroyed() {
        val loaded = dart.call("native_pangle_ads", "preloadNativeAd", mapOf("slotId" to "960003"))
        val fields = loaded.value as Map<*, *>
        assertEquals("Ad 960003", fields["title"])
        // adId is the only handle the later calls take. After destroyNativeAd, every call with it
        // answers false, a second destroy included.
        val adId = fields["adId"] as String

        for (method in listOf("registerNativeAdView", "notifyNativeAdClicked", "destroyNativeAd")) {
            assertEquals(method, "success: true", ads(method, "adId" to adId))
        }
        for (method in listOf("registerNativeAdView", "notifyNativeAdClicked", "destroyNativeAd")) {
            assertEquals(method, "success: false", ads(method, "adId" to adId))
        }
    }

    @Test
    fun blankArgumentsAndCodeIdsTheNetworkCannotServeAnswerFalseOrNull() {
        assertEquals("success: false", ads("init", "appId" to " "))
        assertEquals("success: true", ads("init", "appId" to "5000001"))
        assertEquals("success: false", ads("preloadSplashAd", "slotId" to ""))
        // preloadNativeAd answers null where the other methods answer false, since its success
        // value is the ad's field map. A whitespace-only appId also counts as blank.
        assertEquals("success: null", ads("preloadNativeAd", "slotId" to ""))
        assertEquals("success: false", ads("preloadSplashAd", "slotId" to "no-such-slot"))
        assertEquals("success: false", ads("loadAndShowInterstitialAd", "slotId" to "no-such-slot"))
        assertEquals("success: null", ads("preloadNativeAd", "slotId" to "no-such-slot"))
    }
}
