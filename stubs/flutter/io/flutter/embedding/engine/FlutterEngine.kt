// Stand-in for the Flutter engine's FlutterEngine, which no registry serves here.
// Compiled for the tests and the start only, never into the app.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()

    /** The route that the Dart side starts on. */
    var initialRoute: String? = null
}
