/*
 * Receives analytics calls from Flutter over a method channel and forwards page, event and user-ID
 * calls to the Umeng MobclickAgent, and lets the host activity report resume and pause. Every
 * forwarding path first checks the shared volatile UmengConsent.initialized flag, which only
 * initUmengAfterConsent sets, after UMConfigure.init succeeds; until then calls are answered with
 * success and dropped. attach must run before Dart calls reach onMethodCall, and detach clears the
 * handler. Initialisation uses double-checked locking, so repeated or concurrent consent calls
 * initialise the SDK at most once.
 */
package com.belvivo.bgwallpaper

import android.app.Activity
import android.app.Application
import android.content.pm.ApplicationInfo
import android.util.Log
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter [CHANNEL_NAME] 桥接：将页面/事件/用户 ID 转发到友盟 SDK。
 * 若调用时尚未完成 [UMConfigure.init]（如隐私未同意），则忽略上报。
 */
class UmengAnalyticsBridge(
    private val activity: Activity,
    flutterEngine: FlutterEngine,
) : MethodChannel.MethodCallHandler {

    /**
     * Built on the engine's binary messenger under CHANNEL_NAME; the Dart side must use the same
     * name or its calls never arrive.
     */
    private val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME)

    fun attach() {
        channel.setMethodCallHandler(this)
    }

    fun detach() {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initAfterConsent" -> {
                // Passes the application rather than the activity, and always replies success,
                // even when init threw and was only logged.
                initUmengAfterConsent(activity.application)
                result.success(null)
            }
            "onPageStart" -> {
                // Before consent the call is answered with success rather than an error, so Dart
                // code can report freely and the report is simply dropped.
                if (!UmengConsent.initialized) {
                    result.success(null)
                    return
                }
                // A missing argument becomes an empty string via orEmpty, and an empty name is
                // skipped but still answered with success.
                val pageName = call.argument<String>("pageName").orEmpty()
                if (pageName.isNotEmpty()) {
                    MobclickAgent.onPageStart(pageName)
                }
                result.success(null)
            }
            "onPageEnd" -> {
                if (!UmengConsent.initialized) {
                    result.success(null)
                    return
                }
                val pageName = call.argument<String>("pageName").orEmpty()
                if (pageName.isNotEmpty()) {
                    // Page collection mode is MANUAL after init, so page spans come only from
                    // these calls; the name should match the one given to onPageStart.
                    MobclickAgent.onPageEnd(pageName)
                }
                result.success(null)
            }
            "onEvent" -> {
                if (!UmengConsent.initialized) {
                    result.success(null)
                    return
                }
                val eventId = call.argument<String>("eventId").orEmpty()
                // Unlike an empty page name, an empty or missing eventId is reported back to Dart
                // as an INVALID_ARG error.
                if (eventId.isEmpty()) {
                    result.error("INVALID_ARG", "eventId is empty", null)
                    return
                }
                @Suppress("UNCHECKED_CAST")
                val props = call.argument<Map<String, Any>>("properties")
                // A null or empty map sends a plain event; any non-empty map is sent with
                // onEventObject as event properties.
                if (props.isNullOrEmpty()) {
                    MobclickAgent.onEvent(activity.applicationContext, eventId)
                } else {
                    MobclickAgent.onEventObject(activity.applicationContext, eventId, props)
                }
                result.success(null)
            }
            "setUserId" -> {
                if (!UmengConsent.initialized) {
                    result.success(null)
                    return
                }
                val uid = call.argument<String>("userId").orEmpty()
                // An empty or missing userId signs the profile off; any other value signs in, e.g.
                // "u42" leads to onProfileSignIn("u42").
                if (uid.isEmpty()) {
                    MobclickAgent.onProfileSignOff()
                } else {
                    MobclickAgent.onProfileSignIn(uid)
                }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        const val CHANNEL_NAME = "com.belvivo.bgwallpaper/umeng_analytics"
        private const val TAG = "UmengAnalyticsBridge"

        object UmengConsent {
            @Volatile
            var initialized: Boolean = false
        }

        /**
         * 在用户同意隐私后调用。
         */
        fun initUmengAfterConsent(app: Application) {
            // Fast path without taking the lock once initialisation has succeeded.
            if (UmengConsent.initialized) return
            synchronized(UmengConsent) {
                // Checked again under the lock so two threads that both passed the first check do
                // not both call UMConfigure.init.
                if (UmengConsent.initialized) return
                try {
                    UMConfigure.init(app, UMConfigure.DEVICE_TYPE_PHONE, null)
                    // SDK logging is enabled only when the FLAG_DEBUGGABLE bit is set in the
                    // application flags.
                    val isDebug = (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
                    UMConfigure.setLogEnabled(isDebug)
                    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL)
                    // Set last, so the flag is true only if every step above finished; a throw
                    // leaves it false and a later call can try again.
                    UmengConsent.initialized = true
                } catch (t: Throwable) {
                    Log.w(TAG, "initUmengAfterConsent failed: ${t.message}")
                }
            }
        }

        /**
         * Does nothing before consent; SDK exceptions are logged instead of rethrown so lifecycle
         * callbacks cannot crash on them.
         */
        fun onResume(activity: Activity) {
            if (!UmengConsent.initialized) return
            try {
                MobclickAgent.onResume(activity)
            } catch (t: Throwable) {
                Log.w(TAG, "onResume failed: ${t.message}")
            }
        }

        fun onPause(activity: Activity) {
            if (!UmengConsent.initialized) return
            try {
                MobclickAgent.onPause(activity)
            } catch (t: Throwable) {
                Log.w(TAG, "onPause failed: ${t.message}")
            }
        }
    }
}
