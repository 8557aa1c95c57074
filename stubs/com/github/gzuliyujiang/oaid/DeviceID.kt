/*
 * Stand-in for the OAID library (not served here). The OAID comes from the device's vendor ID
 * service, a device part: this answers with the device's identifier (Settings.Secure.ANDROID_ID)
 * when the device has one, and reports an error when it has none.
 */
package com.github.gzuliyujiang.oaid

import android.content.Context
import android.provider.Settings

interface IGetter {
    fun onOAIDGetComplete(oaidValue: String?)
    fun onOAIDGetError(error: Exception?)
}

object DeviceID {
    @JvmStatic
    fun getOAID(context: Context, getter: IGetter) {
        val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (id.isNullOrEmpty()) {
            getter.onOAIDGetError(IllegalStateException("the device has no identifier"))
        } else {
            getter.onOAIDGetComplete(id)
        }
    }
}
