/*
 * Launches MainActivity through DartSide and checks its setup: a transparent status bar, handlers
 * on both channels, the initial route built from a launch deep link, and the web_open_app call
 * sent to Dart for a link that arrives while it runs.
 */
package com.share.file

import android.graphics.Color
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val gson = Gson()

    @Test
    fun launchRegistersBothChannels() {
        val dart = DartSide()
        assertEquals(Color.TRANSPARENT, dart.activity.window.statusBarColor)
        assertEquals(35, dart.call("habox_method_channel", "get_android_build_version").value)
        assertTrue(dart.call("com.share.file.filecategory", "no_such_method").notImplemented)
    }

    @Test
    fun deepLinkAtLaunchGivesInitialRoute() {
        // The query page=a&id=1 is expected as a JSON string inside method_data, so the route is
        // decoded twice.
        val route = DartSide("habox://habox:443/?page=a&id=1").initialRoute!!
        assertTrue(route.startsWith("initInfo_"))
        val info = gson.fromJson(route.removePrefix("initInfo_"), Map::class.java)
        assertEquals("home", info["method_page"])
        assertEquals("web_open_app", info["method_name"])
        assertEquals(mapOf("page" to "a", "id" to "1"), gson.fromJson(info["method_data"] as String, Map::class.java))
    }

    @Test
    fun linkWithoutPortGivesEmptyRoute() {
        // A link without a port, or no link at all, is expected to give an empty route.
        assertEquals("", DartSide("habox://habox/?page=a&id=1").initialRoute)
        assertEquals("", DartSide().initialRoute)
    }

    @Test
    fun linkWhileRunningIsSentToDart() {
        val dart = DartSide()
        dart.openLink("habox://habox:443/?page=b&id=2")
        // single() also asserts that exactly one call reached Dart; its arguments arrive as a map.
        val (channel, call) = dart.sentToDart.single()
        assertEquals("habox_method_channel", channel)
        assertEquals("web_open_app", call.method)
        assertEquals(mapOf("page" to "b", "id" to "2"), call.arguments)
    }
}
