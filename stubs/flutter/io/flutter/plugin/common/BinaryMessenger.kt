// Stand-in for the Flutter engine's BinaryMessenger, which no registry serves here: it keeps each
// channel's handler, lets the Dart side call a method on a channel, and keeps for the Dart side
// what the app invokes. Compiled for the tests and the start only, never into the app.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** What the app invoked on the Dart side: channel name and call, in order. */
    val sentToDart: MutableList<Pair<String, MethodCall>> = java.util.Collections.synchronizedList(ArrayList())

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    internal fun invokeOnDart(channel: String, call: MethodCall) {
        sentToDart.add(channel to call)
    }

    /** The Dart side's call; the reply comes to [result]. False when no handler is set on the channel. */
    fun callFromDart(channel: String, method: String, arguments: Any?, result: MethodChannel.Result): Boolean {
        val handler = handlers[channel] ?: return false
        handler.onMethodCall(MethodCall(method, decode(arguments)), result)
        return true
    }

    /** Values as Flutter's standard codec delivers them: whole numbers as Int, lists as ArrayList, maps as HashMap. */
    private fun decode(value: Any?): Any? = when (value) {
        is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
        is List<*> -> value.mapTo(ArrayList()) { decode(it) }
        is Map<*, *> -> value.entries.associateTo(HashMap()) { decode(it.key) to decode(it.value) }
        else -> value
    }
}
