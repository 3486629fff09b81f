// Stand-in for Flutter's DartExecutor: holds the messenger between the Dart side and the platform.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * Takes no arguments here, unlike Flutter's.
 */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
