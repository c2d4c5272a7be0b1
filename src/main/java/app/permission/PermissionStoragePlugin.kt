/*
 * Answers Flutter method-channel calls from the Dart side with Android facts: the SDK level,
 * storage volume roots, manifest meta-data values, and the result of a MIUI apps permission
 * request. attachToMessenger must run first so the channel exists, and invokeMethod sends back
 * through that same channel. The permission manager is shared state: it is created per MIUI
 * request, receives permission results forwarded by the host activity, and is cleared once its
 * callback fires.
 */
package app.permission

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import app.miui.MiuiAppsPermissionCallback
import app.miui.PermissionManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class PermissionStoragePlugin(private val activity: Activity) : MethodChannel.MethodCallHandler {
    private var channel: MethodChannel? = null
    private var tag = "MethodChannelPlugin"
    private var permissionManager: PermissionManager? = null

    private fun getMetaDataString(key: String): String {
        val packageManager = activity.packageManager
        var applicationInfo: ApplicationInfo? = null
        packageManager?.apply {
            try {
                // Android 13 (TIRAMISU) added the flags-object overload; older levels take the int
                // flag form.
                applicationInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    getApplicationInfo(activity.packageName, PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong()))
                } else {
                    getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
                }
                // getString returns null for a missing key, and toString turns that into the text
                // "null"; only a missing package falls through to the empty string.
                return applicationInfo!!.metaData.getString(key).toString()
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
        return ""
    }

    private fun getStoragePaths(): List<String> {
        val result = mutableListOf<String>()
        val rootStorage = Environment.getExternalStorageDirectory().absolutePath

        result.add(rootStorage)

        // A second external files dir lies on another volume; keep only that volume's root
        try {
            val externalFilesDirs = activity.getExternalFilesDirs(null)
            if (externalFilesDirs.size > 1) {
                val sdCardAppSpecificPath = externalFilesDirs[1].absolutePath
                // Cutting at "/Android" turns /storage/ABCD-1234/Android/data/pkg/files into
                // /storage/ABCD-1234; if "/Android" is absent, indexOf gives -1, substring throws,
                // and the catch leaves only the root entry.
                val path = sdCardAppSpecificPath.substring(0, sdCardAppSpecificPath.indexOf("/Android"))
                result.add(path)
            }
        } catch (_: Exception) { }

        return result
    }

    fun invokeMethod(method: String?, data: Any?) {
        // Both the channel and the method name are force-unwrapped, so a call before
        // attachToMessenger throws.
        channel!!.invokeMethod(method!!, data)
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Results reach the manager only while a MIUI request is pending; after onResult clears
        // it, they are dropped.
        permissionManager?.apply { onRequestPermissionsResult(requestCode, permissions, grantResults) }
    }

    fun attachToMessenger(binaryMessenger: BinaryMessenger, channelStr: String) {
        channel = MethodChannel(binaryMessenger, channelStr).also { it.setMethodCallHandler(this) }
    }

    fun setPermissionManager(permissionManager: PermissionManager?) {
        this.permissionManager = permissionManager
    }

    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        when (methodCall.method) {
            "get_android_build_version" -> result.success(Build.VERSION.SDK_INT)
            "get_sd_card_path" -> result.success(getStoragePaths())
            "get_meta_data" -> result.success(getMetaDataString(methodCall.arguments as String))
            "get_miui_apps_permission" -> {
                // Each request gets a new manager, which receives forwarded permission results
                // until its callback runs.
                permissionManager = PermissionManager()
                permissionManager!!.requestMiuiAppsPermission(activity, object : MiuiAppsPermissionCallback {
                    override fun onResult(isGranted: Boolean) {
                        setPermissionManager(null)
                        // Flutter expects replies on the platform main thread, so the reply is
                        // posted there.
                        activity.runOnUiThread { result.success(isGranted) }
                    }
                })
            }
            else -> result.notImplemented()
        }
    }

}
