/*
 * Serves the device_info channel by passing every OAID request to OaidHelper, which handles the
 * lookup, the caching and the timeout. attach must run before Dart's calls can reach onMethodCall,
 * and getOaid blocks only its own thread.
 */
package com.belvivo.bgwallpaper

import android.app.Activity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter [CHANNEL_NAME] 桥接：通过 [OaidHelper] 提供设备 OAID。
 * initOaid 只启动获取不等待；getOaid 在后台线程等待（最多超时时间），再回主线程应答。
 */
class DeviceInfoBridge(
    private val activity: Activity,
    flutterEngine: FlutterEngine,
) : MethodChannel.MethodCallHandler {

    private val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME)

    fun attach() {
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initOaid" -> {
                OaidHelper.initAsync(activity.applicationContext)
                result.success(null)
            }
            "getOaid" -> {
                val context = activity.applicationContext
                Thread {
                    OaidHelper.initAndWait(context)
                    // MethodChannel.Result has to be answered on the main thread, so the answer
                    // hops back after the blocking wait. OaidHelper.get() is read only after
                    // initAndWait has returned.
                    activity.runOnUiThread { result.success(OaidHelper.get()) }
                }.start()
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        const val CHANNEL_NAME = "com.belvivo.bgwallpaper/device_info"
    }
}
