/*
 * Stand-in for the Pangle ad SDK (an ad service is not rebuilt, and the SDK is not served here),
 * with only the members that NativePangleAdBridge calls. The SDK is up at once. Loads answer on
 * the main thread, through their listener. Its one rule: a code id made only of digits is served
 * an ad built from that id; any other code id is refused with error NO_FILL.
 * A shown splash reports a click when its view is clicked and closes when its countdown ends; a
 * full-screen ad reports show, reports a click when its view is clicked, and closes when played.
 */
package com.bytedance.sdk.openadsdk

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

private const val TAG = "TTAdSdk"
private const val NO_FILL = 20001
private const val SPLASH_COUNTDOWN_MS = 3000L
private const val VIDEO_PLAY_MS = 5000L
private const val CLOSE_BY_COUNTDOWN = 2

object TTAdSdk {
    private val adManager = TTAdManager()

    @JvmStatic
    fun isInitSuccess(): Boolean = true

    @JvmStatic
    fun getAdManager(): TTAdManager = adManager
}

class TTAdManager internal constructor() {
    fun createAdNative(context: Context): TTAdNative = TTAdNative(context)
}

class AdSlot private constructor(val codeId: String, val adCount: Int) {
    class Builder {
        private var codeId = ""
        private var adCount = 1

        fun setCodeId(codeId: String) = apply { this.codeId = codeId }
        fun setImageAcceptedSize(width: Int, height: Int) = this
        fun setAdCount(count: Int) = apply { adCount = count }
        fun build() = AdSlot(codeId, adCount)
    }
}

class CSJAdError(val code: Int, val msg: String)

class MediationManager internal constructor(private val onDestroy: () -> Unit) {
    fun destroy() = onDestroy()
}

class TTAdNative internal constructor(private val context: Context) {

    interface CSJSplashAdListener {
        fun onSplashLoadSuccess(csjSplashAd: CSJSplashAd)
        fun onSplashLoadFail(error: CSJAdError)
        fun onSplashRenderSuccess(csjSplashAd: CSJSplashAd)
        fun onSplashRenderFail(csjSplashAd: CSJSplashAd, error: CSJAdError)
    }

    interface FullScreenVideoAdListener {
        fun onError(code: Int, message: String)
        fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd)
        fun onFullScreenVideoCached()
        fun onFullScreenVideoCached(ad: TTFullScreenVideoAd)
    }

    interface FeedAdListener {
        fun onError(code: Int, message: String)
        fun onFeedAdLoad(list: MutableList<TTFeedAd>?)
    }

    private val main = Handler(Looper.getMainLooper())

    /** Answers on the main thread: [serve] for a code id of digits, else [refuse] with NO_FILL. */
    private fun load(slot: AdSlot, refuse: (Int, String) -> Unit, serve: () -> Unit) {
        main.post {
            if (slot.codeId.all { it.isDigit() }) serve() else refuse(NO_FILL, "no ad for code id '${slot.codeId}'")
        }
    }

    fun loadSplashAd(slot: AdSlot, listener: CSJSplashAdListener, timeout: Int) =
        load(slot, { code, msg -> listener.onSplashLoadFail(CSJAdError(code, msg)) }) {
            val ad = CSJSplashAd(context, slot.codeId)
            listener.onSplashLoadSuccess(ad)
            listener.onSplashRenderSuccess(ad)
        }

    fun loadFullScreenVideoAd(slot: AdSlot, listener: FullScreenVideoAdListener) =
        load(slot, listener::onError) {
            val ad = TTFullScreenVideoAd(slot.codeId)
            listener.onFullScreenVideoAdLoad(ad)
            listener.onFullScreenVideoCached()
            listener.onFullScreenVideoCached(ad)
        }

    fun loadFeedAd(slot: AdSlot, listener: FeedAdListener) =
        load(slot, listener::onError) {
            listener.onFeedAdLoad(MutableList(slot.adCount.coerceAtLeast(1)) { TTFeedAd(slot.codeId) })
        }
}

/** A placeholder ad view: one solid block with the ad's code id in readable text. */
private fun adView(context: Context, text: String, onClick: () -> Unit) = TextView(context).apply {
    this.text = text
    gravity = Gravity.CENTER
    setTextColor(Color.WHITE)
    setBackgroundColor(Color.rgb(0x1E, 0x3A, 0x5F))
    setOnClickListener { onClick() }
}

