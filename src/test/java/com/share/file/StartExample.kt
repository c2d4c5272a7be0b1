package com.share.file

import android.os.Environment
import com.android.providers.media.MediaIndexProvider
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start (see the README): launches the app under Robolectric and does the Dart side's part.
 * System properties: files (a folder copied onto the emulated external storage), link (a deep link
 * at launch), call1, call2, … ("channel method [JSON arguments]"), link2 (a link handed to the
 * running activity).
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

    @Test
    fun start() {
        val storage = Environment.getExternalStorageDirectory()
        System.getProperty("files")?.let { File(it).copyRecursively(storage, overwrite = true) }
        Robolectric.setupContentProvider(MediaIndexProvider::class.java, "media")
        val dart = DartSide(System.getProperty("link"))
        println("external storage: $storage")
        println("initial route: ${dart.initialRoute}")
        generateSequence(1) { it + 1 }.map { System.getProperty("call$it") }.takeWhile { it != null }.forEach { line ->
            val (channel, method, json) = line!!.trim().split(Regex("\\s+"), limit = 3) + listOf("", "", "")
            val reply = dart.call(channel, method, json.ifEmpty { null }?.let { gson.fromJson(it, Any::class.java) })
            val value = reply.value
            println("$channel $method -> " + when {
                reply.notImplemented -> "not implemented"
                reply.errorCode != null -> "error ${reply.errorCode}: ${reply.errorMessage}"
                value is ByteArray -> "${value.size} bytes: " + value.take(4).joinToString(" ") { "%02x".format(it) } + " …"
                else -> value
            })
        }
        System.getProperty("link2")?.let { dart.openLink(it) }
        dart.sentToDart.forEach { (channel, call) -> println("to Dart on $channel: ${call.method} ${call.arguments}") }
    }
}
