/*
 * Drives habox_method_channel through DartSide under Robolectric and checks its replies: the build
 * version, notImplemented for unknown methods, the storage roots from get_sd_card_path, a manifest
 * meta-data value, and the MIUI installed-apps permission. ShadowSecondVolume adds a second
 * external files dir, so the storage-root test also sees a removable volume. The permission test
 * answers the request itself through the activity's onRequestPermissionsResult, once granted and
 * once denied.
 */
package app.permission

import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.os.Environment
import app.miui.PermissionManager
import com.share.file.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import java.io.File

/** A device with a second volume, on which the app's files dir lies under /storage/ABCD-1234. */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
class ShadowSecondVolume : ShadowContextImpl() {
    /**
     * Returns the primary dir plus a fixed path on a second volume; the tests expect that volume's
     * root, /storage/ABCD-1234, in the reply.
     */
    @Implementation
    override fun getExternalFilesDirs(type: String?): Array<File> =
        arrayOf(getExternalFilesDir(type), File("/storage/ABCD-1234/Android/data/com.share.file/files"))
}

@RunWith(RobolectricTestRunner::class)
class PermissionStoragePluginTest {
    private val channel = "habox_method_channel"

    @Test
    fun buildVersionAndUnknownMethod() {
        val dart = DartSide()
        assertEquals(35, dart.call(channel, "get_android_build_version").value)
        assertEquals(true, dart.call(channel, "no_such_method").notImplemented)
    }

    @Test
    fun sdCardPathIsStorageRoot() {
        val root = Environment.getExternalStorageDirectory().absolutePath
        assertEquals(listOf(root), DartSide().call(channel, "get_sd_card_path").value)
    }

    @Test
    @Config(shadows = [ShadowSecondVolume::class])
    fun sdCardPathsAddSecondVolumeRoot() {
        val root = Environment.getExternalStorageDirectory().absolutePath
        assertEquals(listOf(root, "/storage/ABCD-1234"), DartSide().call(channel, "get_sd_card_path").value)
    }

    @Test
    fun metaDataOfTheManifest() {
        assertEquals("official", DartSide().call(channel, "get_meta_data", "channel").value)
    }

    @Test
    fun miuiPermissionAskedWhereDefinedAndAnswered() {
        for ((answer, granted) in listOf(PackageManager.PERMISSION_GRANTED to true, PackageManager.PERMISSION_DENIED to false)) {
            val dart = DartSide()
            // Registering the permission's info makes it defined, so getPermissionInfo in
            // PermissionManager succeeds and a request is made instead of an immediate true.
            shadowOf(dart.activity.packageManager).addPermissionInfo(PermissionInfo().apply { name = PermissionManager.GET_INSTALLED_APPS })
            // send rather than call: the reply arrives only after the answer below, so call would
            // wait for it and then fail.
            val pending = dart.send(channel, "get_miui_apps_permission")
            val asked = shadowOf(dart.activity).lastRequestedPermission
            assertEquals(listOf(PermissionManager.GET_INSTALLED_APPS), asked.requestedPermissions.toList())
            // An answer under another request code is left alone.
            dart.activity.onRequestPermissionsResult(asked.requestCode + 1, asked.requestedPermissions, intArrayOf(answer))
            assertNull(pending.reply)
            // With the matching code, the first grant result reaches the pending callback, so the
            // reply equals the answer.
            dart.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(answer))
            assertEquals(granted, pending.reply!!.value)
        }
    }

    @Test
    fun miuiPermissionTrueWithoutAskingWhereUndefined() {
        // With no permission info registered, getPermissionInfo throws NameNotFoundException, so
        // the reply is true and nothing is requested.
        val dart = DartSide()
        assertEquals(true, dart.call(channel, "get_miui_apps_permission").value)
        assertNull(shadowOf(dart.activity).lastRequestedPermission)
    }
}
