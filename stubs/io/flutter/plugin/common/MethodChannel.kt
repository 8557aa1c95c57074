/*
 * Stand-in for Flutter's method channel API (the Flutter engine is not served here). The messenger
 * keeps the handler set for each channel name; the Dart side calls that handler with a MethodCall
 * and gets its answer through a Result.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    /** The handler set for each channel name. */
    val handlers: MutableMap<String, MethodChannel.MethodCallHandler> = mutableMapOf()
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }
}
