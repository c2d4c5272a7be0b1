/*
 * Carries the answer to the installed-apps permission request: true when it is held or undefined.
 */
package app.miui

interface MiuiAppsPermissionCallback {
    fun onResult(isGranted: Boolean)
}
