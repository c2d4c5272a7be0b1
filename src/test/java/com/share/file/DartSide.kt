package com.share.file

import android.content.Intent
import android.net.Uri
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A reply as the Dart side gets it: the value, an error, or "not implemented". */
data class Reply(val value: Any?, val errorCode: String? = null, val errorMessage: String? = null, val notImplemented: Boolean = false)

class PendingReply : MethodChannel.Result {
    @Volatile var reply: Reply? = null
    override fun success(result: Any?) { reply = Reply(result) }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = Reply(null, errorCode, errorMessage) }
    override fun notImplemented() { reply = Reply(null, notImplemented = true) }
}

/**
 * Does the Dart side's part, for the tests and the start: launches MainActivity (with a deep link when
 * one is given), calls methods on its channels and idles the main looper until the reply arrives.
 */
class DartSide(link: String? = null) {
    val controller = Robolectric.buildActivity(MainActivity::class.java, linkIntent(link)).setup()
    val activity: MainActivity get() = controller.get()
    private val engine get() = activity.flutterEngine!!
    val initialRoute get() = engine.initialRoute
    val sentToDart get() = engine.dartExecutor.binaryMessenger.sentToDart

    /** Sends a call; its reply arrives in the returned [PendingReply]. */
    fun send(channel: String, method: String, arguments: Any? = null): PendingReply {
        val pending = PendingReply()
        check(engine.dartExecutor.binaryMessenger.callFromDart(channel, method, arguments, pending)) { "no handler on $channel" }
        return pending
    }

    /** Sends a call and idles the main looper until its reply arrives. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val pending = send(channel, method, arguments)
        val deadline = System.currentTimeMillis() + 30_000
        while (pending.reply == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return pending.reply ?: error("no reply to $method on $channel")
    }

    /** Hands a link to the running activity. */
    fun openLink(link: String) {
        controller.newIntent(linkIntent(link))
    }

    private fun linkIntent(link: String?) =
        if (link == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link))
}
