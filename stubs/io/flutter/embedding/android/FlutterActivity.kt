/*
 * Stand-in for the Flutter embedding's FlutterActivity (the Flutter engine is the host and is not
 * served here): an Activity whose onCreate creates a FlutterEngine and hands it to
 * configureFlutterEngine, as the real embedding does.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {

    /** The engine created in onCreate; the Dart side reaches the channels through it. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this).also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
