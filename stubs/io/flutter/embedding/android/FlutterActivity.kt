// Stand-in for Flutter's FlutterActivity (no Flutter engine is served here): on create it makes an
// engine and hands it to configureFlutterEngine, as Flutter does; no Dart runs.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
    }

    /**
     * This is empty here, unlike Flutter's own, which registers the generated plugins.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
