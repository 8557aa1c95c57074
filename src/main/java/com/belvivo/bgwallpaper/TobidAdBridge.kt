/*
 * Reserves the tobid_ads method channel. Once attach installs the handler, every call, whatever
 * its method or arguments, is answered at once with notImplemented.
 */
package com.belvivo.bgwallpaper

import android.app.Activity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter [CHANNEL_NAME] 桥接（ToBid 广告）。尚无约定的调用，所有方法均回 notImplemented。
 */
class TobidAdBridge(
    activity: Activity,
    flutterEngine: FlutterEngine,
) : MethodChannel.MethodCallHandler {

    private val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME)

    fun attach() {
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Answering at once keeps the Dart future from staying pending. StartTest checks only that
        // this channel is registered.
        result.notImplemented()
    }

    companion object {
        const val CHANNEL_NAME = "com.belvivo.bgwallpaper/tobid_ads"
    }
}
