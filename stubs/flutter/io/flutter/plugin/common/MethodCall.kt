// Stand-in for the Flutter engine's MethodCall, which no registry serves here.
// Compiled for the tests and the start only, never into the app.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** The value of [key] in map arguments; null without arguments. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (arguments) {
        null -> null
        is Map<*, *> -> arguments[key] as T?
        else -> throw ClassCastException()
    }
}
