/*
 * Stand-in for the Umeng common SDK (not served here, and its server cannot be had): init and the
 * log switch are recorded through MobclickAgent's in-memory queue.
 */
package com.umeng.commonsdk

import android.content.Context
import com.umeng.analytics.MobclickAgent

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    @JvmStatic
    fun init(context: Context, deviceType: Int, pushSecret: String?) {
        MobclickAgent.record("init", context.packageName, deviceType)
    }

    @JvmStatic
    fun setLogEnabled(enabled: Boolean) {
        MobclickAgent.record("setLogEnabled", enabled)
    }
}
