// Stand-in for Flutter's FlutterEngine: only the Dart executor whose messenger carries the channels.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Takes no Context here, unlike Flutter's.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
