/*
 * Stand-in for the Umeng analytics SDK (not served here, and its server cannot be had). Each report
 * is kept in memory in order, as the SDK would queue it for upload, and logged.
 */
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {

    enum class PageMode { AUTO, MANUAL }

    /** The queued reports, oldest first, each as its words joined by spaces. */
    val records: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    internal fun record(vararg words: Any?) {
        val line = words.joinToString(" ")
        records.add(line)
        Log.i("MobclickAgent", line)
    }

    @JvmStatic
    fun setPageCollectionMode(mode: PageMode) = record("setPageCollectionMode", mode)

    @JvmStatic
    fun onPageStart(pageName: String) = record("onPageStart", pageName)

    @JvmStatic
    fun onPageEnd(pageName: String) = record("onPageEnd", pageName)

    @JvmStatic
    fun onEvent(context: Context, eventId: String) = record("onEvent", eventId)

    @JvmStatic
    fun onEventObject(context: Context, eventId: String, properties: Map<String, Any>) =
        record("onEventObject", eventId, properties)

    @JvmStatic
    fun onProfileSignIn(userId: String) = record("onProfileSignIn", userId)

    @JvmStatic
    fun onProfileSignOff() = record("onProfileSignOff")

    @JvmStatic
    fun onResume(context: Context) = record("onResume", context.javaClass.simpleName)

    @JvmStatic
    fun onPause(context: Context) = record("onPause", context.javaClass.simpleName)
}
