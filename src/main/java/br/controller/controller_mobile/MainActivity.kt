/*
 * Connects the update channel to an AppUpdateInstaller: once the engine is configured, every call
 * that arrives on CHANNEL goes, with its result, to the installer's handle method.
 */
package br.controller.controller_mobile

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // There is one installer per engine, held by the handler below, so every channel call
        // reaches the same instance.
        val installer = AppUpdateInstaller(this)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result -> installer.handle(call, result) }
    }

    companion object {
        // The Dart side opens its MethodChannel under this same name
        const val CHANNEL = "br.controller.controller_mobile/update"
    }
}
