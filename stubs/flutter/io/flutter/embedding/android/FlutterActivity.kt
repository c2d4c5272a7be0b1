// Stand-in for the Flutter engine's FlutterActivity, which no registry serves here: it creates the
// engine, lets the subclass configure it and takes the route that the Dart side starts on.
// Compiled for the tests and the start only, never into the app.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also {
            configureFlutterEngine(it)
            it.initialRoute = getInitialRoute()
        }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun getInitialRoute(): String? = null
}
