// Stand-in for the Flutter engine's DartExecutor, which no registry serves here.
// Compiled for the tests and the start only, never into the app.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
