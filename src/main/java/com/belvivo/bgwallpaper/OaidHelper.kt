/*
 * Obtains the device's OAID once per process through the DeviceID library and caches it in shared
 * preferences, so later launches skip the library entirely. initAndWait and initAsync share one
 * start flag guarded by lock, so only the first caller reads the cache or starts the lookup. The
 * one-shot latch ready is released on a cache hit, a callback success, a callback error or a
 * thrown exception. initAndWait then blocks on it for up to the timeout, while get returns the
 * current value, which stays empty until one is known.
 */
package com.belvivo.bgwallpaper

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.IGetter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * OAID (Open Anonymous Device Identifier) 获取助手
 *
 * 策略：
 * 1. 优先从 SharedPreferences 读取已缓存的 OAID
 * 2. 若无缓存，调 SDK 获取，initAndWait 同步等回调（默认最多 3 秒）
 * 3. 后续启动若已有缓存，不重复调 SDK
 */
object OaidHelper {

    private const val TAG = "OaidHelper"
    private const val PREF_NAME = "oaid_cache"
    private const val KEY_OAID = "oaid"
    private const val KEY_OBTAINED_AT = "oaid_obtained_at"

    /**
     * started only ever goes from false to true, so a failed lookup is not retried in this
     * process. ready counts down once, after which every await returns immediately.
     */
    private val started = AtomicBoolean(false)
    // 当 SDK 回调返回（无论成功/失败）都 countDown，initAndWait 用它等回调
    private val ready = CountDownLatch(1)

    /**
     * 当前的 OAID，无则空串。
     */
    @Volatile
    internal var oaid: String = ""

    private val lock = Any()

    internal fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * 同步阻塞拿 OAID，最多等 timeoutMs 毫秒。
     * - 已有 SharedPreferences 缓存 → 立即返
     * - 没有 → 起 SDK 获取 → 阻塞直到回调或超时
     */
    fun initAndWait(ctx: Context, timeoutMs: Long = 3000) {
        // Fast path without the lock. A timed-out await is ignored, so the caller continues with
        // oaid possibly still empty.
        if (started.get()) {
            // 已启动，等回调（最多 timeoutMs）
            ready.await(timeoutMs, TimeUnit.MILLISECONDS)
            return
        }
        // The second check under the lock ensures that concurrent first callers start only one
        // lookup.
        synchronized(lock) {
            if (started.get()) {
                ready.await(timeoutMs, TimeUnit.MILLISECONDS)
                return
            }
            started.set(true)

            // A missing key and an empty stored value are both treated as no cache.
            val cached = prefs(ctx).getString(KEY_OAID, "").orEmpty()
            if (cached.isNotEmpty()) {
                oaid = cached
                Log.i(TAG, "initAndWait: oaid restored from prefs, len=${cached.length}")
                ready.countDown()
                return
            }

            startGetOaid(ctx)
        }
        // The wait happens outside the lock, so other callers are not held on lock while the
        // lookup runs.
        ready.await(timeoutMs, TimeUnit.MILLISECONDS)
    }

    private fun startGetOaid(context: Context) {
        try {
            DeviceID.getOAID(context.applicationContext, object : IGetter {
                override fun onOAIDGetComplete(oaidValue: String?) {
                    // A null or blank value becomes empty. Storage only happens when the value is
                    // non-empty and differs from the current one, and it also records the time it
                    // was obtained.
                    val value = oaidValue?.takeIf { it.isNotBlank() }.orEmpty()
                    if (value.isNotEmpty() && value != oaid) {
                        oaid = value
                        prefs(context).edit()
                            .putString(KEY_OAID, value)
                            .putLong(KEY_OBTAINED_AT, System.currentTimeMillis())
                            .apply()
                        Log.i(TAG, "getOaid: oaid obtained, len=${value.length}")
                    } else {
                        Log.w(TAG, "getOaid: oaid returned empty/null")
                    }
                    // Released whatever the outcome, so waiters never block past the callback.
                    ready.countDown()
                }

                override fun onOAIDGetError(error: Exception?) {
                    Log.w(TAG, "getOaid: oaid error: ${error?.message}")
                    // 出错也 countDown，避免等待方一直阻塞
                    ready.countDown()
                }
            })
        } catch (t: Throwable) {
            // Catching Throwable also covers errors such as a missing library class, and the latch
            // is still released.
            Log.w(TAG, "getOaid: DeviceID.getOAID exception: ${t.message}")
            ready.countDown()
        }
    }

    /**
     * 当前缓存的 OAID（可能空串）。
     */
    fun get(): String = oaid

    /** 异步初始化，不等待回调 */
    fun initAsync(ctx: Context) {
        // Same start logic as initAndWait but it never waits; a later initAndWait call simply
        // waits on the latch.
        if (started.get()) return
        synchronized(lock) {
            if (started.get()) return
            started.set(true)
            val cached = prefs(ctx).getString(KEY_OAID, "").orEmpty()
            if (cached.isNotEmpty()) {
                oaid = cached
                Log.i(TAG, "init: oaid restored from prefs, len=${cached.length}")
                ready.countDown()
                return
            }
            startGetOaid(ctx)
        }
    }
}
