/*
 * Stand-in for the Flutter engine (the host, not served here): it runs no Dart and only carries
 * the messenger through which the method channels are reached.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
