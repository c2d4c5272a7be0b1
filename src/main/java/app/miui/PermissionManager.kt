package app.miui

import android.app.Activity
import android.content.pm.PackageManager

/**
 * MIUI guards the list of installed apps with the run-time permission [GET_INSTALLED_APPS].
 * Where the device defines it and the app doesn't hold it, it is asked for; the user's answer
 * arrives through [onRequestPermissionsResult].
 */
class PermissionManager {
    private var callback: MiuiAppsPermissionCallback? = null

    fun requestMiuiAppsPermission(activity: Activity, callback: MiuiAppsPermissionCallback) {
        val defined = try {
            activity.packageManager.getPermissionInfo(GET_INSTALLED_APPS, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        // Nothing to ask on a device without the permission.
        if (!defined || activity.checkSelfPermission(GET_INSTALLED_APPS) == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true)
            return
        }
        this.callback = callback
        activity.requestPermissions(arrayOf(GET_INSTALLED_APPS), REQUEST_CODE)
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        val pending = callback ?: return
        callback = null
        pending.onResult(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    }

    companion object {
        const val GET_INSTALLED_APPS = "com.android.permission.GET_INSTALLED_APPS"
        private const val REQUEST_CODE = 0x4d49
    }
}