class CSJSplashAd internal constructor(context: Context, codeId: String) {

    interface SplashAdListener {
        fun onSplashAdShow(csjSplashAd: CSJSplashAd)
        fun onSplashAdClick(csjSplashAd: CSJSplashAd)
        fun onSplashAdClose(csjSplashAd: CSJSplashAd, reason: Int)
    }

    private val main = Handler(Looper.getMainLooper())
    private var listener: SplashAdListener? = null
    private val countdownEnd = Runnable { listener?.onSplashAdClose(this, CLOSE_BY_COUNTDOWN) }

    /** The countdown starts when the view reaches the window. */
    val splashView: View? = adView(context, "Ad $codeId") { listener?.onSplashAdClick(this) }.apply {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                listener?.onSplashAdShow(this@CSJSplashAd)
                main.postDelayed(countdownEnd, SPLASH_COUNTDOWN_MS)
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    val mediationManager: MediationManager? = MediationManager {
        main.removeCallbacks(countdownEnd)
        listener = null
    }

    fun setSplashAdListener(listener: SplashAdListener?) {
        this.listener = listener
    }
}

class TTFullScreenVideoAd internal constructor(private val codeId: String) {

    interface FullScreenVideoAdInteractionListener {
        fun onAdShow()
        fun onAdVideoBarClick()
        fun onAdClose()
        fun onVideoComplete()
        fun onSkippedVideo()
    }

    private val main = Handler(Looper.getMainLooper())
    private var listener: FullScreenVideoAdInteractionListener? = null
    private var view: View? = null
    private val played = Runnable {
        val current = listener
        current?.onVideoComplete()
        removeView()
        current?.onAdClose()
    }

    val mediationManager: MediationManager? = MediationManager {
        main.removeCallbacks(played)
        removeView()
        listener = null
    }

    fun setFullScreenVideoAdInteractionListener(listener: FullScreenVideoAdInteractionListener?) {
        this.listener = listener
    }

    fun showFullScreenVideoAd(activity: Activity) {
        view = adView(activity, "Ad $codeId") { listener?.onAdVideoBarClick() }.also {
            activity.addContentView(it, ViewGroup.LayoutParams(-1, -1))
        }
        listener?.onAdShow()
        main.postDelayed(played, VIDEO_PLAY_MS)
    }

    private fun removeView() {
        view?.let { (it.parent as? ViewGroup)?.removeView(it) }
        view = null
    }
}

interface ComplianceInfo {
    val appName: String?
    val appVersion: String?
    val developerName: String?
    val privacyUrl: String?
    val permissionsMap: Map<String, String>?
    val permissionUrl: String?
    val functionDescUrl: String?
    val regNumber: String?
}

class TTImage(val imageUrl: String?)

class CustomizeVideo(val videoUrl: String?)

/** A feed ad built from its code id: text fields only, no download, image or video material. */
class TTFeedAd internal constructor(private val codeId: String) {

    fun interface AdInteractionListener {
        fun onAdClicked(ad: TTFeedAd)
    }

    private var listener: AdInteractionListener? = null

    val title: String? = "Ad $codeId"
    val description: String? = "Served for code id $codeId"
    val source: String? = "Pangle"
    val buttonText: String? = "Open"
    val icon: TTImage? = null
    val imageList: List<TTImage>? = emptyList()
    val adLogo: Bitmap? = null
    val complianceInfo: ComplianceInfo? = null
    val interactionType: Int = 3
    val appSize: Long = 0L
    val customVideo: CustomizeVideo? = null
    val videoCoverImage: TTImage? = null
    val videoDuration: Double = 0.0
    val adViewWidth: Int = 0
    val adViewHeight: Int = 0

    fun setAdInteractionListener(listener: AdInteractionListener?) {
        this.listener = listener
    }

    /** Reports a click on the ad. */
    fun handleClick(activity: Activity) {
        Log.i(TAG, "feed ad $codeId clicked")
        listener?.onAdClicked(this)
    }

    fun destroy() {
        listener = null
    }
}
