package com.belvivo.bgwallpaper

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** What a channel answered to one call, as the Dart side would see it. */
class Answer : MethodChannel.Result {
    @Volatile
    var text: String? = null
    var value: Any? = null

    val answered get() = text != null

    override fun success(result: Any?) {
        value = result
        text = "success: $result"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        text = "error: $errorCode $errorMessage"
    }

    override fun notImplemented() {
        text = "notImplemented"
    }

    override fun toString() = text ?: "no answer yet"
}

/**
 * Plays the Dart side of the running [activity]: sends a method call to a channel's handler, then
 * lets the main looper run, delayed work included, until the call is answered or [waitMs] of real
 * time has passed (background work posts its answer back to the main looper).
 */
class DartSide(private val activity: MainActivity) {

    fun call(channel: String, method: String, arguments: Map<String, Any?> = emptyMap(), waitMs: Long = 5000): Answer {
        val answer = send(channel, method, arguments)
        runUntil(waitMs) { answer.answered }
        return answer
    }

    /** Sends the call without running the looper. */
    fun send(channel: String, method: String, arguments: Map<String, Any?> = emptyMap()): Answer {
        val answer = Answer()
        val handler = activity.flutterEngine!!.dartExecutor.binaryMessenger
            .handlers["com.belvivo.bgwallpaper/$channel"] ?: error("no handler on channel $channel")
        handler.onMethodCall(MethodCall(method, arguments), answer)
        return answer
    }

    companion object {
        /** Runs the main looper, delayed work included, until [done] or [waitMs] of real time. */
        fun runUntil(waitMs: Long, done: () -> Boolean) {
            val end = System.currentTimeMillis() + waitMs
            do {
                shadowOf(Looper.getMainLooper()).runToEndOfTasks()
                if (done()) return
                Thread.sleep(10)
            } while (System.currentTimeMillis() < end)
        }
    }
}
